package com.hp.mwlabs.security;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.security.DataSourceFactory;
import com.hp.mwlabs.j2ee.resource.connector.ResourceFactory;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 ** This class is an implementation of the <code>DataSourceFactory</code>
 ** interface. It uses a service of the connector container to serve requests
 ** for data sources.
 */
public class DataSourceFactoryImpl implements DataSourceFactory
{
//  ---------------------------------------------------------------------------
//  Static variables
//  ---------------------------------------------------------------------------

    /** Name of this class. */
    public static final String CLASS = classForName("com.hp.mwlabs.security.DataSourceFactoryImpl").getName();

//  ---------------------------------------------------------------------------
//  Members
//  ---------------------------------------------------------------------------

    /** Log channel. */
    private LogChannel m_channel = LogChannelFactory.getChannel();

    /** Service context. */
    private ServiceContext m_context = null;

    /** Connector service. */
    private ResourceFactory m_connectorService = null;

//  ---------------------------------------------------------------------------
//  Constructors
//  ---------------------------------------------------------------------------

    /**
     ** Constructor.
     **
     ** @param context Service context.
     */
    public DataSourceFactoryImpl(ServiceContext context)
    {
        // The context may be null. In that case no connector service is ever acquired and
        // getDataSource always returns null.
        super();

        // Preserve the service context
        m_context = context;
    }

//  ---------------------------------------------------------------------------
//  DataSourceFactory methods
//  ---------------------------------------------------------------------------

    /**
     ** Gets a data source for the specified data source name.
     **
     ** @param dataSourceName Data source name.
     **
     ** @return Data source.
     */
    public DataSource getDataSource(String dataSourceName)
    {
        // Get the data source
        DataSource dataSource = null;

        // Setup the connector service if necessary
        setUpConnectorService();

        // If there is a connector service
        if (m_connectorService != null)
        {
            // Create the reference
            Reference ref = new Reference("javax.sql.DataSource");

            // Add a reference address for authorization
            ref.add(new StringRefAddr("resource.authorization", "Container"));

            // Add a reference address for the type
            ref.add(new StringRefAddr("resource.type", "javax.sql.DataSource"));

            // Add a reference address for the name
            ref.add(new StringRefAddr("resource.name", dataSourceName));

            // Get the resource
            dataSource = (DataSource)m_connectorService.getResource(ref);
        }

        // Return the data source
        return dataSource;
    }

//  ---------------------------------------------------------------------------
//  Other public methods
//  ---------------------------------------------------------------------------

    /**
     ** Clears this factory.
     */
    public void clear()
    {
        // If there is a service context and a connector service
        if ((m_context != null) && (m_connectorService != null))
        {
            // Release the connector service
            m_context.releaseService(m_connectorService);
            // Nulling the field lets the next getDataSource acquire a fresh service instead of
            // reusing the one just released.
            m_connectorService = null;
        }
    }

//  ---------------------------------------------------------------------------
//  Other protected methods but overwritable
//  ---------------------------------------------------------------------------

    /**
     ** Obtains the connector service.
     */
    protected void setUpConnectorService()
    {
        // The service is acquired lazily and kept until clear(). A failed acquire is logged and
        // leaves the field null, so the next request tries again.
        if (m_connectorService == null)
        {
            try
            {
                // With no context there is nothing to acquire from. The caller then gets a null
                // data source, and nothing is logged.
                if (m_context != null)
                    m_connectorService = (ResourceFactory)m_context.acquireService(classForName("com.hp.mwlabs.j2ee.resource.connector.ResourceFactory"), -1, null);
            }
            catch (ServiceException serviceException)
            {
                // Log the error
                m_channel.error(CLASS, serviceException.getLocalizedMessage());
            }
        }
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
            // Class.forName loads and initializes the class. It is called from a static field
            // initializer, which cannot throw the checked ClassNotFoundException.
            clsz = Class.forName(className);
        }
        catch (ClassNotFoundException cnfException)
        {
            // NoClassDefFoundError is unchecked, so a missing class fails class initialization.
            // Only the message of the original exception is kept, not the exception itself as a
            // cause.
            throw new NoClassDefFoundError(cnfException.getMessage());
        }

        // Return the class
        return clsz;
    }
}
