/*
 * Builds a ProprietaryEJBReferenceGroup from a parsed document of distributed and co-located
 * ejb-ref maps and checks how update fills an EjbReference from it. A distributed map gives each
 * ejb-ref-name an advertised name plus its group's application name and name server host and port.
 * A co-located entry of the same name replaces that with an advertised name alone. Building the
 * group also fills the process-wide ApplicationServerMap, which the test reads back.
 */
package com.hp.mwlabs.j2ee.containers.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.j2ee.corba.ApplicationServerMap;

import org.junit.Test;

public class ProprietaryEJBReferenceGroupTest
{
    /**
     * Four maps over three names: ejb/Shared appears in the Shop group and again among the
     * co-located maps.
     */
    private static final String DOCUMENT = "<refs>"
            + "<distributed application-name='Shop' name-server-host='shophost' name-server-port='26010'>"
            + "<ejb-ref-map ejb-ref-name='ejb/Cart' advertised-name='ejb/CartHome'/>"
            + "<ejb-ref-map ejb-ref-name='ejb/Shared' advertised-name='ejb/RemoteShared'/>"
            + "</distributed>"
            + "<distributed application-name='Bank' name-server-host='bankhost' name-server-port='26011'>"
            + "<ejb-ref-map ejb-ref-name='ejb/Account' advertised-name='ejb/AccountHome'/>"
            + "</distributed>"
            + "<co-located>"
            + "<ejb-ref-map ejb-ref-name='ejb/Shared' advertised-name='ejb/LocalShared'/>"
            + "</co-located>"
            + "</refs>";

    @Test
    public void distributedAndColocatedMaps() throws Exception
    {
        ProprietaryEJBReferenceGroup group = new ProprietaryEJBReferenceGroup( DomUtils.parseString( DOCUMENT ) );

        // update changes the reference it is given and returns it, so the result can be asserted
        // on directly.
        EjbReference account = group.update( new EjbReference( "ejb/Account" ) );
        assertEquals( "ejb/AccountHome", account.getAdvertisedName() );
        assertEquals( "Bank", account.getApplicationName() );
        assertEquals( "bankhost", account.getNameServerHost() );
        assertEquals( "26011", account.getNameServerPort() );

        // the co-located map replaces a distributed entry of the same name and has no server
        EjbReference shared = group.update( new EjbReference( "ejb/Shared" ) );
        assertEquals( "ejb/LocalShared", shared.getAdvertisedName() );
        assertNull( shared.getApplicationName() );
        assertNull( shared.getNameServerHost() );

        // an unmapped name clears what was set before
        EjbReference unknown = new EjbReference( "ejb/Unknown" );
        unknown.setAdvertisedName( "stale" );
        unknown.setNameServerHost( "stale" );
        group.update( unknown );
        assertNull( unknown.getAdvertisedName() );
        assertNull( unknown.getNameServerHost() );

        // Cart, Shared and Account give three references; the two ejb/Shared entries count as one.
        assertEquals( 3, group.newReferences().length );
        assertEquals( "shophost", group.getNameServerHost( "Shop" ) );
        // An application with no distributed group has no port.
        assertNull( group.getNameServerPort( "Nowhere" ) );
        // failover reads the same addresses through the process-wide map
        assertEquals( "26011", ApplicationServerMap.getInstance().getNameServerPort( "Bank" ) );
    }

    @Test
    public void noDocumentMapsNothing()
    {
        // A null document is accepted and yields an empty group.
        ProprietaryEJBReferenceGroup group = new ProprietaryEJBReferenceGroup( null );
        EjbReference ref = group.update( new EjbReference( "ejb/Cart" ) );
        assertNull( ref.getAdvertisedName() );
        assertEquals( 0, group.newReferences().length );
    }
}
