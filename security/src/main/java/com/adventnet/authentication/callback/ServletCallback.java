package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

/**
 * Callback that carries the servlet request of a web login; it stays null for other logins.
 */
public class ServletCallback implements Callback {
  private HttpServletRequest request = null;

  public ServletCallback() {
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public void setRequest(HttpServletRequest request) {
    this.request = request;
  }
}
