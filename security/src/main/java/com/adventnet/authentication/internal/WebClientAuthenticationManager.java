/*
 * Authenticates web logins for a JBoss-style container and answers its role queries from the
 * logged-in user's Credential. A caller stores the current HttpServletRequest in a thread-local
 * through setRequestInThreadLocal, and the container then calls isValid. isValid derives a service
 * name from the context path and checks a short-lived cache keyed by login@host/service. On a
 * cache miss it authenticates through PAM, and it records the outcome in the request attributes
 * "login_status" and "credential". Role methods compare principals with the roles of the
 * credential held by AuthUtil, and when an HTTP session is destroyed every PAM session linked to
 * its SSO id is closed.
 */
package com.adventnet.authentication.internal;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.NoSuchUserAccountException;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.jboss.security.RealmMapping;
import org.jboss.security.SecurityAssociation;
import org.jboss.security.SimplePrincipal;
import org.jboss.security.SubjectSecurityManager;
import org.jboss.util.TimedCachePolicy;

public class WebClientAuthenticationManager 
  implements SubjectSecurityManager, RealmMapping, HttpSessionListener
{
  protected static Logger logger = Logger.getLogger(WebClientAuthenticationManager.class.getName());

  /**
   * Static and shared by every instance; getSecurityDomain returns it, while isValid resolves the
   * service into a local variable of the same name, so per-request service names never reach this
   * field.
   */
  public static String service = null;

  /**
   * Maps a principal of the form login@remotehost/service to a DomainInfo holding the submitted
   * password and the Credential from PAM; every access below is wrapped in
   * synchronized(domainCache).
   */
  private TimedCachePolicy domainCache = new TimedCachePolicy();
   /**
    * Holds a request per thread; isValid(Principal, Object) can only succeed after
    * setRequestInThreadLocal has run on the same thread.
    */
   private static ThreadLocal requestThread =  new ThreadLocal();

  public WebClientAuthenticationManager()
  {
    logger.log(Level.FINEST,"initializing WebClientAuthenticationManager");
    // The TimedCachePolicy arguments are the default lifetime in seconds, a thread-safety flag and
    // the timer resolution in seconds, so entries live about two seconds and, being built without
    // thread safety, need the synchronized blocks below.
    domainCache = new TimedCachePolicy(2, false, 1);
    
    domainCache.create();
    
    // create and then start must run before entries can expire; start begins the timer that checks
    // entries at the one-second resolution.
    domainCache.start();
  }

  public String getSecurityDomain()
  {
    logger.log(Level.FINEST,"getSecurityDomain invoked. NOT KNOWN - WHY THIS IS INVOKED");
    // Prints the calling stack to standard error on every call so the caller can be traced.
    Thread.dumpStack();
    return service;
  }

  /**
   * Must be called before the container's isValid on the same thread; the value stays set for that
   * thread until replaced.
   */
  public static void setRequestInThreadLocal(HttpServletRequest request) 
  {
    requestThread.set(request);
 }

  public boolean isValid(Principal principal, Object credential)
  {
        logger.log(Level.FINEST,"isValid invoked for Principal : {0}",principal);
	// Null when setRequestInThreadLocal was not called on this thread, which the three-argument
	// overload turns into a false result.
	HttpServletRequest httpServletRequest = (HttpServletRequest)requestThread.get();
	logger.log(Level.FINEST,"httpServletRequest obtained from threadLocal variable is : {0}",httpServletRequest);
	boolean isValid = isValid( principal , credential , httpServletRequest);
	logger.log(Level.FINEST,"authentication result for user : {0} is : {1}",new Object[] {principal.getName() , new Boolean(isValid)});
	return isValid;
   }

   /**
    * Rejects a missing request, login name or password, resolves the service, tries the cache,
    * then falls back to PAM. Every failure returns false with the reason left in "login_status";
    * success sets it to "SUCCESS" and stores the Credential under "credential".
    */
   public boolean isValid(Principal principal, Object credential, HttpServletRequest request) 
   {
        
      try
      {
          if(request == null)
		{
			logger.warning("Request obtained is null. return isValid as false");
			return false;
		}
          String loginName = principal.getName();
          
          if(loginName == null || loginName.equals(""))
          {
          	logger.log(Level.WARNING,"Login name obtained is null");
		request.setAttribute("login_status" , "loginname is null");
		return false;


          }
          
        // Only String and char[] credentials are accepted; any other type leaves pass null and is
        // rejected below as a missing password.
        String pass = null;
	if ( ( credential instanceof String ) )
           pass = (String)credential;
	else if ( ( credential instanceof char[] ) )
           pass = new String((char[])credential);
	
	 if(pass == null || pass.equals(""))
	 {
	  logger.log(Level.WARNING,"Password obtained is null");
	  request.setAttribute("login_status" , "password is null");
	  return false;

	 }
 	logger.log(Level.INFO,"authenticating user : {0}",loginName);

         // getSession() creates a session when none exists, so a first login also gets the HTTP
         // session whose SSO attribute is read after PAM authentication.
         HttpSession httpSession = request.getSession();
	 String httpSessionId = httpSession.getId();
	 logger.log(Level.FINEST,"HttpSessionId obtained from HttpSession is : {0}",httpSessionId);
         String service=null;
         String contextPath = request.getContextPath();
        
        // A context path that AuthDBUtil maps to no service, or a null context path, both fall
        // back to the service "System".
        if(contextPath != null)
        {
       		 service = AuthDBUtil.getServiceNameForContext(contextPath);
        	logger.log(Level.FINEST,"service name obtained for contextPath : {0} is {1}",new String [] {contextPath,service});
		 if(service==null) {
		    logger.log(Level.WARNING,"service name obtained for context is null, using System as service name");
		    service="System";
		 }
	 }
	 else
	 {
		logger.log(Level.FINEST,"contextpath obtained from request is null. using default service System");
                service = "System";

	 }
  	
	//dom info will have principal in the format      principal@clientaddress/service.
	Principal cachePrincipal = new SimplePrincipal(loginName + "@" + request.getRemoteHost() + "/" + service);
	DomainInfo cacheInfo = getCacheInfo(cachePrincipal);
	logger.log(Level.FINEST,"cacheInfo obtained for cachePrincipal : {0} is : {1}",new Object[] {cachePrincipal , cacheInfo});
      	// A hit requires an unexpired entry whose stored password matches the submitted
      	// credential; otherwise a full PAM login follows. This branch also hands the cached
      	// Credential to AuthUtil, where getRoles later reads it.
      	if(cacheInfo != null && validateCache(cacheInfo , credential))
	{
		logger.log(Level.FINEST,"cacheInfo validated");
		Credential cr = cacheInfo.credential;
		AuthUtil.setUserCredential(cr);
		request.setAttribute("credential" , cr);
		request.setAttribute("login_status" , "SUCCESS");
		
		return true;
        
      	}
	logger.log(Level.FINEST,"cache check failed");
	logger.log(Level.FINEST,"Going to authenticate principal : {0}, pass, service: {1}, request: {2}",
				new Object[] { loginName, service, request });
	// PAM.authenticate either returns an account session id or throws one of the exceptions caught
	// below.
	long sessionId = PAM.authenticate( loginName, pass,service , request );
	logger.log(Level.FINEST,"sessionId obtained after authenticating : {0}" ,new Long(sessionId));
	// When the HTTP session carries a single-sign-on id, the new PAM session is linked to it so
	// logout(ssoId) can close it when the HTTP session ends.
	String ssoId = (String)httpSession.getAttribute("JSESSIONIDSSO");
	if(ssoId != null)
	{
	  AuthDBUtil.mapAccSessionIdtoJSessionIdSso(ssoId, sessionId);
	}
	Credential cred = PAM.getInstance( sessionId ).getCredential();
	logger.log(Level.FINEST,"Credential object obtained after authenticating : {0}",cred);
	// An optional "j_profile" request parameter is copied into the Credential properties as
	// "profile".
	String profileFromReq = request.getParameter( "j_profile" );
	logger.log(Level.FINEST,"profile obtained from request is : {0}",profileFromReq);
	if( profileFromReq != null )
	{
          cred.getProperties().setProperty( "profile", profileFromReq);
        }
        // Stores the raw submitted credential rather than pass, so validateCache later compares
        // values of the original type.
        updateCache(cachePrincipal, credential, cred);
	request.setAttribute("credential" , cred);
	request.setAttribute("login_status" , "SUCCESS");

        return true;
	}
      catch(PAMException pe)
	{
		request.setAttribute("login_status" , pe.getMessage());
		logger.log(Level.WARNING,"PAM Exception caught while validating in WebClientAuthenticationManager : {0}",pe.getMessage());
		logger.log(Level.FINEST,"PAM Exception caught while validating in WebClientAuthenticationManager : {0}",pe);
	}
        catch(FailedLoginException fle)
	{
		request.setAttribute("login_status" , fle.getMessage());
	}
	catch(CredentialExpiredException cee)
	{
		request.setAttribute("login_status" , cee.getMessage());

	}
	catch(AccountExpiredException aee)
	{
		request.setAttribute("login_status" , aee.getMessage());

	}
	catch(NoSuchUserAccountException nsuae)
	{
	        request.setAttribute("login_status" , nsuae.getMessage());

	}
	catch(Exception e)
	{
		 request.setAttribute("login_status" , e.getMessage());
		 logger.log(Level.SEVERE,"Exception caught while authenticating : ",e);
	}
        return false;
  }
// Required methods from SubjectSecurityManager.

  public boolean isValid(Principal principal, Object credential, Subject activeSubject)
  {
    // The active Subject is ignored; validation goes through the thread-local request exactly like
    // the two-argument form.
    logger.log(Level.FINEST,"isValid called with principal, credential and Subject : {0}",activeSubject);
    
    return isValid(principal , credential);
  }

// Required methods from RealmMapping.

  public Principal getPrincipal(Principal principal)
  {
    // Principals are returned unmapped.
    return principal;
  }
  /**
   * True only when getRoles finds a role list containing every role name in rolePrincipals,
   * compared as case-sensitive strings; an empty set therefore yields true once a matching
   * credential exists.
   */
  public boolean doesUserHaveRole(Principal principal, Set rolePrincipals)
  {
      logger.log(Level.FINEST,"doesUserHaveRole invoked with Principal : {0} and rolePrincipals : {1}",new Object[] {principal,rolePrincipals});
      List roleList = getRoles(principal);
	if(roleList == null)
	{
		return false;
	}
      Iterator roleRefIterator = rolePrincipals.iterator();
     List roleRefList = new ArrayList();
     Principal temp = null;
        while(roleRefIterator.hasNext())
        {
           temp = (Principal)roleRefIterator.next();
	   roleRefList.add(temp.getName());
        }
	if( roleList.containsAll(roleRefList))
	{
		return true;
	}
     return false;
  }

  public boolean doesUserHaveRole(Principal principal, Principal role)
  {
    logger.log(Level.FINEST,"doesUserHaveRole invoked with Principal : {0} and RolePrincipal : {1}",new Object[] {principal,role});
    List roleList = getRoles(principal);
    if(roleList == null)
    {
	return false;
    }
    if(roleList.contains( role.getName()))
    {
      return true;
    }
    return false;
  }

  /**
   * Returns null rather than an empty set when no matching credential is found; otherwise each
   * role name is wrapped as a SimplePrincipal.
   */
  public Set getUserRoles(Principal principal)
  {

    logger.log(Level.FINEST,"getUserRoles invoked for Principal : {0}",principal);
    HashSet userRoles = null;
    List roleList = getRoles(principal);

    if ( roleList == null )
    {
      logger.log(Level.FINEST,"returning null");
      return userRoles;
    }
    
    userRoles = new HashSet();
       int size = roleList.size();
	for(int i=0; i< size; i++)
	{
		String roleName = (String)roleList.get(i);
		Principal p = new SimplePrincipal(roleName);
		userRoles.add(p);
		
	}
    logger.log(Level.FINEST,"returning : {0}",userRoles);
    return userRoles;
  }

// Required methods from SubjectSecurityManager.

  public Subject getActiveSubject()
  {
    logger.log(Level.FINEST,"getActiveSubject called");
    
    // Reads the Subject that JBoss associates with the current thread; nothing in this class sets
    // it.
    return SecurityAssociation.getSubject();
  }

  public void sessionCreated(HttpSessionEvent httpSessionEvent)
  {
    logger.log(Level.FINEST,"method sessionCreated invoked. doing  nothing");
    return;
  }

  /**
   * Called by the servlet container when a session ends; any failure is logged and swallowed so
   * session teardown continues.
   */
  public void sessionDestroyed(HttpSessionEvent httpSessionEvent)
  {
    logger.log(Level.FINEST,"method sessionDestroyed invoked.");
    
    try{
      String ssoId = (String)httpSessionEvent.getSession().getAttribute("JSESSIONIDSSO");
	logger.log(Level.FINEST,"JSESSIONIDSSO obtained while destroying session : {0}",ssoId);
      logout(ssoId);
    }
    catch(Exception e)
    {
	logger.log(Level.SEVERE,"Exception thrown while closing session : {0}",e);
    }
  }
  /**
   * Closes every PAM session that AuthDBUtil has mapped to the SSO id; a null id is ignored.
   */
  public void logout( String ssoId ) throws LoginException
  {
		logger.log(Level.FINEST,"logout called with JSESSIONIDSSO : {0}",ssoId);
		if( ssoId == null )
		{
			logger.log(Level.FINEST,"ssoId obtained is null. ignored call to close session");
			return;
		}
		Long[] sessionIds = AuthDBUtil.getSessionIds( ssoId );
		Long sessionId = null;
			
		// Each close runs in its own try, so a failing session still lets the remaining ones be
		// closed.
		for (int i=0;i<sessionIds.length; i++)
		{
			sessionId =sessionIds[i];
			logger.log(Level.FINEST,"invoking pam.close for sessionid : {0}",sessionId);
			 try{
			  PAM.close(sessionId.longValue());
			}
			catch(Exception e)
			{
			 logger.log(Level.SEVERE,"Exception caught while trying to logout user : {0}",e);
			}
		}        
		

	
  }
  /**
   * Shared lookup for the role methods. The credential comes from AuthUtil, not from the
   * principal, and its login name must equal the principal's name; otherwise null is returned and
   * every role check fails.
   */
  private List getRoles(Principal principal)
  {
    Credential credential = AuthUtil.getUserCredential();

    logger.log(Level.FINEST,"Credential object obtained from AuthUtil : {0}",credential);
    if ( credential == null )
    {
	logger.log(Level.FINEST,"Credential object obtained from AuthUtil is null. return null");
      return null;
    }
    if(!principal.getName().equals(credential.getLoginName()))
    {
	logger.log(Level.FINEST,"Credential obtained for an unknown principal : return null");
	return null;
    }
    List roleList = Arrays.asList(credential.getRoles());
    if ( roleList == null )
    {
        logger.log(Level.FINEST,"role list obtained from credential object is null. return null");
      return null;
    }
    return roleList;
  }
   
 
    /**
     * Replaces any existing entry for the principal with a fresh DomainInfo that uses the cache's
     * default lifetime.
     */
    private void updateCache(Principal principal, Object passwd, Credential credential) 
    {
	logger.log(Level.FINEST,"updateCace invoked for principal : {0} and credential : {1}",
								new Object[] {principal,credential});
    	logger.log(Level.FINEST,"domainCache.size = {0}",new Integer(domainCache.size()));
	int lifetime = this.domainCache.getDefaultLifetime();
	DomainInfo info = new DomainInfo(lifetime);
	info.principal = principal;
	info.password = passwd;
	info.credential = credential;
	logger.log(Level.FINEST,"DomainInfo object : {0}",info);
        synchronized(domainCache) 
        {
	      // TimedCachePolicy.insert refuses a key already present, so any old entry is removed
	      // first; peek finds it even after expiry, when get would not.
	      if (domainCache.peek(principal) != null) 
	      {
		domainCache.remove(principal);
			
	      }
	      this.domainCache.insert(principal,info);
        }
    }
    private DomainInfo getCacheInfo(Principal principal) 
    {
	
	DomainInfo cacheDI = null;
	synchronized(this.domainCache)
        {
	  
	   // get returns null for an expired entry and, because DomainInfo.refresh returns false,
	   // drops it; a live entry yields the DomainInfo itself via getValue.
	   cacheDI = (DomainInfo)domainCache.get(principal);
	}
        return cacheDI;
    }
    private void removeCacheInfo(Principal principal)
    {
       logger.log(Level.FINEST,"removeCacheInfo invoked for principal : {0}",principal);
       synchronized(this.domainCache)
       {
	  DomainInfo cacheDI = (DomainInfo)domainCache.peek(principal);
	logger.log(Level.FINEST,"domainInfo obtained from cache : {0}",cacheDI);
	if(cacheDI != null)
	{
	     	domainCache.remove(principal);
	       logger.log(Level.FINEST,"removed domainInfo from cache");
	}
	else
	{
		logger.log(Level.FINEST,"unable to remove domainInfo from cache");
	}

       }
    }

   /**
    * Compares the submitted credential with the one stored at login. Both null counts as a match;
    * otherwise the stored value's class must be the same as, or a supertype of, the submitted one.
    */
   private boolean validateCache(DomainInfo domainInfo, Object credential)
   {
	    Object subjectCredential = domainInfo.password;
          boolean isValid = false;

          if( ( credential == null ) && ( subjectCredential == null ) )
          {
          	isValid = true;
          }
          else if( subjectCredential.getClass().isAssignableFrom(credential.getClass()) )
          {
          	if( subjectCredential instanceof Comparable )
          	{
          		// Short-circuit for Comparable.
                       Comparable c = (Comparable)subjectCredential;
                       
                       // String implements Comparable, so the usual String case is decided by
                       // compareTo returning zero.
                       isValid = c.compareTo(credential) == 0;
          	}
          	else
          	{
          		if ( subjectCredential instanceof char[] )
          		{
                          char[] a1 = (char[])subjectCredential;
                          char[] a2 = (char[])credential;
                          
                          // Arrays need a content comparison because equals on arrays compares
                          // identity.
                          isValid = Arrays.equals(a1, a2);
          		}
          		else
          		{
          			if ( subjectCredential instanceof byte[] )
          			{
                                  byte[] a1 = (byte[])subjectCredential;
                                  byte[] a2 = (byte[])credential;
                                  
                                  isValid = Arrays.equals(a1, a2);
          			}
          			else
          			{ // Still nothing. Fall back to equals().
                                 isValid = subjectCredential.equals(credential);
          			}
          		}
          	}
          }
	logger.log(Level.FINEST,"validateCache result : {0}",new Boolean(isValid));
          return (isValid);
   }

  /**
   * Cache entry timed by TimedCachePolicy: the constructor stores the lifetime in milliseconds,
   * init adds the insertion time, and isCurrent compares the clock against the result.
   */
  public static class DomainInfo implements TimedCachePolicy.TimedEntry
  {
    
    private static Logger logger = Logger.getLogger(WebClientAuthenticationManager.DomainInfo.class.getName());
    Object password;
    Principal principal;
    Credential credential;
    long expirationTime;

    public DomainInfo(int lifetime)
    {
	logger.log(Level.FINEST,"initialized with lifetime : {0} min",new Integer(lifetime));
      // With the default lifetime of 2 this is 2000 ms; init(now) later turns it into now + 2000.
      expirationTime = 1000 * lifetime;
    }

    public void init(long now)
    {
      logger.log(Level.FINEST,"init invoked with value : {0}",new Long(now));
      // Turns the relative lifetime into an absolute time; the cache calls it when the entry is
      // inserted.
      expirationTime += now;
      logger.log(Level.FINEST,"expiration time = {0}",new Long(expirationTime));
    }

    public boolean isCurrent(long now)
    {
      logger.log(Level.FINEST,"isCurrent invoked with time : {0}",new Long(now));
      logger.log(Level.FINEST,"System.currentTimeMillis : {0}",new Long(System.currentTimeMillis()));
      // Example: inserted at 10000 with lifetime 2, the entry is current up to 11999 and expired
      // from 12000.
      boolean iscurrent = expirationTime > now;
      logger.log(Level.FINEST,"isCurrent status : {0}",new Boolean(iscurrent));
      return iscurrent;
    
    }

    public boolean refresh()
    {
      logger.log(Level.FINEST,"refresh invoked");
      // Returning false makes the cache discard an expired entry instead of renewing it.
      return false;
    }

    public void destroy()
    {
      logger.log(Level.FINEST,"destroy invoked");
    }

    public Object getValue()
    {
      logger.log(Level.FINEST,"getValue invoked");
      // The cache hands out the entry itself, which is why callers cast the result to DomainInfo.
      return this;
    }

    public String toString()
    {
      return "[ DomainInfo : " + principal + "\n" + "Credential : " + credential + "\n" + "ExpirationTime : " + expirationTime + "]";
    }
  }
}
