/*
 * Checks whether the account behind a login may use a service, using rows in the account data
 * object. initialize must come first: it asks the callback handler for a login name and service
 * and loads the account data object through AuthDBUtil, which isValid then reads. isValid checks
 * the optional user status, then the account status, then the expiry time, and writes status
 * changes back through the persistence layer before it returns or throws.
 */
package com.adventnet.authentication.internal;

import com.adventnet.authentication.AccountModule;
import com.adventnet.authentication.NoSuchUserAccountException;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

public class RelationalAccountModule implements AccountModule {

    private static Logger logger  = Logger.getLogger(RelationalAccountModule.class.getName());
    private String loginName = null;
    private String service  = null;
    private Map options  = null;
    private DataObject accountDO = null;

    public RelationalAccountModule() {
        logger.log(Level.FINEST, "initializing RelationalAccountModule");
    }

    /**
     * A null handler gives LoginException and a handler failure gives FailedLoginException, but a
     * failed account lookup is thrown as RuntimeException, outside the LoginException hierarchy.
     */
    public void initialize( Map options, CallbackHandler callbackHandler ) throws LoginException {
        logger.log(Level.FINEST, "RelationalLoginModule.initialize called with options map : {0} and callbackhandler : {1}", new Object[]{options, callbackHandler});

        if( callbackHandler != null ) {
            Callback callbacks[] = new Callback[ 2 ];
            callbacks[ 0 ] = new NameCallback( "Enter Name" );
            callbacks[ 1 ] = new ServiceCallback();

            try {
                callbackHandler.handle( callbacks );
            }
            catch ( Exception e ) {
                throw new FailedLoginException( e.getMessage() );
            }
            for ( int i = 0; i < callbacks.length; ++i ) {
                final Callback c = callbacks[ i ];
                if( c instanceof NameCallback )  {
                    this.loginName = ( ( NameCallback ) c ).getName();
                }
                else if(c instanceof ServiceCallback) {
                    this.service = ( ( ServiceCallback ) c).getService();
                }
                else {
                    logger.log( Level.WARNING, "unknown callback obtained : {0}", c );
                    throw new LoginException( "Not supported call back" );
                }
            }
        }
        else {
            throw new LoginException( "Error: no CallbackHandler available to garner authentication information from the user" );
        }
        this.options = options;
        //Get the accountDO of this particular user
        try {
            this.accountDO = AuthDBUtil.getAccountDO(this.loginName, this.service);
            logger.log(Level.FINEST, "Account data object obtained : {0}", this.accountDO);
        } catch(Exception e) {
            logger.log(Level.WARNING, "Exception while getting account details", e);
            throw new RuntimeException("Exception while getting account details in RelationalAccountModule", e);
        }
    }

    /**
     * Rejections are thrown as LoginException subtypes, while a database or remote failure while
     * reading or updating returns false instead.
     */
    public boolean isValid() throws LoginException {

        logger.log(Level.FINEST, "going to validate account for DO : {0}", this.accountDO);

        // An empty data object means no account links this login name to the service.
        if(this.accountDO.isEmpty()) {
            throw new NoSuchUserAccountException("No account to access this service");
        }
        try
        {
            // The user status table is checked only when present; a DISABLED user fails before the
            // account status is read.
            if(this.accountDO.containsTable("AaaUserStatus"))
            {
                String status = (String)this.accountDO.getFirstValue("AaaUserStatus","STATUS");
                if(status.equals("DISABLED"))
                {
                    throw new FailedLoginException("User status is disabled");
                }
            }

            //now get the account status
            String status = (String)this.accountDO.getFirstValue("AaaAccountStatus", "STATUS");
            // NEW accounts are stored as ACTIVE on first validation and then go on to the expiry
            // check, as do INACTIVE accounts and any status not named here.
            if(status.equals("NEW"))
            {
                logger.log(Level.FINEST, "updating account status from NEW to ACTIVE");

                Row accStatusRow = this.accountDO.getFirstRow("AaaAccountStatus");
                accStatusRow.set("STATUS", "ACTIVE");
                accStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                this.accountDO.updateRow(accStatusRow);
                // The result of update replaces the field so that later reads in this object see
                // the stored rows.
                this.accountDO = AuthDBUtil.getPurePersistenceLite().update(this.accountDO);
            }
            else if(status.equals("INACTIVE"))
            {
                logger.log(Level.FINEST, "[-TODO-] status INACTIVE, no validation is done");
            }
            else if(status.equals("DEACTIVATED"))
            {
                throw new FailedLoginException("Account deactivated");
            }
            else if(status.equals("LOCKED"))
            {
                throw new FailedLoginException("Account locked");
            }
            else if(status.equals("EXPIRED"))
            {
                // Each attempt on an expired account raises AFTEREXP_LOGIN by one and saves it
                // before rejecting; e.g. a stored 2 becomes 3.
                Row accStatusRow = this.accountDO.getFirstRow("AaaAccountStatus");
                int afterExpLogin = ((Integer)accStatusRow.get("AFTEREXP_LOGIN")).intValue();
                accStatusRow.set("AFTEREXP_LOGIN", new Integer(afterExpLogin+1));
                accStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                this.accountDO.updateRow(accStatusRow);
                this.accountDO = AuthDBUtil.getPurePersistenceLite().update(this.accountDO);
                throw new AccountExpiredException("Account expired");
            }

            Long expireAt = (Long)this.accountDO.getFirstValue("AaaAccountStatus", "EXPIREAT");
            long now = System.currentTimeMillis();
            logger.log(Level.FINEST,"Account expire time obtained is : {0}, tobe verified against : {1}", new Object[]{expireAt, new Long(now)});

            // An EXPIREAT of -1 turns off the expiry check; any other value is a time in
            // milliseconds compared with System.currentTimeMillis; e.g. 1000 checked against a
            // current time of 2000 has passed.
            if( expireAt.longValue() == -1)
            {
                 logger.log(Level.FINEST, "not validating account expiry as the value is set to -1");
            }
            else if(expireAt < now)
            {
                logger.log(Level.WARNING, "Account validity period is lesser than current time, i.e, AccountExpired");
                // Passing the expiry time marks the account EXPIRED with AFTEREXP_LOGIN reset to
                // 0, so the next attempt takes the EXPIRED branch above and counts from 1.
                Row accStatusRow = this.accountDO.getFirstRow("AaaAccountStatus");
                accStatusRow.set("STATUS", "EXPIRED");
                accStatusRow.set("AFTEREXP_LOGIN", new Integer(0));
                accStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                this.accountDO.updateRow(accStatusRow);
                this.accountDO = AuthDBUtil.getPurePersistenceLite().update(this.accountDO);
                throw new AccountExpiredException("Account validity period expired");
            }
        }
        catch(DataAccessException dae)
        {
            // Only these two checked failures are caught; the login exceptions thrown above
            // propagate to the caller.
            logger.log(Level.FINEST, "DataAccessException occured when fetching account status details from DO", dae);
            return false;
        }
        catch(RemoteException re)
        {
            logger.log(Level.SEVERE, "RemoteException occured when fetching account status details from DO", re);
            return false;
        }

        return true;
    }
}
