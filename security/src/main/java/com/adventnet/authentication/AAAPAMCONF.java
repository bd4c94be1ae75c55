/*
 * Names the AaaPamConf table and its service, module and control-flag columns, each with an index
 * counted from 1.
 */
package com.adventnet.authentication;

public final class AAAPAMCONF
{	
	public static final String TABLE = "AaaPamConf";

	public static final String SERVICE_ID = "SERVICE_ID";	
	public static final int SERVICE_ID_IDX = 1; 

	public static final String PAMMODULE_ID = "PAMMODULE_ID";	
	public static final int PAMMODULE_ID_IDX = 2;

	public static final String CONTROL_FLAG = "CONTROL_FLAG";	
	public static final int CONTROL_FLAG_IDX = 3;

	/**
	 * Private, blocking instantiation.
	 */
	private AAAPAMCONF()
	{}

}
