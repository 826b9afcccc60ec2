/*
 * Lets the resolver ask whether a provider handles a reference, and lets providers read
 * per-resource attributes from configuration.
 */
package com.hp.mwlabs.j2ee.naming;

import javax.naming.Reference;

public interface ResourceProviderDescriptor
{
    /**
     * Attribute whose value names a resource, matched by AbstractResourceProviderDescriptor.
     */
    public final static String RESOURCE_NAME = "resource.name";
    public final static String RESOURCE_TYPE = "resource.type";
    
    public boolean isResourceSupported(Reference ref);    
    public String getAttributeValueForResource(String nodeName, String resourceIdName, String attrName);
}
