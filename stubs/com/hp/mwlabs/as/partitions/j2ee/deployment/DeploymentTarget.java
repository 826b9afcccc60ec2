// Stand-in for the outside deployment framework: a marker for services that take deployments.
package com.hp.mwlabs.as.partitions.j2ee.deployment;

public interface DeploymentTarget
{
}
