package com.adventnet.authentication;

import javax.security.auth.login.LoginException;

/**
 *<p>
 * This <code>AccountException</code> is thrown if the user is not able to login because of account problems.
 *
**/

public class AccountException extends LoginException
{
	/**
	 * Constructs a <code>AccountException</code> with a detail 
	 * message.
	 *
	 * @param msg the detail message.
	 *
	**/
	public AccountException(String msg)
	{
		// Because this is a LoginException, this message can become the login_status shown by
		// ContextChangeDetector.
		super(msg);
	}
}
