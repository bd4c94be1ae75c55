/*
 * Names the AaaLogin table and its three columns, each with an index counted from 1.
 */
package com.adventnet.authentication;

public final class AAALOGIN
{	
	public static final String TABLE = "AaaLogin";

	public static final String LOGIN_ID = "LOGIN_ID";	
	public static final int LOGIN_ID_IDX = 1; 

	public static final String USER_ID = "USER_ID";	
	public static final int USER_ID_IDX = 2;

	public static final String NAME = "NAME";	
	public static final int NAME_IDX = 3;

	/**
	 * Private, blocking instantiation.
	 */
	private AAALOGIN()
	{}

}
