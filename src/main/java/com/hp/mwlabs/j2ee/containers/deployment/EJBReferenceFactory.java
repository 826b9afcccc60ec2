/*
 * Builds JNDI Reference objects that describe an EJB reference as string address pairs, for local,
 * remote and CORBA lookups. The local and remote builders first require their two interface names.
 * They then add type-specific addresses, then the common name, link and type addresses, and
 * finally the application and name-server addresses through addProprietaryProperties. The local
 * and remote references name a resolver factory class for lookup. The CORBA reference names no
 * factory and passes no application, so its application name falls back to the default unless the
 * reference supplies one.
 */
package com.hp.mwlabs.j2ee.containers.deployment;

import com.hp.mwlabs.j2ee.Application;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

public class EJBReferenceFactory
{

    public static Reference newLocalReference(EjbReference ejbRef,
            Application app) throws NamingException
    {
        // Both interface names are required; if either is null the reference is rejected before
        // anything is built.
        if (ejbRef.getLocalHome() == null || ejbRef.getLocal() == null)
            throw new NamingException( "Missing local-home or local" );

        // No factory location is given, so the named factory class has to be found through the
        // lookup side's own class loading.
        Reference result = new Reference( "javax.ejb.EJBLocalHome",
                "com.hp.mwlabs.j2ee.naming.ReferenceResolverService", null );
        result.add( new StringRefAddr( "ejbref.reference.local-home", ejbRef
                .getLocalHome() ) );
        result.add( new StringRefAddr( "ejbref.reference.local", ejbRef
                .getLocal() ) );
        addCommonProperties( result, ejbRef );
        addProprietaryProperties( result, ejbRef, app );
        return result;
    }

    public static Reference newRemoteReference(EjbReference ejbRef,
            Application app) throws NamingException
    {
        if (ejbRef.getHome() == null || ejbRef.getRemote() == null)
            throw new NamingException( "Missing home or remote" );

        Reference result = new Reference( "javax.ejb.EJBHome",
                "com.hp.mwlabs.j2ee.naming.ReferenceResolverService", null );
        result.add( new StringRefAddr( "ejb.reference.home", ejbRef.getHome() ) );
        result.add( new StringRefAddr( "ejb.reference.remote", ejbRef
                .getRemote() ) );
        addCommonProperties( result, ejbRef );
        addProprietaryProperties( result, ejbRef, app );
        return result;
    }

    public static Reference newCORBAReference(EjbReference ejbRef)
            throws NamingException
    {
        // Only the class name is set, with no factory, and a null application is passed to the
        // proprietary step.
        Reference result = new Reference( "javax.ejb.EJBHome" );
        addCommonProperties( result, ejbRef );
        addProprietaryProperties( result, ejbRef, null );
        return result;
    }

    /**
     * The name address is added even when the name is null, while link and type are added only
     * when present, so readers must treat those two as optional.
     */
    private static void addCommonProperties(Reference result, EjbReference ejbRef)
    {
        result.add( new StringRefAddr( "ejb.reference.name", ejbRef.getName() ) );
        if (ejbRef.getLink() != null)
            result.add( new StringRefAddr( "ejb.reference.link", ejbRef
                    .getLink() ) );
        if (ejbRef.getType() != null)
            result.add( new StringRefAddr( "ejb.reference.type", ejbRef
                    .getType() ) );
    }

    /**
     * The application name and id are always considered, but advertised-name and name-server
     * addresses are added only when an advertised name exists.
     */
    private static void addProprietaryProperties(Reference result,
            EjbReference ejbRef, Application app)
    {
        addApplication( result, ejbRef, app );

        // Without an advertised name, no name-server addresses are written, even if a host and
        // port are set.
        if (ejbRef.getAdvertisedName() == null)
        {
            return;
        }

        result.add( new StringRefAddr( "object.advertised.name", ejbRef
                .getAdvertisedName() ) );

        // Host and port are added together based on the host alone, so when a host is set a port
        // address is written even if the port is null.
        if (ejbRef.getNameServerHost() != null)
        {
            result.add( new StringRefAddr( "corbaloc.host.name", ejbRef
                    .getNameServerHost() ) );
            result.add( new StringRefAddr( "corbaloc.port", ejbRef
                    .getNameServerPort() ) );
        }
    }

    private static void addApplication(Reference result, EjbReference ejbRef,
            Application app)
    {
        result.add( new StringRefAddr( "j2ee.application.name", getApplicationName(
                ejbRef, app ) ) );
        addID( app, result );
    }

    /**
     * The id address carries the application's version and is skipped when there is no application
     * or no version.
     */
    private static void addID(Application app, Reference result)
    {
        if (app != null && app.getVersion() != null)
            result.add( new StringRefAddr( "j2ee.application.id", app
                    .getVersion() ) );
    }

    /**
     * The name is resolved by precedence: the reference's own application name, then the
     * application's name, then HPAS_DEFAULT. For example, app named A and reference naming B gives
     * B, while app null and reference naming nothing gives HPAS_DEFAULT.
     */
    private static String getApplicationName(EjbReference ejbRef,
            Application app)
    {
        String applicationName = null;

        if (app != null)
            applicationName = app.getApplicationName();
        if (applicationName == null)
            applicationName = "HPAS_DEFAULT";

        // This check comes last, so a per-reference application name overrides both the
        // application's name and the default.
        if (ejbRef.getApplicationName() != null)
            applicationName = ejbRef.getApplicationName();

        return applicationName;
    }
}
