/*
 * Client-side JBoss proxy interceptor that puts the current user's credential, taken from
 * AuthUtil, on each outgoing invocation before passing it down the chain. With a credential, the
 * principal is a SimplePrincipal built from its login name, and the credential object itself is
 * attached too. Without one, the invocation continues unchanged; the other two branches differ
 * only in the log message. invoke always delegates to getNext(), so a next interceptor must be
 * present.
 */
package com.adventnet.authentication.interceptor;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.invocation.Invocation;
import org.jboss.proxy.Interceptor;
import org.jboss.security.SimplePrincipal;

/**
 * Client side interceptor that associates the current user's principal and
 * credential with the invocation.
 */

public class ClientPrincipalAssociator extends Interceptor {
	private static Logger logger = Logger.getLogger(ClientPrincipalAssociator.class.getName());
	private transient boolean isLocal = true; 
	private boolean isStrict = false; 
	 /**
     * The service for PAM lookup
     */
	public static String service;

	public ClientPrincipalAssociator() {
		// Boolean.getBoolean gives true only when the system property exists and equals "true"
		// ignoring case; an absent property or any other value gives false.
		isStrict = Boolean.getBoolean("com.adventnet.authentication.remote.strict");
		logger.log(Level.FINEST,"ClientPrincipalAssociator initialized with isLocal : {0} and isStrict : {1}",new Object[]{new Boolean(isLocal),new Boolean(isStrict)});
	}

	/**
     * Sets the user's principal and credential on the invocation, if available,
     * and passes it to the next interceptor.
     */
	public Object invoke(Invocation invocation) throws Throwable {
		logger.log(Level.FINEST,"ClientPrincipalAssociator invoke called");
		
		Credential credential = AuthUtil.getUserCredential();
		logger.log(Level.FINEST,"UserCredential obtained from AuthUtil is : {0}",credential);
		
		if (credential != null) {
			Principal p = new SimplePrincipal(credential.getLoginName());
			invocation.setPrincipal(p);
			invocation.setCredential(credential);
			logger.log(Level.FINEST,"principal : {0} and credential object set in invocation object",p);
		} else if (isLocal == false && isStrict == true) {
			logger.log(Level.FINEST,"isLocal is false and isStrict is true. calling PAM.authenticate(service)");
		} else {
			logger.log(Level.FINEST,"isLocal is true and / or isStrict is false. Doing nothing.");
		}
		logger.log(Level.FINEST,"going to invoke next intercepor in chain");
		// The next interceptor's result is returned as is, and any exception it throws propagates
		// unchanged.
		return (getNext().invoke(invocation));
	}

}
