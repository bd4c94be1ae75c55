/*
 * Holds one user's identity as plain fields. A new instance has null names, -1 ids, no roles and
 * empty properties. Each setter stores the reference it is given, and each getter returns the
 * stored reference.
 */
package com.adventnet.authentication;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Properties;

/**
 * The identity of an authenticated user: login name, service, account, roles, host and PAM
 * session id (-1 while not assigned), with client properties such as "request" and "profile".
 * A Credential built with the no-arg constructor is empty.
 */
public class Credential implements Serializable {
  private String loginName = null;
  private String serviceName = null;
  /**
   * Stays -1 until setAccountId is called.
   */
  private long accountId = -1;
  private String[] roles = new String[0];
  private String hostName = null;
  private long sessionId = -1;
  private Properties properties = new Properties();

  public Credential() {
  }

  /**
   * Only loginName is checked: a Credential with a service or roles but no login name still counts
   * as empty.
   */
  public boolean isEmpty() {
    return loginName == null;
  }

  public String getLoginName() {
    return loginName;
  }

  public void setLoginName(String loginName) {
    this.loginName = loginName;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public long getAccountId() {
    return accountId;
  }

  public void setAccountId(long accountId) {
    this.accountId = accountId;
  }

  /**
   * Returns the stored array itself, so changes a caller makes to it show in this Credential.
   */
  public String[] getRoles() {
    return roles;
  }

  public void setRoles(String[] roles) {
    this.roles = roles;
  }

  public String getHostName() {
    return hostName;
  }

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  public long getSessionId() {
    return sessionId;
  }

  public void setSessionId(long sessionId) {
    this.sessionId = sessionId;
  }

  public Properties getProperties() {
    return properties;
  }

  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  /**
   * The properties are not printed, so a request stored under "request" never appears in this
   * string.
   */
  public String toString() {
    return "[ Credential : loginName=" + loginName + ", service=" + serviceName + ", accountId="
        + accountId + ", roles=" + Arrays.asList(roles) + ", host=" + hostName + ", sessionId="
        + sessionId + " ]";
  }
}
