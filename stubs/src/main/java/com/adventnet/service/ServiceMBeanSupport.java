package com.adventnet.service;

/**
 * Stand-in for the maker's service MBean base class: each lifecycle call runs the matching
 * *Service method, which subclasses override.
 */
public abstract class ServiceMBeanSupport implements ServiceMBean {
  public void create() throws Exception {
    createService();
  }

  public void start() throws Exception {
    startService();
  }

  public void stop() throws Exception {
    stopService();
  }

  public void destroy() throws Exception {
    destroyService();
  }

  protected void createService() throws Exception {
  }

  protected void startService() throws Exception {
  }

  protected void stopService() throws Exception {
  }

  protected void destroyService() throws Exception {
  }
}
