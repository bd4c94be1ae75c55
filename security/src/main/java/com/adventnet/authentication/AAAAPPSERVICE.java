/*
 * Names the AaaAppService table and its three columns, each paired with an index counted from 1.
 */
package com.adventnet.authentication;

public final class AAAAPPSERVICE
{	
	public static final String TABLE = "AaaAppService";
	public static final String APPSERVICE_ID = "APPSERVICE_ID";	
	public static final int APPSERVICE_ID_IDX = 1; 

	public static final String APPLICATIONNAME = "APPLICATIONNAME";	
	public static final int APPLICATIONNAME_IDX = 2; 

	public static final String SERVICE_ID = "SERVICE_ID";	
	public static final int SERVICE_ID_IDX = 3;

	/**
	 * Private, so the class cannot be instantiated.
	 */
	private AAAAPPSERVICE()
	{}
}
