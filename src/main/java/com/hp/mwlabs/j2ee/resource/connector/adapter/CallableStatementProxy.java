/*
 * Wraps a driver CallableStatement so that stored-procedure calls go through the same proxy layer
 * as other statements. Every method here casts the wrapped statement to CallableStatement,
 * forwards its arguments unchanged and returns the driver's result without wrapping it. Execution
 * is not overridden: execute, executeQuery and executeUpdate come from PreparedStatementProxy, so
 * each run first tells the ConnectionStateDispatcher of the state change, while registering,
 * binding and reading parameters never does. The usual order is to register OUT parameters, bind
 * IN parameters, execute, then read OUT values and check wasNull.
 */
package com.hp.mwlabs.j2ee.resource.connector.adapter;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLXML;

public class CallableStatementProxy extends PreparedStatementProxy implements CallableStatement
{
    /**
     * Requires a CallableStatement because each method below casts the wrapped statement to that
     * type; the connection and the dispatcher pass to the superclass as given.
     */
    public CallableStatementProxy(Connection connection,
                                  ConnectionStateDispatcher dispatcher,
                                  CallableStatement statement)
    {
        super(connection, dispatcher, statement);
    }

    /**
     * Declares the JDBC type of an OUT or INOUT parameter by its 1-based index, as a
     * java.sql.Types code; this must come before execution for the value to be readable
     * afterwards.
     */
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
    {
        ((CallableStatement) m_statement).registerOutParameter(parameterIndex, sqlType);
    }

    /**
     * The scale is the number of digits after the decimal point for DECIMAL and NUMERIC
     * parameters; a scale of 2, for example, lets 12.34 come back with both decimals.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
    {
        ((CallableStatement) m_statement).registerOutParameter(parameterIndex, sqlType, scale);
    }

    /**
     * Refers to the last getter called on this statement, so call it directly after reading a
     * value; primitive getters give 0 or false for SQL NULL, and this is the only way to tell the
     * two apart.
     */
    public boolean wasNull() throws SQLException
    {
        return ((CallableStatement) m_statement).wasNull();
    }

    /**
     * OUT values can be read only after execution; object getters such as this one return null for
     * SQL NULL.
     */
    public String getString(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getString(parameterIndex);
    }

    public boolean getBoolean(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getBoolean(parameterIndex);
    }

    /**
     * Conversion from the registered SQL type to the Java type is done by the driver, which throws
     * SQLException when it cannot convert.
     */
    public byte getByte(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getByte(parameterIndex);
    }

    public short getShort(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getShort(parameterIndex);
    }

    public int getInt(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getInt(parameterIndex);
    }

    public long getLong(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getLong(parameterIndex);
    }

    public float getFloat(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getFloat(parameterIndex);
    }

    public double getDouble(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getDouble(parameterIndex);
    }

    /**
     * Deprecated in JDBC in favour of the one-argument form, which keeps the scale the database
     * returns; the scale given here is forwarded unchanged.
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
        return ((CallableStatement) m_statement).getBigDecimal(parameterIndex, scale);
    }

    /**
     * The proxy returns the array exactly as the driver hands it back.
     */
    public byte[] getBytes(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getBytes(parameterIndex);
    }

    /**
     * Without a Calendar the driver builds the Date in the JVM's default time zone; the Calendar
     * overloads use that calendar's zone instead.
     */
    public Date getDate(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getDate(parameterIndex);
    }

    public Time getTime(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getTime(parameterIndex);
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getTimestamp(parameterIndex);
    }

    /**
     * The driver chooses the Java class from the registered SQL type by the standard JDBC mapping.
     */
    public Object getObject(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getObject(parameterIndex);
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getBigDecimal(parameterIndex);
    }

    /**
     * The raw Map is a type map from SQL user-defined type names to Java classes, and it reaches
     * the driver untouched.
     */
    public Object getObject(int parameterIndex, Map map) throws SQLException
    {
        return ((CallableStatement) m_statement).getObject(parameterIndex, map);
    }

    /**
     * REF, BLOB, CLOB and ARRAY values come straight from the driver, not wrapped in a proxy the
     * way executeQuery wraps result sets.
     */
    public Ref getRef(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getRef(parameterIndex);
    }

    /**
     * A null return means the parameter was SQL NULL.
     */
    public Blob getBlob(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getBlob(parameterIndex);
    }

    public Clob getClob(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getClob(parameterIndex);
    }

    public Array getArray(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getArray(parameterIndex);
    }

    /**
     * The Calendar supplies the time zone used to build the Date when the database value carries
     * none.
     */
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException
    {
        return ((CallableStatement) m_statement).getDate(parameterIndex, cal);
    }

    public Time getTime(int parameterIndex, Calendar cal) throws SQLException
    {
        return ((CallableStatement) m_statement).getTime(parameterIndex, cal);
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
    {
        return ((CallableStatement) m_statement).getTimestamp(parameterIndex, cal);
    }

    /**
     * The typeName form serves user-defined and REF parameters, where the type code alone does not
     * identify the exact SQL type.
     */
    public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException
    {
        ((CallableStatement) m_statement).registerOutParameter(paramIndex, sqlType, typeName);
    }

    // JDBC 3 and later methods of the interface: plain delegation

    public boolean getBoolean(String parameterName) throws SQLException
    {
        // Named access looks parameters up by the names declared in the stored procedure instead
        // of by position.
        return ((CallableStatement) m_statement).getBoolean(parameterName);
    }

    public byte getByte(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getByte(parameterName);
    }

    public short getShort(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getShort(parameterName);
    }

    public int getInt(String parameterName) throws SQLException
    {
        // As with the indexed form, SQL NULL reads as 0, so wasNull is needed to tell it apart
        // from a real zero.
        return ((CallableStatement) m_statement).getInt(parameterName);
    }

    public long getLong(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getLong(parameterName);
    }

    public float getFloat(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getFloat(parameterName);
    }

    public double getDouble(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getDouble(parameterName);
    }

    public byte[] getBytes(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getBytes(parameterName);
    }

    /**
     * Binds an IN parameter by name; binding only changes the wrapped statement and never reaches
     * the dispatcher.
     */
    public void setBoolean(String parameterName, boolean x) throws SQLException
    {
        ((CallableStatement) m_statement).setBoolean(parameterName, x);
    }

    public void setByte(String parameterName, byte x) throws SQLException
    {
        ((CallableStatement) m_statement).setByte(parameterName, x);
    }

    public void setShort(String parameterName, short x) throws SQLException
    {
        ((CallableStatement) m_statement).setShort(parameterName, x);
    }

    public void setInt(String parameterName, int x) throws SQLException
    {
        ((CallableStatement) m_statement).setInt(parameterName, x);
    }

    public void setLong(String parameterName, long x) throws SQLException
    {
        ((CallableStatement) m_statement).setLong(parameterName, x);
    }

    public void setFloat(String parameterName, float x) throws SQLException
    {
        ((CallableStatement) m_statement).setFloat(parameterName, x);
    }

    public void setDouble(String parameterName, double x) throws SQLException
    {
        ((CallableStatement) m_statement).setDouble(parameterName, x);
    }

    /**
     * The driver converts the value to the requested class and throws SQLException for a class it
     * cannot map.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
    {
        return ((CallableStatement) m_statement).getObject(parameterIndex, type);
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException
    {
        return ((CallableStatement) m_statement).getObject(parameterName, type);
    }

    public Object getObject(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getObject(parameterName);
    }

    /**
     * Typed form of the type map; it is passed to the driver as given.
     */
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException
    {
        return ((CallableStatement) m_statement).getObject(parameterName, map);
    }

    public Ref getRef(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getRef(parameterName);
    }

    public Array getArray(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getArray(parameterName);
    }

    /**
     * The driver binds the URL as a SQL DATALINK value.
     */
    public void setURL(String parameterName, URL x) throws SQLException
    {
        ((CallableStatement) m_statement).setURL(parameterName, x);
    }

    /**
     * Without a Calendar, the Timestamp is built in the JVM default time zone.
     */
    public Timestamp getTimestamp(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getTimestamp(parameterName);
    }

    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
    {
        return ((CallableStatement) m_statement).getTimestamp(parameterName, cal);
    }

    public String getString(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getString(parameterName);
    }

    public BigDecimal getBigDecimal(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getBigDecimal(parameterName);
    }

    public Time getTime(String parameterName, Calendar cal) throws SQLException
    {
        return ((CallableStatement) m_statement).getTime(parameterName, cal);
    }

    public Time getTime(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getTime(parameterName);
    }

    /**
     * The Calendar's time zone is used to convert the Time before it is sent.
     */
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
    {
        ((CallableStatement) m_statement).setTime(parameterName, x, cal);
    }

    public void setTime(String parameterName, Time x) throws SQLException
    {
        ((CallableStatement) m_statement).setTime(parameterName, x);
    }

    public void setDate(String parameterName, Date x) throws SQLException
    {
        ((CallableStatement) m_statement).setDate(parameterName, x);
    }

    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
    {
        ((CallableStatement) m_statement).setDate(parameterName, x, cal);
    }

    public Date getDate(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getDate(parameterName);
    }

    public Date getDate(String parameterName, Calendar cal) throws SQLException
    {
        return ((CallableStatement) m_statement).getDate(parameterName, cal);
    }

    /**
     * Returns the DATALINK parameter as a java.net.URL, with null for SQL NULL.
     */
    public URL getURL(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getURL(parameterIndex);
    }

    public URL getURL(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getURL(parameterName);
    }

    /**
     * Named counterpart of the typeName registration above, for user-defined and REF OUT
     * parameters.
     */
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
    {
        ((CallableStatement) m_statement).registerOutParameter(parameterName, sqlType, typeName);
    }

    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
    {
        ((CallableStatement) m_statement).registerOutParameter(parameterName, sqlType, scale);
    }

    public void registerOutParameter(String parameterName, int sqlType) throws SQLException
    {
        ((CallableStatement) m_statement).registerOutParameter(parameterName, sqlType);
    }

    /**
     * As with the indexed form, null means SQL NULL, and the Blob is not proxied.
     */
    public Blob getBlob(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getBlob(parameterName);
    }

    public Clob getClob(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getClob(parameterName);
    }

    /**
     * typeName is needed for user-defined and REF parameters; for other types the two-argument
     * form below is enough.
     */
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
    {
        ((CallableStatement) m_statement).setNull(parameterName, sqlType, typeName);
    }

    public void setNull(String parameterName, int sqlType) throws SQLException
    {
        ((CallableStatement) m_statement).setNull(parameterName, sqlType);
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
    {
        ((CallableStatement) m_statement).setBigDecimal(parameterName, x);
    }

    /**
     * A null String is passed through, and the driver decides how to bind it.
     */
    public void setString(String parameterName, String x) throws SQLException
    {
        ((CallableStatement) m_statement).setString(parameterName, x);
    }

    /**
     * The byte array goes to the driver as the caller supplied it.
     */
    public void setBytes(String parameterName, byte[] x) throws SQLException
    {
        ((CallableStatement) m_statement).setBytes(parameterName, x);
    }

    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
    {
        ((CallableStatement) m_statement).setTimestamp(parameterName, x, cal);
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException
    {
        ((CallableStatement) m_statement).setTimestamp(parameterName, x);
    }

    /**
     * Each length overload maps to the driver method with the same signature; the length is the
     * number of bytes to read from the stream.
     */
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
    {
        ((CallableStatement) m_statement).setAsciiStream(parameterName, x, length);
    }

    /**
     * Without a length, the driver reads the stream to its end.
     */
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException
    {
        ((CallableStatement) m_statement).setAsciiStream(parameterName, x);
    }

    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
    {
        ((CallableStatement) m_statement).setAsciiStream(parameterName, x, length);
    }

    /**
     * The int-length form is forwarded separately from the long form, so the driver receives the
     * exact overload the caller chose.
     */
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
    {
        ((CallableStatement) m_statement).setBinaryStream(parameterName, x, length);
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException
    {
        ((CallableStatement) m_statement).setBinaryStream(parameterName, x);
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
    {
        ((CallableStatement) m_statement).setBinaryStream(parameterName, x, length);
    }

    /**
     * The driver picks the SQL type from the Java class of x.
     */
    public void setObject(String parameterName, Object x) throws SQLException
    {
        ((CallableStatement) m_statement).setObject(parameterName, x);
    }

    /**
     * x is converted to the given java.sql.Types code before it is sent.
     */
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
    {
        ((CallableStatement) m_statement).setObject(parameterName, x, targetSqlType);
    }

    /**
     * The scale counts the digits after the decimal point and applies to DECIMAL and NUMERIC
     * targets.
     */
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
    {
        ((CallableStatement) m_statement).setObject(parameterName, x, targetSqlType, scale);
    }

    /**
     * Reader-based setters take their data as characters, and their length arguments count
     * characters rather than bytes.
     */
    public void setCharacterStream(String parameterName, Reader x) throws SQLException
    {
        ((CallableStatement) m_statement).setCharacterStream(parameterName, x);
    }

    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException
    {
        ((CallableStatement) m_statement).setCharacterStream(parameterName, x, length);
    }

    public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException
    {
        ((CallableStatement) m_statement).setCharacterStream(parameterName, x, length);
    }

    /**
     * The RowId object is the driver's own, returned unwrapped.
     */
    public RowId getRowId(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getRowId(parameterIndex);
    }

    public RowId getRowId(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getRowId(parameterName);
    }

    public void setRowId(String parameterName, RowId x) throws SQLException
    {
        ((CallableStatement) m_statement).setRowId(parameterName, x);
    }

    /**
     * The national-character setters bind through NCHAR, NVARCHAR or NCLOB types, not through the
     * plain character types.
     */
    public void setNString(String parameterName, String x) throws SQLException
    {
        ((CallableStatement) m_statement).setNString(parameterName, x);
    }

    public void setNCharacterStream(String parameterName, Reader x) throws SQLException
    {
        ((CallableStatement) m_statement).setNCharacterStream(parameterName, x);
    }

    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException
    {
        ((CallableStatement) m_statement).setNCharacterStream(parameterName, x, length);
    }

    /**
     * Without a length, the driver reads the Reader to its end to build the NCLOB.
     */
    public void setNClob(String parameterName, Reader x) throws SQLException
    {
        ((CallableStatement) m_statement).setNClob(parameterName, x);
    }

    public void setNClob(String parameterName, NClob x) throws SQLException
    {
        ((CallableStatement) m_statement).setNClob(parameterName, x);
    }

    public void setNClob(String parameterName, Reader x, long length) throws SQLException
    {
        ((CallableStatement) m_statement).setNClob(parameterName, x, length);
    }

    /**
     * Binds character data from the Reader as a CLOB, with no length given in advance.
     */
    public void setClob(String parameterName, Reader x) throws SQLException
    {
        ((CallableStatement) m_statement).setClob(parameterName, x);
    }

    public void setClob(String parameterName, Reader x, long length) throws SQLException
    {
        ((CallableStatement) m_statement).setClob(parameterName, x, length);
    }

    public void setClob(String parameterName, Clob x) throws SQLException
    {
        ((CallableStatement) m_statement).setClob(parameterName, x);
    }

    /**
     * Binds the stream's bytes as a BLOB; this call gives no length, so the driver reads to end of
     * stream.
     */
    public void setBlob(String parameterName, InputStream x) throws SQLException
    {
        ((CallableStatement) m_statement).setBlob(parameterName, x);
    }

    public void setBlob(String parameterName, InputStream x, long length) throws SQLException
    {
        ((CallableStatement) m_statement).setBlob(parameterName, x, length);
    }

    public void setBlob(String parameterName, Blob x) throws SQLException
    {
        ((CallableStatement) m_statement).setBlob(parameterName, x);
    }

    /**
     * The returned NClob is the driver's object; null means SQL NULL.
     */
    public NClob getNClob(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getNClob(parameterName);
    }

    public NClob getNClob(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getNClob(parameterIndex);
    }

    /**
     * The SQLXML object is handed to the driver, which reads its content when binding.
     */
    public void setSQLXML(String parameterName, SQLXML x) throws SQLException
    {
        ((CallableStatement) m_statement).setSQLXML(parameterName, x);
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getSQLXML(parameterName);
    }

    /**
     * Returns the driver's SQLXML object for the OUT parameter, without a wrapper.
     */
    public SQLXML getSQLXML(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getSQLXML(parameterIndex);
    }

    public String getNString(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getNString(parameterName);
    }

    /**
     * National-character read of the OUT parameter; null means SQL NULL.
     */
    public String getNString(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getNString(parameterIndex);
    }

    /**
     * The Reader streams the NCHAR data straight from the driver.
     */
    public Reader getNCharacterStream(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getNCharacterStream(parameterIndex);
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getNCharacterStream(parameterName);
    }

    public Reader getCharacterStream(String parameterName) throws SQLException
    {
        return ((CallableStatement) m_statement).getCharacterStream(parameterName);
    }

    /**
     * The Reader comes from the driver unwrapped, so reading from it bypasses the proxy entirely.
     */
    public Reader getCharacterStream(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getCharacterStream(parameterIndex);
    }
}
