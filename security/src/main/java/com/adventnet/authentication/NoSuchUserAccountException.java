package com.adventnet.authentication;

import javax.security.auth.login.LoginException;

/**

<p> This <code>NoSuchUserAccountException</code> is thrown when the spcecified userName is not found.
<p>
This exception is thrown when specified UserName does not exist.

**/
public class NoSuchUserAccountException extends LoginException
{

	Exception  e = null;

	public NoSuchUserAccountException()
	{
		super();
	}

	/**
	* Constructs a <code>NoSuchUserAccountException</code> with a detail message.
	* @param msg the detail message.
	*
	*/
	public NoSuchUserAccountException(String msg)
	{
		super(msg);
	}

	/**
	* Constructs a <code>NoSuchUserAccountException</code> with a detail message and an exception chain.
	*
	* @param e the wrapped exception.
	*
	* @param msg is the detail message .
	*
	**/

	public NoSuchUserAccountException(String msg,Exception e)
	{
		super(msg);
		// getCause() returns e, which the field also holds.
		this.initCause(e);
		this.e = e;
	}
}
