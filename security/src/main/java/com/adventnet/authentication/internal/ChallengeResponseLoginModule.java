/*
 * Implements a JAAS LoginModule whose check is done by a remote ChallengeResponseLogin bean.
 * Callbacks collect the user name, password, service and servlet request. The bean then supplies a
 * challenge and a salt, and only a digest built from them is sent back for verification, never the
 * password. The bean is created in the constructor, initialize forwards shared state and options
 * to it, and login, commit, abort and logout each delegate to it. After commit, the bean's
 * credential sits in the subject's public credentials; abort and logout remove the bean.
 */
package com.adventnet.authentication.internal;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.NoSuchUserAccountException;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.ejb.ChallengeResponseLoginRemote;
import com.adventnet.authentication.ejb.ChallengeResponseLoginRemoteHome;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.logging.util.FormatterUtil;

import java.rmi.RemoteException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * This is the jaas standard login module structure which uses the callback API 
 * to retrieve the user name, password and service, and verifies them through 
 * a challenge-response exchange with the ChallengeResponseLogin bean.
 * @see LoginModule
 */

public class ChallengeResponseLoginModule implements LoginModule
{
    private static Logger logger = Logger.getLogger(ChallengeResponseLoginModule.class.getName());
    /**
     * Created once per module instance by the constructor; it stays null when the lookup or create
     * fails, since the constructor only logs that error.
     */
    ChallengeResponseLoginRemote challengeResponse = null;
    CallbackHandler callbackHandler = null;
    String loginName = null;


    /**
     * Static, so one default service name is shared by every instance; login uses it when the
     * ServiceCallback supplies no service.
     */
    public static String service = null;
    Subject subject = null;
    /**
     * Password bytes from the most recent login call; they feed the first digest round.
     */
    byte[] pass = null;

   /**
    * Looks up the ChallengeResponseLogin home and creates the bean 
    * used for the challenge-response exchange.
    */    
    public ChallengeResponseLoginModule()
    {
       logger.log(Level.FINEST, "iniliazing ChallengeResponseLoginModule");
       try {
           InitialContext ctx = new InitialContext();
           // The bean home is found under the JNDI name "ChallengeResponseLogin" using the default
           // InitialContext.
           ChallengeResponseLoginRemoteHome crHome = (ChallengeResponseLoginRemoteHome) ctx.lookup("ChallengeResponseLogin");
            
           challengeResponse = crHome.create();
           logger.log(Level.FINEST,"bean handle obtained is : {0}",challengeResponse);
           
       } catch (Exception e) {
           logger.log(Level.SEVERE, "Exception while looking up ChallengeResponseLogin Home - initialize()", e);
       }
    }


    /**
     * Initialize the login module. This method is called by the <code>LoginContext</code>
     * after this <code>LoginModule</code> has been instantiated.
     * The sharedState and options are passed on to the bean.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler,
                           Map sharedState, Map options)
    {
        logger.log(Level.FINEST,"initialize called with subject : {0}, callbackhandler : {1}, shared state map : {2}, Options map : {3}",new Object[]{subject, callbackHandler,sharedState, options});
        this.subject = subject;
        this.callbackHandler = callbackHandler;

        try {
	     // Null is passed in place of the callback handler, so the bean gets only the subject,
	     // shared state and options. A RemoteException is logged at FINEST and initialize still
	     // returns normally.
	     challengeResponse.initialize(subject,null,sharedState,options);
        } catch(RemoteException re) {
            logger.log(Level.FINEST,"unable to initialize ChallengeResponseLoginModule : {0}",re);
        }
    }


    /**
     * Method to prompt the user for authentication information via callback
     * and verify the information via backend authentication.
     * @return true if the login succeeds.
     * @throws LoginException if the authentication fails.
     */
    public boolean login() throws LoginException
    {
	logger.log(Level.FINEST,"login invoked");

        if(callbackHandler == null) {
            throw new FailedLoginException("Error: no CallbackHandler available " + "to garner authentication information from the user");
        }

        NameCallback nc = new NameCallback("Enter the user name");
        PasswordCallback pc = new PasswordCallback("Enter the password ", false);
        TextInputCallback tc = new TextInputCallback("Choose the Profile");
        ServiceCallback sc = new ServiceCallback();
        ServletCallback sl = new ServletCallback();

        // All five callbacks go to the handler in one handle call; if the handler throws for any
        // of them, for example with UnsupportedCallbackException, the login fails.
        Callback[] cs = new Callback[]{nc,pc,tc,sc,sl};

        try {
            callbackHandler.handle(cs);
        } catch(Exception e) {
			logger.log(Level.WARNING,"Exception while handling the callback : {0} - {1}", new Object[]{nc.toString(), e.getMessage()});
            String message = FormatterUtil.formatLogMsg("callback error {0}", new Object[]{nc.toString()+e.getMessage()});
            throw new FailedLoginException(message);
        }
        // A null name or a name that is exactly one space ends the login with
        // InvalidParameterException, which is a runtime exception rather than a LoginException.
        if((nc == null) || (nc.getName()==null) || (nc.getName().equals(" ")))
        {
            logger.finest("Cancel button clicked, hence quiting");
            throw new InvalidParameterException("NameCallback received is null");
        }
        loginName = nc.getName();
		boolean result = false;
        Properties prop = new Properties();
        if(sl.getRequest()!=null) {
            prop.put("request",sl.getRequest());
        }
        // Uses the client's remote host when a servlet request is available; otherwise it uses the
        // local host address from AuthUtil.
        prop.setProperty("hostname", sl.getRequest() != null ? sl.getRequest().getRemoteHost() : AuthUtil.getHostAddress());
		String serviceFromCallback = sc.getService();
        if(serviceFromCallback == null) {
            logger.log(Level.FINEST,"serviceFromCallback is null. So using the default service : {0}",service);

            serviceFromCallback = service;
        }
		try {
			// The bean is given the user, service and properties before it is asked for the
			// challenge and salt that the key is built from.
			challengeResponse.init(loginName,serviceFromCallback,prop);
            byte[] challenge = challengeResponse.getChallenge();
            byte[] salt = challengeResponse.getSalt();

            // PasswordCallback returns null if the handler set no password; new String(null) then
            // throws, and the generic catch below turns that into a LoginException.
            char[] char_pass = pc.getPassword();

            pass = AuthUtil.getBytes(new String(char_pass));
            
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch(Exception e) {
                throw new LoginException("Couldn't get MessageDigest instance" + e.getMessage());
            }

            // key = MD5(text(MD5(password + salt)) + challenge + loginName). The inner digest is
            // converted to a string with AuthUtil and back to bytes, so the second round hashes
            // that string form, not the raw 16 digest bytes.
            md.update(pass);
            md.update(salt );
            
            byte[] digest = md.digest();
            String p = AuthUtil.convertToString(digest);
            digest = AuthUtil.getBytes(p);
            
            // The reset clears the digest state so the second round starts fresh and does not
            // include the first round's input.
            md.reset();
            md.update(digest );
            md.update(challenge);
            md.update(AuthUtil.getBytes(loginName));
            
            byte[] key = md.digest();
			// The login outcome is whatever the bean's verify returns for this key.
			result = challengeResponse.verify(key);

		} catch(NoSuchUserAccountException nae) {
            // An unknown user gets the same message as a wrong password; the exception itself is
            // rethrown unchanged.
            logger.log(Level.FINEST,"NoSuchUserAccountException thrown while login : {0}",nae.getMessage());
			sendOutput(TextOutputCallback.ERROR,"Invalid User Name or Password. Access denied !", callbackHandler);
            throw nae;
		} catch( Exception e) {
            // Every other failure, such as a RemoteException or a missing MD5 provider, becomes a
            // LoginException whose cause wraps the original in a Throwable.
            logger.log(Level.FINEST,"Exception thrown while login : {0}",e.getMessage());
            LoginException le = new LoginException("Couldn't send login result via callbacks");
            le.initCause(new Throwable(e));
            throw le;
        }

		// The success message is sent before returning, so a handler that fails on it makes login
		// throw even after verify succeeded.
		if(result == true) {
			sendOutput(TextOutputCallback.INFORMATION, "Login Successful",
					   callbackHandler);
			return true;
        } else {
			sendOutput(TextOutputCallback.ERROR, "Invalid User Name or Password. Access denied !",
					   callbackHandler);
			// A false result from the bean becomes FailedLoginException after the error message
			// has been shown.
			throw new FailedLoginException("Invalid Password");
        }
    }

   /**
    * This method is called by the <code>LoginContext</code> when the 
    * overall authentication succeeded. The credential obtained from the bean 
    * is added to the public credentials of the <code>Subject</code>.
    */
    public boolean commit() throws LoginException 
	{
        logger.log(Level.FINEST,"commit called");
		boolean result = false;

		try {
	        result = challengeResponse.commit();
            // The bean's credential is added to the subject only after the bean's commit call has
            // returned, and the commit result is returned unchanged.
            subject.getPublicCredentials().add(challengeResponse.getCredential());
            return result;
		} catch(RemoteException re) {
            String message = FormatterUtil.formatLogMsg("RemoteException occured {0}", new Object[]{re.getMessage()});
            throw new LoginException(message);
		}
    }


    /**
     * Aborts the login and removes the bean.
     */
    public boolean abort() throws LoginException
	{
        logger.log(Level.FINEST,"abort called");
		boolean result = false;
		try {
	        // The bean is removed after aborting, so this module instance has no usable bean for
	        // any further call.
	        result = challengeResponse.abort();
            challengeResponse.remove();
            return result;
		} catch(Exception re) {
            String message = FormatterUtil.formatLogMsg("RemoteException occured {0}", new Object[]{re.getMessage()});
            throw new LoginException(message);
		}
    }

    /**
     * Logs out and removes the bean.
     */
    public boolean logout() throws LoginException
	{
        logger.log(Level.FINEST,"logout called");
		boolean result = false;
		try {
	        result = challengeResponse.logout();
            // Removes every Credential in the subject's public credentials, including ones this
            // module did not add.
            subject.getPublicCredentials().removeAll(subject.getPublicCredentials(Credential.class));
            challengeResponse.remove();
            return result;
		} catch(Exception re) {
            // Only the message of the original exception is kept; no cause is attached to the
            // LoginException.
            String message = FormatterUtil.formatLogMsg("RemoteException occured {0}", new Object[]{re.getMessage()});
            throw new LoginException(message);
		}
      
    }


    /**
     * Sends one TextOutputCallback with the given type and text; any handler failure, including a
     * null handler, becomes a LoginException.
     */
    private void sendOutput(int type, String message, CallbackHandler handler) throws LoginException
    {
		TextOutputCallback toc = new TextOutputCallback(type, message);

		Callback[] c = new Callback[1];
		c[0] = toc;

		try {
			handler.handle(c);
		} catch(Exception e) {
			LoginException le = new LoginException("Could sent login result via callbacks");
			le.initCause(new Throwable(e));
    		throw le;
		}
    }

    /**
     * Returns the first Credential in the subject's public credentials, or a new empty Credential
     * when there is none; it returns null only if the returned set is null.
     */
    private Credential getCredential(Subject subject)
    {
		Credential cred = null;
        Set s = subject.getPublicCredentials(Credential.class);

        if( s != null) {
            Object[] os = s.toArray();
            cred = (Credential)(os.length > 0 ? os[0] : new Credential());
        }
		return cred;
    }
}
