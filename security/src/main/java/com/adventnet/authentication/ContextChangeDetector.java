package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthDBUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * This is a servlet filter which detects whether the user is switching from one
 * war to other war. If there is user switching, then reauthentication is initiated 
 * using the <code>PAM.authenticate()</code> method using the request parameter. This will 
 * raise the session id and no new sso session is triggered.<p>
 *
 * Every war can have a service name associated with it. During the process of
 * reauthentication, service name is determined based on the context name and passed to PAM.<p>
 *
 * A cookie with the name <code>PREV_CONTEXT_PATH</code> is set for the browser. This cookie is used
 * to determine the state of the user. if the cookie is not available, then the user is 
 * at the login page.<p>
 *
 * @see com.adventnet.authentication.PAM
 *
 * @see javax.servlet.FilterChain
 *
 * @see javax.servlet.http.Cookie
**/


public class ContextChangeDetector implements Filter
{
  private static Logger logger =  Logger.getLogger(ContextChangeDetector.class.getName());
  /**
   * Static, so every instance of this filter shares one list, and each init call replaces it.
   */
  private static List excludeContextList ;

  /**
   * This method is called at the time of filter initialization.
   * The list of contextnames which are to be excluded is obtained 
   * from the filterconfig and stored in a static variable
   *
   * @param filterConfig is the instance of FilterConfig
  **/
  public void init(FilterConfig filterConfig) throws ServletException
  {
	logger.log(Level.FINEST,"init invoked");
	excludeContextList = new ArrayList();
	String param = null;                    
	Enumeration params = filterConfig.getInitParameterNames();
	while (params.hasMoreElements()) 
	{
	  param = (String) params.nextElement();
	  // Any init parameter whose name contains exclude-context-, e.g. exclude-context-1, counts;
	  // only its value, a context path, is stored.
	  if(param == null || param.indexOf("exclude-context-")==-1)
		continue;
	  excludeContextList.add(filterConfig.getInitParameter(param));               
	}   	 
	logger.log(Level.FINEST,"list of context names that are to be excluded from authenticating : {0}",excludeContextList);
  }

  /**
   * This method does the context change detection and reauthentication.
   * Reauthentication is not done if the current context path is same as the previous context path.
   *
   * Context change is done only after user authenticates to the particular service.
   *
   * If the login fails, then user is forwarded to errorpage which is mentioned in
   * context param. An attribute with name login_status is set. 
   * The value of this attribute is the message of the LoginException 
   * thrown from the loginContext object in PAM
   *
   * @param servletRequest is an instance of ServletRequest
   * @param servletResponse is an instance of ServletResponse
   * @param filterChain is an instance of FilterChain
  **/
  public void doFilter( ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)throws IOException , ServletException
  {
	logger.log(Level.FINEST,"doFilter invoked");

	HttpServletRequest hreq = (HttpServletRequest) servletRequest;
	
	HttpServletResponse hres = (HttpServletResponse)servletResponse;

	String curr_context = hreq.getContextPath();
	
	
	// Matched exactly against getContextPath(), e.g. "/admin"; excluded contexts get no cookie
	// update and no reauthentication.
	if(excludeContextList.contains(curr_context))
	{
	  filterChain.doFilter(servletRequest,servletResponse);
	  return;
	}
	
	Principal principal = hreq.getUserPrincipal();
	
	logger.log(Level.FINEST,"Principal obtained from request : {0}",principal);

    // getSession() creates a session when none exists, but ssoId itself may still be null.
    String ssoId =  (String) hreq.getSession().getAttribute("JSESSIONIDSSO");
	
	logger.log(Level.FINEST,"ssoId obtained : {0}",ssoId);
   
	if(principal != null)
	{
	  logger.log(Level.FINEST,"Already authenticated user : {0}",principal.getName());
	  // Without the cookie this is " ", which never equals a context path, so the first
	  // authenticated request counts as a switch.
	  String prev_context = getPrevContextPath(hreq); 
	
	  if(!curr_context.equals(prev_context))
	  {
		// The cookie is updated before reauthenticating; on failure it is set back to prev_context
		// so the next request tries the switch again.
		setValueInCookie(hres,curr_context);
	
		logger.log(Level.INFO,"client switching from context : {0} to context : {1}",new Object[]{prev_context,curr_context});
	
		try
		{
		  String service = AuthDBUtil.getServiceNameForContext(curr_context);
	
		  // PAM is called only when isValidationReq says so; otherwise the request passes on with
		  // the existing session.
		  if(AuthDBUtil.isValidationReq(ssoId,service))
		  {
		    long sessionId = PAM.authenticate(principal.getName(),service,hreq);

	        logger.log(Level.FINEST,"Session id obtained after authenticating : {0}",new Long(sessionId));
		  }
		  else
		  {	
			logger.log(Level.FINEST,"session already opened");
        	  }
		}
	   	catch(LoginException le)
		{
		  //Here LoginException is thrown from the loginContext object created in PAM
		  logger.log(Level.FINEST,"LoginException occured when switching context : ",le );
		  setValueInCookie(hres,prev_context);
		  String errorpage  = hreq.getSession().getServletContext().getInitParameter("login-error-page");
		  logger.log(Level.FINEST,"error page url obtained from context parameter is {0}",errorpage);
		  String message = le.getMessage();
		  // A LoginException may carry no message; the default keeps login_status non-null.
		  message = message == null ? "Unable to change context" : message;
		  hreq.setAttribute("login_status",message);
		  if(errorpage == null)
		  {
			logger.log(Level.SEVERE,"Error page not mentioned as context param (login-error-page) in war : {0}",curr_context);
			// Neither a forward nor the rest of the chain runs here, so the response is left as it
			// stands.
			return;
		  }
		  // After a failed switch the chain is not continued; the error page produces the
		  // response.
		  servletRequest.getRequestDispatcher(errorpage).forward(servletRequest,servletResponse);
		  logger.log(Level.FINEST,"forwarded the error message to errorpage");
		  return;
	   	}
	  }
	}
	else
	{
	  // Requests without a principal, e.g. to the login page, still record the context, so a later
	  // authenticated request to it is not taken as a switch.
	  setValueInCookie(hres,curr_context);
	} 
	filterChain.doFilter(servletRequest,servletResponse);
  }

  /**
   * This method is called at the time of filter destruction.
  **/ 
  public void destroy()
  {
	logger.log(Level.FINEST,"destroy invoked");
  }

  /**
   * This method sets the context path value in a cookie for the browser.
   *
   * @param hsresp indicates the instance of HttpServletResponse
   * @param value indicates the string value which is to be set in the cookie called PREV_CONTEXT_PATH
  **/
  private void setValueInCookie(HttpServletResponse hsresp,String value)
  {
	Cookie cookie = new Cookie("PREV_CONTEXT_PATH",value);
    // Kept for one day: 60*60*24 = 86400 seconds.
    cookie.setMaxAge(60*60*24);
	// Path "/" sends the cookie to every context on the host, which lets another war read the
	// previous context.
	cookie.setPath("/");
	hsresp.addCookie(cookie);
	logger.log(Level.FINEST,"value : {0} set in cookie",value);
  }
 
  /**
   * This method gets the context path value which is stored in the cookie. If the cookie is null,
   * it means that the client is accessing the login page. So the default contextpath will be " ".
   *
   * @return the context path stored in the cookie called PREV_CONTEXT_PATH
  **/
  private String getPrevContextPath(HttpServletRequest hsreq)
  {
	Cookie[] cookies = hsreq.getCookies();
	String contextname =" ";

	if(cookies==null)
	  return contextname;
	
	int length = cookies.length;
	// If several cookies have this name, the last one wins.
	for(int i = 0;i<length;i++)
	{
	  logger.log(Level.FINEST,"Cookie obtained is  : {0}",cookies[i].getName());
	  if(cookies[i].getName().equals("PREV_CONTEXT_PATH"))
	  {
		contextname = cookies[i].getValue();  
	  }
	}
	return contextname;
  }
}
