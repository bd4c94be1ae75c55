package com.adventnet.authentication;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class ContextMap
{
	public Hashtable authenticationEntries = new Hashtable();

	public ContextMap()
	{
	}	
		
	public void evaluateEntries() throws AccountException, PasswordException, SessionException
	{
		ArrayList requisiteEntries = getAuthenticationEntries("REQUISITE");
		if(requisiteEntries.size() > 0)
		{
			ArrayList requisiteValue = (ArrayList) requisiteEntries.get(0);
			if(requisiteValue.get(0).equals("Account"))
			{
				throw (AccountException) requisiteValue.get(2);
			}
			if(requisiteValue.get(0).equals("Password"))
			{
				throw (PasswordException) requisiteValue.get(2);
			}
			if(requisiteValue.get(0).equals("Session"))
			{
				throw (SessionException) requisiteValue.get(2);
			}
		}
		
		ArrayList sufficientEntries = getAuthenticationEntries("SUFFICIENT");
		if(sufficientEntries.size() > 0)
		{
			ArrayList sufficientValue = (ArrayList) sufficientEntries.get(0);
			if(sufficientValue.get(0).equals("Account"))
			{
				throw (AccountException) sufficientValue.get(2);
			}
			if(sufficientValue.get(0).equals("Password"))
			{
				throw (PasswordException) sufficientValue.get(2);
			}
			if(sufficientValue.get(0).equals("Session"))
			{
				throw (SessionException) sufficientValue.get(2);
			}
		}	
		
		ArrayList requiredEntries = getAuthenticationEntries("REQUIRED");
		if(requiredEntries.size() > 0)
		{
			ArrayList requiredValue = (ArrayList) requiredEntries.get(0);
			if(requiredValue.get(0).equals("Account"))
			{
				throw (AccountException) requiredValue.get(2);
			}
			if(requiredValue.get(0).equals("Password"))
			{
				throw (PasswordException) requiredValue.get(2);
			}
			if(requiredValue.get(0).equals("Session"))
			{
				throw (SessionException) requiredValue.get(2);
			}
		}
			
		ArrayList optionalEntries = getAuthenticationEntries("OPTIONAL");
		if(optionalEntries.size() > 0)
		{
			ArrayList optionalValue = (ArrayList) optionalEntries.get(0);
			if(optionalValue.get(0).equals("Account"))
			{
				throw (AccountException) optionalValue.get(2);
			}
			if(optionalValue.get(0).equals("Password"))
			{
				throw (PasswordException) optionalValue.get(2);
			}
			if(optionalValue.get(0).equals("Session"))
			{
				throw (SessionException) optionalValue.get(2);
			}
		}		
	}
		
	public void setAuthenticationEntries(String controlFlag, List entries)
	{
		ArrayList vt = getAuthenticationEntries(controlFlag);
		vt.add(entries);
		authenticationEntries.put(controlFlag, vt);		
	}
	
	public ArrayList getAuthenticationEntries(String controlFlag)
	{
		return (ArrayList) authenticationEntries.get(controlFlag) == null ? new ArrayList() : (ArrayList) authenticationEntries.get(controlFlag);
		
	}		
}
