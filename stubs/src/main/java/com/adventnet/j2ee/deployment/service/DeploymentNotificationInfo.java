package com.adventnet.j2ee.deployment.service;

import java.io.Serializable;

/**
 * Stand-in for the maker's deployment notification payload: names the application being deployed.
 */
public class DeploymentNotificationInfo implements Serializable {
  private final String applicationName;

  public DeploymentNotificationInfo(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getApplicationName() {
    return applicationName;
  }
}
