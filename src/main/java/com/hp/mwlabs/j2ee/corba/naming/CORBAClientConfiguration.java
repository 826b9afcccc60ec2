/*
 * Builds client ORBs from an XML configuration document. The constructor reads the EJB reference
 * group, the ORB properties and the command-line style arguments once. Each call to newORB then
 * passes the same stored arguments and properties to ORB.init. Besides the ORB classes, the
 * properties register two portable interceptor initializers, a failover contact-info class and a
 * transaction context pre-initializer.
 */
package com.hp.mwlabs.j2ee.corba.naming;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.common.xml.XPathUtils;
import com.hp.mwlabs.j2ee.containers.deployment.ProprietaryEJBReferenceGroup;
import com.hp.mwlabs.j2ee.corba.failover.FailoverInterceptorInit;
import com.hp.mwlabs.j2ee.corba.interceptors.requestcontext.ORBInitializerImpl;

import java.util.ArrayList;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

class CORBAClientConfiguration {
    
    private ProprietaryEJBReferenceGroup m_referenceGroup;
    private Properties m_properties;
    private String[] m_arguments;
    
    public CORBAClientConfiguration(Document document) {
        m_referenceGroup = new ProprietaryEJBReferenceGroup(document);
        m_properties = getOrbInitializationProperties(document);
        m_arguments = getOrbInitializationArguments(document);
    }
    
    ProprietaryEJBReferenceGroup getReferenceGroup() {
        return m_referenceGroup;
    }
    
    ORB newORB() {
        // The two-argument ORB.init creates a fresh ORB on every call rather than returning the
        // singleton.
        return ORB.init(m_arguments, m_properties);
    }
    
    private Properties getOrbInitializationProperties(Document document) {
        Properties p = new Properties();
        // ORB.init uses these standard keys to choose the ORB implementation; the values come from
        // the orb-class and orb-singleton-class elements.
        p.setProperty("org.omg.CORBA.ORBClass", DomUtils.getTextFromTagName(document, "orb-class"));
        p.setProperty("org.omg.CORBA.ORBSingletonClass",DomUtils.getTextFromTagName(document, "orb-singleton-class"));
 
        // Request context initializer
        
        addPrivateInterceptorProperty(p, ORBInitializerImpl.class);
        
        // Failover initializer

        addPrivateInterceptorProperty(p, FailoverInterceptorInit.class);
        // The served ORB connects before any interceptor runs: a server that cannot be reached
        // reaches the failover support through this contact-info plug-in.
        p.setProperty("com.sun.corba.ee.transport.ORBIIOPPrimaryToContactInfoClass",
                "com.hp.mwlabs.j2ee.corba.failover.FailoverPrimaryToContactInfo");

        // Transaction context propagation initializer
        p.setProperty("ORBPreInit1", "com.arjuna.CosTransactions.OTS_ContextPropagationManager");
        
        return p;
        
    }

    private void addPrivateInterceptorProperty(Properties properties, Class interceptorInitializerClass) {
        // This follows the standard initializer registration scheme. The ORB looks for keys that
        // start with this prefix and instantiates the class named by the rest of the key, so the
        // value is irrelevant and left empty. For example, FailoverInterceptorInit yields a key
        // that ends in its fully qualified name.
        properties.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + 
                             interceptorInitializerClass.getName(), "");
    }
    
    private String[] getOrbInitializationArguments(Document document) {        
        ArrayList arguments = new ArrayList();

        // Each argument element adds two entries in order, its name then its value. For example,
        // name -ORBInitialPort with value 2809 becomes the two arguments "-ORBInitialPort" and
        // "2809".
        NodeIterator ni = XPathUtils.getNodes(document, "argument");
        for (Node n = ni.nextNode(); n != null; n = ni.nextNode()) {
            arguments.add(DomUtils.getAttributeValue(n, "name"));
            arguments.add(DomUtils.getAttributeValue(n, "value"));
        }
        // This fixed pair always comes after every configured argument.
        arguments.add("-ORBname");
        arguments.add("arjuna.portable_interceptor.ots_context");
        
        // Because the array has exactly the list's size, toArray fills and returns that array.
        return (String[]) arguments.toArray(new String[arguments.size()]);
    }    
}
