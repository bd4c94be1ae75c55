/*
 * Runs the password modules configured for a service under the "password" module type for three
 * operations: changing, verifying and validating a password. Each operation walks the entries
 * fetched by the constructor and creates a new module per entry. It initializes the module with
 * the entry's options plus the service name and then applies the entry's control flag. A passing
 * sufficient module ends the walk, a requisite failure throws at once, and other failures are
 * recorded in the inherited ContextMap table. All three operations share that table, so records
 * from one call remain for later calls and for evaluateEntries.
 */
package com.adventnet.authentication;

import com.adventnet.authentication.internal.AuthConfiguration;
import com.adventnet.authentication.internal.AuthConfigurationEntry;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * Represents the Context for password operations and runs the configured 
 * password modules of a service.
 * 
 */
public class PasswordContext extends ContextMap
{
	private static Logger logger;

	/**
	 * Field initializers run before the constructor bodies, so this module type is in place for
	 * the configuration lookup.
	 */
	private String moduleType = "password";

	private String service = null;

	private CallbackHandler callbackHandler = null;

	private AuthConfigurationEntry[] confEntries = null;

	/**
	 * Creates the PasswordContext instance using the service name and sets the callback 
	 * handler to null.
	 * @param service name of the service
	 */
	public PasswordContext(String service)
	{
		this.service = service;
		AuthConfiguration authConf = (AuthConfiguration) AuthConfiguration.getConfiguration();
		confEntries = authConf.getAuthConfigurationEntry(service, moduleType);		
	}
	
	/**
	 * Creates the PasswordContext instance using the service name and the callback handler.
	 * @param service name of the service
	 * @param handler call back handler 
	 */
	public PasswordContext(String service, CallbackHandler handler)
	{		
		this.service = service;  
		this.callbackHandler = handler;
		AuthConfiguration authConf = (AuthConfiguration) AuthConfiguration.getConfiguration();
		confEntries = authConf.getAuthConfigurationEntry(service, moduleType);	
	}

	
	/**
	 * The method to change the password. The given callback handler is passed to each 
	 * password module's change method.
	 * 
	 * @param ch callback handler passed to the password modules
	 * @throws PasswordException
	 */
	public void change(CallbackHandler ch) throws PasswordException
	{
		String moduleName = null;
		for(int i = 0; i < confEntries.length; i++)
		{
			try
			{
				
				moduleName = confEntries[i].getModuleName();
				// A new module instance is made through this class's loader for every entry on
				// every call, so no module state carries over between entries or calls.
				PasswordModule pm = (PasswordModule) this.getClass().getClassLoader().loadClass(moduleName).newInstance();
				Map options = confEntries[i].getOptions();
				if(options == null)
				{
					options = new HashMap();
				}
				options.put("SECURITY_DOMAIN", service);
				// initialize receives the handler given to the constructor, while change receives
				// the handler passed to this method; the one-argument constructor leaves the first
				// one null.
				pm.initialize(options, callbackHandler);
				pm.change(ch);				
				// A passing sufficient module ends the change and skips later entries, but
				// failures recorded by earlier entries stay in the table.
				if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT)
				{
					return;
				}
			}
			catch(InvalidParameterException e)
			{
				// InvalidParameterException is rethrown whatever the entry's flag, so it is
				// neither recorded nor wrapped; it is unchecked, so the method need not declare
				// it.
				throw e;
			}
			catch(Exception e)
			{	
				// Record layout read by evaluateEntries: the kind "Password" at index 0, the
				// module name at 1, the exception at 2.
				List passwordEntries = new ArrayList();			
				passwordEntries.add("Password");
				passwordEntries.add(moduleName);	
				String controlFlag = null;			
				if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.REQUISITE)
				{	
					// Only the message is kept here; the original exception is not attached as the
					// cause.
					throw new PasswordException(e.getMessage());
				}
				else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL)
				{
					controlFlag = "OPTIONAL";
					passwordEntries.add(e);
				}
				else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.REQUIRED)
				{
					controlFlag = "REQUIRED";
					passwordEntries.add(e);				
				}
				else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT)
				{
					controlFlag = "SUFFICIENT";
					passwordEntries.add(e);			
				}
				setAuthenticationEntries(controlFlag, passwordEntries);
			}	
		}	
	}	
	
	/**
	 * This method is used to get the simple password match. The call back handler is used the set the credential 
	 * to the passwordModules.
	 * 
	 * @return boolean     true unless a requisite module fails, in which case an exception is thrown
	 * @throws PasswordException
	 */
	public boolean verifyPassword() throws PasswordException
	{
		String moduleName = null;
		for(int i = 0; i < confEntries.length; i++)
		{
			try
			{
				moduleName = confEntries[i].getModuleName();
				PasswordModule pm = (PasswordModule) this.getClass().getClassLoader().loadClass(moduleName).newInstance();
				Map options = confEntries[i].getOptions();
				if(options == null)
				{
					options = new HashMap();
				}
				options.put("SECURITY_DOMAIN", service);
				pm.initialize(options, callbackHandler);
				// Failure is signalled only by a thrown exception; the boolean result of verify is
				// not examined.
				pm.verify();
				
				if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT)
				{
					return true;
				}
			}
			catch(Exception e)
			{	
				List passwordEntries = new ArrayList();			
				passwordEntries.add("Password");
				passwordEntries.add(moduleName);	
				String controlFlag = null;			
				if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.REQUISITE)
				{	
					throw new PasswordException(e.getMessage());
				}
				else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL)
				{
					controlFlag = "OPTIONAL";
					passwordEntries.add(e);
				}
				else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.REQUIRED)
				{
					controlFlag = "REQUIRED";
					passwordEntries.add(e);					
				}
				else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT)
				{
					controlFlag = "SUFFICIENT";
					passwordEntries.add(e);			
				}
				setAuthenticationEntries(controlFlag, passwordEntries);
			}	
		}		
		// True only says that no requisite module failed; non-requisite failures stay recorded for
		// evaluateEntries.
		return true;
	}

	/**
	 * This method is used validate the existing password.
	 * @return boolean 
	 * @throws LoginException, PasswordExpiredException
	 */
	public boolean isValid() throws LoginException, PasswordExpiredException
	{
		String moduleName = null;
		for(int i = 0; i < confEntries.length; i++)
		{
			try
			{
				moduleName = confEntries[i].getModuleName();
				PasswordModule pm = (PasswordModule) this.getClass().getClassLoader().loadClass(moduleName).newInstance();
				Map options = confEntries[i].getOptions();
				if(options == null)
				{
					options = new HashMap();
				}
				options.put("SECURITY_DOMAIN", service);
				pm.initialize(options, callbackHandler);
				pm.isValid();
				if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT)
				{
					return true;
				}
			}
			catch(Exception e)
			{	
				// Every failure is logged at FINEST before its flag is examined, including
				// requisite failures that are then thrown.
				logger.log(Level.FINEST, "Exception occured while validating password : ", e);
				ArrayList passwordEntries = new ArrayList();			
				passwordEntries.add("Password");
				passwordEntries.add(moduleName);	
				String controlFlag = null;		
				if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.REQUISITE)
				{	
					// FailedLoginException and CredentialExpiredException pass through unchanged;
					// any other exception becomes a PasswordExpiredException with the same message
					// and the original as its cause.
					if(e instanceof FailedLoginException)
						throw (FailedLoginException) e;
					else if(e instanceof CredentialExpiredException)					
						throw (CredentialExpiredException) e;
					else
					{
						PasswordExpiredException pe =  new PasswordExpiredException(e.getMessage());
						pe.initCause(e);
						throw pe;
					}
					
				}
				else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL)
				{
					controlFlag = "OPTIONAL";
					passwordEntries.add(e);
				}
				else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.REQUIRED)
				{
					controlFlag = "REQUIRED";	
					passwordEntries.add(e);				
				}
				else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT)
				{
					controlFlag = "SUFFICIENT";					
					passwordEntries.add(e);
				}
				setAuthenticationEntries(controlFlag, passwordEntries);
			}	
		}		
		// Reached when no requisite module failed and no sufficient module passed.
		return true;
	}
	
	
	static{
	        logger = Logger.getLogger(PasswordContext.class.getName());
		}
}
