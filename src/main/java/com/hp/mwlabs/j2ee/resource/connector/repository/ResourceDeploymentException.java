/*
 * A ResourceException that carries only a message; the no-argument form delegates to the message
 * constructor.
 */
package com.hp.mwlabs.j2ee.resource.connector.repository;

import javax.resource.ResourceException;

public class ResourceDeploymentException extends ResourceException {

	public ResourceDeploymentException() {
		this("");
	}

	/**
	 * Constructor for ResourceDeploymentException
	 */
	public ResourceDeploymentException(java.lang.String s) {
		super(s);
	}
}
