package com.adventnet.authentication.ejb;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.NoSuchUserAccountException;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBObject;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

public interface ChallengeResponseLoginRemote extends EJBObject
{

  /**
   * Initialize the EJB with a login name. The name is validated against the
   * database
   * @param name The login name
   * @param service The service name
   * @param prop contains any other client-specific information necessary, such as
   * any PAP-specific parameter.
   * @throws LoginException 
   * @throws NoSuchUserAccountException 
   * @throws RemoteException 
   */    
  public void init(String name,String service,Properties prop)
           throws LoginException,NoSuchUserAccountException,RemoteException;
  
  /**
   * get the challenge
   * @throws LoginException 
   * @throws RemoteException 
   */  
  public byte[] getChallenge() throws LoginException,RemoteException;

  /**
   * get the salt
   * @throws LoginException 
   * @throws RemoteException 
   */  
  public byte[] getSalt() throws LoginException,RemoteException;

  /**
   * verify the challenge
   * @throws RemoteException 
   */  
  public boolean verify( byte[] response )throws RemoteException;

  /**
   * This method is called to initialize this <code>LoginModule</code>
   * with the relevant information. If this LoginModule does not
   * understand any of the data stored in <code>sharedState</code> or
   * <code>options</code> parameters, they can be ignored.
   * @param subject the <code>Subject</code> to be authenticated.
   * @param callbackHandler a <code>CallbackHandler</code> 
   *		for communicating with the end user
   * @param sharedState state shared with other configured LoginModules
   * @param options options specified in the login
   *		<code>Configuration</code> for this particular 
   *		<code>LoginModule</code>.   
   * @throws RemoteException 
   */
  public void initialize(Subject subject,
                         CallbackHandler callbackHandler,
                         Map sharedState,
                         Map options)throws RemoteException;

	/**
	 * Commit the authentication.
	 *
	 * <p> This method is called if the <code>LoginContext</code>'s
	 * overall authentication succeeded
	 * (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules
	 * succeeded).  
	 * @return true if this LoginModule's authentication succeeded, or false
	 *          if this LoginModule should be ignored.
	 * @exception LoginException if the commit fails.
   * @throws RemoteException 
	 */
  public boolean commit() throws LoginException,RemoteException;
  
	/**
	 * Abort the authentication.
	 *
	 * <p> This method is called if the LoginContext's
	 * overall authentication failed.
   * @return true if this LoginModule's abort succeeded, or false
   *          if this LoginModule should be ignored.
	 * @exception LoginException if the abort fails.
   * @throws RemoteException 
	 */
  public boolean abort() throws LoginException,RemoteException;
  
  /**
   * An authenticated <tt>Subject</tt> (authenticated through 
   * <tt>login</tt>) logs out of the given service by removing the 
   * {@link com.adventnet.authentication.Credential} from its 
   * <tt>Set</tt> of <tt>Principal</tt>s.
   * Similarly, all <tt>Set</tt> of <tt>PublicCredential</tt>s are removed.
   * @return true if the logout succeeded
   * @throws LoginException 
   * @throws RemoteException 
   */
  public boolean logout()throws LoginException,RemoteException;
  
  /**
   * Obtain the {@link com.adventnet.authentication.Credential} of the
   * authenticated <tt>Subject</tt> 
   * which is of type {@link com.adventnet.authentication.Credential}.
   */
  public Credential getCredential()throws LoginException,RemoteException;

}
