/*
 * Authenticates a user as a JAAS login module against account rows kept in a relational store,
 * reached through AuthDBUtil and a DataObject. The caller runs initialize, then login, then commit
 * or abort. login gathers the name, password, service and servlet request through callbacks, loads
 * the account DataObject and checks MD5(password bytes followed by salt bytes) against the stored
 * value. commit clears any bad-login record and adds a Credential to the Subject, while abort
 * writes a FAILED audit record, counts the bad login and then logs out. The fields loginName,
 * service, request, hostName, prop and accountDO carry state from login into commit, abort and
 * logout, so those methods assume login has run on the same instance.
 */
package com.adventnet.authentication.internal;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.NoSuchUserAccountException;
import com.adventnet.authentication.UserAccountConstants;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.logging.util.FormatterUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.rmi.RemoteException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.Principal;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;

import org.jboss.security.SimplePrincipal;

/**
 * LoginModule that uses a Relational Database as the backend user store.
 *
 */
public class RelationalLoginModule implements LoginModule {

    private static Logger logger = Logger.getLogger(RelationalLoginModule.class.getName());
    
    protected Subject subject = null;
    protected CallbackHandler callbackHandler = null;
    private Map sharedState = null;
    private Map options = null;
    /**
     * Taken from the NameCallback in login and used for the account lookup, messages and the abort
     * audit record; logout resets it to null.
     */
    protected String loginName = null;
    /**
     * First set from the ServiceCallback, then replaced in login by the NAME column of the loaded
     * AaaService row, so commit and abort see the stored service name.
     */
    protected String service = null;
    /**
     * Set from the ServletCallback; commit saves it in prop under "request", and commit and abort
     * read it back from there when this field is null.
     */
    private HttpServletRequest request = null;
    private long aid = -1;
    private byte[] pass = null;
    /**
     * Parsed from the ALLOW_ANONYMOUS_LOGIN option in initialize.
     */
    private boolean allowAnonymousLogin = false;
    /**
     * Resolved in commit and abort from the request's remote host, falling back to
     * AuthUtil.getHostAddress() when there is no request or it gives null.
     */
    protected String hostName = null;
    /**
     * Passed to AuthDBUtil.constructCredential and AuthenticationUtil.constructAuditRecordDO; it
     * also holds the "request" entry that commit stores.
     */
    protected Properties prop = new Properties();
    /**
     * Account data loaded by login and used by commit, abort and the bad-login helpers; each
     * persistence update replaces it with the DataObject that update returns.
     */
    protected DataObject accountDO = null;

    /** Initializes RelationalLoginModule
	 */
    public RelationalLoginModule() {
	logger.log(Level.FINEST, "initializing RelationLoginModule");
    }

    /** Initializes this LoginModule.
     *@param subject the Subject to be authenticated.
     *@param callbackHandler a CallbackHandler for communicating with the end user (prompting for usernames and passwords, for example).
     *@param sharedState map shared with other configured LoginModules.
     *@param options options of this LoginModule; may include ALLOW_ANONYMOUS_LOGIN
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
	logger.log(Level.FINEST, "RelationalLoginModule.initialize called with subject : {0}, callbackhandler : {1}, sharedstate map : {2} & options map : {3}"
		, new Object[] { subject, callbackHandler, sharedState, options });
	
	this.subject = subject;
	this.callbackHandler = callbackHandler;
	this.sharedState = sharedState;
	this.options = options;

	// The option value is cast to String, and Boolean's String constructor gives true only for
	// "true" in any letter case, so "yes" or "1" turn anonymous login off.
	if (options.get("ALLOW_ANONYMOUS_LOGIN") != null) {
	    this.allowAnonymousLogin = new Boolean((String)options.get("ALLOW_ANONYMOUS_LOGIN")).booleanValue();

	    logger.log(Level.FINEST, "allowAnonymousLogin value obtained from options is : {0}"
		    , new Boolean(this.allowAnonymousLogin));
	}
    }
    
    /** Authenticates callers with the specified provider by obtaining callbacks via callbackHandler. 
     *@return - true if authentication succeeded
     *@exception java.security.InvalidParameterException if no login name is received via the callbacks
     *@exception com.adventnet.authentication.NoSuchUserAccountException if no user account is found
     *             if the username and/or other service data that is necessary to authenticate does not exist in the repository.
     *@exception javax.security.auth.login.FailedLoginException when an authentication attempt fails
     *@throws LoginException An exception is thrown and the authentication attempt is aborted if this method throws an exception
     */
    public boolean login() throws LoginException {
	logger.log(Level.FINEST, "RelationalLoginModule.login called");
	// Every later step depends on values the handler fills in, so login cannot go on without one.
	if(callbackHandler == null) {
	    throw new FailedLoginException("No CallbackHandler available to garner authentication information from the user");
	}
	logger.log(Level.FINEST, "Callback Handler Name {0}",callbackHandler);
	
	Principal principal = null;
	Object credential = null;
	
	//Call the CallbackHandler with Callbacks requesting both the username and
	//password of the user. Also request the service and the servlet request
	Callback[] callbacks = new Callback[] { new NameCallback("Enter the name : ") , new PasswordCallback("Enter the password : ", true), new ServiceCallback(), new ServletCallback()};

	try {
	    callbackHandler.handle(callbacks);
	}
	catch(Exception e) {
	    // Any failure inside the handler, including an unsupported callback, becomes a
	    // FailedLoginException with the original exception kept as its cause.
	    FailedLoginException fle = new FailedLoginException("Exception while handling callbacks");
	    fle.initCause(e.fillInStackTrace());
	    throw fle;
	}
       
	int callbacksize = callbacks.length;

	//Obtain username, password and HttpServletRequest, if it has been set as a callback
	for(int i=0;i<callbacksize; i++) {
	    logger.log(Level.FINEST, "callback : {0}/{1}", new Object [] { new Integer(i), new Integer(callbacksize)});
	    Callback c = callbacks[i];
	    
	    if (c instanceof NameCallback) {
		NameCallback nc = (NameCallback) c;
	      // A null name or a single space counts as a cancel; InvalidParameterException is
	      // unchecked, so it passes through as-is rather than as a LoginException.
	      if (nc == null || nc.getName() == null || nc.getName().equals(" ")) {
	        // Cancel button clicked quit
	        logger.finest("Cancel button clicked, hence quiting");
	         throw new InvalidParameterException("Parameters recieved via callback is null");
	       }
		principal = new SimplePrincipal(nc.getName());
		logger.log(Level.FINEST, "Principal obtained via NameCallback : {0}", principal);
		loginName = principal != null ? principal.getName() : "unknown";
	    }
	    else if (c instanceof PasswordCallback) {
		PasswordCallback pc = (PasswordCallback) c;
		// The password arrives as a char[], or as null if none was set; null falls through to the
		// unsupported-type branch below.
		credential = pc.getPassword();
		logger.log(Level.FINEST, "Password obtained via PasswordCallback");

	    }
	    else if(c instanceof ServiceCallback) {
		service = ((ServiceCallback)c).getService();
		logger.log(Level.FINEST, "service name obtained via ServiceCallback is : {0}", service);
	    }
	    else if (c instanceof ServletCallback) {
		request = ((ServletCallback) c).getRequest();
		logger.log(Level.FINEST, "Request obtained via ServletCallback : {0}", request);
	    }
	    else {
		logger.log(Level.FINEST, "unknown callback received. ignoring this callback : {0}", c);
	    }
	}

	logger.log(Level.FINEST, "details obtained from the callbacks are principal : {0}, credential : {1}, service : {2}, ServletRequest : {3}"
		, new Object [] { principal, credential, service, request });

	byte[] password = null;
	boolean result = false;

	// The credential is turned into bytes with AuthUtil.getBytes so the digest below works on
	// bytes for byte[], char[] and String input alike; any other type, or null, fails the login.
	if(credential instanceof byte[]){
	    logger.log(Level.FINEST, "password obtained via callback is instance of byte []");
	    password = (byte[])credential;
	}
	else if(credential instanceof char[]){
	    logger.log(Level.FINEST, "password obtained via callback is instance of char []");
	    String p = new String((char[])credential);
	    password = AuthUtil.getBytes(p);
	}
	else if(credential instanceof String){
	    logger.log(Level.FINEST, "password obtained via callback is instance of string");
	    password = AuthUtil.getBytes((String)credential);
	}
	else {
	    logger.log(Level.FINEST, "password obtained via callback is not instance of byte [] or char[] or string");
	    throw new FailedLoginException("Credential type obtained is not supported");
	}

    Row passwordRow;

	try {
		// Any failure while loading the account becomes a FailedLoginException, and that happens
		// before the AaaAccount and AaaPassword checks below.
		accountDO = AuthDBUtil.getAccountDO(loginName,service);
		service = (String) accountDO.getFirstValue("AaaService","NAME");
		logger.log(Level.FINEST, "user data object loaded : {0}", accountDO);
	}
	catch(Exception e) {
	    FailedLoginException fle = new FailedLoginException("Exception while retrieving user account");
	    fle.initCause(e.fillInStackTrace());
	    throw fle;
	}

		try {
      // A missing account row or password row gives the user the same message as a wrong password,
      // so they cannot tell which check failed; the thrown exception carries the detail.
      if(!accountDO.containsTable("AaaAccount")) {
					logger.log(Level.FINEST,"user dataobject fetched for login : {0} to access "
                                                  + "service : {1} do not contain AaaAccount row"
                                                  , new Object [] { loginName, service });
                               sendOutput(TextOutputCallback.ERROR,"Invalid Login Name or Password. Access denied !",callbackHandler);
					String message = FormatterUtil.formatLogMsg("No account configured for login : {0} to access service : {1}",new Object[]{loginName, service});
					throw new NoSuchUserAccountException(message);
      }

	if(!accountDO.containsTable("AaaPassword")) {
	  logger.log(Level.FINEST, "user dataobject fetched do not contain Password row");
      sendOutput(TextOutputCallback.ERROR,"Invalid Login Name or Password. Access denied !",callbackHandler);
	  String message = FormatterUtil.formatLogMsg("No password configured for login : {0} to access service : {1}",new Object[]{loginName, service});
	  throw new NoSuchUserAccountException(message);
	}

	    passwordRow = accountDO.getFirstRow("AaaPassword");

	    logger.log(Level.FINEST, "password row fetched from user data object : {0}", passwordRow);
	}
	catch(DataAccessException dae) {
	    sendOutput(TextOutputCallback.ERROR,"Invalid Login Name or Password. Access denied !",callbackHandler);
	    String message = FormatterUtil.formatLogMsg("Exception occured while fetching account details for user : {0} to access service : {1} ",new Object[] { loginName,service });
	    NoSuchUserAccountException nsae = new NoSuchUserAccountException(message);
	    nsae.initCause(dae.fillInStackTrace());
	    throw nsae;
	}

	// SALT, PASSWORD and ALGORITHM come from the first AaaPassword row of the account.
	String saltValue = (String)passwordRow.get("SALT");
	String passwordValue = (String)passwordRow.get("PASSWORD");
	String algo = (String)passwordRow.get("ALGORITHM");

	// Only the exact, case-sensitive value "MD5" is accepted; any other algorithm ends the login
	// with a plain LoginException.
	if(!algo.equals("MD5")) {
	    throw new LoginException("Unknown algorithm; only MD5 is supported");
	}

	byte[] salt = AuthUtil.getBytes(saltValue);
	MessageDigest md = null;

	try {
	    md = MessageDigest.getInstance("MD5");
	}
	catch(Exception e) {
	    LoginException le = new LoginException("Exception while obtained instance of MessageDigest");
	    le.initCause(e.fillInStackTrace());
	    throw le;
	}

	// The digest input order, password first and then salt, has to match how the stored PASSWORD
	// was made, or every comparison fails.
	md.update(password);
	md.update(salt);

	byte cipher[] = md.digest();
	// The digest bytes are turned into a string by AuthUtil.convertToString and must equal the
	// stored PASSWORD exactly.
	result = AuthUtil.convertToString(cipher).equals(passwordValue);

	// A mismatch throws instead of returning false, so login either returns true or throws.
	if(!result) {
	    sendOutput(TextOutputCallback.ERROR,"Invalid Login Name or Password. Access denied !",callbackHandler);
	    throw new FailedLoginException("Invalid Password");
	}
	return result;
    }


    /**
     * Deletes the account's first AaaAccBadLoginStatus row and saves the whole accountDO; failures
     * are only logged, so a successful login never fails here. It needs the accountDO loaded by
     * login.
     */
    public void removeBadLoginStatusIfPresent() {
      try {
          if(accountDO.containsTable("AaaAccBadLoginStatus")) {
              Row toDel = accountDO.getFirstRow("AaaAccBadLoginStatus");
              accountDO.deleteRow(toDel);
              AuthDBUtil.getPurePersistenceLite().update(accountDO);
          }
      } catch (DataAccessException dae) {
          logger.log(Level.FINEST, "DataAccessException occured when trying to remove table AaaAccBadLoginStatus from DO",dae);
      } catch (RemoteException re) {
          logger.log(Level.FINEST, "RemoteException occured while trying to remove badLoginStatus",re);
      }
    }

    /** 
     *This method is called if the LoginContext's overall authentication succeeded 
     *@exception LoginException if the commit fails
     */
    public boolean commit() throws LoginException {
	logger.log(Level.FINEST, "RelationalLoginModule.commit called");
	logger.entering("RelationalLoginModule", "commit");
	try {


        // A successful login resets the bad-login counter before the Credential is built.
        removeBadLoginStatusIfPresent();
        // A request from the callback is stored in prop so constructCredential can use it; without
        // one, a request saved in prop earlier on this instance is reused.
        if(request != null) {
		prop.put("request",request); // NO I18N 
		hostName = request.getRemoteHost();
	    }
	    else {
		request = (HttpServletRequest)prop.get("request");
		if(request != null) {
		    hostName = request.getRemoteHost();
		}
	    }
	    if(hostName == null) {
		hostName = AuthUtil.getHostAddress();
	    }
	    // The Credential is built from the loaded account, host and prop, and logout later removes
	    // every Credential from the public credentials.
	    Credential c = AuthDBUtil.constructCredential(accountDO,hostName,prop);
	    subject.getPublicCredentials().add(c);
	    logger.log(Level.FINEST, "Credential added to Subject as public credential");
	    return true;
	}
	catch(Exception e) {
	    logger.log(Level.FINEST, "Exception occured while commit action : {0}", e);
	    throw new RuntimeException("Unable to Commit : RelationalLoginModule", e);  
	}
    }

    /**
     * This method is called if the overall authentication failed. 
     * It records the failed attempt and cleans up any state set by a previous login or commit.
     *@exception LoginException if the abort fails.
     */
    public boolean abort() throws LoginException {

      logger.log(Level.FINEST,
        "RelationLoginModule.abort called in state loginname : {0}"
        +", hostName : {1}, service : {2}, prop : {3}"
         , new Object [] { loginName,hostName , service, prop });

      //get the request for failed login attempt
      if (request == null) {
        // login may have ended before a request was read, so the one commit saved in prop is used
        // instead.
        request = (HttpServletRequest) prop.get("request");
      }

      if (request != null) {
        hostName = request.getRemoteHost();
      }
      if (hostName == null) {
        hostName = AuthUtil.getHostAddress();
      }

      //construct audit record DO
      try {
          logger.log(Level.FINEST,
            "creating audit record with operationname LOGIN_ABORTED.");
          // An audit record is written on every abort, even when login stopped early and loginName
          // or service is still null.
          DataObject auditRecord =
          AuthenticationUtil.constructAuditRecordDO(loginName,
              service,hostName, "FAILED",
              "LOGIN", prop);

          //log the audit entry
          AuthenticationUtil.createAuditRecord(auditRecord, null);
          // an unknown login, or one whose account could not be read, has no bad logins to count
          if(accountDO == null || !accountDO.containsTable("AaaAccAdminProfile")) {
            return logout();
          }
          // The first AaaAccAdminProfile row holds ALLOWED_BADLOGIN, which decides whether this
          // failure is counted.
          Row accProfileRow = accountDO.getFirstRow("AaaAccAdminProfile");
          int allBadLogin = ( (Integer) accProfileRow.get("ALLOWED_BADLOGIN")).intValue();

          // bad logins are not counted for an account that allows an unlimited number of them
          if(allBadLogin != UserAccountConstants.UN_LIMITED) {
            // When the allowed number is reached, updateBadLoginCount throws, and the catch below
            // turns that into a LoginException; logout is then skipped.
            updateBadLoginCount();
          }
      } catch (Exception e) {
          // Failures in the audit record and in bad-login counting both end up here, so both
          // report "Could not create audit record".
          logger.log(Level.FINEST
            , "Exception caught while creating audit record for abort action");
          LoginException le =
              new LoginException("Could not create audit record");
          le.initCause(e);
          throw le;
      }
      return logout();
    }

    /**
     * This method logs out the Subject.
     *@exception LoginException if the logout fails.
     */
    public boolean logout() throws LoginException {
      logger.log(Level.FINEST, "RelationalLoginModule.logout called");
      if (subject != null) {
          // the Credential that commit added
          subject.getPublicCredentials().removeAll(subject.getPublicCredentials(Credential.class));
      }
              // request, hostName and prop are not reset, so the "request" entry in prop survives
              // a logout.
              subject = null;
      callbackHandler = null;
      sharedState = null;
      options = null;
      service = null;
      loginName = null;
      pass = null;
      accountDO = null;
      return true;
    }

    /**
     * Counts failed logins per account and host in AaaAccBadLoginStatus, and marks the password
     * status BADLOGIN once the count has reached ALLOWED_BADLOGIN.
     */
    private void updateBadLoginCount() throws Exception {
        logger.log(Level.FINEST,"updateBadLoginCount invoked.");
        Long accId = null;
        try {
        Row passStatusRow=accountDO.getFirstRow("AaaPasswordStatus");


        //do not update the bad login count if the status is BADLOGIN
        String currentStatus=(String)passStatusRow.get("STATUS");

        // Once the status is already BADLOGIN, no further counting or row writes happen.
        if(currentStatus.equals("BADLOGIN")){
            logger.log(Level.FINEST,"the status is already set as BADLOGIN");
            return;
        }


            Row accProfile = accountDO.getFirstRow("AaaAccAdminProfile");
            int allowedBadLogin=((Integer)accProfile.get("ALLOWED_BADLOGIN")).intValue();


            // This row, holding HOST and ACCOUNT_ID, is used as the match pattern for finding this
            // host's existing counter.
            Row accBadLoginStatusRow = new Row("AaaAccBadLoginStatus");
            accBadLoginStatusRow.set("HOST",hostName);


            accId = (Long)accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
             accBadLoginStatusRow.set("ACCOUNT_ID",accId);


            Row toUpdate = null;
            try {
            // When the lookup throws, the pattern row is saved as a new counter starting at 1, and
            // toUpdate stays null so the increment below is skipped.
            toUpdate= accountDO.getFirstRow("AaaAccBadLoginStatus",accBadLoginStatusRow);
  			} catch (DataAccessException dae) {
                logger.log(Level.FINEST,"AaaAccBadLoginStatus not present. create new entry");
                accBadLoginStatusRow.set("NUMOF_BADLOGIN",new Integer(1));
                accBadLoginStatusRow.set("UPDATEDTIME",new Long(System.currentTimeMillis()));
                accountDO.addRow(accBadLoginStatusRow);
                accountDO=AuthDBUtil.getPurePersistenceLite().update(accountDO);
                logger.log(Level.FINEST,"AccBadLoginStatus created for account id : {0}", accId);
            }

            if(toUpdate!=null){
            int attemptsMade = ((Integer)toUpdate.get("NUMOF_BADLOGIN")).intValue();
            // Example with ALLOWED_BADLOGIN 3: the first three failures store 1, 2 and 3, and the
            // fourth finds 3 >= 3, sets BADLOGIN without incrementing, and throws.
            if(attemptsMade >= allowedBadLogin) {
                logger.log(Level.FINEST,"attemptsmade > allowed bad logins");
                passStatusRow.set("STATUS", "BADLOGIN");
                passStatusRow.set("UPDATEDTIME",new Long(System.currentTimeMillis()));
                accountDO.updateRow(passStatusRow);
                accountDO=AuthDBUtil.getPurePersistenceLite().update(accountDO);
                logger.log(Level.FINEST,"updated the password status as BADLOGIN");
                // This plain Exception is not a DataAccessException, so it leaves this method and
                // reaches abort's catch.
                throw new Exception("Maximum number of invalid attempts reached");
            }
            toUpdate.set("NUMOF_BADLOGIN", new Integer(attemptsMade +1));
            toUpdate.set("UPDATEDTIME",new Long(System.currentTimeMillis()));
            accountDO.updateRow(toUpdate);

            // The DataObject returned by update replaces accountDO, so later reads see the saved
            // state.
            accountDO=AuthDBUtil.getPurePersistenceLite().update(accountDO);
            logger.log(Level.FINEST,"incremented the number of bad login attempt to : {0}",new Integer(attemptsMade+1));

            }
        }
        catch (DataAccessException dae) {
            // DataAccessException is only logged, including one from a missing AaaPasswordStatus
            // row; in that case nothing is counted and abort goes on to logout.
            logger.log(Level.FINEST,"DataAccessException occured when processing to update badlogin count : {0}",dae.getMessage());
        }
    }
    
    /**
     * Sends a single TextOutputCallback through the handler so the user sees the message; a
     * handler failure becomes a LoginException, which replaces whatever exception the caller was
     * about to throw.
     */
    private void sendOutput(int type, String message, CallbackHandler handler) throws LoginException {
    	
    	TextOutputCallback toc = new TextOutputCallback(type,message);
    	Callback [] c = new Callback [] { toc };
    	
    	try {
    		handler.handle(c);
    	}
    	catch(Exception e) {
    		LoginException le = new LoginException("Could sent login result via callbacks");
    		le.initCause(new Throwable(e));
    		throw le;
    	}
    }

}
