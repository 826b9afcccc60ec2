/*
 * Checks the JNDI References that EJBReferenceFactory builds from an EjbReference and an
 * Application by reading each string address back. Remote references name EJBHome and carry home,
 * remote, link, advertised name and name server host and port. Local ones name EJBLocalHome and
 * carry local-home and local classes under their own address prefix. The tests also fix where the
 * application name and id come from when either side is empty, and show that a reference lacking
 * the interface its kind needs fails with a NamingException.
 */
package com.hp.mwlabs.j2ee.containers.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.hp.mwlabs.j2ee.Application;

import javax.naming.NamingException;
import javax.naming.Reference;

import org.junit.Test;

public class EJBReferenceFactoryTest
{
    /**
     * Returns the address content of that type as a String, or null when the reference has no such
     * address, so present and absent addresses can be checked in one assertion.
     */
    private static String value(Reference ref, String address)
    {
        return ref.get( address ) == null ? null : (String) ref.get( address ).getContent();
    }

    /**
     * Sets home and remote classes only, the least a remote reference needs; each test adds a
     * link, an advertised name or a server on top.
     */
    private static EjbReference remoteRef()
    {
        EjbReference ejbRef = new EjbReference( "ejb/Calc" );
        ejbRef.setHome( "example.CalcHome" );
        ejbRef.setRemote( "example.Calc" );
        return ejbRef;
    }

    @Test
    public void remoteReferenceCarriesInterfacesAndNameServerAddress() throws Exception
    {
        EjbReference ejbRef = remoteRef();
        ejbRef.setLink( "CalcBean" );
        ejbRef.setAdvertisedName( "ejb/CalcHome" );
        ejbRef.setApplicationName( "Other" );
        ejbRef.setNameServerHost( "localhost" );
        ejbRef.setNameServerPort( "26000" );
        // The Application is named MyApp but the EJB reference names Other, so the assertions
        // below show which of the two is stored.
        Reference ref = EJBReferenceFactory.newRemoteReference( ejbRef, new Application( "MyApp", "2" ) );

        assertEquals( "javax.ejb.EJBHome", ref.getClassName() );
        assertEquals( "com.hp.mwlabs.j2ee.naming.ReferenceResolverService", ref.getFactoryClassName() );
        assertEquals( "example.CalcHome", value( ref, "ejb.reference.home" ) );
        assertEquals( "example.Calc", value( ref, "ejb.reference.remote" ) );
        assertEquals( "ejb/Calc", value( ref, "ejb.reference.name" ) );
        assertEquals( "CalcBean", value( ref, "ejb.reference.link" ) );
        // No type was set, so the reference has no type address at all rather than an empty one.
        assertNull( ref.get( "ejb.reference.type" ) );
        assertEquals( "ejb/CalcHome", value( ref, "object.advertised.name" ) );
        assertEquals( "localhost", value( ref, "corbaloc.host.name" ) );
        assertEquals( "26000", value( ref, "corbaloc.port" ) );
        // the reference's own application wins over the component's; the id is the version
        assertEquals( "Other", value( ref, "j2ee.application.name" ) );
        assertEquals( "2", value( ref, "j2ee.application.id" ) );
    }

    @Test
    public void localReferenceHasLocalAddressesAndNoNameServer() throws Exception
    {
        EjbReference ejbRef = new EjbReference( "ejb/LocalCalc" );
        ejbRef.setLocalHome( "example.CalcLocalHome" );
        ejbRef.setLocal( "example.CalcLocal" );
        // A null version on the Application leaves out the id address instead of storing a null
        // value.
        Reference ref = EJBReferenceFactory.newLocalReference( ejbRef, new Application( "MyApp", null ) );

        assertEquals( "javax.ejb.EJBLocalHome", ref.getClassName() );
        assertEquals( "example.CalcLocalHome", value( ref, "ejbref.reference.local-home" ) );
        assertEquals( "example.CalcLocal", value( ref, "ejbref.reference.local" ) );
        // The EJB reference sets no application name, so the Application's MyApp is used.
        assertEquals( "MyApp", value( ref, "j2ee.application.name" ) );
        assertNull( ref.get( "j2ee.application.id" ) );
        assertNull( ref.get( "object.advertised.name" ) );
        assertNull( ref.get( "corbaloc.host.name" ) );
    }

    @Test
    public void advertisedNameWithoutHostAndNoApplication() throws Exception
    {
        EjbReference ejbRef = remoteRef();
        ejbRef.setAdvertisedName( "ejb/CalcHome" );
        // There is no Application and no application name on the reference, so the name falls back
        // to HPAS_DEFAULT. No host is set, so neither corbaloc address is written, although the
        // advertised name is.
        Reference ref = EJBReferenceFactory.newRemoteReference( ejbRef, null );

        assertEquals( "ejb/CalcHome", value( ref, "object.advertised.name" ) );
        assertNull( ref.get( "corbaloc.host.name" ) );
        assertNull( ref.get( "corbaloc.port" ) );
        assertEquals( "HPAS_DEFAULT", value( ref, "j2ee.application.name" ) );
    }

    @Test
    public void missingInterfacesAreRefused()
    {
        EjbReference noRemote = new EjbReference( "ejb/Calc" );
        noRemote.setHome( "example.CalcHome" );
        EjbReference noLocal = new EjbReference( "ejb/Calc" );
        noLocal.setLocalHome( "example.CalcLocalHome" );
        try
        {
            EJBReferenceFactory.newRemoteReference( noRemote, null );
            fail( "remote reference without remote interface" );
        } catch (NamingException expected)
        {
        }
        try
        {
            EJBReferenceFactory.newLocalReference( noLocal, null );
            fail( "local reference without local interface" );
        } catch (NamingException expected)
        {
        }
        // remoteRef has home and remote classes but no local ones, so asking for a local reference
        // from it fails too.
        try
        {
            EJBReferenceFactory.newLocalReference( remoteRef(), null );
            fail( "a remote ejb-ref is no local reference" );
        } catch (NamingException expected)
        {
        }
    }
}
