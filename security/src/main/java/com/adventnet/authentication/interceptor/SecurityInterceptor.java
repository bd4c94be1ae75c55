package com.adventnet.authentication.interceptor;

/**
 * Holds the switch for method authorization on EJB calls, set by the authentication service.
 */
public class SecurityInterceptor {
  public static boolean enableMethodAuthorization = false;
}
