/*
 * Runs the account modules configured for a service under the "account" module type, loading each
 * module class by name and applying the standard login control flags to its outcome. Both
 * constructors fetch the configuration entries once, so isValid walks a fixed list in
 * configuration order. A requisite failure is thrown at once. Other failures are only recorded in
 * the inherited ContextMap table, where a later evaluateEntries call turns the first recorded one
 * into an exception.
 */
package com.adventnet.authentication;

import com.adventnet.authentication.internal.AuthConfiguration;
import com.adventnet.authentication.internal.AuthConfigurationEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

public class AccountContext extends ContextMap
{
	private static Logger logger;

	private String moduleType = "account";

	private String service = null;

	private CallbackHandler callbackHandler = null;

	private AuthConfigurationEntry[] confEntries = null;

	/**
	 * Creates the AccountContext instance using the service name and sets the callback 
	 * handler to null.
	 * @param service name of the service
	 */
	public AccountContext(String service)	
	{
		this.service = service;
		AuthConfiguration authConf = (AuthConfiguration) AuthConfiguration.getConfiguration();
		confEntries = authConf.getAuthConfigurationEntry(service, moduleType);		
	}	

	/**
	 * Creates the AccountContext instance using the service name and the callback handler.
	 * @param service name of the service
	 * @param callbackHandler call back handler 
	 */	

	public AccountContext(String service, CallbackHandler callbackHandler)
	{
		this.service = service;
		this.callbackHandler = callbackHandler;
		AuthConfiguration authConf = (AuthConfiguration) AuthConfiguration.getConfiguration();
		confEntries = authConf.getAuthConfigurationEntry(service, moduleType);	
	}	

	/**
	 * Checks the whether the  account is valid 
	 * @return boolean 
	 * @throws LoginException
	 */
	public boolean isValid() throws LoginException
	{
		String moduleName = null;
		for(int i = 0; i < confEntries.length; i++)
		{
			try
			{
				moduleName = confEntries[i].getModuleName();
				// A fresh module instance is made through this class's class loader for every
				// entry on every call; a class that cannot be loaded or cast fails here and is
				// handled by the catch like any module failure.
				AccountModule am = (AccountModule) this.getClass().getClassLoader().loadClass(moduleName).newInstance();
				Map options = confEntries[i].getOptions();
				if(options == null)
				{
					options = new HashMap();
				}
				options.put("SECURITY_DOMAIN", service);
				am.initialize(options, callbackHandler);
				// A module signals failure only by throwing; the boolean returned by its isValid
				// is not examined.
				am.isValid();
				// A passing sufficient module ends the check with true and skips later entries,
				// but failures recorded by earlier entries stay in the inherited table.
				if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT)
				{
					return true;
				}
			}	
			catch(Exception e)
			{
				// Record layout read by ContextMap.evaluateEntries: index 0 holds the kind
				// "Account", 1 the module name, 2 the exception.
				List accountEntries = new ArrayList();	
				String controlFlag = null;
				accountEntries.add("Account");
				accountEntries.add(moduleName);
				// A requisite failure ends the check: three exception types pass through
				// unchanged, and any other becomes an AccountExpiredException carrying only the
				// message.
				if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.REQUISITE)
				{	
					if(e instanceof FailedLoginException)
						throw (FailedLoginException) e;	
					else if(e instanceof AccountExpiredException)
						throw (AccountExpiredException) e;
					else if(e instanceof NoSuchUserAccountException)
						throw (NoSuchUserAccountException) e;
					throw new AccountExpiredException(e.getMessage());
				}
				else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL)
				{
					controlFlag = "OPTIONAL";
					accountEntries.add(e);			
				}
				else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.REQUIRED)
				{
					controlFlag = "REQUIRED";
					accountEntries.add(e);
				}
				else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT)
				{
					controlFlag = "SUFFICIENT";
					accountEntries.add(e);			
				}
				setAuthenticationEntries(controlFlag, accountEntries);
			}	
		}		
		// Reached when no requisite module failed and no sufficient module passed; other failures
		// are left recorded rather than thrown.
		return true;
	}	
	static{
		logger = Logger.getLogger(AccountContext.class.getName());
	}
}
