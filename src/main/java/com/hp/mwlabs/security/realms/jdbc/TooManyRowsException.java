package com.hp.mwlabs.security.realms.jdbc;

import java.util.Map;

/**
 * Exception for too many rows being returned by query.
 *
 */
public class TooManyRowsException extends RuntimeException
    {
    /**
     * @param limit the maximum number of returned rows
     * @param rows rows returned
     */
    public TooManyRowsException(int limit, Map rows)
        {
        // No message is passed to RuntimeException, so getMessage() returns null. The limit and
        // the rows map, stored as given, carry the detail.
        m_limit = limit;
        m_rows = rows;
        }
    
    public int getLimit()
        {
        return m_limit;
        }
    
    public Map getRows()
        {
        return m_rows;
        }
    
    private Map m_rows = null;
    private int m_limit = 0;
    }
