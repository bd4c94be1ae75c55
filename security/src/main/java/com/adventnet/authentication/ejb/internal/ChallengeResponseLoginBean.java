package com.adventnet.authentication.ejb.internal;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.NoSuchUserAccountException;
import com.adventnet.authentication.internal.RelationalLoginModule;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.logging.util.FormatterUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Session bean that authenticates a user account by MD5 challenge-response
 * against the password stored for the account.
 *
 * @see com.adventnet.authentication.Credential
 * @see com.adventnet.authentication.util.AuthDBUtil
 */    

public class ChallengeResponseLoginBean extends RelationalLoginModule  implements SessionBean
{
  private static Logger logger = Logger.getLogger(ChallengeResponseLoginBean.class.getName());
  private static final SecureRandom RANDOM = new SecureRandom();

  private SessionContext sessionCtx = null;
  private Row passwordRow = null;
  private byte[] challenge;
  private String passwordValue = null;
  private byte[] key = null;
  private String salt = null;
  private String algo = null;

  /**
   * Initialize the EJB with a login name. 
   * The name is validated against the
   * database, to check for the account and password existence.
   * @param name The login name
   * @param service The service name.
   * @param prop client properties; the "hostname" entry is taken out of it.
   * @throws LoginException 
   * @throws NoSuchUserAccountException 
   */    
  public void init(String name,String service,Properties prop)
                  throws LoginException,NoSuchUserAccountException
  {
    logger.log(Level.FINEST,"init called with loginname : {0}, service : {1}, prop : {2}",new Object[]{name,service,prop});
    this.loginName = name;
    this.service = service;
    this.prop = prop;
    this.hostName = prop.getProperty("hostname","unknown");
    prop.remove("hostname");
    
    try
    {
      this.accountDO = AuthDBUtil.getAccountDO(name,service);
      this.service = (String)accountDO.getFirstValue("AaaService","NAME");
      logger.log(Level.FINEST,"service name obtained from DO : {0}",this.service);
    }
    catch(DataAccessException dae)
    {
      NoSuchUserAccountException nsuae = new NoSuchUserAccountException("Exception while retrieving user account");
      nsuae.initCause(dae.fillInStackTrace());
      throw nsuae;
    }

    try
    {
      if(!accountDO.containsTable("AaaAccount"))
      {
        logger.log(Level.FINEST,"user data object do not container AaaAccount table");
        String message = FormatterUtil.formatLogMsg("No such account configured in this system {0}",new Object[]{name});
        throw new NoSuchUserAccountException(message);
      }
      if(!accountDO.containsTable("AaaPassword"))
      {
        logger.log(Level.FINEST,"user data object do not container AaaPassword table");
        String message = FormatterUtil.formatLogMsg("No such account configured in this system {0}",new Object[]{name});
        throw new NoSuchUserAccountException(message);
      }
      passwordRow = accountDO.getFirstRow("AaaPassword");
      logger.log(Level.FINEST,"password row obtained from user data object : {0}",passwordRow);
    }
    catch(DataAccessException dae)
    {
      logger.log(Level.SEVERE,"DataAccessException thrown while getting account/password row : {0}",dae);
      String message = FormatterUtil.formatLogMsg("No such accoount configured in this system {0}",new Object[]{name});
      throw new NoSuchUserAccountException(message);
    }
  }
  
  public byte[] getChallenge() throws LoginException
  {
    challenge = String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE).getBytes();
    try
      {
    passwordValue = (String)passwordRow.get("PASSWORD");
   algo = (String)passwordRow.get("ALGORITHM");
   salt = (String)passwordRow.get("SALT");
      }catch(Exception e)
      {
        LoginException le =  new LoginException("Couldn't get password in ChallengeResponseLoginBean");
 le.initCause(e);
 throw le;
      }

    if ( ! algo.equals("MD5") )
    {
      throw new LoginException("Unknown algorithm; only MD5 supported" );
    }

    MessageDigest md = null;
    try
    {
      md = MessageDigest.getInstance("MD5");
    }
    catch (Exception e)
    {
      throw new LoginException("Couldn't get MessgeDigest for MD5 "+e.getMessage());
    }
    // expected response: MD5(stored password + challenge + login name)
    md.update( AuthUtil.getBytes( passwordValue ) );
    md.update( challenge );
    md.update( AuthUtil.getBytes( loginName ));
    key = md.digest();
    return challenge;
  }

  public byte[] getSalt() throws LoginException
  {
    if ( ! algo.equals("MD5") )
    {
      throw new LoginException("Unknown algorithm; only MD5 supported" );
    }
    return AuthUtil.getBytes( salt );
  }

  public boolean verify( byte[] key )
  {
    return this.key != null && MessageDigest.isEqual( key, this.key);
  }

  /**
   * Obtain the {@link com.adventnet.authentication.Credential} of the
   * authenticated <tt>Subject</tt> 
   * which is of type {@link com.adventnet.authentication.Credential}.
   */
  public Credential getCredential()
  {
    return getCredential(subject);
  }

  public void ejbCreate()
  {
  }

  public void ejbRemove()
  {
  }

  public void ejbActivate()
  {
  }

  public void ejbPassivate()
  {
  }

  public void setSessionContext( SessionContext ctx )
  {
    this.sessionCtx = ctx;
  }

  /**
   * Only logs the output; nothing is sent to the client.
   * @param type type of output
   * @param message message to be sent
   * @param callbackHandler handler to service the callback
   * @exception LoginException 
   */
  public void sendOutput(int type, String message, CallbackHandler callbackHandler)throws LoginException
  {
    logger.log(Level.FINEST,"Output - Message : {0}",new Object[]{message,new Integer(type)});
  }

  /**
   * get the credential
   * @param subject subject
   *  @return cred credential
   */    
  private Credential getCredential(Subject subject)
  {
    Credential cred = null;
    Set s = subject.getPublicCredentials(Credential.class);
    logger.log(Level.FINEST,"public credentials obtained from subject : {0}",s);
    if(s != null)
    {
      Object[] os = s.toArray();
      cred = (Credential)((os.length > 0)? os[0]:(new Credential()));
      logger.log(Level.FINEST,"public credentials obtained from subject : {0}",cred);
    }
    return cred;
  }
}
