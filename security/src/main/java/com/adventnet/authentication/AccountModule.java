package com.adventnet.authentication;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/** Represents implementation of authenticating the account.
 *  @see AccountContext
 */

public interface AccountModule
{
	public void initialize(Map options, CallbackHandler callbackHandler) throws LoginException;
	public boolean isValid() throws LoginException;
}
