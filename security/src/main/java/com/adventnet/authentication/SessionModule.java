package com.adventnet.authentication;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * A module stacked in a {@link SessionContext} that is notified when a session opens and closes.
 */
public interface SessionModule
{
    /**
     * Initialize this <code>SessionModule</code>.
     * @param options    The <code>options</code> specified in the
     *          <tt>auth.conf</tt> file  for this 
     *          <code>SessionModule</code>. This parameter
     *          may be null.
     * @param callbackHandler handler for communicating with the client
     */
    public void initialize(Map options,CallbackHandler callbackHandler)throws LoginException;
    
    /**
     * session opens
     */    
    public void open()throws SessionException;

    /**
     * session closes
     */    
    public void close()throws SessionException;
    
}
