/*
 * Management interface for the service's timer, the method-authorization switch, the JNDI name and
 * the domain-to-manager map string, the last two of which createService reads.
 */
package com.adventnet.authentication.service;

import com.adventnet.service.ServiceMBean;

import javax.naming.NamingException;

public interface AuthenticationManagerServiceMBean extends ServiceMBean {    
    public void startTimer();

    public void stopTimer();

    public void setMethodAuthorization(boolean val);

    public boolean getMethodAuthorization();

    public void setJndiName(String jndiName) throws NamingException;

    public String getJndiName() throws NamingException;
    
    public String getSecurityDomainAuthManagerMap();
    
    public void setSecurityDomainAuthManagerMap(String map);
}
