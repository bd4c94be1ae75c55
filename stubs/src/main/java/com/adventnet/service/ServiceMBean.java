package com.adventnet.service;

/**
 * Stand-in for the maker's service MBean interface: the create/start/stop/destroy lifecycle that
 * the MBean server drives.
 */
public interface ServiceMBean {
  String getName();

  void create() throws Exception;

  void start() throws Exception;

  void stop() throws Exception;

  void destroy() throws Exception;
}
