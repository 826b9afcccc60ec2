package com.hp.mwlabs.j2ee.resource.connector.adapter;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.net.URL;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLXML;

/**
 * This class implements a standard proxy for java.sql.ResultSet.  This is
 * a convenience class to make building a proxy easier.  Read operations are
 * passed straight to the proxied result set; update operations first notify
 * the connection state dispatcher.
 */
public class ResultSetProxy implements ResultSet
{
    //
    // The connection state dispatcher being used for this statement.
    //
    ConnectionStateDispatcher m_dispatcher = null;
    
    //
    // The result set this proxy is for.
    //
    ResultSet m_resultSet = null;
    
    //
    // The statement this result set was created from.
    //
    Statement m_statement = null;
    
        
/*
 * java.sql.ResultSet implementation													
 *																
 *		public boolean next() throws SQLException;
 */
	
    /**
     * Constructor
     */
    public ResultSetProxy(Statement stmt, 
                          ConnectionStateDispatcher dispatcher, 
                          ResultSet resultSet)
    {
        // All three references are required. A null in any of them fails construction with
        // IllegalStateException before any field is assigned, so no half-built proxy is ever
        // returned to the caller.
        if ((stmt == null) || (dispatcher == null) || (resultSet == null))
            throw new IllegalStateException("arguments cannot be null");
        
        // The statement is kept only to be handed back by getStatement. Nothing else in this class
        // reads it.
        m_statement = stmt;
        // Only the update, insert, delete, refresh, cancel and insert-row move methods call the
        // dispatcher. Reads, cursor moves and settings never reach it.
        m_dispatcher = dispatcher;
        // Every call below delegates to this result set. The proxy keeps no row, cursor or column
        // state of its own.
        m_resultSet = resultSet;
    }
    
    
    public boolean next() throws SQLException 
	{
		// Cursor movement does not notify the dispatcher.
		return m_resultSet.next();
	} // next
	

/*
 *		public void close() throws SQLException;
 */

	public void close() throws SQLException 
	{
		// Closing goes only to the wrapped result set. The dispatcher is not told and the
		// references are kept, so later calls on this proxy reach the closed result set and behave
		// as it does after close.
		m_resultSet.close();
	} // close


/*
 *		public boolean wasNull() throws SQLException;
 */

	public boolean wasNull() throws SQLException 
	{
		// Reports on the last column read from the wrapped result set, since every getter here
		// delegates. A read made directly on the wrapped set in between also counts.
		return m_resultSet.wasNull();
	} // wasNull


/*
 *		public String getString(int columnIndex) throws SQLException;
 */

	public String getString(int columnIndex) throws SQLException 
	{
		return m_resultSet.getString(columnIndex);
	} // getString


/*
 *		public boolean getBoolean(int columnIndex) throws SQLException;
 */

	public boolean getBoolean(int columnIndex) throws SQLException 
	{
		return m_resultSet.getBoolean(columnIndex);
	} // getBoolean


/*
 *		public byte getByte(int columnIndex) throws SQLException;
 */

	public byte getByte(int columnIndex) throws SQLException 
	{
		return m_resultSet.getByte(columnIndex);
	} // getByte


/*
 *		public short getShort(int columnIndex) throws SQLException;
 */

	public short getShort(int columnIndex) throws SQLException 
	{
		return m_resultSet.getShort(columnIndex);
	} // getShort


/*
 *		public int getInt(int columnIndex) throws SQLException;
 */

	public int getInt(int columnIndex) throws SQLException 
	{
		return m_resultSet.getInt(columnIndex);
	} // getInt


/*
 *		public long getLong(int columnIndex) throws SQLException;
 */

	public long getLong(int columnIndex) throws SQLException 
	{
		return m_resultSet.getLong(columnIndex);
	} // getLong


/*
 *		public float getFloat(int columnIndex) throws SQLException;
 */

	public float getFloat(int columnIndex) throws SQLException 
	{
		return m_resultSet.getFloat(columnIndex);
	} // getFloat


/*
 *		public double getDouble(int columnIndex) throws SQLException;
 */

	public double getDouble(int columnIndex) throws SQLException 
	{
		return m_resultSet.getDouble(columnIndex);
	} // getDouble


/*
 *		public BigDecimal getBigDecimal(int columnIndex, int scale)
 */

	public BigDecimal getBigDecimal(int columnIndex, int scale)
		throws SQLException 
	{
		// The scale is passed through unchanged. Any rounding is done by the wrapped result set.
		return m_resultSet.getBigDecimal(columnIndex, scale);
	} // getBigDecimal


/*
 *		public byte[] getBytes(int columnIndex) throws SQLException;
 */
		
	public byte[] getBytes(int columnIndex) throws SQLException 
	{
		return m_resultSet.getBytes(columnIndex);
	} // getBytes


/*
 *		public Date getDate(int columnIndex) throws SQLException;
 */

	public Date getDate(int columnIndex) throws SQLException 
	{
		return m_resultSet.getDate(columnIndex);
	} // getDate


/*
 *		public Time getTime(int columnIndex) throws SQLException;
 */

	public Time getTime(int columnIndex) throws SQLException 
	{
		return m_resultSet.getTime(columnIndex);
	} // getTime


/*
 *		public Timestamp getTimestamp(int columnIndex) throws SQLException;
 */

	public Timestamp getTimestamp(int columnIndex)
		throws SQLException 
	{
		return m_resultSet.getTimestamp(columnIndex);
	} // getTimestamp


/*
 *		public InputStream getAsciiStream(int columnIndex) throws SQLException;
 */

	public InputStream getAsciiStream(int columnIndex) throws SQLException 
	{
		// The stream comes straight from the wrapped result set. Reading it passes through no
		// proxy.
		return m_resultSet.getAsciiStream(columnIndex);
	} // getAsciiStream


/*
 *		public InputStream getUnicodeStream(int columnIndex) throws SQLException;
 */

	public InputStream getUnicodeStream(int columnIndex) throws SQLException 
	{
		return m_resultSet.getUnicodeStream(columnIndex);
	} // getUnicodeStream


/*
 *		public InputStream getBinaryStream(int columnIndex) throws SQLException;
 */

	public InputStream getBinaryStream(int columnIndex) throws SQLException 
	{
		return m_resultSet.getBinaryStream(columnIndex);
	} // getBinaryStream


/*
 *		public String getString(String columnName) throws SQLException;
 */

	public String getString(String columnName) throws SQLException 
	{
		return m_resultSet.getString(columnName);
	} // getString


/*
 *		public boolean getBoolean(String columnName) throws SQLException;
 */

	public boolean getBoolean(String columnName) throws SQLException 
	{
		return m_resultSet.getBoolean(columnName);
	} // getBoolean


/*
 *		public byte getByte(String columnName) throws SQLException;
 */

	public byte getByte(String columnName) throws SQLException 
	{
		return m_resultSet.getByte(columnName);
	} // getByte


/*
 *		public short getShort(String columnName) throws SQLException;
 */
	
	public short getShort(String columnName) throws SQLException 
	{
		return m_resultSet.getShort(columnName);
	} // getShort


/*
 *		public int getInt(String columnName) throws SQLException;
 */

	public int getInt(String columnName) throws SQLException 
	{
		return m_resultSet.getInt(columnName);
	} // getInt


/*
 *		public long getLong(String columnName) throws SQLException;
 */

	public long getLong(String columnName) throws SQLException 
	{
		return m_resultSet.getLong(columnName);
	} // getLong


/*
 *		public float getFloat(String columnName) throws SQLException;
 */

	public float getFloat(String columnName) throws SQLException 
	{
		return m_resultSet.getFloat(columnName);
	} // getFloat


/*
 *		public double getDouble(String columnName) throws SQLException;
 */

	public double getDouble(String columnName) throws SQLException 
	{
		return m_resultSet.getDouble(columnName);
	} // getDouble


/*
 *		public BigDecimal getBigDecimal(String columnName, int scale)
 */
	
	public BigDecimal getBigDecimal(String columnName, int scale)
		throws SQLException 
	{
		return m_resultSet.getBigDecimal(columnName, scale);
	} // getBigDecimal


/*
 *		public byte[] getBytes(String columnName) throws SQLException;
 */
		
	public byte[] getBytes(String columnName) throws SQLException 
	{
		return m_resultSet.getBytes(columnName);
	} // getBytes


/*
 *		public Date getDate(String columnName) throws SQLException;
 */

	public Date getDate(String columnName) throws SQLException 
	{
		return m_resultSet.getDate(columnName);
	} // getDate


/*
 *		public Time getTime(String columnName) throws SQLException;
 */
	
	public Time getTime(String columnName) throws SQLException 
	{
		return m_resultSet.getTime(columnName);
	} // getTime


/*
 *		public Timestamp getTimestamp(String columnName) throws SQLException;
 */

	public Timestamp getTimestamp(String columnName)
		throws SQLException 
	{
		return m_resultSet.getTimestamp(columnName);
	} // getTimestamp


/*
 *		public InputStream getAsciiStream(String columnName) throws SQLException;
 */

	public InputStream getAsciiStream(String columnName) throws SQLException 
	{
		return m_resultSet.getAsciiStream(columnName);
	} // getAsciiStream


/*
 *		public InputStream getUnicodeStream(String columnName) throws SQLException;
 */

	public InputStream getUnicodeStream(String columnName) throws SQLException 
	{
		return m_resultSet.getUnicodeStream(columnName);
	} // getUnicodeStream


/*
 *		public InputStream getBinaryStream(String columnName) throws SQLException;
 */

	public InputStream getBinaryStream(String columnName) throws SQLException 
	{
		return m_resultSet.getBinaryStream(columnName);
	} // getBinaryStream


/*
 *		public SQLWarning getWarnings() throws SQLException;
 */

	public SQLWarning getWarnings() throws SQLException 
	{
		// These are the wrapped set's warnings. A dispatcher failure in an update method is
		// thrown, not added here.
		return m_resultSet.getWarnings();
	} // getWarnings


/*
 *		public void clearWarnings() throws SQLException;
 */

	public void clearWarnings() throws SQLException 
	{
		// Clearing warnings changes no data, so the dispatcher is not notified.
		m_resultSet.clearWarnings();
	} // clearWarnings


/*
 *		public String getCursorName() throws SQLException;
 */

	public String getCursorName() throws SQLException 
	{
		return m_resultSet.getCursorName();
	} // getCursorName


/*
 *		public ResultSetMetaData getMetaData() throws SQLException;
 */

	public ResultSetMetaData getMetaData() throws SQLException 
	{
		// The metadata object is the wrapped set's own, returned as is.
		return m_resultSet.getMetaData();
	} // getMetaData


/*
 *		public Object getObject(int columnIndex) throws SQLException;
 */

	public Object getObject(int columnIndex) throws SQLException 
	{
		return m_resultSet.getObject(columnIndex);
	} // getObject


/*
 *		public Object getObject(String columnName) throws SQLException;
 */

	public Object getObject(String columnName) throws SQLException 
	{
		return m_resultSet.getObject(columnName);
	} // getObject


/*
 *		public int findColumn(String columnName) throws SQLException;
 */

	public int findColumn(String columnName) throws SQLException 
	{
		return m_resultSet.findColumn(columnName);
	} // findColumn


/*
 *		public Reader getCharacterStream(int columnIndex) throws SQLException;
 */

	public Reader getCharacterStream(int columnIndex) throws SQLException 
	{
		return m_resultSet.getCharacterStream(columnIndex);
	} // getCharacterStream


/*
 *		public Reader getCharacterStream(String columnName) throws SQLException;
 */

	public Reader getCharacterStream(String columnName) throws SQLException 
	{
		return m_resultSet.getCharacterStream(columnName);
	} // getCharacterStream


/*
 *		public BigDecimal getBigDecimal(int columnIndex) throws SQLException;
 */

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException 
	{
		return m_resultSet.getBigDecimal(columnIndex);
	} // getBigDecimal


/*
 *		public BigDecimal getBigDecimal(String columnName) throws SQLException;
 */

	public BigDecimal getBigDecimal(String columnName) throws SQLException 
	{
		return m_resultSet.getBigDecimal(columnName);
	} // getBigDecimal


/*
 *		public boolean isBeforeFirst() throws SQLException;
 */

	public boolean isBeforeFirst() throws SQLException 
	{
		return m_resultSet.isBeforeFirst();
	} // isBeforeFirst


/*
 *		public boolean isAfterLast() throws SQLException;
 */

	public boolean isAfterLast() throws SQLException 
	{
		return m_resultSet.isAfterLast();
	} // isAfterLast


/*
 *		public boolean isFirst() throws SQLException;
 */

	public boolean isFirst() throws SQLException 
	{
		return m_resultSet.isFirst();
	} // isFirst


/*
 *		public boolean isLast() throws SQLException;
 */

	public boolean isLast() throws SQLException 
	{
		return m_resultSet.isLast();
	} // isLast


/*
 *		public void beforeFirst() throws SQLException;
 */

	public void beforeFirst() throws SQLException 
	{
		m_resultSet.beforeFirst();
	} // beforeFirst


/*
 *		public void afterLast() throws SQLException;
 */

	public void afterLast() throws SQLException 
	{
		m_resultSet.afterLast();
	} // afterLast


/*
 *		public boolean first() throws SQLException;
 */

	public boolean first() throws SQLException 
	{
		return m_resultSet.first();
	} // first


/*
 *		public boolean last() throws SQLException;
 */

	public boolean last() throws SQLException 
	{
		return m_resultSet.last();
	} // last


/*
 *		public int getRow() throws SQLException;
 */

	public int getRow() throws SQLException 
	{
		return m_resultSet.getRow();
	} // getRow


/*
 *		public boolean absolute(int row) throws SQLException;
 */

	public boolean absolute(int row) throws SQLException 
	{
		// Absolute and relative jumps go straight through without a notification, unlike
		// moveToInsertRow and moveToCurrentRow further down.
		return m_resultSet.absolute(row);
	} // absolute


/*
 *		public boolean relative(int rows) throws SQLException;
 */

	public boolean relative(int rows) throws SQLException 
	{
		return m_resultSet.relative(rows);
	} // relative


/*
 *		public boolean previous() throws SQLException;
 */

	public boolean previous() throws SQLException 
	{
		return m_resultSet.previous();
	} // previous


/*
 *		public void setFetchDirection(int direction) throws SQLException;
 */

	public void setFetchDirection(int direction) throws SQLException 
	{
		// Fetch hints change how rows are fetched, not what is stored, so they pass through
		// without a notification.
		m_resultSet.setFetchDirection(direction);
	} // setFetchDirection


/*
 *		public int getFetchDirection() throws SQLException;
 */

	public int getFetchDirection() throws SQLException 
	{
		return m_resultSet.getFetchDirection();
	} // getFetchDirection


/*
 *		public void setFetchSize(int rows) throws SQLException;
 */

	public void setFetchSize(int rows) throws SQLException 
	{
		m_resultSet.setFetchSize(rows);
	} // setFetchSize


/*
 *		public int getFetchSize() throws SQLException;
 */

	public int getFetchSize() throws SQLException 
	{
		return m_resultSet.getFetchSize();
	} // getFetchSize


/*
 *		public int getType() throws SQLException;
 */

	public int getType() throws SQLException 
	{
		return m_resultSet.getType();
	} // getType


/*
 *		public int getConcurrency() throws SQLException;
 */

	public int getConcurrency() throws SQLException 
	{
		return m_resultSet.getConcurrency();
	} // getConcurrency


/*
 *		public boolean rowUpdated() throws SQLException;
 */

	public boolean rowUpdated() throws SQLException 
	{
		// This only reports state. Calling it does not notify the dispatcher, even though it
		// concerns updates.
		return m_resultSet.rowUpdated();
	} // rowUpdated


/*
 *		public boolean rowInserted() throws SQLException;
 */

	public boolean rowInserted() throws SQLException 
	{
		return m_resultSet.rowInserted();
	} // rowInserted


/*
 *		public boolean rowDeleted() throws SQLException;
 */

	public boolean rowDeleted() throws SQLException 
	{
		return m_resultSet.rowDeleted();
	} // rowDeleted


/*
 *		public void updateNull(int columnIndex) throws SQLException;
 */

	public void updateNull(int columnIndex) throws SQLException 
	{
        try {
            // The dispatcher is told before the column value changes. With this order, a listener
            // runs while the row still holds its old value, and a failing notification keeps the
            // update from reaching the wrapped result set at all.
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            // Any exception from the dispatcher is replaced by a new SQLException whose message is
            // the original's toString(). This includes unchecked exceptions and an SQLException
            // itself. The cause, SQL state and vendor code are not carried over. Example: an
            // IllegalStateException("busy") surfaces as an SQLException with message
            // "java.lang.IllegalStateException: busy".
            throw new SQLException(ex.toString());
        }
        
		// This is reached only after the notification succeeded. An error thrown here by the
		// wrapped result set propagates unchanged, and by then the dispatcher has already been
		// told of a change that did not happen.
		m_resultSet.updateNull(columnIndex);
	} // updateNull


/*
 *		public void updateBoolean(int columnIndex, boolean x)
 */

	public void updateBoolean(int columnIndex, boolean x) throws SQLException 
	{
        try {
            // Same notify-then-delegate pattern as updateNull. A dispatcher failure becomes an
            // SQLException and the value is not written.
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateBoolean(columnIndex, x);
	} // updateBoolean


/*
 *		public void updateByte(int columnIndex, byte x) throws SQLException;
 */

	public void updateByte(int columnIndex, byte x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateByte(columnIndex, x);
	} // updateByte


/*
 *		public void updateShort(int columnIndex, short x) throws SQLException;
 */

	public void updateShort(int columnIndex, short x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateShort(columnIndex, x);
	} // updateShort


/*
 *		public void updateInt(int columnIndex, int x) throws SQLException;
 */

	public void updateInt(int columnIndex, int x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateInt(columnIndex, x);
	} // updateInt


/*
 *		public void updateLong(int columnIndex, long x) throws SQLException;
 */

	public void updateLong(int columnIndex, long x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateLong(columnIndex, x);
	} // updateLong


/*
 *		public void updateFloat(int columnIndex, float x) throws SQLException;
 */

	public void updateFloat(int columnIndex, float x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateFloat(columnIndex, x);
	} // updateFloat


/*
 *		public void updateDouble(int columnIndex, double x) throws SQLException;
 */

	public void updateDouble(int columnIndex, double x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateDouble(columnIndex, x);
	} // updateDouble


/*
 *		public void updateBigDecimal(int columnIndex, BigDecimal x)
 */

	public void updateBigDecimal(int columnIndex, BigDecimal x)
		throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateBigDecimal(columnIndex, x);
	} // updateBigDecimal


/*
 *		public void updateString(int columnIndex, String x) throws SQLException;
 */

	public void updateString(int columnIndex, String x) throws SQLException 
	{
        try {
            // A null x still triggers the notification. The proxy does not inspect the value
            // before delegating.
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateString(columnIndex, x);
	} // updateString


/*
 *		public void updateBytes(int columnIndex, byte[] x) throws SQLException;
 */

	public void updateBytes(int columnIndex, byte[] x) throws SQLException 
	{
        try {
            // The array reference itself is handed on. The proxy makes no copy of it.
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateBytes(columnIndex, x);
	} // updateBytes


/*
 *		public void updateDate(int columnIndex, Date x) throws SQLException;
 */

	public void updateDate(int columnIndex, Date x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateDate(columnIndex, x);
	} // updateDate


/*
 *		public void updateTime(int columnIndex, Time x) throws SQLException;
 */

	public void updateTime(int columnIndex, Time x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateTime(columnIndex, x);
	} // updateTime


/*
 *		public void updateTimestamp(int columnIndex, Timestamp x)
 */

	public void updateTimestamp(int columnIndex, Timestamp x)
		throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateTimestamp(columnIndex, x);
	} // updateTimestamp


/*
 *		public void updateAsciiStream(int columnIndex, InputStream x, int length)
 */

	public void updateAsciiStream(int columnIndex, InputStream x, int length)
		throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		// The stream and its length go to the wrapped result set unchanged. The proxy neither
		// reads nor checks them, so a length that does not match the stream is left to the wrapped
		// set.
		m_resultSet.updateAsciiStream(columnIndex, x, length);
	} // updateAsciiStream


/*
 *		public void updateBinaryStream(int columnIndex, InputStream x, int length)
 */

	public void updateBinaryStream(int columnIndex, InputStream x, int length)
		throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateBinaryStream(columnIndex, x, length);
	} // updateBinaryStream


/*
 *		public void updateCharacterStream(int columnIndex, Reader x, int length)
 */

	public void updateCharacterStream(int columnIndex, Reader x, int length)
		throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		// The reader is not touched here. It is consumed, if at all, by the wrapped result set
		// after the notification.
		m_resultSet.updateCharacterStream(columnIndex, x, length);
	} // updateCharacterStream


/*
 *		public void updateObject(int columnIndex, Object x, int scale)
 */

	public void updateObject(int columnIndex, Object x, int scale)
		throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		// The scale is forwarded as given. The proxy does not apply it to x.
		m_resultSet.updateObject(columnIndex, x, scale);
	} // updateObject


/*
 *		public void updateObject(int columnIndex, Object x) throws SQLException;
 */
	
	public void updateObject(int columnIndex, Object x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateObject(columnIndex, x);
	} // updateObject


/*
 *		public void updateNull(String columnName) throws SQLException;
 */

	public void updateNull(String columnName) throws SQLException 
	{
        try {
            // Name-based updates follow the same rule as index-based ones. The proxy notifies
            // first and does not resolve the column name, so an unknown name still produces a
            // notification before the wrapped set rejects it.
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateNull(columnName);
	} // updateNull


/*
 *		public void updateBoolean(String columnName, boolean x)
 */
 
	public void updateBoolean(String columnName, boolean x)
		throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateBoolean(columnName, x);
	} // updateBoolean
	

/*
 *		public void updateByte(String columnName, byte x) throws SQLException;
 */

	public void updateByte(String columnName, byte x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateByte(columnName, x);
	} // updateByte


/*
 *		public void updateShort(String columnName, short x) throws SQLException;
 */

	public void updateShort(String columnName, short x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateShort(columnName, x);
	} // updateShort


/*
 *		public void updateInt(String columnName, int x) throws SQLException;
 */

	public void updateInt(String columnName, int x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateInt(columnName, x);
	} // updateInt


/*
 *		public void updateLong(String columnName, long x) throws SQLException;
 */

	public void updateLong(String columnName, long x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateLong(columnName, x);
	} // updateLong


/*
 *		public void updateFloat(String columnName, float x) throws SQLException;
 */

	public void updateFloat(String columnName, float x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateFloat(columnName, x);
	} // updateFloat


/*
 *		public void updateDouble(String columnName, double x) throws SQLException;
 */

	public void updateDouble(String columnName, double x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateDouble(columnName, x);
	} // updateDouble


/*
 *		public void updateBigDecimal(String columnName, BigDecimal x)
 */

	public void updateBigDecimal(String columnName, BigDecimal x)
		throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateBigDecimal(columnName, x);
	} // updateBigDecimal


/*
 *		public void updateString(String columnName, String x) throws SQLException;
 */

	public void updateString(String columnName, String x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateString(columnName, x);
	} // updateString


/*
 *		public void updateBytes(String columnName, byte[] x) throws SQLException;
 */

	public void updateBytes(String columnName, byte[] x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateBytes(columnName, x);
	} // updateBytes


/*
 *		public void updateDate(String columnName, Date x) throws SQLException;
 */

	public void updateDate(String columnName, Date x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateDate(columnName, x);
	} // updateDate


/*
 *		public void updateTime(String columnName, Time x) throws SQLException;
 */

	public void updateTime(String columnName, Time x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateTime(columnName, x);
	} // updateTime


/*
 *		public void updateTimestamp(String columnName, Timestamp x)
 */

	public void updateTimestamp(String columnName, Timestamp x)
		throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateTimestamp(columnName, x);
	} // updateTimestamp


/*
 *		public void updateAsciiStream(String columnName, InputStream x, int length)
 */

	public void updateAsciiStream(String columnName, InputStream x, int length)
		throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateAsciiStream(columnName, x, length);
	} // updateAsciiStream


/*
 *		public void updateBinaryStream(String columnName, InputStream x, int length)
 */

	public void updateBinaryStream(String columnName, InputStream x, int length)
		throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateBinaryStream(columnName, x, length);
	} // updateBinaryStream


/*
 *		public void updateCharacterStream(String columnName, Reader reader, int length)
 */

	public void updateCharacterStream(String columnName, Reader reader, 
                                      int length) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateCharacterStream(columnName, reader, length);
	} // updateCharacterStream


/*
 *		public void updateObject(String columnName, Object x, int scale)
 */

	public void updateObject(String columnName, Object x, int scale)
		throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateObject(columnName, x, scale);
	} // updateObject


/*
 *		public void updateObject(String columnName, Object x) throws SQLException;
 */

	public void updateObject(String columnName, Object x) throws SQLException 
	{
        try {
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateObject(columnName, x);
	} // updateObject


/*
 *		public void insertRow() throws SQLException;
 */

	public void insertRow() throws SQLException 
	{
        try {
            // The dispatcher is notified before the insert. If the notification fails, the insert
            // row is never sent to the wrapped result set.
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.insertRow();
	} // insertRow


/*
 *		public void updateRow() throws SQLException;
 */

	public void updateRow() throws SQLException 
	{
        try {
            // updateRow notifies again even though each column update before it already did. One
            // row change made of three column updates plus updateRow therefore produces four
            // notifications.
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.updateRow();
	} // updateRow


/*
 *		public void deleteRow() throws SQLException;
 */

	public void deleteRow() throws SQLException 
	{
        try {
            // deleteRow notifies before the row is removed. A dispatcher failure leaves the row in
            // place.
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.deleteRow();
	} // deleteRow


/*
 *		public void refreshRow() throws SQLException;
 */

	public void refreshRow() throws SQLException 
	{
        try {
            // refreshRow writes no data yet still notifies. The same holds for cancelRowUpdates
            // and the two move methods below.
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.refreshRow();
	} // refreshRow


/*
 *		public void cancelRowUpdates() throws SQLException;
 */

	public void cancelRowUpdates() throws SQLException 
	{
        try {
            // The notification comes before pending column changes are discarded. A dispatcher
            // failure leaves them pending.
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.cancelRowUpdates();
	} // cancelRowUpdates


/*
 *		public void moveToInsertRow() throws SQLException;
 */

	public void moveToInsertRow() throws SQLException 
	{
        try {
            // Entering the insert row counts as a state change here, unlike plain cursor moves
            // such as next, absolute or relative.
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.moveToInsertRow();
	} // moveToInsertRow


/*
 *		public void moveToCurrentRow() throws SQLException;
 */

	public void moveToCurrentRow() throws SQLException 
	{
        try {
            // Leaving the insert row is reported as well, mirroring moveToInsertRow.
            m_dispatcher.connectionStateChange();
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
        
		m_resultSet.moveToCurrentRow();
	} // moveToCurrentRow
	
	
/*
 *		public Statement getStatement() throws SQLException;
 */

	public Statement getStatement() throws SQLException 
	{
		// Returns the statement given to the constructor, not the one the wrapped result set would
		// report. The wrapped set is not touched, so this call cannot throw even after close.
		return m_statement;
	} // getStatement

/* 
 *        public Object getObject(int i, java.util.Map map) throws SQLException;
 */
 
	public Object getObject(int i, java.util.Map map) throws SQLException 
	{
        // The type map is passed on unchanged. The proxy does not consult it.
        return m_resultSet.getObject(i, map);
	} // getObject

/* 
 *        public Ref getRef(int i) throws SQLException;
 */
 
	public Ref getRef(int i) throws SQLException 
	{
        return m_resultSet.getRef(i);
	} // getRef

/* 
 *        public Blob getBlob(int i) throws SQLException;
 */
 
	public Blob getBlob(int i) throws SQLException 
	{
        // The Blob is the wrapped set's own object. Changes made through it bypass this proxy, so
        // the dispatcher is not notified of them.
        return m_resultSet.getBlob(i);
	} // getBlob

/* 
 *        public Clob getClob(int i) throws SQLException;
 */
 
	public Clob getClob(int i) throws SQLException 
	{
        // As with getBlob, writes made through the returned Clob are not seen by the dispatcher.
        return m_resultSet.getClob(i);
	} // getClob

/* 
 *        public Array getArray(int i) throws SQLException;
 */
 
	public Array getArray(int i) throws SQLException 
	{
        return m_resultSet.getArray(i);
	} // getArray

/* 
 *        public Object getObject(String colName, java.util.Map map) throws SQLException;
 */
 
	public Object getObject(String colName, java.util.Map map) throws SQLException 
	{
        return m_resultSet.getObject(colName, map);
	} // getObject

/* 
 *        public Ref getRef(String colName) throws SQLException;
 */
 
	public Ref getRef(String colName) throws SQLException 
	{
        return m_resultSet.getRef(colName);
	} // getRef

/* 
 *        public Blob getBlob(String colName) throws SQLException;
 */
 
	public Blob getBlob(String colName) throws SQLException 
	{
        return m_resultSet.getBlob(colName);
	} // getBlob

/* 
 *        public Clob getClob(String colName) throws SQLException;
 */
 
	public Clob getClob(String colName) throws SQLException 
	{
        return m_resultSet.getClob(colName);
	} // getClob

/* 
 *        public Array getArray(String colName) throws SQLException;
 */
 
	public Array getArray(String colName) throws SQLException 
	{
        return m_resultSet.getArray(colName);
	} // getArray

/* 
 *        public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException;
 */
 
	public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException 
	{
        // The calendar is passed through unchanged. Any time zone conversion is done by the
        // wrapped result set.
        return m_resultSet.getDate(columnIndex, cal);
	} // getDate

/* 
 *        public java.sql.Date getDate(String columnName, java.util.Calendar cal) throws SQLException;
 */
 
	public java.sql.Date getDate(String columnName, java.util.Calendar cal) throws SQLException 
	{
        return m_resultSet.getDate(columnName, cal);
	} // getDate

/* 
 *        public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException;
 */
 
	public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException 
	{
        return m_resultSet.getTime(columnIndex, cal);
	} // getTime

/* 
 *        public java.sql.Time getTime(String columnName, java.util.Calendar cal) throws SQLException;
 */
 
	public java.sql.Time getTime(String columnName, java.util.Calendar cal) throws SQLException 
	{
        return m_resultSet.getTime(columnName, cal);
	} // getTime

/* 
 *        public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException;
 */
 
	public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException 
	{
        return m_resultSet.getTimestamp(columnIndex, cal);
	} // getTimestamp

/* 
 *        public java.sql.Timestamp getTimestamp(String columnName, java.util.Calendar cal) throws SQLException;
 */
 
	public java.sql.Timestamp getTimestamp(String columnName, java.util.Calendar cal) throws SQLException 
	{
        return m_resultSet.getTimestamp(columnName, cal);
	} // getTimestamp

    // JDBC 3 and later methods of the interface: plain delegation

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
    {
        return m_resultSet.getObject(columnLabel, type);
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        return m_resultSet.getObject(columnIndex, type);
    }

    public URL getURL(int columnIndex) throws SQLException
    {
        return m_resultSet.getURL(columnIndex);
    }

    public URL getURL(String columnLabel) throws SQLException
    {
        return m_resultSet.getURL(columnLabel);
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
    {
        m_resultSet.updateAsciiStream(columnLabel, x, length);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        m_resultSet.updateAsciiStream(columnIndex, x, length);
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
    {
        m_resultSet.updateAsciiStream(columnIndex, x);
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
    {
        m_resultSet.updateAsciiStream(columnLabel, x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        m_resultSet.updateBinaryStream(columnIndex, x, length);
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
    {
        m_resultSet.updateBinaryStream(columnLabel, x);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
    {
        m_resultSet.updateBinaryStream(columnLabel, x, length);
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
    {
        m_resultSet.updateBinaryStream(columnIndex, x);
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
    {
        m_resultSet.updateCharacterStream(columnIndex, x, length);
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException
    {
        m_resultSet.updateCharacterStream(columnLabel, x, length);
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
    {
        m_resultSet.updateCharacterStream(columnLabel, x);
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
    {
        m_resultSet.updateCharacterStream(columnIndex, x);
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException
    {
        m_resultSet.updateRef(columnIndex, x);
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException
    {
        m_resultSet.updateRef(columnLabel, x);
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
    {
        m_resultSet.updateBlob(columnIndex, x, length);
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException
    {
        m_resultSet.updateBlob(columnLabel, x);
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException
    {
        m_resultSet.updateBlob(columnIndex, x);
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException
    {
        m_resultSet.updateBlob(columnLabel, x, length);
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException
    {
        m_resultSet.updateBlob(columnLabel, x);
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException
    {
        m_resultSet.updateBlob(columnIndex, x);
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException
    {
        m_resultSet.updateClob(columnIndex, x);
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException
    {
        m_resultSet.updateClob(columnIndex, x, length);
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException
    {
        m_resultSet.updateClob(columnLabel, x);
    }

    public void updateClob(String columnLabel, Reader x) throws SQLException
    {
        m_resultSet.updateClob(columnLabel, x);
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException
    {
        m_resultSet.updateClob(columnIndex, x);
    }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException
    {
        m_resultSet.updateClob(columnLabel, x, length);
    }

    public void updateArray(int columnIndex, Array x) throws SQLException
    {
        m_resultSet.updateArray(columnIndex, x);
    }

    public void updateArray(String columnLabel, Array x) throws SQLException
    {
        m_resultSet.updateArray(columnLabel, x);
    }

    public RowId getRowId(int columnIndex) throws SQLException
    {
        return m_resultSet.getRowId(columnIndex);
    }

    public RowId getRowId(String columnLabel) throws SQLException
    {
        return m_resultSet.getRowId(columnLabel);
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException
    {
        m_resultSet.updateRowId(columnLabel, x);
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException
    {
        m_resultSet.updateRowId(columnIndex, x);
    }

    public int getHoldability() throws SQLException
    {
        return m_resultSet.getHoldability();
    }

    public boolean isClosed() throws SQLException
    {
        return m_resultSet.isClosed();
    }

    public void updateNString(String columnLabel, String x) throws SQLException
    {
        m_resultSet.updateNString(columnLabel, x);
    }

    public void updateNString(int columnIndex, String x) throws SQLException
    {
        m_resultSet.updateNString(columnIndex, x);
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException
    {
        m_resultSet.updateNClob(columnIndex, x);
    }

    public void updateNClob(String columnLabel, NClob x) throws SQLException
    {
        m_resultSet.updateNClob(columnLabel, x);
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException
    {
        m_resultSet.updateNClob(columnIndex, x);
    }

    public void updateNClob(String columnLabel, Reader x) throws SQLException
    {
        m_resultSet.updateNClob(columnLabel, x);
    }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException
    {
        m_resultSet.updateNClob(columnLabel, x, length);
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException
    {
        m_resultSet.updateNClob(columnIndex, x, length);
    }

    public NClob getNClob(int columnIndex) throws SQLException
    {
        return m_resultSet.getNClob(columnIndex);
    }

    public NClob getNClob(String columnLabel) throws SQLException
    {
        return m_resultSet.getNClob(columnLabel);
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
        return m_resultSet.getSQLXML(columnIndex);
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException
    {
        return m_resultSet.getSQLXML(columnLabel);
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
    {
        m_resultSet.updateSQLXML(columnIndex, x);
    }

    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException
    {
        m_resultSet.updateSQLXML(columnLabel, x);
    }

    public String getNString(String columnLabel) throws SQLException
    {
        return m_resultSet.getNString(columnLabel);
    }

    public String getNString(int columnIndex) throws SQLException
    {
        return m_resultSet.getNString(columnIndex);
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException
    {
        return m_resultSet.getNCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException
    {
        return m_resultSet.getNCharacterStream(columnLabel);
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
    {
        m_resultSet.updateNCharacterStream(columnIndex, x, length);
    }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException
    {
        m_resultSet.updateNCharacterStream(columnLabel, x);
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException
    {
        m_resultSet.updateNCharacterStream(columnLabel, x, length);
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
    {
        m_resultSet.updateNCharacterStream(columnIndex, x);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return m_resultSet.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return m_resultSet.isWrapperFor(iface);
    }
}
