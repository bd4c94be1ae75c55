package com.adventnet.authentication.callback;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/**
 * Callback that carries an object, such as the Credential handed to the session modules.
 */
public class ObjectCallback implements Callback, Serializable {
  private Object obj = null;

  public ObjectCallback() {
  }

  public Object getObj() {
    return obj;
  }

  public void setObj(Object obj) {
    this.obj = obj;
  }
}
