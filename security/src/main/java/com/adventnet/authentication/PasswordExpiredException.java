package com.adventnet.authentication;

/**
 * Thrown when a password module finds the password no longer valid.
 */
public class PasswordExpiredException extends PasswordException {
  public PasswordExpiredException(String msg) {
    super(msg);
  }
}
