/*
 * Answers JAAS login callbacks from four values fixed at construction: a login name, a password, a
 * service name and an HTTP request. handle fills each recognised callback in array order, so one
 * handler serves a login module that asks for any subset of these. Unrecognised callbacks are only
 * logged at FINEST and never raise UnsupportedCallbackException. The no-argument constructor
 * leaves all four values null.
 */
package com.adventnet.authentication.callback;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.HttpServletRequest;

public class SimpleCallbackHandler implements CallbackHandler,Serializable
{
	private static Logger logger = Logger.getLogger(SimpleCallbackHandler.class.getName());
	public  String loginName = null;
    private String password=null;
    private String serviceName = null;
    private HttpServletRequest request = null;

		public SimpleCallbackHandler()
		{
			logger.log(Level.FINEST, "SimpleCallbackHandler initialized");
		}
    
		public SimpleCallbackHandler(String loginName,String password, String service, HttpServletRequest request)
		{
			// The password is never passed to the logger; the message masks it, and {0} to {2}
			// take the name, service and request.
			logger.log(Level.FINEST,"initialized SimpleCallbackHandler with loginname : {0}, password : *****, service : {1} and HttpServletRequest : {2}",new Object[]{loginName, service, request});
			this.loginName=loginName;
			this.password=password;
			this.serviceName = service;
			this.request = request;
		}
        
		public void handle(Callback[] c) throws java.io.IOException, javax.security.auth.callback.UnsupportedCallbackException
		{
			logger.log(Level.FINEST,"SimpleCallbackHander.handle called with Callback array");
			// No field changes here, so every call to handle hands out the same stored values.
			for (int i = 0; i < c.length; i++)
			{
				// Callbacks are matched by type in this order; one that matches none falls through
				// to the log-only branch.
				if (c[i] instanceof NameCallback)
				{
					((NameCallback)c[i]).setName(loginName);
					logger.log(Level.FINEST,"Loginname set in NameCallback");
				}
				else if (c[i] instanceof PasswordCallback)
				{
					((PasswordCallback)c[i]).setPassword(password.toCharArray());
					logger.log(Level.FINEST,"Password set in PasswordCallback");
				}
				else if (c[i] instanceof ServiceCallback)
				{
					((ServiceCallback)c[i]).setService(serviceName);
					logger.log(Level.FINEST,"ServiceName set in ServiceCallback");
				}
				else if (c[i] instanceof ServletCallback)
				{
					((ServletCallback)c[i]).setRequest(request);
					logger.log(Level.FINEST,"ServletRequest set in ServletCallback");
				}
				else
				{
					logger.log(Level.FINEST,"Unknown callback handler obtained in SimpleCallbackHandler.handle : {0}",c[i]);
				}
			}
		}

}
