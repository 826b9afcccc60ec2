package com.hp.mwlabs.j2ee.naming;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;

import org.junit.Test;

/**
 * The builder installs itself as the JVM's JNDI builder (this class runs in a JVM of its own).
 */
public class ObjectFactoryBuilderImplTest
{
    @Test(expected = NamingException.class)
    public void referenceWithoutResolverFailsTheLookup() throws Exception
    {
        new ObjectFactoryBuilderImpl();
        NamingManager.getObjectInstance(new Reference("test.Thing"), null, null, new Hashtable());
    }
}
