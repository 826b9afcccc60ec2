/*
 * Subclass of ConnectorServiceConfig whose constructor runs init, an empty overridable hook; the
 * nested archive adds nothing.
 */
package com.hp.mwlabs.j2ee.resource.connector.repository;

public class DefaultServiceConfiguration extends ConnectorServiceConfig {
    
    public static class DefaultAdapterArchive extends ResourceAdapterArchive {
    }

    public DefaultServiceConfiguration () { 
	init(); 
     }
    
    protected void init(){
    }


}
