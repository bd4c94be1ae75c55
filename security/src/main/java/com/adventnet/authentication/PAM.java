/*
 * Authenticates a user against a named service through a pluggable implementation and keeps each
 * successful login in a static table keyed by session id. Each static authenticate overload loads
 * the implementation class named by a system property and initialises it with the service; the
 * overloads that take a login name also pass a SimpleCallbackHandler. It then runs start or
 * validateContextSwitchOver, assigns a random positive session id if the credential still holds
 * -1, registers the instance under that id and returns the id. Many login failures are rewritten
 * into a few fixed messages before they reach the caller. close looks the instance up again by id,
 * stops it and drops it from the table, and the nested ConsoleInputHandler answers name and
 * password prompts from standard input.
 */
package com.adventnet.authentication;

import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.callback.SimpleCallbackHandler;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.logging.util.FormatterUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * This class is a wrapper for authenticating using Java Authentication and Authorization Service.
 * Example usage
 *
 * <pre>
 * import java.lang.*;
 * import java.security.*;
 * import java.util.*;
 * import java.io.*;
 *
 * public class JaasClient{
 *	public static void main(String args[]){
 * 		JaasClient client=new JaasClient();
 * 	}
 * 	public JaasClient(){
 * 		try{
 * 			long sessionId = PAM.authenticate("pam.jaas.jpasswd");
 * 	} catch(Exception e) {
 * 		e.printStackTrace();
 * 		}
 * 	}
 * }
 * </pre>
 */

public abstract class PAM {
  private static Logger logger = Logger.getLogger(PAM.class.getName());
  /**
   * Static table shared by every caller in the JVM, mapping a Long session id to the PAM instance
   * that produced it; start and validateContextSwitchOver add entries and close removes them.
   */
  private static Hashtable sessionMap = new Hashtable();
  private static final SecureRandom SESSION_ID_RANDOM = new SecureRandom();

  /**
   * Returns a random id from 1 to Long.MAX_VALUE that is not yet a key in sessionMap; retries
   * until both conditions hold.
   */
  private static long generateSessionId() {
    long id;
    do {
      // The mask clears the sign bit, so the id is never negative and can never equal the -1 that
      // marks an unset session id. For example, a draw of -5 becomes 9223372036854775803.
      id = SESSION_ID_RANDOM.nextLong() & Long.MAX_VALUE;
    } while (id == 0 || sessionMap.containsKey(new Long(id)));
    return id;
  }

  public abstract void init(String service);

  public abstract void init(String service, CallbackHandler handler);

  /**
   * Called by the static helpers after init; it must leave getCredential returning a usable
   * credential, since its session id is read right after.
   */
  public abstract void start() throws LoginException, PAMException;

  /**
   * Alternative to start, used by the overload that receives no password; the same rule about the
   * credential applies.
   */
  public abstract void validateContextSwitchOver() throws LoginException, PAMException;

  public abstract void stop() throws PAMException, SessionException, LoginException;

  public abstract Credential getCredential();

  public abstract boolean isActive();

  /**
   * Returns null for an id that was never registered or has already been closed.
   */
  public static PAM getInstance(long sessionId) {
    return (PAM)sessionMap.get(new Long(sessionId));
  }

  /**
   * This is used to authenticate the user to a particular service/application
   *
   * @param service The service/application name to which the user has to be authenticated.
   * @return sessionID of the user.
   * @throws LoginException If login credentials of the user are wrong.
   * @throws PAMException If any internal error has occured during authentication
   * @see SimpleCallbackHandler
   * @see PAM.ConsoleInputHandler
   */
  public static long authenticate(String service) throws LoginException, PAMException {
    logger.log(Level.FINEST, "PAM.authenticate called with service : {0}", service);
    PAM p = null;

    // The provider can be replaced through this system property; any class named here needs a
    // public no-argument constructor and must extend PAM.
    String pam_class_name = System.getProperty("com.adventnet.authentication.pam.provider",
        "com.adventnet.authentication.internal.PAMImpl");

    try {
      // Loading, construction and the cast all happen inside the try, so a missing class, a
      // failing constructor or a class that is not a PAM all surface as PAMException.
      p = (PAM)PAM.class.getClassLoader().loadClass(pam_class_name).newInstance();
    } catch (Exception e) {
      throw new PAMException("Couldn't instantiate PAM class", e);
    }
    // No callback handler is passed here, so the implementation's init(String) decides how
    // credentials are collected. Unlike the other overloads, the resulting credential is not
    // stored through AuthUtil.
    p.init(service);
    return start(p);
  }

  /**
   * This is used to authenticate the user to a particular service/application
   *
   * @param loginName The username of the account.
   * @param password The password of the account.
   * @param service Service/application name of the account.
   * @return sessionID of the user.
   * @throws LoginException If login credentials of the user are wrong.
   * @throws PAMException If any internal error has occured during authentication
   * @see SimpleCallbackHandler
   */
  public static long authenticate(String loginName, String password, String service)
      throws LoginException, PAMException {
    return authenticate(loginName, password, service, null);
  }

  public static long authenticate(String loginName, String password, String service,
      HttpServletRequest request) throws LoginException, PAMException {
    logger.log(Level.FINEST,
        "PAM.authenticate called for loginname : {0}, password : *****, service : {1}, HttpServletRequest : {2}",
        new Object[]{loginName, service, request});
    PAM p = null;
    String pam_class_name = System.getProperty("com.adventnet.authentication.pam.provider",
        "com.adventnet.authentication.internal.PAMImpl");
    logger.log(Level.FINEST, "PAM implementation class to be used : {0}", pam_class_name);
    try {
      p = (PAM)PAM.class.getClassLoader().loadClass(pam_class_name).newInstance();
      logger.log(Level.FINEST, "PAM implementation class instance obtained : {0}", p.toString());
    } catch (Exception e) {
      throw new PAMException("unable to instantiate PAM impl class " + pam_class_name + " : ", e);
    }
    try {
      // The handler carries the name, password, service and request that the implementation's
      // callbacks will ask for.
      p.init(service, new SimpleCallbackHandler(loginName, password, service, request));
      logger.log(Level.FINEST, "initialized pam impl");
      long sessionId = PAM.start(p);
      logger.log(Level.FINEST, "sessionid obtained after authentication : {0}", new Long(sessionId));
      // This lookup returns the same instance p, because start has just registered it under this
      // id.
      Credential cr = getInstance(sessionId).getCredential();
      AuthUtil.setUserCredential(cr);
      return sessionId;
    } catch (FailedLoginException fle) {
      logger.log(Level.WARNING, "FailedLoginException occured with message : {0}", fle.getMessage());
      // Only these three messages reach the caller unchanged, so a client can report a locked,
      // deactivated or disabled account. Any other failed login, such as a wrong password, becomes
      // the generic message.
      if ("Account locked".equals(fle.getMessage())
          || "Account deactivated".equals(fle.getMessage())
          || "User status is disabled".equals(fle.getMessage())) {
        throw fle;
      } else {
        throw new FailedLoginException("Invalid loginname / password");
      }
    } catch (NoSuchUserAccountException nsuae) {
      logger.log(Level.WARNING, "NoSuchUserAccountException  occured with message : {0}",
          nsuae.getMessage());
      // An unknown user gets the same message as a wrong password.
      throw new FailedLoginException("Invalid loginname / password");
    } catch (CredentialExpiredException cee) {
      logger.log(Level.FINEST, "CredentialExpiedException caught : ", cee);
      logger.log(Level.WARNING, "CredentialExpiredException occured with message : {0}",
          cee.getMessage());
      throw cee;
    } catch (AccountExpiredException aee) {
      logger.log(Level.WARNING, "AccountExpiredException occured with message : {0}",
          aee.getMessage());
      throw aee;
    } catch (PAMException pamex) {
      throw pamex;
    }
  }

  /**
   * Shared by the password-based overloads. Registration in sessionMap happens only when start
   * completes, so a failed login leaves nothing behind in the table.
   */
  private static long start(PAM p) throws LoginException, PAMException {
    long sessionId = -1;
    try {
      p.start();
      sessionId = p.getCredential().getSessionId();
      // -1 means the implementation did not assign an id, so one is generated and written back
      // into the credential. The returned id and the credential's id therefore always agree.
      if (sessionId == -1) {
        sessionId = generateSessionId();
        logger.log(Level.FINEST, "session id generated : {0}", new Long(sessionId));
        p.getCredential().setSessionId(sessionId);
      }
      logger.log(Level.FINEST, "mapping PAM instance to session id : {0}", new Long(sessionId));
      sessionMap.put(new Long(sessionId), p);
    }
    catch (PAMException pe)
    {
      logger.log(Level.FINEST, "PAMException caught", pe);
      String message = pe.getMessage();
      // Both messages are collapsed into one, so the caller cannot tell an invalid password from
      // an invalid account. Other PAMException messages are rethrown as they are.
      if ((message != null)
          && ((message.equals("Invalid Password")) || (message.equals("Invalid Account")))) {
        throw new PAMException("Invalid username/password");
      }
      throw pe;
    }
      // Reached only on success, because every catch branch above rethrows.
      logger.log(Level.INFO, "credential constructed for user login : {0}", p.getCredential()
          .toString());
    return sessionId;
  }

  /**
   * This is used to close the session of a particular user.
   *
   * @param sessionId The sessionID of the user to be closed.
   */

  public static void close(long sessionId) throws SessionException {
    // Closing an unknown id is not an error: the key is removed, if present, and the method
    // returns. The finally block still resets the credential, but flushCredentials is skipped.
    Long sessionid = new Long(sessionId);
    logger.log(Level.FINEST, "pam.close called with session id : {0}", sessionid);
    try {
      PAM p = getInstance(sessionId);
      if (p == null) {
        logger.log(Level.SEVERE,
            "Pam instance obtained for sessionid is null. unable to close the session");
        sessionMap.remove(sessionid);
        return;
      }
      // The current user credential is cleared before stop runs. If stop throws, the entry stays
      // in sessionMap and the failure is wrapped in a SessionException.
      AuthUtil.setUserCredential(null);
      p.stop();
      sessionMap.remove(sessionid);
    } catch (Exception e) {
      String message = FormatterUtil.formatLogMsg("Cann't close the session : {0} ", new Object[]{sessionid});
      throw new SessionException(message, e);
    } finally {
      // Runs on every path, including the early return and the failure path, so the thread always
      // ends with a fresh empty Credential.
      AuthUtil.setUserCredential(new Credential());
    }
    AuthUtil.flushCredentials();
    logger.log(Level.FINEST, "PAM instance SessionMap after close is : {0}", sessionMap);
  }

  /**
   * This is used to close all the sessions of all the users to the other services/applications.
   *
   */
  public static void close() throws SessionException {
    try {
      // Sessions are closed one by one. The first failure ends the loop, leaves the remaining
      // sessions open and is wrapped a second time in a SessionException.
      Enumeration enu = sessionMap.keys();
      while (enu.hasMoreElements()) {
        Long inst = (Long)enu.nextElement();
        PAM.close(inst.longValue());
      }
    } catch (Exception e) {
      throw new SessionException("Cann't close the sessions", e);
    }

  }

  public static long authenticate(String loginName, String service, HttpServletRequest request)
      throws LoginException, PAMException {
    logger.log(Level.FINEST,
        "PAM.authenticate called for loginname : {0}, service : {1}, HttpServletRequest : {2}",
        new Object[]{loginName, service, request});
    PAM p = null;
    String pam_class_name = System.getProperty("com.adventnet.authentication.pam.provider",
        "com.adventnet.authentication.internal.PAMImpl");
    logger.log(Level.FINEST, "PAM implementation class to be used : {0}", pam_class_name);
    try {
      p = (PAM)PAM.class.getClassLoader().loadClass(pam_class_name).newInstance();
      logger.log(Level.FINEST, "PAM implementation class instance obtained : {0}", p.toString());
    } catch (Exception e) {
      throw new PAMException("unable to instantiate PAM impl class " + pam_class_name + " : ", e);
    }
    try {
      // A null password is handed to the handler, and validateContextSwitchOver is used instead of
      // start. This form logs a user into a service without asking for the password again.
      p.init(service, new SimpleCallbackHandler(loginName, null, service, request));
      logger.log(Level.FINEST, "initialized pam impl");
      long sessionId = PAM.validateContextSwitchOver(p);
      logger.log(Level.FINEST, "sessionid obtained after authentication : " + new Long(sessionId));
      Credential cr = getInstance(sessionId).getCredential();
      // The request must not be null here. getSession creates an HTTP session if none exists, so
      // ssoId is null when the attribute was never set.
      String ssoId = (String)request.getSession().getAttribute("JSESSIONIDSSO");
      AuthUtil.setUserCredential(cr);
      if (cr != null) {
        // Records which account session belongs to the single sign-on id, so the two can be
        // matched later.
        AuthDBUtil.mapAccSessionIdtoJSessionIdSso(ssoId, (cr.getSessionId()));
      }
      return sessionId;
    } catch (FailedLoginException fle) {
      logger.log(Level.WARNING, "FailedLoginException occured with message : {0}", fle.getMessage());
      // Unlike the password form, "User status is disabled" is not in this list here, so that
      // message turns into the generic one.
      if ("Account locked".equals(fle.getMessage())
          || "Account deactivated".equals(fle.getMessage())) {
        throw fle;
      } else {
        throw new FailedLoginException("Invalid loginname / password");
      }
    } catch (NoSuchUserAccountException nsuae) {
      logger.log(Level.WARNING, "NoSuchUserAccountException  occured with message : {0}",
          nsuae.getMessage());
      String message = nsuae.getMessage();
      // The implementation's own message is kept when there is one, and a fixed explanation is
      // used when it is null.
      if (message == null) {
        message = "No account configured to access this service";
      }
      throw new FailedLoginException(message);
    } catch (AccountExpiredException aee) {
      logger.log(Level.WARNING, "AccountExpiredException occured with message : {0}",
          aee.getMessage());
      throw aee;
    } catch (PAMException pamex) {
      throw pamex;
    }
  }

  /**
   * Mirrors start(PAM) step for step, except that it calls validateContextSwitchOver on the
   * implementation.
   */
  private static long validateContextSwitchOver(PAM p) throws LoginException, PAMException {
    long sessionId = -1;
    try {
      p.validateContextSwitchOver();
      sessionId = p.getCredential().getSessionId();
      if (sessionId == -1) {
        sessionId = generateSessionId();
        logger.log(Level.FINEST, "session id generated : {0}", new Long(sessionId));
        p.getCredential().setSessionId(sessionId);
      }
      logger.log(Level.FINEST, "mapping PAM instance to session id : {0}", new Long(sessionId));
      sessionMap.put(new Long(sessionId), p);
    } catch (PAMException pe) {
      logger.log(Level.FINEST, "PAMException caught", pe);
      String message = pe.getMessage();
      if ((message != null)
          && ((message.equals("Invalid Password")) || (message.equals("Invalid Account")))) {
        throw new PAMException("Invalid username/password");
      }
      throw pe;
    }
    logger.info(p.getCredential().toString());
    return sessionId;
  }

  public static class ConsoleInputHandler implements CallbackHandler {
    /**
     * One reader per handler instance. Every callback it answers reads from the same buffered
     * standard input, so no input is lost between prompts.
     */
    private BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    /**
     * Caches the first name entered, so later name callbacks on this handler do not prompt again.
     */
    private String loginName = null;

    /**
     * Callbacks are answered in array order, a name or password with one line of standard input
     * each, read through one reader; the name is read once, and later modules that ask for it get
     * the same. A message is printed; the service and the servlet request are left unanswered, as
     * there are none on a console. An unrecognized type throws and leaves the remaining callbacks
     * unanswered.
     */
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
      for (int i = 0; i < callbacks.length; i++) {
        Callback c = callbacks[i];
        if (c instanceof NameCallback && loginName != null) {
          ((NameCallback)c).setName(loginName);
        } else if (c instanceof NameCallback) {
          NameCallback nc = (NameCallback)c;
          String prompt = nc.getPrompt();
          // The implementation's prompt is used when it supplies one; the default is printed only
          // when it does not.
          if (prompt == null) {
            prompt = "Enter Loginname: ";
          }

          System.out.print(prompt);

          try {
            String username = br.readLine();
            nc.setName(username);
            loginName = username;
          } catch (IOException e) {
            // handle may only declare UnsupportedCallbackException, so a read failure is rethrown
            // as an unchecked SecurityException that keeps the IOException as its cause.
            SecurityException securityException = new SecurityException(
                "Failed to obtain Loginname.");
            securityException.initCause(e);
            throw securityException;
          }
        } else if (c instanceof PasswordCallback) {
          PasswordCallback pc = (PasswordCallback)c;
          String prompt = pc.getPrompt();
          if (prompt == null) {
            prompt = "Enter Password: ";
          }
          System.out.print(prompt);
          try {
            String password = br.readLine();
            // The line is converted to a char array, because PasswordCallback stores the password
            // only in that form.
            pc.setPassword(password.toCharArray());

          } catch (IOException e) {
            SecurityException securityException = new SecurityException("Failed to obtain Password.");
            securityException.initCause(e);
            throw securityException;
          }
        } else if (c instanceof TextOutputCallback) {
          System.out.println(((TextOutputCallback)c).getMessage());
        } else if (!(c instanceof ServiceCallback || c instanceof ServletCallback)) {
          throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
        }
      }
    }
  }
}
