/*
 * Collects module failures by control flag and later turns them into one exception. Contexts call
 * setAuthenticationEntries with a record list whose index 0 names the kind ("Account", "Password"
 * or "Session") and whose index 2 holds the exception. evaluateEntries checks the flags in the
 * order REQUISITE, SUFFICIENT, REQUIRED, OPTIONAL. It throws for the first record of the first
 * flag that has one.
 */
package com.adventnet.authentication;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class ContextMap
{
	/**
	 * Maps a flag name to its list of records, kept in the order they were added.
	 */
	public Hashtable authenticationEntries = new Hashtable();

	public ContextMap()
	{
	}	
		
	public void evaluateEntries() throws AccountException, PasswordException, SessionException
	{
		ArrayList requisiteEntries = getAuthenticationEntries("REQUISITE");
		if(requisiteEntries.size() > 0)
		{
			// Only the earliest record under a flag is used; a record whose kind matches none of
			// the three names is passed over and checking moves on to the next flag.
			ArrayList requisiteValue = (ArrayList) requisiteEntries.get(0);
			if(requisiteValue.get(0).equals("Account"))
			{
				throw account(requisiteValue.get(2));
			}
			if(requisiteValue.get(0).equals("Password"))
			{
				throw password(requisiteValue.get(2));
			}
			if(requisiteValue.get(0).equals("Session"))
			{
				throw session(requisiteValue.get(2));
			}
		}
		
		ArrayList sufficientEntries = getAuthenticationEntries("SUFFICIENT");
		if(sufficientEntries.size() > 0)
		{
			ArrayList sufficientValue = (ArrayList) sufficientEntries.get(0);
			if(sufficientValue.get(0).equals("Account"))
			{
				throw account(sufficientValue.get(2));
			}
			if(sufficientValue.get(0).equals("Password"))
			{
				throw password(sufficientValue.get(2));
			}
			if(sufficientValue.get(0).equals("Session"))
			{
				throw session(sufficientValue.get(2));
			}
		}	
		
		// For example, with REQUIRED holding [Account, m1, e1], OPTIONAL holding [Password, m2,
		// e2] and nothing under the first two flags, this throws account(e1) and e2 is never
		// looked at.
		ArrayList requiredEntries = getAuthenticationEntries("REQUIRED");
		if(requiredEntries.size() > 0)
		{
			ArrayList requiredValue = (ArrayList) requiredEntries.get(0);
			if(requiredValue.get(0).equals("Account"))
			{
				throw account(requiredValue.get(2));
			}
			if(requiredValue.get(0).equals("Password"))
			{
				throw password(requiredValue.get(2));
			}
			if(requiredValue.get(0).equals("Session"))
			{
				throw session(requiredValue.get(2));
			}
		}
			
		// If no flag has a usable record, the method returns without throwing.
		ArrayList optionalEntries = getAuthenticationEntries("OPTIONAL");
		if(optionalEntries.size() > 0)
		{
			ArrayList optionalValue = (ArrayList) optionalEntries.get(0);
			if(optionalValue.get(0).equals("Account"))
			{
				throw account(optionalValue.get(2));
			}
			if(optionalValue.get(0).equals("Password"))
			{
				throw password(optionalValue.get(2));
			}
			if(optionalValue.get(0).equals("Session"))
			{
				throw session(optionalValue.get(2));
			}
		}		
	}
		
	/*
	 * A module may fail with any exception; one of another type becomes the cause of the
	 * context's own exception, with the same message.
	 */
	private static AccountException account(Object e)
	{
		return e instanceof AccountException ? (AccountException) e
			: (AccountException) new AccountException(((Exception) e).getMessage()).initCause((Exception) e);
	}

	private static PasswordException password(Object e)
	{
		return e instanceof PasswordException ? (PasswordException) e
			: (PasswordException) new PasswordException(((Exception) e).getMessage()).initCause((Exception) e);
	}

	private static SessionException session(Object e)
	{
		return e instanceof SessionException ? (SessionException) e
			: new SessionException(((Exception) e).getMessage(), (Exception) e);
	}

	public void setAuthenticationEntries(String controlFlag, List entries)
	{
		// A flag with no list yet gets a new one here, which the put below stores; controlFlag
		// must not be null, because Hashtable rejects a null key.
		ArrayList flagEntries = getAuthenticationEntries(controlFlag);
		flagEntries.add(entries);
		authenticationEntries.put(controlFlag, flagEntries);		
	}
	
	public ArrayList getAuthenticationEntries(String controlFlag)
	{
		// The stored list itself is returned, so adding to it changes the table; an absent flag
		// yields an empty list that is not stored.
		return authenticationEntries.get(controlFlag) == null ? new ArrayList() : (ArrayList) authenticationEntries.get(controlFlag);
		
	}		
}
