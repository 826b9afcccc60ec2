package com.hp.mwlabs.j2ee.resource.connector.adapter;

import com.hp.mw.resource.DataSourceFactory;
import com.hp.mw.resource.ResourceUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

//--------------------------------------------------------------------------------------------------
// ManagedConnectionFactory
//--------------------------------------------------------------------------------------------------
/**
 * The JdbcManagedConnectionFactory handles DataSource configuration
 * since the factory exposes a DataSource to the user.
 * The connector configuration contains the properties:
 *
 *   XADataSourceClass
 *   XADataSourceProperty
 *   DataSourceFactoryClass
 */
public class JdbcManagedConnectionFactory implements ManagedConnectionFactory,Serializable
{
    private String                  m_dataSourceClass = null;
    private String                  m_dataSourceFactoryClassName;
    /**
     * Holds the configured name,value pairs; with no factory class it also builds the datasource.
     */
    private DefaultDataSourceFactory m_dataSourceProperties = new DefaultDataSourceFactory();
    private XADataSource            m_XADataSource = null;
    private DataSource              m_dataSource = null;
    private PrintWriter             m_logger = null;

    /**
     * Instantiates the configured datasource class and applies the stored
     * properties through its matching setters.
     */
    private static class DefaultDataSourceFactory
        extends Properties
        implements DataSourceFactory
    {
        /**
         * Must be set before getDataSource, since Class.forName needs the class name.
         */
        private String              m_dsClass = null;
        private PrintWriter         m_logger = null;

        public void setLogWriter(PrintWriter logger) {
            m_logger = logger;
        }

        public void setDataSourceClass(String className) {
            m_dsClass = className;
        }

        /**
         * Instantiates m_dsClass and calls each public one-argument setter whose property name is
         * a stored key.
         */
        public Object getDataSource()
            throws ResourceException
        {
            Object ret = null;
            try {
                ret = Class.forName(m_dsClass).newInstance();
                if(m_logger != null)
                    m_logger.println("DEBUG: new DataSource instantiated: " + ret);
                Method [] methods = ret.getClass().getMethods();
                for(int i=0; i<methods.length; i++)
                {
                    Class [] paramTypes = methods[i].getParameterTypes();
                    String methodName = methods[i].getName();
                    // Array setters are skipped, since a single string value cannot fill them.
                    if(methodName.startsWith("set") && paramTypes.length == 1 && !paramTypes[0].isArray())
                    {
                        // The key is the setter name without "set", first letter upper case:
                        // setServerName reads key "ServerName".
                        String propertyName = methodName.substring(3, 4).toUpperCase() + methodName.substring(4);
                        if(containsKey(propertyName))
                        {
                            // The stored string is converted to the setter's parameter type before
                            // the call.
                            Object value = ResourceUtils.coerceStringToType(getProperty(propertyName), paramTypes[0]);
                            methods[i].invoke(ret, value);
                        }
                    }
                }
                return ret;
            } catch(Exception e) {
                e.printStackTrace();
                throw new ResourceException("Caught Exception: " + e);
            }
        }
    }


    /**
     * Creates a Connection Factory instance.
     *
     * @param   cxManager   the connection manager used to fetch
     *            the logical connection when a connection
     *            is obtained from the connection factory
     *            by an application component.
     * @return  Connection factory instance.
     * @throws  ResourceException Failed to create a factory.
     */
    public Object createConnectionFactory(ConnectionManager cxManager)
        throws ResourceException
    {
        return new JdbcDataSource(this, cxManager);
    }

    /**
     * Creates a Connection Factory instance without a connection manager.
     *
     * @return  Connection factory instance.
     * @throws  ResourceException Failed to create a factory.
     */
    public Object createConnectionFactory()
        throws ResourceException
    {
        return new JdbcDataSource(this, null);
    }

    /**
     * Creates a connection to resource manager instance. User and password
     * are considered for this connection.
     *
     * @param  subject   Caller's security information
     * @param  info        Additional resource adapter specific connection
     *                request information.
     * @return the new ManagedConnection
     * @throws  ResourceException Failed to create a ManagedConnection.
     */
    public ManagedConnection createManagedConnection( Subject subject, 
                                                      ConnectionRequestInfo info)
    	throws ResourceException
    {
        try
        {
            XAConnection xacon = null;
            String userName = null;

            // A null credential means connect with the datasource defaults; userName then stays
            // null for matching.
            PasswordCredential pc = Util.getPasswordCredential(this, subject, info);

            if(pc == null) {
        	    xacon = getXADataSource().getXAConnection();
        	}
        	else
        	{
        		userName = pc.getUserName();
                xacon = getXADataSource().getXAConnection(userName,
                                                          new String(pc.getPassword()));
        	}

            // The physical connection comes from the XAConnection, so transaction work on it goes
            // through the XA resource.
            Connection con = xacon.getConnection();

            if(con == null)
            {
                throw new ResourceException("Unable to allocate JDBC connection.");
            }

            return new JdbcManagedConnection(this, userName, xacon, con, true, true);
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            // The SQLException stays reachable as the linked exception; the message keeps only its
            // text.
            ResourceException re = new EISSystemException("SQLException: "  + ex.getMessage());
            re.setLinkedException(ex);
            throw re;
        }
    }

    /**
     * Returns a matched connection from the candidate set of connections.
     * 
     * The resource adapter picks a ManagedConnection instance from
     * the set that has the same user name and factory.  If there is no
     * matching ManagedConnection instance in the set, a null is returned.
     *
     * @param  connectionSet  Set of connection objects that
     *            are candidates for matching, when the match
     *             is attempted for a new connection.
     * @param  subject  Caller's security information
     * @param  info   Additional resource adapter specific connection
     *                  request information.
     * @return the matching ManagedConnection, or null
     * @throws  ResourceException  matchManagedConnections failed
     */
    public ManagedConnection matchManagedConnections(Set connectionSet,
                                                     Subject subject,
                                                     ConnectionRequestInfo info)
        throws ResourceException
    {
    	// Candidates must share this user name and this factory, so connections opened for other
    	// users are never handed out.
    	PasswordCredential pc = Util.getPasswordCredential(this, subject, info);
    	String userName = null;
    	if(pc != null) userName = pc.getUserName();

        Iterator it  = connectionSet.iterator();
        while(it.hasNext()) {
        	Object obj = it.next();
        	// Entries of other types in the set are skipped, not rejected.
        	if(!(obj instanceof JdbcManagedConnection)) continue;
        	JdbcManagedConnection mc = (JdbcManagedConnection) obj;
        	ManagedConnectionFactory mcf = mc.getManagedConnectionFactory();
        	if(Util.isEqual(mc.getUserName(), userName))
        	{
        		if(mcf.equals(this))
        		    return mc;
        	}
        }
        // Null tells the connection manager to create a new connection.
        return null;
    }

    /**
     * Returns the log writer of the underlying XADataSource.
     * @return the log writer
     * @throws  ResourceException  Failed to get log writer.
     */
    public PrintWriter getLogWriter()
        throws ResourceException
    {
        try {
            return getXADataSource().getLogWriter();
        } catch(SQLException ex) {
            ResourceException rex = new ResourceException(ex.toString());
            rex.setLinkedException(ex);
            throw rex;
        }
    }

    /**
     * Sets the log writer for this ManagedConnectionFactory instance.
     * @throws  ResourceException  Failed to set log writer.
     */
    public void setLogWriter(PrintWriter out)
        throws ResourceException
    {
        // Stored before the datasource is fetched so its debug line already goes to the new
        // writer.
        m_logger = out;
        m_dataSourceProperties.setLogWriter(m_logger);
        try {
            getXADataSource().setLogWriter(out);
        } catch(SQLException ex) {
            ResourceException rex = new ResourceException(ex.toString());
            rex.setLinkedException(ex);
            throw rex;
        }
    }

    public void setXADataSourceClass(String className)
    {
        setDataSourceClass(className);
    }

    public void setXADataSourceProperty(String property)
    {
        setDataSourceProperty(property);
    }

    /**
     * Only used when no factory class is configured, or when the factory returns null.
     */
    public void setDataSourceClass(String className)
    {
        if(className == null)
            throw new IllegalArgumentException("XADataSource className is null");
        m_dataSourceClass = className;
    }

    public void setDataSourceFactoryClass(String className)
    {
        m_dataSourceFactoryClassName = className;
    }

    /**
     * Stores comma separated name,value pairs as datasource properties.
     */
    public void setDataSourceProperty(String property)
    {
        if(property == null)
            throw new IllegalArgumentException("setXADataSourceProperty element is null");

        if(property.indexOf(",") < 0)
            throw new IllegalArgumentException("setXADataSourceProperty element is missing comma: '" + property + "'");

        // Empty values are kept: "Password,,URL,jdbc:x" sets Password to "".
        String[] tokens = property.split(",", -1);

        for(int i = 0; i + 1 < tokens.length; i += 2) {
            String name  = tokens[i];
            String value = tokens[i + 1];
            m_dataSourceProperties.put(name, value);
            log("XADataSource property set from config : " + name + ", " + value);
        }
    }

    /**
     * A factory class takes precedence; with no name or an empty name this returns null and the
     * caller falls back to class reflection.
     */
    private Object getDataSourceFromFactory()
      throws ResourceException
    {
        Object ret = null;
        if(m_dataSourceFactoryClassName != null && m_dataSourceFactoryClassName.length() > 0)
          {
              try {
                  DataSourceFactory factory =
                      (DataSourceFactory)Class.forName(m_dataSourceFactoryClassName).newInstance();

                  // Every stored pair is copied to the factory before it builds the datasource.
                  Enumeration enumeration = m_dataSourceProperties.propertyNames();
                  while(enumeration.hasMoreElements()) {
                      String key   = (String)enumeration.nextElement();
                      String value = m_dataSourceProperties.getProperty(key);
                      factory.setProperty(key, value);
                  }

                 ret = factory.getDataSource();
             }
            catch(ResourceException re)
             {
                throw re;
             }
            catch(Exception e)
             {
                 // convert all internal exception to resource exception.
                 throw new ResourceException(e.toString());
             }
       }
        return ret;
    }

    private XADataSource getXADataSource()
        throws ResourceException
    {
        if(m_XADataSource != null)
            return m_XADataSource;

        // A factory that returns null also leads to the reflection path below.
        Object obj = getDataSourceFromFactory();
        if(obj == null) {
           m_dataSourceProperties.setDataSourceClass(m_dataSourceClass);
           obj = m_dataSourceProperties.getDataSource();
        }

        // The object must implement XADataSource, otherwise a ResourceException names the object
        // that was built.
        if(obj != null && obj instanceof XADataSource)
            return(m_XADataSource = (XADataSource)obj);
        else
            throw new ResourceException("Exception instantiating datasource: " + obj);
    }

    private DataSource getDataSource()
        throws ResourceException
    {
        if(m_dataSource != null)
            return m_dataSource;

        Object obj = getDataSourceFromFactory();
        if(obj == null) {
           m_dataSourceProperties.setDataSourceClass(m_dataSourceClass);
           obj = m_dataSourceProperties.getDataSource();
        }
        if(obj != null && obj instanceof DataSource)
            return((DataSource)obj);
        throw new ResourceException("Exception instantiating datasource: " + obj);
    }

    private void log(String message) {
        if(m_logger != null)
            m_logger.println(message);
    }

}
