/*
 * Supplies JAAS login module configuration from database tables rather than from a file. For a
 * service name and module type, it joins AaaService, AaaPamConf, AaaPamModule and
 * AaaPamModuleOption, and falls back to the service named "System" when the named service yields
 * no AaaPamConf rows. The fetched DataObject is then turned either into standard
 * AppConfigurationEntry objects or into AuthConfigurationEntry objects that also record the module
 * type. When a previous Configuration is given to the constructor, its entries for the same name
 * are appended after the database entries. A static list of service names is shared by all
 * instances.
 */
package com.adventnet.authentication.internal;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 *  AuthConfiguration class implements the JAAS configuration mechanism 
 *  for obtaining the configuration entries from the PAM configuration 
 *  stored in the database.
 */
public class AuthConfiguration extends Configuration 
{
    private static Logger logger = Logger.getLogger(AuthConfiguration.class.getName());
    /**
     * Configuration whose entries are appended after the database ones; it stays null with the
     * no-arg constructor, so only database entries are returned then.
     */
    Configuration existing = null;
    /**
     * Static, so one list is shared by every instance of this class; addToServicesList keeps each
     * name in it at most once.
     */
    private static List servicesList = new ArrayList();

    /**
     *  The public constructor.
     */
    public AuthConfiguration()
    {
    }

    /**
     *  The public constructor.
     *  @param old - the pre-existing configuration.
     */
    public AuthConfiguration(Configuration old)
    {
        existing = old;
    }

    /**
     *  Retrieves the JAAS application configuration entries for the specified service 
     *  and module type auth. If the old configuration is supplied as part of the constructor invocation then the entries of the
     *  existing configuration is added to the array which is later returned.
     *  @param name - unique identifier for the service.
     *  @returns <code>AppConfigurationEntry[]</code> - array of <code>AppConfigurationEntry</code> object.
     *  @see <code>javax.security.auth.login.AppConfigurationEntry</code>
     *  @see AuthConfiguration (Class) 
     */
    public AppConfigurationEntry[] getAppConfigurationEntry(String name)
    {
        logger.log(Level.FINEST,"getting pam config for service : {0} module type auth",name);

        DataObject pamcrDO = null;
        try {
            // The standard JAAS entry point always asks for module type "auth"; other module types
            // are reachable only through getAuthConfigurationEntry.
            pamcrDO = getConfigurationDO(name, "auth");
        } catch(Exception e) {
            logger.log(Level.SEVERE,"Exception occured while trying to fetch PAM Configutation : {0}", e.getMessage()); 
            // Any failure, including one from the "System" fallback query, is rethrown unchecked
            // because Configuration.getAppConfigurationEntry declares no checked exceptions.
            throw new RuntimeException("Unable to fetch PamConfiguration",e);
        }
        List appConfigEntries = getAppConfigEntries(pamcrDO);
        logger.log(Level.FINEST,"AppConfigurationEntries returned from pamcrDO is : {0}",appConfigEntries);
        
        // Database entries come first, so they are placed ahead of the older configuration's
        // modules; for example, two database modules plus one inherited entry give a three-element
        // array with the inherited entry last.
        if(existing != null) {
            AppConfigurationEntry[] en = existing.getAppConfigurationEntry(name);
            // A null from the old configuration, meaning it has nothing for this name, simply adds
            // nothing.
            if(en != null)
            for(int i=0; i<en.length; i++) {
                appConfigEntries.add(en[i]);
            }
        }
        // An empty list yields a zero-length array, not null.
        return (AppConfigurationEntry [])appConfigEntries.toArray(new AppConfigurationEntry[0]);
    }    

    /**
     *  Retrieves the configuration entries passed to the constructor of the auth login module in 
     *  <code>authConfigurationEntry</code>.
     *  @param name - unique identifier for the service.
     *  @param moduletype - type of jaas module such as auth, session, account and password.
     *  @see AuthConfigurationEntry (Class)
     */
    public AuthConfigurationEntry[] getAuthConfigurationEntry(String name, String moduleType)
    {
        logger.log(Level.FINEST,"getting pam config for service name : {0} and module type : {1}", new Object[]{name,moduleType});

        DataObject pamcrDO = null;
        try {
            pamcrDO = getConfigurationDO(name, moduleType);
        } catch(Exception e) {
            logger.log(Level.SEVERE,"Exception occured while trying to get pam configuration for service : {0} and module type {1}", new Object[]{name,moduleType});
            throw new RuntimeException("Unable to fetch PamConfiguration",e);
        }
        // The requested module type is stored in each entry, since AuthConfigurationEntry carries
        // it and AppConfigurationEntry cannot.
        List authConfigEntries = getAuthConfigEntries(pamcrDO, moduleType);
        logger.log(Level.FINEST,"AuthConfigurationEntries returned from pamcrDO is : {0}",authConfigEntries);
        
        // Only a chained AuthConfiguration can supply AuthConfigurationEntry objects, so a plain
        // Configuration given to the constructor contributes nothing here, unlike in
        // getAppConfigurationEntry.
        if(existing instanceof AuthConfiguration) {
            AuthConfigurationEntry[] en = ((AuthConfiguration) existing).getAuthConfigurationEntry(name,moduleType);
            if(en != null)
            for(int i=0; i<en.length; i++) {
                authConfigEntries.add(en[i]);
            }
        }
        return (AuthConfigurationEntry [])authConfigEntries.toArray(new AuthConfigurationEntry[0]);
    }

    /**
     *  Adds the name of a service to the list of known services.
     */
    public static void addToServicesList(String service)
    {
        // Duplicates are detected with equals, so adding "System" twice leaves a single "System"
        // entry.
        if(!servicesList.contains(service)) {
            servicesList.add(service);
        }
    }

    /**
     *  Refreshes the configuration.
     */
    public void refresh() 
    { 
        // currently not implemented
        logger.log(Level.FINEST,"refresh invoked. Not yet implemented");
    }

    /**
     * Returns the named service's rows if they include any AaaPamConf row; otherwise it runs the
     * same query again with the service name replaced by "System". Exceptions from that second
     * query reach the callers, which wrap them in a RuntimeException.
     */
    private DataObject getConfigurationDO(String name, String modType) throws Exception
    {
        logger.log(Level.FINEST,"getConfigurationDO called for service : {0} and module type : {1}",new Object[]{name,modType});

        DataObject pamCrDO = null;
        SelectQuery pamCrQuery = null;

        pamCrQuery = new SelectQueryImpl(new Table("AaaService"));
        // A null table with "*" selects all columns of every joined table, so the converters can
        // read CONTROL_FLAG, CLASSNAME, PROP_NAME and PROP_VALUE from the one result.
        pamCrQuery.addSelectColumn(new Column(null,"*"));
        // The query is sorted ascending by module id, which sets the order in which the fetched
        // module rows are listed.
        pamCrQuery.addSortColumn(new SortColumn(new Column("AaaPamModule", "PAMMODULE_ID"),true));

        // Inner joins mean a service row appears only if it has configuration rows pointing at an
        // existing module.
        pamCrQuery.addJoin(
                new Join( 	
                    new Table("AaaService"), new Table("AaaPamConf"), 
                    new String [] {"SERVICE_ID"},
                    new String [] {"SERVICE_ID"},
                    Join.INNER_JOIN) 
                );
        pamCrQuery.addJoin(
                new Join( 	
                    new Table("AaaPamConf"), new Table("AaaPamModule"), 
                    new String [] {"PAMMODULE_ID"},
                    new String [] {"PAMMODULE_ID"},
                    Join.INNER_JOIN) 
                );
        // A left join keeps modules that have no option rows; such a module later gets an empty
        // Properties.
        pamCrQuery.addJoin(
                new Join( 	
                    new Table("AaaPamModule"), new Table("AaaPamModuleOption"), 
                    new String [] {"PAMMODULE_ID"},
                    new String [] {"PAMMODULE_ID"},
                    Join.LEFT_JOIN) 
                );

    	try {
            Criteria criteria = new Criteria(new Column("AaaService","NAME"), name, Criteria.EQUAL);
            // The service name and module type must both match, so a service configured only for
            // another type falls back to "System".
            criteria = criteria.and(new Column("AaaPamModule","TYPE"), modType, Criteria.EQUAL);
            pamCrQuery.setCriteria(criteria);

            pamCrDO = AuthDBUtil.getPureCachedPersistence().get(pamCrQuery);
            logger.log(Level.FINEST,"pam config DO obtained is : {0}",pamCrDO);
            // Because of the inner joins, the AaaPamConf table is present only when both the
            // service and a module of the requested type matched, so its absence is the signal to
            // fall back.
            if(pamCrDO.containsTable("AaaPamConf")) {
                return pamCrDO;
            }
        } catch(DataAccessException dae) {
            // A data access failure on the first query is only logged, so control falls through to
            // the "System" lookup instead of failing.
            logger.log(Level.SEVERE,"DataAccessException occured while trying to fetch pam configuration", dae); 
        }
        // Look for configuration for default application
        logger.log(Level.FINEST,"pam configuration fetched is empty, so fetching configuration for service System");
    	Criteria default_criteria = new Criteria(new Column("AaaService","NAME"), "System", Criteria.EQUAL);
        default_criteria	 = default_criteria.and(new Column("AaaPamModule","TYPE"), modType, Criteria.EQUAL);

        // Cloning reuses the same columns, joins and sort; only the criteria differ, keeping
        // modType but fixing the name to "System".
        SelectQuery clonedQuery = (SelectQuery) pamCrQuery.clone();
        clonedQuery.setCriteria(default_criteria);
	pamCrDO = AuthDBUtil.getPureCachedPersistence().get(clonedQuery);
        logger.log(Level.FINEST,"pam configuration fetched for service : System is : {0}",pamCrDO);
        // Returned whether or not "System" has any matching configuration.
        return pamCrDO;
    }

    /**
     * Matching ignores case, so "Required" or "REQUIRED" both give REQUIRED; any unrecognised
     * string falls to OPTIONAL. A null flag throws NullPointerException here, which the converters
     * wrap in a RuntimeException.
     */
    private AppConfigurationEntry.LoginModuleControlFlag getLoginModuleControlFlag(String controlFlag)
    {
        AppConfigurationEntry.LoginModuleControlFlag controlFlagType = null;
        if(controlFlag.equalsIgnoreCase("required")){
            controlFlagType = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
        } else if(controlFlag.equalsIgnoreCase("requisite")) {
            controlFlagType = AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
        } else if(controlFlag.equalsIgnoreCase("sufficient")) {
            controlFlagType = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
        } else if(controlFlag.equalsIgnoreCase("optional")) {
            controlFlagType = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
        } else { 
            controlFlagType = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
        }
        return controlFlagType;
    }

    /**
     * Builds one entry per AaaPamConf row. The control flag comes from that row, the class name
     * from the AaaPamModule row with the same PAMMODULE_ID, and the options from every
     * AaaPamModuleOption row with that id.
     */
    private List  getAuthConfigEntries(DataObject pamcrDO, String moduleType)
    {
        List authConfigEntries = new ArrayList();
        try {
            Iterator pamcrItr = pamcrDO.getRows("AaaPamConf");
            Row pamcrRow = null;
            Row pammoduleRow = null;
            Row pammodoptRow = null;
            Iterator pammoduleItr = null;
            Iterator pammodoptItr = null;
            Criteria c1 = null;
            Criteria c2 = null;
            String modulePath = null;

            AppConfigurationEntry.LoginModuleControlFlag controlFlag = null;
            Properties prop = null;

            while(pamcrItr.hasNext())
            {
                pamcrRow = (Row)pamcrItr.next();	
                controlFlag = getLoginModuleControlFlag((String)pamcrRow.get("CONTROL_FLAG"));
                c1 = new Criteria(new Column("AaaPamModule","PAMMODULE_ID"), pamcrRow.get("PAMMODULE_ID"), Criteria.EQUAL);
                // This filters rows already held in the fetched DataObject; it does not query the
                // database again.
                pammoduleItr = pamcrDO.getRows("AaaPamModule", c1);
                
                // A configuration row whose module row is not in the DataObject is skipped, so it
                // produces no entry.
                if(pammoduleItr.hasNext()) {

                    pammoduleRow = (Row)pammoduleItr.next();
                    modulePath = (String)pammoduleRow.get("CLASSNAME");
                    c2 = new Criteria(new Column("AaaPamModuleOption","PAMMODULE_ID"), pamcrRow.get("PAMMODULE_ID"), Criteria.EQUAL);
                    pammodoptItr = pamcrDO.getRows("AaaPamModuleOption", c2);
                    // A fresh Properties for each module keeps one module's options from appearing
                    // on another.
                    prop = new Properties();

                    while(pammodoptItr.hasNext())
                    {
                        pammodoptRow = (Row)pammodoptItr.next();
                        // If two option rows share a PROP_NAME, the later one overwrites the
                        // earlier. A null name or value makes Properties throw, which ends the
                        // whole conversion below.
                        prop.setProperty((String)pammodoptRow.get("PROP_NAME"), (String)pammodoptRow.get("PROP_VALUE"));
                    }
                    authConfigEntries.add(new AuthConfigurationEntry(modulePath,moduleType,controlFlag,prop));
                } else {
                    logger.log(Level.FINEST,"Iterator obtained for row PamModule is empty. Hence ignored");
                }
            } //while
        } catch(Exception e) {
            logger.log(Level.SEVERE,"Exception occured while trying to convert pam configuration DO to authConfigurationEntry : ", e);
            // Any failure discards the entries built so far; callers get no partial list.
            throw new RuntimeException("Unable to construct AuthConfigurationEntry from pam configuration dataobject",e);
        }
        return authConfigEntries;
    }

    /**
     * Performs the same walk as getAuthConfigEntries, but produces standard AppConfigurationEntry
     * objects that do not record the module type.
     */
    private List  getAppConfigEntries(DataObject pamcrDO)
    {
        List appConfigEntries = new ArrayList();

        try {
            Iterator pamcrItr = pamcrDO.getRows("AaaPamConf");
            Row pamcrRow = null;
            Row pammoduleRow = null;
            Row pammodoptRow = null;
            Iterator pammoduleItr = null;
            Iterator pammodoptItr = null;

            Criteria c1 = null;
            Criteria c2 = null;
            String modulePath = null;

            AppConfigurationEntry.LoginModuleControlFlag controlFlag = null;
            Properties prop = null;

            while(pamcrItr.hasNext())
            {
                pamcrRow = (Row)pamcrItr.next();
                controlFlag = getLoginModuleControlFlag((String)pamcrRow.get("CONTROL_FLAG"));

                c1 = new Criteria(new Column("AaaPamModule","PAMMODULE_ID"), pamcrRow.get("PAMMODULE_ID"), Criteria.EQUAL);
                
                pammoduleItr = pamcrDO.getRows("AaaPamModule", c1);
                
                if(pammoduleItr.hasNext()) {

                    pammoduleRow = (Row)pammoduleItr.next();
                    modulePath = (String)pammoduleRow.get("CLASSNAME");

                    c2 = new Criteria(new Column("AaaPamModuleOption","PAMMODULE_ID"), pamcrRow.get("PAMMODULE_ID"), Criteria.EQUAL);
                    pammodoptItr = pamcrDO.getRows("AaaPamModuleOption", c2);
                    prop = new Properties();

                    while(pammodoptItr.hasNext())
                    {
                        pammodoptRow = (Row)pammodoptItr.next();
                        logger.log(Level.FINEST,"pammoduleoption row obtained is : {0}",pammodoptRow);
                        prop.setProperty((String)pammodoptRow.get("PROP_NAME"), (String)pammodoptRow.get("PROP_VALUE"));
                    }
                    // The options map passed is the Properties itself. AppConfigurationEntry
                    // rejects a null or empty class name with IllegalArgumentException, which is
                    // wrapped below.
                    appConfigEntries.add(new AppConfigurationEntry(modulePath,controlFlag, (java.util.Map) prop));
                } else {
                    logger.log(Level.FINEST,"Iterator obtained for row PamConf is empty. Hence ignored");
                }
            } //while
        } catch(Exception e) {
            logger.log(Level.SEVERE,"Exception occured while trying to convert pam configuration DO to appConfigurationEntry : {0} ", e);
            throw new RuntimeException("Unable to construct AppConfigurationEntry from pam configuration dataobject",e);
        }
        return appConfigEntries;
    }
}
