package com.hp.mwlabs.j2ee.naming;

import javax.naming.Context;
import javax.naming.Reference;

/**
 * Hands out the resource that a reference names; registered with the ReferenceResolver under its
 * descriptor.
 */
public interface ResourceProvider
{
    public Object getResource(Reference ref, Context ctx);
}
