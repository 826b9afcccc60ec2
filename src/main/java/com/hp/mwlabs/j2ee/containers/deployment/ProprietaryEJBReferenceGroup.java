/*
 * Parses a deployment descriptor DOM into two tables: applications keyed by application name, and
 * reference descriptors keyed by ejb-ref-name. Each distributed element becomes an application
 * record that reads its attributes from the element on demand. Each ejb-ref-map inside it becomes
 * a descriptor tied to that record, while ref maps in the first co-located element are tied to the
 * null application. The constructor registers the group through ApplicationServerMap.addMap.
 * Afterwards, update copies the configured values onto an EjbReference, and newReferences builds
 * one updated reference per configured name; lookups that miss fall back to null objects rather
 * than throwing.
 */
package com.hp.mwlabs.j2ee.containers.deployment;

import com.hp.mwlabs.j2ee.corba.ApplicationServerMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ProprietaryEJBReferenceGroup holds the configuration information for the
 * distributed applications and the co-located application: the application
 * name and name server host and port of each distributed application, and the
 * advertised name of each ejb reference.
 */

public class ProprietaryEJBReferenceGroup extends ApplicationServerMap
{
    private static final String TAGNAME_DISTRIBUTED = "distributed";
    
    private static final String TAGNAME_COLOCATED = "co-located";

    private static final String ATTR_APPLICATION_NAME = "application-name";

    private static final String ATTR_NAME_SERVER_HOST = "name-server-host";

    private static final String ATTR_NAME_SERVER_PORT = "name-server-port";

    private static final String TAGNAME_EJB_REF_MAP = "ejb-ref-map";

    private static final String ATTR_ADVERTISED_NAME = "advertised-name";

    private static final String ATTR_EJB_REF_NAME = "ejb-ref-name";

    /**
     * Shared null objects returned when a lookup misses; every getter on them returns null.
     */
    private static final ApplicationAccess NO_APPLICATION = new NullApplicationAccess();
    private static final EjbReferenceDescriptor NO_REFERENCE = new NullEjbReferenceDescriptor();

    /**
     * Maps application name to ConfiguredApplicationAccess and is filled only by the constructor.
     */
    private HashMap m_applications;
    /**
     * Maps ejb-ref-name to descriptor across all applications, so one name maps to one descriptor
     * and a later put replaces an earlier one.
     */
    private HashMap m_refMaps;

    /**
     * @param descriptor the descriptor in the form of a DOM Element or Document
     */
    public ProprietaryEJBReferenceGroup(Node descriptor)
    {
        m_applications = new HashMap();
        m_refMaps = new HashMap();
        // A null descriptor leaves both maps empty, but the group is still registered below.
        if (descriptor != null )
        {
            NodeList nl = getSubNodes( descriptor, TAGNAME_DISTRIBUTED );
            // The loop runs in reverse document order, so when two distributed elements share an
            // application name, the first one in the document is put last and wins.
            for (int i = nl.getLength() - 1; i >= 0; i--)
            {
                ApplicationAccess aa = new ConfiguredApplicationAccess(
                        (Element) nl.item( i ) );
                m_applications.put( aa.getName(), aa );
                loadRefMaps( (Element) nl.item( i ), aa );
            }
    
            // Only the first co-located element is used, and it is loaded after the distributed
            // ones, so a co-located ref name replaces a distributed entry with the same name.
            nl = getSubNodes( descriptor, TAGNAME_COLOCATED );
            if (nl.getLength() > 0)
                loadRefMaps( (Element) nl.item( 0 ), NO_APPLICATION );
        }
        ApplicationServerMap.addMap( this );
    }

    /**
     * Matches descendants with the given tag name at any depth, not only direct children; any node
     * other than an Element or Document raises a RuntimeException.
     */
    private NodeList getSubNodes(Node main, String tagName)
    {
        if (main instanceof Element)
            return ((Element) main).getElementsByTagName( tagName );
        else if (main instanceof Document)
            return ((Document) main).getElementsByTagName( tagName );
        else
            throw new RuntimeException( "Must pass in a document or element" );
    }

    private void loadRefMaps(Element applicationNode,
            ApplicationAccess applicationAccess)
    {
        NodeList nl = applicationNode.getElementsByTagName( TAGNAME_EJB_REF_MAP );
        // Reverse order again, so among duplicate ref names under one element, the earliest in the
        // document wins.
        for (int i = nl.getLength() - 1; i >= 0; i--)
        {
            EjbReferenceDescriptor erd = new ConfiguredEjbReferenceDescriptor(
                    (Element) nl.item( i ), applicationAccess );
            m_refMaps.put( erd.getRefName(), erd );
        }
    }

    /**
     * An unknown or null application name yields null through the null application.
     */
    public String getNameServerHost(String applicationName)
    {
        return getApplicationAccess( applicationName ).getNameServerHost();
    }

    public String getNameServerPort(String applicationName)
    {
        return getApplicationAccess( applicationName ).getNameServerPort();
    }

    /**
     * All four fields are overwritten, so a reference with no configured entry ends with all four
     * set to null. The descriptor is looked up again by name for each field.
     */
    public EjbReference update(EjbReference ejbReference)
    {
        ejbReference.setAdvertisedName( getReferenceDescriptor( ejbReference )
                .getAdvertisedName() );
        ejbReference.setApplicationName( getReferenceDescriptor( ejbReference )
                .getApplicationName() );
        ejbReference.setNameServerHost( getReferenceDescriptor( ejbReference )
                .getNameServerHost() );
        ejbReference.setNameServerPort( getReferenceDescriptor( ejbReference )
                .getNameServerPort() );
        return ejbReference;
    }

    /**
     * Returns one reference per configured ref name, in HashMap key order, which is not document
     * order.
     */
    public EjbReference[] newReferences()
    {
        ArrayList result = new ArrayList();
        Set names = m_refMaps.keySet();
        for (Iterator i = names.iterator(); i.hasNext();)
        {
            result.add( update( new EjbReference( (String) i.next() ) ) );
        }
        return (EjbReference[]) result.toArray( new EjbReference[result.size()] );
    }

    /* PACKAGE */
    class ConfiguredEjbReferenceDescriptor implements EjbReferenceDescriptor
    {
        private String m_ejbRefName;
        private String m_advertisedName;
        private ApplicationAccess m_application;

        /**
         * Under DOM rules a missing attribute is read as an empty string rather than null.
         */
        ConfiguredEjbReferenceDescriptor(Element refMap, ApplicationAccess aa)
        {
            m_ejbRefName = refMap.getAttribute( ATTR_EJB_REF_NAME );
            m_advertisedName = refMap.getAttribute( ATTR_ADVERTISED_NAME );
            m_application = aa;
        }

        public String getRefName()
        {
            return m_ejbRefName;
        }

        public String getAdvertisedName()
        {
            return m_advertisedName;
        }

        /**
         * Application values are delegated to the shared application record, so every ref under
         * one distributed element reports the same name and name server.
         */
        public String getApplicationName()
        {
            return m_application.getName();
        }

        public String getNameServerHost()
        {
            return m_application.getNameServerHost();
        }

        public String getNameServerPort()
        {
            return m_application.getNameServerPort();
        }

        public String toString()
        {
            return new StringBuffer().append(
                    "ConfiguredEjbReferenceDescriptor[ name=" ).append(
                    m_ejbRefName ).append( "; advertised-name=" ).append(
                    m_advertisedName ).append( "]" ).toString();
        }
    }

    /* PACKAGE */
    EjbReferenceDescriptor getReferenceDescriptor(EjbReference ejbReference)
    {
        // Looked up by the reference's name, which must equal an ejb-ref-name attribute exactly.
        EjbReferenceDescriptor result = (EjbReferenceDescriptor) m_refMaps
                .get( ejbReference.getName() );
        return result == null ? NO_REFERENCE : result;
    }

    /* PACKAGE */
    ApplicationAccess getApplicationAccess(String applicationName)
    {
        ApplicationAccess result = (ApplicationAccess) m_applications
                .get( applicationName );
        return result == null ? NO_APPLICATION : result;
    }

    /* PACKAGE */
    class ConfiguredApplicationAccess implements ApplicationAccess
    {
        Element m_applicationNode;

        ConfiguredApplicationAccess(Element applicationNode)
        {
            // Only an element whose node name is exactly distributed is accepted; getNodeName
            // includes any namespace prefix, so a prefixed element is rejected.
            if (applicationNode == null)
                throw new IllegalArgumentException( "node must not be null" );
            if (!applicationNode.getNodeName().equals(TAGNAME_DISTRIBUTED) )
                throw new IllegalArgumentException(
                        "node must be an application node" );
            m_applicationNode = applicationNode;
        }

        /**
         * Attributes are read from the element on every call rather than cached.
         */
        public String getName()
        {
            return m_applicationNode.getAttribute( ATTR_APPLICATION_NAME );
        }

        public String getNameServerHost()
        {
            return m_applicationNode.getAttribute( ATTR_NAME_SERVER_HOST );
        }

        public String getNameServerPort()
        {
            return m_applicationNode.getAttribute( ATTR_NAME_SERVER_PORT );
        }
    }
}
