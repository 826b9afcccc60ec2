/*
 * Contract for resolving a JNDI Reference, with or without a naming Context, to a resource object.
 */
package com.hp.mwlabs.j2ee.resource.connector;

import javax.naming.Context;
import javax.naming.Reference;

public interface ResourceFactory {

    public Object getResource(Reference reference);
    public Object getResource(Reference reference, Context context);

}
