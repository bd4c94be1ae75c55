/*
 * Session module that writes an audit record when a session opens and another when it closes.
 * initialize must run first: it asks the callback handler to fill one ObjectCallback with the
 * Credential. From that Credential it reads the service name and, when its properties hold an
 * HttpServletRequest under "request", the remote host. open and close then build a record from the
 * credential with status SUCCESS and action LOGIN or LOGOUT and store it through
 * AuthenticationUtil.
 */
package com.adventnet.authentication;

import com.adventnet.authentication.callback.ObjectCallback;
import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.persistence.DataObject;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
*Creates audit records when a session is opened and when it is closed.
*
*/
public class SessionAudit implements SessionModule
{
		
	private Map options = null;
	
	private CallbackHandler cbhandler = null;

	private static Logger logger ;

	private Credential credential = null;

	private String hostName = null;

	private String service = null;	
	/**
	 * Initializes this module with the options and obtains the credential through the callback handler.
	 */ 
	public void initialize(Map options, CallbackHandler ch) throws LoginException
	{
		logger.log(Level.FINEST,"Initializing session Audit");
		this.options = options;
		this.cbhandler = ch;

		// The credential can only be obtained through the handler, so a null handler fails
		// initialization.
		if ( cbhandler == null ) {
			logger.log(Level.SEVERE,"Error: no CallbackHandler available to garner authentication information from the user");
			throw new LoginException("Error: no CallbackHandler available to garner authentication information from the user");
		}

		Callback[] callbacks = new Callback[1];

		callbacks[0] = new ObjectCallback();

		try
		{
			cbhandler.handle(callbacks);
		} 
		catch (Exception e)
		{
			logger.log(Level.FINEST,"Failed Login Exception caught",e);
			throw new FailedLoginException(e.getMessage());	
		}

		for ( int i = 0; i < callbacks.length; i++) 
		{
			Callback c = callbacks[i];
			if(!(c instanceof ObjectCallback))
			{	
				logger.log(Level.INFO,"Not supported call back obtained");
				throw new LoginException("Not supported call back");
			}
			ObjectCallback ocb = (ObjectCallback) c;
			// The object the handler set on the callback must be a Credential, or this cast
			// throws.
			credential = (Credential)ocb.getObj();
			service = credential.getServiceName();
			if( service == null )
			{
				// A credential without a service name is given the name "unknown".
				service = "unknown";
			}
			
			HttpServletRequest request = (HttpServletRequest)credential.getProperties().get("request");
			if( request != null )
			{		
				hostName = request.getRemoteHost();
			}	
		
		}
	}

	/** 
	*The audit record is created for session open here.
	*@throws SessionException
	*/
	public void open() throws SessionException
	{
		logger.log(Level.FINEST,"Creating audit record for session open");
		try
		{
			// Without a credential, as when initialize never completed, open logs a warning and
			// returns normally without writing a record.
			if(credential!=null)
			{				
				DataObject auditRecordDO = AuthenticationUtil.constructAuditRecordDO(credential,"SUCCESS","LOGIN",null);
				AuthenticationUtil.createAuditRecord(auditRecordDO,null);
			}
			else
			{
				logger.log(Level.WARNING,"Couldn't create authentication audit record. Credential  is null");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING,"Couldn't create authentication audit record{0}",e.getMessage());			
			throw new SessionException("Couldn't create session audit record", e);
		}
	}

	/**
	*The audit record is created for session close here. 
	*@throws SessionException
	*/
	public void close() throws SessionException
	{
		logger.log(Level.FINEST,"Creating audit record for session close"); 			
		try
		{
			// As in open, a missing credential means no record, but here it is logged at SEVERE
			// and close still returns normally.
			if(credential!=null)
			{
				DataObject auditRecordDO = AuthenticationUtil.constructAuditRecordDO(credential,"SUCCESS","LOGOUT",null);
				AuthenticationUtil.createAuditRecord(auditRecordDO,null);
			}
			else
				logger.log(Level.SEVERE,"unable to create audit record as credential object is null"); 			
		}
		catch(Exception e)
		{	
			logger.log(Level.WARNING,"Couldn't create authentication audit record{0}",e.getMessage());	
			throw new SessionException("Couldn't create session audit record", e);
		}
	}
    static{
		logger = Logger.getLogger(SessionAudit.class.getName());
	}
}
