package com.adventnet.j2ee.deployment.service;

import java.io.Serializable;

/**
 * Stand-in for the maker's deployment manager: it answers the startup mode (WARM or COLD) that the
 * server was started with.
 */
public class DeploymentManager implements Serializable {
  private final String startupMode;

  public DeploymentManager(String startupMode) {
    this.startupMode = startupMode;
  }

  public String getStartupMode(String module, String server) {
    return startupMode;
  }
}
