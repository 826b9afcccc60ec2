/*
 * Combines the resource-provider, resource-factory, kernel-target and deployment-target contracts
 * into the single type that ConnectorService implements.
 */
package com.hp.mwlabs.j2ee.resource.connector;

import com.hp.mw.csf.Target;
import com.hp.mwlabs.as.partitions.j2ee.deployment.DeploymentTarget;
import com.hp.mwlabs.j2ee.naming.ResourceProvider;

public interface ConnectorServiceInterface extends ResourceProvider, ResourceFactory, Target, DeploymentTarget {

}
