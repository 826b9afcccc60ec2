// Stand-in for the outside ORB service of the service framework: the service that owns the
// server's ORB. The host's ORB service implements it.
package com.hp.mw.services.orb;

import org.omg.CORBA.ORB;

public interface ORBService
{
    ORB getORBReference();

    String getORBClassName();
}
