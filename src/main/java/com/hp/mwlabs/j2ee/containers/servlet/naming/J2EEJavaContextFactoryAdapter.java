/*
 * Adapts the servlet container's context-creation interface to J2EEContextFactory. It supplies the
 * process ORB and wraps the component's proprietary DOM document as a
 * ProprietaryEJBReferenceGroup.
 */
package com.hp.mwlabs.j2ee.containers.servlet.naming;

import com.hp.mwlabs.common.util.corba.ORBHolder;
import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.deployment.ComponentDescriptor;
import com.hp.mwlabs.j2ee.containers.deployment.ProprietaryEJBReferenceGroup;
import com.hp.mwlabs.j2ee.containers.naming.java.J2EEContextFactory;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;

import javax.naming.NamingException;
import javax.transaction.UserTransaction;

import org.omg.CORBA.ORB;
import org.w3c.dom.Document;


public class J2EEJavaContextFactoryAdapter implements JavaContextFactoryAdapter {
   public J2EEJavaContextFactoryAdapter() {
   }

   public JavaContext createContext(ComponentDescriptor comp,Document compProprietaryRef,Application mwappli,UserTransaction mwUserTran) throws NamingException {
    ORB orb = null;
    // An IllegalStateException from ORBHolder leaves the ORB null, so J2EEContextFactory binds no
    // java:comp/ORB entry instead of failing.
    try {
      orb = ORBHolder.getORB();
    } catch (IllegalStateException e) {
    }
      return J2EEContextFactory.createContext(comp,new ProprietaryEJBReferenceGroup(compProprietaryRef),mwappli,mwUserTran,orb);
   }   
}
