/*
 * Runs the "session" modules configured for one service, with entries loaded from
 * AuthConfiguration in the constructor. open() instantiates each named SessionModule by class
 * name, initializes and opens it, and keeps it keyed by its entry. close() later walks the same
 * entries and closes those kept modules, so open must run first. Both loops stop after a
 * SUFFICIENT module succeeds and throw SessionException when a REQUISITE module fails. Other
 * failures go to setAuthenticationEntries, inherited from ContextMap.
 */
package com.adventnet.authentication;

import com.adventnet.authentication.internal.AuthConfiguration;
import com.adventnet.authentication.internal.AuthConfigurationEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;

/**
 * Runs the session modules configured for a service, honouring their control flags.
 */
public class SessionContext extends ContextMap {
    
    private static Logger logger =Logger.getLogger(SessionContext.class.getName());
    private String moduleType = "session";
    private String service = null;
    private CallbackHandler callbackHandler = null;
    private AuthConfigurationEntry[] confEntries = null;
    /**
     * Keyed by configuration entry; open() fills it and close() reads it, so it is the only link
     * between the two calls.
     */
    private Map modules = new HashMap();
    
    /**
     * 
     * @param service the service whose session modules are loaded
     */    
    public SessionContext(String service){
        this.service = service;
        AuthConfiguration authConf =(AuthConfiguration)AuthConfiguration.getConfiguration();
        confEntries = authConf.getAuthConfigurationEntry(service,moduleType);
    }
    
    /**
     * The handler is handed to each module's initialize; the one-argument constructor leaves it
     * null.
     */
    public SessionContext(String service, CallbackHandler callbackHandler){
        this.service = service;
        this.callbackHandler = callbackHandler;
        AuthConfiguration authConf =(AuthConfiguration)AuthConfiguration.getConfiguration();
        confEntries = authConf.getAuthConfigurationEntry(service,moduleType);
    }
    
    /**
     * session opens
     */    
    public void open() throws SessionException{
        logger.finest("Going to invoke open() on stacked modules");
        String moduleName = null;
        for(int i=0;i<confEntries.length;i++){
            try{
                moduleName = confEntries[i].getModuleName();
                logger.log(Level.FINEST,"Session Module Path = {0}",moduleName);
                // The class is loaded through this class's own loader and built with its
                // no-argument constructor; a missing class or a failed cast lands in the catch
                // below like any other module failure.
                SessionModule sm = (SessionModule)(getClass().getClassLoader().loadClass(moduleName).newInstance());
                Map options = confEntries[i].getOptions();
                // A null options map becomes an empty one so that SECURITY_DOMAIN can always be
                // added before initialize.
                if(options == null)
                    options = new HashMap();
                options.put("SECURITY_DOMAIN",service);
                sm.initialize(options,callbackHandler);
                sm.open();
                // A module is stored only after its open() returns, so a failed module has no
                // entry for close() to find.
                modules.put(confEntries[i],sm);
                // With entries [REQUIRED A, SUFFICIENT B, OPTIONAL C], A and B succeeding opens
                // both and returns, and C is never loaded.
                if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT){
                    return;
                }
            }catch(Exception e){
                // Holds "Session", the module name and, except for REQUISITE, the exception,
                // handed on under the entry's flag name.
                List sessionEntries = new ArrayList();
                sessionEntries.add("Session");
                sessionEntries.add(moduleName);
                String controlFlag = null;
                // REQUISITE ends the whole loop at once, carrying only the exception message.
                if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.REQUISITE){
                    throw new SessionException(e.getMessage());
                }else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL){
                    controlFlag = "OPTIONAL";
                    sessionEntries.add(e);
                }else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.REQUIRED){
                    controlFlag = "REQUIRED";
                    sessionEntries.add(e);
                }else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT){
                    controlFlag = "SUFFICIENT";
                    sessionEntries.add(e);
                }
                setAuthenticationEntries(controlFlag, sessionEntries);
            }
        }
    }
    
    /**
     * session closes
     */    
    public void close() throws SessionException{
        logger.finest("Going to invoke close() on stacked modules");
        String moduleName = null;
        for(int i=0;i<confEntries.length;i++){
            try{
                moduleName = confEntries[i].getModuleName();
                logger.log(Level.FINEST,"Session Module Path = {0}",moduleName);
                // An entry that open() never stored gives null, so the close call throws and the
                // entry's flag decides the outcome in the catch.
                SessionModule sm = (SessionModule)modules.get(confEntries[i]);
                sm.close();
                // Stops at the same SUFFICIENT entry as open(), so when all modules succeed only
                // the modules that were opened get closed.
                if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT){
                    return;
                }
            }catch(Exception e){
                List sessionEntries = new ArrayList();
                sessionEntries.add("Session");
                sessionEntries.add(moduleName);
                String controlFlag = null;
                if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.REQUISITE){
                    throw new SessionException(e.getMessage());
                }else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL){
                    controlFlag = "OPTIONAL";
                    sessionEntries.add(e);
                }else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.REQUIRED){
                    controlFlag = "REQUIRED";
                    sessionEntries.add(e);
                }else if(confEntries[i].getControlFlag() == AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT){
                    controlFlag = "SUFFICIENT";
                    sessionEntries.add(e);
                }
                setAuthenticationEntries(controlFlag, sessionEntries);
            }
        }
    }
}
