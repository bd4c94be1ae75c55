package com.adventnet.authentication;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Represents implementation of this interface validate and to change the password.
 * @see PasswordContext
 */
public interface PasswordModule
{
	/**
	 * Initializes this module with the options and the callback handler.
	 */ 
	public void initialize(Map options, CallbackHandler callbackHandler) throws LoginException;
	/**
	 * To change the password using the given callback handler.
	 */
	public void change(CallbackHandler callbackHandler) throws PasswordException;
	/**
	 * The validation of the authentication information provided by the subject. If the authentication details match, the verify returns true.
	 */
	public boolean verify() throws PasswordException;
	/**
	 * The method to validate the Password for duration and expiry
	 */	
	public boolean isValid() throws LoginException, PasswordExpiredException;
}
