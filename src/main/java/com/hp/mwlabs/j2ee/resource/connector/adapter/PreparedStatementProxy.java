/*
 * Wraps a driver PreparedStatement, adds one step to each execution and otherwise forwards every
 * call unchanged. execute, executeQuery and executeUpdate first call connectionStateChange on the
 * ConnectionStateDispatcher and only then run the wrapped statement, so whatever the dispatcher
 * does happens before any SQL is sent. A failure there stops the execution and surfaces as an
 * SQLException. executeQuery also wraps the driver's ResultSet in a ResultSetProxy that is given
 * this proxy and the same dispatcher. Parameter setters, batching and metadata calls cast the
 * wrapped statement to PreparedStatement and pass straight through.
 */
package com.hp.mwlabs.j2ee.resource.connector.adapter;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.net.URL;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.RowId;
import java.sql.SQLXML;

public class PreparedStatementProxy extends StatementProxy implements PreparedStatement
{
    /**
     * Narrows the wrapped statement to a PreparedStatement so the casts in the methods below hold;
     * CallableStatementProxy calls this constructor with its own statement.
     */
    public PreparedStatementProxy(Connection connection,
                                  ConnectionStateDispatcher dispatcher,
                                  PreparedStatement statement)
    {
        super(connection, dispatcher, statement);
    }

    public ResultSet executeQuery()
        throws SQLException
    {
        // The dispatcher hears of the state change before the query runs; if it throws, the query
        // is not sent, and the new SQLException's message is the original exception's toString,
        // with no cause attached.
        try {
		    m_dispatcher.connectionStateChange();
    	} catch(Exception e) {
    		throw new SQLException(e.toString());
    	}

        // The driver's result set is wrapped and handed this proxy and the dispatcher, so callers
        // never get the raw driver ResultSet from this method.
        return new ResultSetProxy(this,
                                  m_dispatcher,
                                  ((PreparedStatement)m_statement).executeQuery());
    }

    public int executeUpdate()
        throws SQLException
    {
        // Notifies the dispatcher first, exactly as executeQuery does; the update count then comes
        // back from the driver unchanged.
        try {
		    m_dispatcher.connectionStateChange();
    	} catch(Exception e) {
    		throw new SQLException(e.toString());
    	}

        return ((PreparedStatement)m_statement).executeUpdate();
    }

    /**
     * Setters only bind values on the wrapped statement and never notify the dispatcher; the state
     * change is signalled only when the statement runs.
     */
    public void setNull(int parameterIndex, int sqlType)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setNull(parameterIndex, sqlType);
    }

    public void setBoolean(int parameterIndex, boolean x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setBoolean(parameterIndex, x);
    }

    public void setByte(int parameterIndex, byte x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setByte(parameterIndex, x);
    }

    public void setShort(int parameterIndex, short x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setShort(parameterIndex, x);
    }

    public void setInt(int parameterIndex, int x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setInt(parameterIndex, x);
    }

    public void setLong(int parameterIndex, long x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setLong(parameterIndex, x);
    }

    public void setFloat(int parameterIndex, float x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setFloat(parameterIndex, x);
    }

    public void setDouble(int parameterIndex, double x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setDouble(parameterIndex, x);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setBigDecimal(parameterIndex, x);
    }

    /**
     * A null String is passed to the driver unchanged, with no substitution here.
     */
    public void setString(int parameterIndex, String x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setString(parameterIndex, x);
    }

    public void setBytes(int parameterIndex, byte[] x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setBytes(parameterIndex, x);
    }

    public void setDate(int parameterIndex, Date x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setDate(parameterIndex, x);
    }

    public void setTime(int parameterIndex, Time x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setTime(parameterIndex, x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setTimestamp(parameterIndex, x);
    }

    /**
     * The length counts the bytes to read from the stream; the JDBC 4 overloads further down take
     * a long length or none.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setAsciiStream(parameterIndex, x, length);
    }

    /**
     * Deprecated in JDBC, and forwarded as is for drivers that still accept it.
     */
    public void setUnicodeStream(int parameterIndex, InputStream x, int length)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setUnicodeStream(parameterIndex, x, length);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setBinaryStream(parameterIndex, x, length);
    }

    /**
     * Clears the bindings on the wrapped statement, so every parameter must be set again before
     * the next execution.
     */
    public void clearParameters()
        throws SQLException
    {
        ((PreparedStatement)m_statement).clearParameters();
    }

    /**
     * The scale counts the digits after the decimal point for DECIMAL and NUMERIC targets; for
     * other types the driver ignores it.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setObject(parameterIndex, x, targetSqlType, scale);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setObject(parameterIndex, x, targetSqlType);
    }

    public void setObject(int parameterIndex, Object x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setObject(parameterIndex, x);
    }

    public boolean execute()
        throws SQLException
    {
        // execute can run either a query or an update, so it takes the same notify-then-run path
        // as the two methods above; a failing dispatcher keeps the statement from running.
        try {
		    m_dispatcher.connectionStateChange();
    	} catch(Exception e) {
    		throw new SQLException(e.toString());
    	}

        // true means the first result is a ResultSet, false an update count or no result.
        return ((PreparedStatement)m_statement).execute();
    }

    /**
     * Adding to a batch runs no SQL, so no dispatcher call is made here.
     */
    public void addBatch()
        throws SQLException
    {
        ((PreparedStatement)m_statement).addBatch();
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setCharacterStream(parameterIndex, reader, length);
    }

    public void setRef(int parameterIndex, Ref x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setRef(parameterIndex, x);
    }

    public void setBlob(int parameterIndex, Blob x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setBlob(parameterIndex, x);
    }

    public void setClob(int parameterIndex, Clob x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setClob(parameterIndex, x);
    }

    public void setArray(int parameterIndex, Array x)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setArray(parameterIndex, x);
    }

    /**
     * The driver may return null when it cannot describe the result columns without executing; the
     * metadata is not proxied.
     */
    public ResultSetMetaData getMetaData()
        throws SQLException
    {
        return ((PreparedStatement)m_statement).getMetaData();
    }

    /**
     * The Calendar's time zone is used to convert the Date for the database.
     */
    public void setDate(int parameterIndex, Date x, Calendar cal)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setDate(parameterIndex, x, cal);
    }

    public void setTime(int parameterIndex, Time x, Calendar cal)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setTime(parameterIndex, x, cal);
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setTimestamp(parameterIndex, x, cal);
    }

    /**
     * typeName is needed for user-defined and REF parameters, where the type code alone does not
     * name the SQL type.
     */
    public void setNull(int paramIndex, int sqlType, String typeName)
        throws SQLException
    {
        ((PreparedStatement)m_statement).setNull(paramIndex, sqlType, typeName);
    }

    // JDBC 3 and later methods of the interface: plain delegation

    public void setURL(int parameterIndex, URL x) throws SQLException
    {
        ((PreparedStatement) m_statement).setURL(parameterIndex, x);
    }

    /**
     * Without a length, the driver reads the stream to its end.
     */
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
    {
        ((PreparedStatement) m_statement).setAsciiStream(parameterIndex, x);
    }

    /**
     * The long-length form allows streams longer than Integer.MAX_VALUE bytes.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        ((PreparedStatement) m_statement).setAsciiStream(parameterIndex, x, length);
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
    {
        ((PreparedStatement) m_statement).setBinaryStream(parameterIndex, x);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        ((PreparedStatement) m_statement).setBinaryStream(parameterIndex, x, length);
    }

    public void setCharacterStream(int parameterIndex, Reader x) throws SQLException
    {
        ((PreparedStatement) m_statement).setCharacterStream(parameterIndex, x);
    }

    public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException
    {
        ((PreparedStatement) m_statement).setCharacterStream(parameterIndex, x, length);
    }

    public void setBlob(int parameterIndex, InputStream x) throws SQLException
    {
        ((PreparedStatement) m_statement).setBlob(parameterIndex, x);
    }

    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException
    {
        ((PreparedStatement) m_statement).setBlob(parameterIndex, x, length);
    }

    public void setClob(int parameterIndex, Reader x, long length) throws SQLException
    {
        ((PreparedStatement) m_statement).setClob(parameterIndex, x, length);
    }

    public void setClob(int parameterIndex, Reader x) throws SQLException
    {
        ((PreparedStatement) m_statement).setClob(parameterIndex, x);
    }

    /**
     * Describes the parameter markers' types and counts, returned straight from the driver.
     */
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        return ((PreparedStatement) m_statement).getParameterMetaData();
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException
    {
        ((PreparedStatement) m_statement).setRowId(parameterIndex, x);
    }

    /**
     * Binds through a national character type, NCHAR or NVARCHAR, instead of the plain character
     * types.
     */
    public void setNString(int parameterIndex, String x) throws SQLException
    {
        ((PreparedStatement) m_statement).setNString(parameterIndex, x);
    }

    public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException
    {
        ((PreparedStatement) m_statement).setNCharacterStream(parameterIndex, x);
    }

    public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException
    {
        ((PreparedStatement) m_statement).setNCharacterStream(parameterIndex, x, length);
    }

    public void setNClob(int parameterIndex, Reader x, long length) throws SQLException
    {
        ((PreparedStatement) m_statement).setNClob(parameterIndex, x, length);
    }

    public void setNClob(int parameterIndex, Reader x) throws SQLException
    {
        ((PreparedStatement) m_statement).setNClob(parameterIndex, x);
    }

    public void setNClob(int parameterIndex, NClob x) throws SQLException
    {
        ((PreparedStatement) m_statement).setNClob(parameterIndex, x);
    }

    /**
     * The driver reads the SQLXML content when binding, so the object should be fully written
     * before execution.
     */
    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException
    {
        ((PreparedStatement) m_statement).setSQLXML(parameterIndex, x);
    }
}
