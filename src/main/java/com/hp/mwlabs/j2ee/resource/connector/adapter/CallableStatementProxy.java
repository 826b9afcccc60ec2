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

/**
 * Wraps a CallableStatement. Every cast of m_statement holds because the constructor only accepts
 * a CallableStatement.
 */
public class CallableStatementProxy extends PreparedStatementProxy implements CallableStatement
{
    /**
     * The inherited execute methods notify the dispatcher; the out-parameter methods below only
     * delegate.
     */
    public CallableStatementProxy(Connection connection,
                                  ConnectionStateDispatcher dispatcher,
                                  CallableStatement statement)
    {
        super(connection, dispatcher, statement);
    }

    /**
     * Out parameters must be registered before execute, or the getters below have nothing to read.
     */
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
    {
        ((CallableStatement) m_statement).registerOutParameter(parameterIndex, sqlType);
    }

    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
    {
        ((CallableStatement) m_statement).registerOutParameter(parameterIndex, sqlType, scale);
    }

    /**
     * Refers to the last getter called, so call it right after that read.
     */
    public boolean wasNull() throws SQLException
    {
        return ((CallableStatement) m_statement).wasNull();
    }

    public String getString(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getString(parameterIndex);
    }

    public boolean getBoolean(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getBoolean(parameterIndex);
    }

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
     * The scale form is kept for older JDBC callers; the one-argument form returns the value's own
     * scale.
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
        return ((CallableStatement) m_statement).getBigDecimal(parameterIndex, scale);
    }

    public byte[] getBytes(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getBytes(parameterIndex);
    }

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

    public Object getObject(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getObject(parameterIndex);
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getBigDecimal(parameterIndex);
    }

    /**
     * The map names Java classes for SQL user-defined types in this one call.
     */
    public Object getObject(int parameterIndex, Map map) throws SQLException
    {
        return ((CallableStatement) m_statement).getObject(parameterIndex, map);
    }

    public Ref getRef(int parameterIndex) throws SQLException
    {
        return ((CallableStatement) m_statement).getRef(parameterIndex);
    }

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
     * The Calendar gives the time zone used to build the value when the database stores none.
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
     * typeName names the SQL type for user-defined and REF out parameters.
     */
    public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException
    {
        ((CallableStatement) m_statement).registerOutParameter(paramIndex, sqlType, typeName);
    }
}
