package com.adventnet.authentication.callback;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/**
 * Callback that carries the service name.
 */
public class ServiceCallback implements Callback, Serializable {

    /**
     * Stays null until setService is called; a callback handler copies its configured service name
     * in here.
     */
    private String serviceName;
    
    public ServiceCallback() {
	}
    
    /**
     * Sets the service name
     *
     * @param  serviceName  the service name
     */
    public void setService(String serviceName) {
    	this.serviceName = serviceName;
    }
    
    /**
     * Gets the service name
     *
     * @return  service name
     */
    public String getService() {
        return serviceName;
    }
}
