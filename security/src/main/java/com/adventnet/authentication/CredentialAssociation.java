package com.adventnet.authentication;

import com.adventnet.authentication.internal.WebClientAuthenticationManager;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Authenticator;
import org.apache.catalina.Request;
import org.apache.catalina.Response;
import org.apache.catalina.ValveContext;
import org.apache.catalina.valves.ValveBase;

/**
 *<p> This class is used to set and retrieve the credential to the <code>UserCredential</code> using
 *  <code>AuthUtil</code> class.
 *  <p>
 *  This Valve will retrieve the credential information embedded inside the
 *  <code>HttpSession</code> and convert it to <code>Credential</code> and stored into
 *  the <code>HttpSession</code>,this valve is made available as Interceptor Chain for
 *  the <code>AdventNetAuthentication</code> Credential accessability.
 *
**/
public class CredentialAssociation extends ValveBase implements Authenticator
{
    private static Logger logger =  Logger.getLogger(CredentialAssociation.class.getName());

	/*
	*Initializes the <code>CredentialAssociation</code>.
	*/
	public CredentialAssociation()
	{
		logger.log(Level.FINEST,"CredentialAssociation initialized");
	}

	/*
	*This class will retrieve the credential information embedded inside the
     * <code>HttpSession</code> and converts it to <code>Credential</code> and store
     * into the <code>HttpSession</code>, this valve is made available
     * as Interceptor Chain for the AdventNetAuthentication Credential accessability.
	*
	* @param request is an instance of <code>Request</code>.
	*
	* @param response is an instance of <code>Response</code>.
	*
	* @param ctxt is an instance of <code>ValveContext</code>.
	*
	*/
	public void invoke(Request request, Response response, ValveContext ctxt ) throws IOException,ServletException
	{
		logger.log(Level.FINEST,"CredentialAssociation.invoke called");

		HttpServletRequest hreq = (HttpServletRequest) request.getRequest();

		logger.log(Level.FINEST,"HttpServletRequest obtained from request is : {0}",hreq);

        // Stored first, so code further along the chain can reach this request through the current
        // thread.
        WebClientAuthenticationManager.setRequestInThreadLocal(hreq);
	
		HttpSession httpSession = hreq.getSession();

		logger.log(Level.FINEST,"HttpSession obtained from HttpServletRequest is : {0}",httpSession);

		String ssoId = null;

		if(httpSession != null )
		{
		    ssoId = (String) httpSession.getAttribute("JSESSIONIDSSO");

			logger.log(Level.FINEST,"JSESSIONIDSSO obtained from HttpSession is : {0}",ssoId);

            if (ssoId == null) {
				// Falls back to the SSO id the container noted on the request when the session
				// does not hold it.
				ssoId = (String) request.getNote("org.apache.catalina.request.SSOID");
				logger.log(Level.FINEST,"JSESSIONIDSSO = {0}",ssoId);
			}

			if( (ssoId != null) )
			{
			    // A credential already in the session is reused; constructCredential runs only
			    // when none is there.
			    Credential credential= (Credential )httpSession.getAttribute("com.adventnet.authentication.credential");

				if(credential == null)
				{
					credential = AuthDBUtil.constructCredential(hreq.getContextPath(),ssoId,hreq);
				}

				// In both branches a credential is set for the thread; only a real one is kept in the
				// session, so later requests skip constructCredential once the session is opened.
				if( !credential.isEmpty() )
				{
				    AuthUtil.setUserCredential(credential);
				    httpSession.setAttribute("com.adventnet.authentication.credential",credential);
				}
				else
				{
					logger.log(Level.FINEST,"setting empty credential in thread local");
					credential=new Credential();
					AuthUtil.setUserCredential(credential);
				}

				logger.log(Level.FINEST,"UserCredential obtained from AuthUtil after setting is : {0}",AuthUtil.getUserCredential());
			}
			else
			{
				logger.log(Level.FINEST,"JSESSIONIDSSO obtained from HttpSession is null.");
			}
		}
		else
		{
			logger.log(Level.FINEST,"HttpSession obtained is Null. Unable to set the sessionId to Credential");
		}

		try
		{
			ctxt.invokeNext(request, response);
		}
		finally
		{
			// Credentials are flushed only when ssoId was found, which is the only case in which they
			// were set; also when the rest of the chain throws, so the thread keeps none.
			if(ssoId != null)
			{
				AuthUtil.flushCredentials();
			}
		}

		logger.log(Level.FINEST,"returned after invoke chain in CredentialAssociation");
	}
}
