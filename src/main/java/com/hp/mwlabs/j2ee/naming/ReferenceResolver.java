/*
 * Interface through which providers register their descriptors, and the configuration registers
 * object factories, with the resolver service.
 */
package com.hp.mwlabs.j2ee.naming;

public interface ReferenceResolver 
{
    public void setResourceProvider(ResourceProviderDescriptor descriptor, Object ccpProxy);
    public void removeResourceProvider(ResourceProviderDescriptor descriptor);
    public void setObjectFactory(String objClassName, String objFactoryClassName);
    public void removeObjectFactory(String objClassName);
}
