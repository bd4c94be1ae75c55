package com.adventnet.authentication;

import javax.security.auth.login.LoginException;

/**
 * Thrown when a password can not be verified or changed.
 */
public class PasswordException extends LoginException {
  public PasswordException(String msg) {
    super(msg);
  }
}
