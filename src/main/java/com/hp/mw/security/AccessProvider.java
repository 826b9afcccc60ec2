package com.hp.mw.security;

import java.security.Principal;

import javax.security.auth.Subject;

/**
 * Turns an authenticated subject into the token that travels with a call, and names its primary
 * principal.
 */
public interface AccessProvider {
	/** The token that stands for the subject in a propagated request context. */
	Object getPropagationTokenForSubject(Subject subject);

	/** The subject's primary principal. */
	Principal getPrimaryPrincipal(Subject subject);
}
