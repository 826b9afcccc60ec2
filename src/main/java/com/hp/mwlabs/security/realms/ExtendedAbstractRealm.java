package com.hp.mwlabs.security.realms;

import com.hp.mw.common.util.ResourceMessage;
import com.hp.mw.security.DataSourceFactory;
import com.hp.mw.security.ExtendedRealm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

/**
 ** <code>ExtendedAbstractRealm</code> is an class used by realms which
 ** require a data source for access to data outside the connector container.
 */
public abstract class ExtendedAbstractRealm extends AbstractRealm implements ExtendedRealm
{
//  ---------------------------------------------------------------------------
//  Static variables
//  ---------------------------------------------------------------------------

    /** Name of this class. */
    public static final String CLASS = classForName("com.hp.mwlabs.security.realms.ExtendedAbstractRealm").getName();

//  ---------------------------------------------------------------------------
//  Member variables
//  ---------------------------------------------------------------------------

    /** Data source factory. */
    protected DataSourceFactory m_dataSourceFactory = null;

    /** Data source cache. */
    private Map m_dataSourceCache = null;

//  ---------------------------------------------------------------------------
//  ExtendedRealm methods
//  ---------------------------------------------------------------------------

    /**
     ** Sets the data source factory for this realm.
     **
     ** @param dataSourceFactory Data source factory.
     */
    public void setDataSourceFactory(DataSourceFactory dataSourceFactory)
    {
        // This must be called before getDataSource or getConnection, because the cache exists only
        // from here on. Calling it again swaps the factory and drops every cached data source. A
        // null returned by the factory is still stored, but it reads back as a miss, so the
        // factory is asked again on the next request.
        m_dataSourceFactory = dataSourceFactory;

        // Now that there is a data source factory, instantiate a data source
        // cache
        m_dataSourceCache = new HashMap();
    }

//  ---------------------------------------------------------------------------
//  Other protected methods
//  ---------------------------------------------------------------------------

    /**
     ** Gets a data source for the specified data source name.
     **
     ** @param dataSourceName Data source name.
     **
     ** @return Data source.
     */
    protected DataSource getDataSource(String dataSourceName)
    {
        // Get the specified data source
        DataSource dataSource = null;

        // If there is a name
        if (dataSourceName != null)
        {
            // Check if the cache contains the specified data source
            Object ds = m_dataSourceCache.get(dataSourceName);

            // If the cache contains the specified data source
            if (ds != null)
            {
                // Return the data source
                dataSource = (DataSource)ds;
            }
            // Otherwise, if there is a data source factory
            else if (m_dataSourceFactory != null)
            {
                // Get the specified data source
                dataSource = m_dataSourceFactory.getDataSource(dataSourceName);

                // Cache the data source
                m_dataSourceCache.put(dataSourceName, dataSource);
            }
        }

        // Return the data source
        return dataSource;
    }

    /**
     ** Gets a database <code>Connection</code> for the specified data source name.
     **
     ** @param dataSourceName Data source name.
     **
     ** @return Connection for the data source.
     **
     ** @exception SQLException If an error occurs
     */
    public Connection getConnection(String dataSourceName) throws SQLException
    {
        // Get the connection
        Connection connection = null;

        // An error message may be thrown to report any errors.
        String error = null;

        // Get the data source
        DataSource dataSource = getDataSource(dataSourceName);

        // If there is no data source
        if (dataSource == null)
        {
            // A null name, a missing factory and a factory returning null all end here. The name
            // is passed as the message parameter.
            error = new ResourceMessage(CLASS, "errorGetDataSource", dataSourceName).toString(Locale.getDefault());
            throw new SQLException(error);
        }

        // Get the connection
        connection = dataSource.getConnection();

        // If there is no connection
        if (connection == null)
        {
            // A driver that returns null instead of throwing is reported the same way. So callers
            // get either a connection or an SQLException, never null. The connection is not closed
            // here; the caller closes it.
            error = new ResourceMessage(CLASS, "errorGetConnection", dataSourceName).toString(Locale.getDefault());
            throw new SQLException(error);
        }

        // Return the connection
        return connection;
    }

//  ---------------------------------------------------------------------------
//  Support methods
//  ---------------------------------------------------------------------------

    /**
     ** Returns the <code>Class</code> instance representing the class with the
     ** specified name.  Useful because <code>Class.forName()</code> throws a
     ** checked exception.
     **
     ** @param className Class name.
     **
     ** @return Class.
     */
    static Class classForName(String className)
    {
        // Get the class
        Class clsz = null;

        try
        {
            // This lookup runs while CLASS is being initialized, with this class's own name.
            clsz = Class.forName(className);
        }
        catch (ClassNotFoundException cnfException)
        {
            // Converted to an unchecked Error so it can be used from a static initializer. Only
            // the message of the exception survives.
            throw new NoClassDefFoundError(cnfException.getMessage());
        }

        // Return the class
        return clsz;
    }
}
