/*
 * Hands one stored object to JAAS callbacks: handle walks the array in order, gives the object to
 * each ObjectCallback and prints any other callback to standard output instead of rejecting it.
 */
package com.adventnet.authentication.callback;

import java.io.Serializable;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

public class ObjectCallbackHandler implements CallbackHandler, Serializable {
  Object obj = null;
	public ObjectCallbackHandler() {
	}

	public ObjectCallbackHandler(Object obj) {
		this.obj = obj;
	}
	
	public void handle(Callback[] c) throws java.io.IOException, javax.security.auth.callback.UnsupportedCallbackException {
		for (int i = 0; i < c.length; i++)
			if (c[i] instanceof ObjectCallback)
				((ObjectCallback) c[i]).setObj(obj);	
			else
				System.out.println("Unknown call back "+c[i]);
	}
}
