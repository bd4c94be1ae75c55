/*
 * Runs one authentication session for a named service in stages. init loads a callback handler by
 * class name when none was supplied and installs AuthConfiguration as the JVM-wide JAAS
 * Configuration. start then performs the LoginContext login, takes the Credential from the
 * subject, checks the account through AccountContext and the password through PasswordContext, and
 * opens a SessionContext fed the credential via an ObjectCallbackHandler.
 * validateContextSwitchOver is a shorter path that checks the account and builds the credential
 * from the database using the name, service and request gathered by callbacks, with no login or
 * password check. stop ends either path, and the service must be set through a constructor or init
 * before either path runs.
 */
package com.adventnet.authentication.internal;

import com.adventnet.authentication.AccountContext;
import com.adventnet.authentication.Credential;
import com.adventnet.authentication.NoSuchUserAccountException;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.PasswordContext;
import com.adventnet.authentication.SessionContext;
import com.adventnet.authentication.SessionException;
import com.adventnet.authentication.callback.ObjectCallbackHandler;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataAccessException;

import java.security.InvalidParameterException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.swing.JDialog;

public class PAMImpl  extends PAM {

	private static final int MAX_FAILED_COUNT=3;
    private String service;
    private Subject sub = null;
    /**
     * Read from system properties when each instance is created, so changing the property later
     * affects only new instances; init uses it only when no handler was passed in.
     */
    private String callbackHandlerClassName = System.getProperty("com.adventnet.authentication.callbackHandler","com.adventnet.authentication.client.java.LoginDialog");
    private String changeCallbackHandlerClassName = System.getProperty("com.adventnet.authentication.changeCallbackHandler","com.adventnet.authentication.client.java.ChangeDialog");
    private static AuthConfiguration authConf = null;
    private CallbackHandler callbackHandler = null;
    private CallbackHandler changeCallbackHandler = null;
    /**
     * Set only by start; stop logs it out when present, so a session opened through
     * validateContextSwitchOver has no login to end.
     */
    private LoginContext login = null;
    private AccountContext account = null;
    private SessionContext session = null;
    private PasswordContext passwd = null;
    /**
     * Becomes true only when a session opens at the end of start or validateContextSwitchOver, and
     * false as stop begins.
     */
    private boolean active = false;
    private Credential credential;

    private static Logger logger = Logger.getLogger(PAMImpl.class.getName());

    public PAMImpl() {
        this.logger.log(Level.FINEST,"PAMImpl instantiated");
    }

    /**
     * Package-private constructors set the service, and optionally a handler class name or a
     * handler; a given handler keeps init from loading the class named by the system property.
     */
    PAMImpl(String service){
       this.service = service;
    }

    PAMImpl(String service, String callbackHandlerClassName){
       this.service = service;
       this.callbackHandlerClassName = callbackHandlerClassName;
    }

    PAMImpl(String service, CallbackHandler handler){
       this.service = service;
       this.callbackHandler = handler;
    }

    public void init(String service) {
       this.service = service;
    }

    public void init(String service, CallbackHandler handler) {
       this.service = service;
       this.callbackHandler = handler;
    }

    /**
     * Each step throws on rejection, so reaching the end means the login, account, password and
     * session steps all went through.
     */
    public void start() throws LoginException, PAMException  {
        this.logger.entering("PAMImpl","start");
		int failed_count=0;
		
        // Runs before the LoginContext is built so that the handler exists and the JAAS lookup of
        // this.service resolves through AuthConfiguration.
        this.init();

            // Try to log-in from client login module.
            try
            {
    	                this.login = new LoginContext(this.service, this.callbackHandler);
                	    this.login.login();
        	            this.sub = this.login.getSubject();

            	        this.logger.log(Level.FINEST,"Subject obtained after completing LoginContext.login : {0}",  this.sub );
						// A null subject does not end the attempt here; a JDialog handler is only
						// made visible again.
						if(this.sub == null ) {
							this.logger.info("subject obtained after LoginContext.login is null");
						    if( this.callbackHandler instanceof JDialog ) {
								this.logger.log(Level.FINEST,"subject is null, re-setting the callbackhandler(JDialog) visible");
            					((JDialog)this.callbackHandler).setVisible(true);
						    }
						}
						else {
		                    this.logger.log(Level.FINEST,"Subject obtained is not null. So exiting from loop" );
						}
            }
            catch(FailedLoginException fle) {
					throw fle;
		    }		
			catch(NoSuchUserAccountException nse) {
					throw nse;
		    }
			catch(InvalidParameterException ipe) {
				throw ipe;	
			}
            catch ( Exception le )
            {
                // Any other failure closes a dialog handler and surfaces as PAMException carrying
                // the cause and its message.
                this.logger.log(Level.SEVERE, "Exception thrown in PAMImpl while login : {0}", le);
                if( this.callbackHandler instanceof JDialog )
                {
					this.logger.log(Level.FINEST,"Exception caught, disposing the callbackhandler");
                    ((JDialog)this.callbackHandler).dispose();
                }
				throw new PAMException("unable to initiate authentication due to " + le.getMessage(), le);
            }
			
			if( failed_count > MAX_FAILED_COUNT ) {
				this.logger.log(Level.FINEST,"maximum failed count exceeded. quitting the client jvm");
				TextOutputCallback toc = new TextOutputCallback( TextOutputCallback.ERROR, "Invalid Login Name or Password. Access denied !" );
				Callback[] c = { toc };
				try {
					callbackHandler.handle( c );
				} 
				catch ( Exception e ) {
					throw new PAMException( "Could't send login result via callbacks", e);
				}
				if( this.callbackHandler instanceof JDialog )
				{
					((JDialog)this.callbackHandler).dispose();
				}
				throw new PAMException("Maximum Failed Count Reached");
			}

            
            // Takes the first Credential among the subject's public credentials; a fresh, empty
            // Credential replaces a missing one so the session below receives an object.
            this.credential = this.getCredential(this.sub);
            if( this.credential != null)
            {
                this.logger.log(Level.FINEST,"Credential object : {0}",  this.credential);
            }
            else
            {
                this.logger.warning("Credential is null. setting fresh credential object");
                this.credential = new Credential();
            }

            this.logger.log(Level.FINEST,"Login processs completed.....");

            // Account and then password are checked with the same service and handler; an
            // exception from either leaves active false and no session opened.
            this.account = new AccountContext(this.service, this.callbackHandler);
            this.account.isValid();

            this.passwd  = new PasswordContext(this.service, this.callbackHandler);
            try
            {
                this.passwd.isValid();
            }
            catch(CredentialExpiredException cee)
            {
                throw cee;
            }

            // The session gets its data from the credential through ObjectCallbackHandler instead
            // of prompting through the user-facing handler.
            ObjectCallbackHandler handler = new ObjectCallbackHandler( this.credential );
            this.session = new SessionContext(this.service, handler);
            try
            {
                this.session.open();
            }
            catch(Exception e)
            {
                this.logger.log(Level.INFO,"Invalid session; login name :{0}", this.credential);
                throw new PAMException("Exception while session mgmt", e);
            }

            this.active = true;
    }

    /**
     * Validates the account and opens a session for an identity the callback handler already
     * knows, with no LoginContext login and no password check.
     */
    public void validateContextSwitchOver() throws LoginException, PAMException  {
        this.logger.entering("PAMImpl","validateContextSwitchOver");
        this.init();
        this.account = new AccountContext( this.service, callbackHandler );
        this.account.isValid();

        // The handler fills in a name, a service and an HTTP request; a failure while handling
        // becomes FailedLoginException with the handler's message.
        Callback callbacks[] = new Callback[3];
        callbacks[0] = new NameCallback( "Enter Name" );
        callbacks[1] = new ServiceCallback();
        callbacks[2] = new ServletCallback();

        String loginName 	        = null;
        // This local service shadows the field, so the session below is opened for the service the
        // callback reports, which may be null.
        String service 	            = null;
        HttpServletRequest request  = null;
        String hostName             = null;
        try
        {
            this.callbackHandler.handle( callbacks );
        }
        catch(Exception e)
        {
            throw new FailedLoginException( e.getMessage() );
        }

        for( int i = 0; i < callbacks.length; i++ )
        {
            Callback c = callbacks[ i ];
            if( c instanceof NameCallback )
            {
                loginName = ((NameCallback) c).getName();
            }
            else if(c instanceof ServiceCallback)
            {
                service = ((ServiceCallback) c).getService();
            }
            else if(c instanceof ServletCallback)
            {
                request = ((ServletCallback)c).getRequest();
                this.logger.log(Level.FINEST, "Request obtained via ServletCallback : {0}", request );

            }
            else
            {
                this.logger.log( Level.WARNING, "unknown callback obtained : {0}", c );
            }
        }

        this.logger.log( Level.FINEST, "loginname and service obtained via callback are : " , new Object[]{ loginName, service });

        // The account row is loaded only when both name and service came back; otherwise, or when
        // the database lookup fails, an empty Credential is used and the session still opens.
        if (loginName != null && service != null)
        {
            Properties prop = new Properties();
            // With a request present, its remote host goes to constructCredential and the request
            // itself travels in the properties under the key "request".
            if(request != null)
            {
                hostName = request.getRemoteHost();
                prop.put("request", request);
            }

            try
            {
                this.credential = AuthDBUtil.constructCredential(
                                  AuthDBUtil.getAccountDO(
                                        loginName
                                        , service)
                                        ,
                                        hostName, prop);
            }
            catch(DataAccessException dae)
            {
                this.logger.log( Level.SEVERE, "DataAccessException occured while trying to construct credential", dae);
                this.credential = new Credential();
            }

        }
        else
        {
            this.credential = new Credential();
        }
        ObjectCallbackHandler handler = new ObjectCallbackHandler( this.credential );
        this.session = new SessionContext(service, handler);
        try
        {
            this.session.open();
        }
        catch(Exception e)
        {
            this.logger.log(Level.INFO,"Invalid session; login name :{0}", this.credential);
            throw new PAMException("Exception while session mgmt", e);
        }

        this.active = true;
    }

    /**
     * active is cleared first so isActive reports false even if logout or close throws; logout
     * runs before close, and each is skipped when its context was never created.
     */
    public void stop() throws PAMException, SessionException, LoginException {
        this.active = false;

        if( this.login != null ) {
            this.login.logout();
        }

        if( this.session != null ) {
            this.session.close();
        }
    }

    public Credential getCredential() {
        return this.credential;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Builds the handler by reflection with this class's class loader, which needs a public
     * no-argument constructor, then replaces the process-wide JAAS Configuration with a new
     * AuthConfiguration on every call. Any failure, including a class that is not a
     * CallbackHandler, becomes PAMException.
     */
    private void init() throws PAMException {

        this.logger.entering("PAMImpl","init()");

        try {
            if( this.callbackHandler == null ) {
                this.logger.log(Level.FINEST, "Callbackhandler in PAMImpl is null. Initializing the default callbackhandler obtained from system property : {0}", callbackHandlerClassName);
                this.callbackHandler = ( CallbackHandler ) this.getClass().getClassLoader().loadClass(callbackHandlerClassName).newInstance();
                this.logger.log(Level.FINEST, "callbackHandler initialized : {0}", this.callbackHandler);
            }

            AuthConfiguration c = new AuthConfiguration();
            Configuration.setConfiguration(c);
        }
        catch ( Exception e ) {
            throw new PAMException( "Can't set the PAM configuration", e );
        }

    }

    /**
     * Uses the first element, in the set's iteration order, of the subject's Credential-typed
     * public credentials, and returns a new Credential when that set is empty.
     */
    private Credential getCredential(Subject subject) {

        Credential cred = null;

        Set s = subject.getPublicCredentials(Credential.class);
        if( s != null ) {
            Object[] os = s.toArray();
            cred = ( Credential ) ( ( os.length > 0 ) ? os[0] : new Credential() );
        }
        
        return cred;
    }

    private String getLoginName() {
        String toReturn = "unknown"; 
        NameCallback nc = new NameCallback("Enter the user name : ");
        Callback[] cs = { nc }; 

        try {
            this.callbackHandler.handle(cs); 
        }
        catch(Exception e) { 
            this.logger.log( Level.WARNING, "Exception while getting the loginName using the callbackHandler : {0}", this.callbackHandler); 
        }   
        if(nc.getName() != null) {
            toReturn = nc.getName();
        }   

        return toReturn;
    }
}
