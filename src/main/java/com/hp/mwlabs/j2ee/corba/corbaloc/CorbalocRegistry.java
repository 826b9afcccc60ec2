package com.hp.mwlabs.j2ee.corba.corbaloc;

import java.io.IOException;

/**
 * The keys that the corbaloc responder answers: a corbaloc request for a registered key is
 * forwarded to the object reference registered under it.
 */
public interface CorbalocRegistry {

    public void register(String key, String ior) throws IOException;

}
