package com.hp.mwlabs.j2ee.containers.servlet.naming;

import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.deployment.ComponentDescriptor;
import com.hp.mwlabs.j2ee.containers.naming.java.JavaContext;

import javax.naming.NamingException;
import javax.transaction.UserTransaction;

import org.w3c.dom.Document;


/**
 * What a container calls to build the java:comp context of one component.
 */
public interface JavaContextFactoryAdapter {
   public JavaContext createContext(ComponentDescriptor comp,Document compProprietaryRef,Application mwappli,UserTransaction mwUserTran) throws NamingException;
}
