package com.adventnet.authentication;

import javax.security.auth.login.LoginException;

/**
 * This class handles the Session Exception
 */
public class SessionException extends LoginException {
  String message = "";
  Exception e = null;

  /**
   * Constructs with the given detail message.
   */
  public SessionException(String msg) {
    super(msg);
    this.message = msg;
  }

  /**
   * Constructs with the given detail message.
   * 
   * @param msg The exception message.
   * @param e The main exception
   */
  public SessionException(String msg, Exception e) {
    super(msg);
    // getCause() is a same-message wrapper; the supplied exception sits one level deeper and in e.
    initCause(new Throwable(msg, e));
    this.message = msg;
    this.e = e;
  }
}
