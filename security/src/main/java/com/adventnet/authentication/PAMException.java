package com.adventnet.authentication;

import javax.security.auth.login.LoginException;

/**
 * This class handles the PAMException Class
 */
public class PAMException extends LoginException {
  String message = "";
  Exception e = null;

  /**
   * This method Constructs with the given detail message.
   * 
   * @param message The exception message
   */
  public PAMException(String message) {
    super(message);
    this.message = message;
  }

  /**
   * This method Constructs with the given detail message.
   * 
   * @param message The exception message
   * @param e The main exception
   */
  public PAMException(String message, Exception e) {
    super(message);
    // getCause() returns a wrapper with the same message. The supplied exception is its cause and
    // is also kept in e.
    initCause(new Throwable(message, e));
    this.message = message;
    this.e = e;
  }
}
