package com.adventnet.authentication.internal;

import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

/**
 *  This class is used by <code>AuthConfiguration</code> class to  
 *  return the configuration entry of each module defined in the PAM configuration.
 *
 *  @see AuthConfiguration(Class) 
 */

public class AuthConfigurationEntry {          

   private String moduleName = null;
   private String moduleType = null;
   private AppConfigurationEntry.LoginModuleControlFlag controlFlag = null;
   private Map options = null;
       
    /**
     *  The no arg constructor.
     */
    public AuthConfigurationEntry() 
    {
    }

    /**
     *  The public constructor.
     *  @param moduleName - name of the jaas module
     *  @param moduleType - type of the jaas module mentioned in PAM configuration. 
     *  @param controlFlag - controlFlag of the jaas module such as required, requisite, optional, sufficient.
     *  @param options - custom login module options
     */
	public AuthConfigurationEntry(String moduleName, String moduleType, 
								  AppConfigurationEntry.LoginModuleControlFlag controlFlag,
								  Map options)
	{
		this.moduleName = moduleName;
		this.moduleType = moduleType;
		this.controlFlag = controlFlag;
		this.options = options;
	}
   
    /**
     *  Retrieves the name of the jaas module
     *  @return moduleName - name of the jaas module
     */
	public String getModuleName()
	{
		return moduleName;
	}


    /**
     *  Retrieves the type of the jaas module
     *  @return moduleType - name of the module type. 
     */

	public String getModuleType()
	{
		return moduleType;
	}


    /**
     *  Retrieves the control flag of the jaas module
     *  @return controlFlag - control flag of the jaas module
     */

	public AppConfigurationEntry.LoginModuleControlFlag getControlFlag()
	{
		return controlFlag;
	}


    /**
     *  Retrieves the custom options of login module
     *  @return options - map of option name as key and option values as value
     */
	public Map getOptions()
	{
		return options;
	}

    /**
     *  Retrieves the String representation of this class.
     *  @return - string representation of this class in the format given below:
     *  <BR><pre><code>
     *  AuthConfigurationEntry - type='&lt;moduleType&gt;', classname='&lt;moduleName&gt;', control flag='&lt;controlFlag&gt;'
     *  </code></pre>
     */
	public String toString()
	{
        StringBuffer sb = new StringBuffer();
        sb.append("AuthConfigurationEntry - type='"+moduleType+"', ");
        sb.append("classname='"+moduleName+"', ");
        sb.append("control flag='"+controlFlag+"'");
        return sb.toString();
	}
}
