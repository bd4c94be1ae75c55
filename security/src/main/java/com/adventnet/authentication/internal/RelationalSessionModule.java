package com.adventnet.authentication.internal;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.SessionException;
import com.adventnet.authentication.SessionModule;
import com.adventnet.authentication.callback.ObjectCallback;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.logging.util.FormatterUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * This Relational Session Module stores session state for an user in the relational database.
 * The session details are stored in two tables : AaaAccSession and AaaAccHttpSession.
 * The table AaaAccHttpSession is used to hold details pertaining to a
 * Httpsession, rather than any session. A join is provided on SESSION_ID to get specific details.
 */
public class RelationalSessionModule implements SessionModule {

    private static Logger logger = Logger.getLogger(RelationalSessionModule.class.getName());
    private Map options = null;
    private Subject subject = null;
    private CallbackHandler cbhandler = null;
    private Credential credential = null;
    private Row sessionRow = null;
    private Row httpSessionRow = null;
    private String userHostName = null;
    private String appHostName = null;
    private String httpSessionId = null;

    /**
     * Constructor.
     */
    public RelationalSessionModule() {
        logger.log(Level.FINEST, "Initializing RelationalSessionModule.");
    }

    /**
     * Initializes this <code>SessionModule</code>.
     * <p/>
     *
     * @param options         Configuration information, as set in
     *                        the JAAS configuration.
     * @param callbackHandler The fallback CallbackHandler specified
     *                        to the authenticate method in the LoginContext instance.
     */
    public void initialize(Map options, CallbackHandler callbackHandler) throws LoginException {
        logger.log(Level.FINEST, "Initializing Session object .... ");

        this.options = options;
        this.cbhandler = callbackHandler;

        if (cbhandler == null) {
            throw new LoginException("Error: no CallbackHandler " +
                    "available to garner authentication information from the user");
        }

        Callback[] callbacks = {
            new ObjectCallback()
        };
        try {
            cbhandler.handle(callbacks);
        } catch (Exception e) {
            throw new FailedLoginException(e.getMessage());
        }

        for (int i = 0; i < callbacks.length; i++) {
            Callback c = callbacks[i];
            if (c instanceof ObjectCallback) {
                ObjectCallback ocb = (ObjectCallback) c;
                credential = (Credential) ocb.getObj();

                HttpServletRequest request = (HttpServletRequest) credential.getProperties().get("request");
                if (request != null) {
                    userHostName = request.getRemoteHost();
                    httpSessionId = request.getRequestedSessionId();
                    appHostName = request.getServerName();
                }
                String aphost = credential.getServiceName();
                logger.log(Level.FINEST, "Service name obtained from Credential object : {0}", aphost);
                if (appHostName == null) {
                    appHostName = aphost;
                }
            } else {
                throw new LoginException("Not supported call back");
            }
        }

        try {
            sessionRow = new Row("AaaAccSession");
            sessionRow.set("ACCOUNT_ID", new Long(credential.getAccountId()));
            sessionRow.set("APPLICATION_HOST", appHostName);
            sessionRow.set("OPENTIME", new Long(System.currentTimeMillis()));
            sessionRow.set("USER_HOST", credential.getHostName());
            sessionRow.set("STATUS", "ACTIVE");

        } catch (Exception e) {
            throw new RuntimeException("Unable to set session : RelationalSessionModule", e);
        }
    }

    /**
     * <p/>
     * Begins the session opening process by calling the method {@link #createSession}
     *
     * @throws SessionException when it cannot process
     *                          the Session Management.
     */
    public void open() throws SessionException {

        logger.log(Level.FINEST, "Opening Session: adding to database");
        try {
            DataObject dao = createSession(sessionRow);
            Long sessionId = (Long) dao.getFirstValue("AaaAccSession", "SESSION_ID");
            logger.log(Level.FINEST, "Session opened for id : {0}", sessionId);
            sessionRow.set("SESSION_ID", sessionId);
            credential.setSessionId(sessionId);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while creating sessions : {0}", e);
            String message = FormatterUtil.formatLogMsg("could not create session {0} ", new Object[]{e.getMessage()});
            throw new SessionException(message);
        }
    }

    /**
     * <p/>
     * Begins the session closing process by calling the method {@link #closeSession}
     *
     * @throws SessionException when it cannot process
     *                         the Session Management.
     */
    public void close() throws SessionException {

        logger.log(Level.FINEST, "Closing Session: updating database");
        try {
            Long sessionId = (Long) sessionRow.get("SESSION_ID");
            closeSession(sessionId);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while closing session : {0}", e);
            String message = FormatterUtil.formatLogMsg("Could not close session {0} ", new Object[]{e.getMessage()});
            throw new SessionException(message);
        }

    }

    /**
     * Creates the session object by adding the Session row to database.
     *
     * @param sessionRow The session row to be stored in the database.
     */
    private DataObject createSession(Row sessionRow) throws SessionException {
        logger.log(Level.FINEST, "Creating session invoked  with row object : {0}", sessionRow);
        try {
            DataObject dao = AuthDBUtil.getPersistence().constructDataObject();
            dao.addRow(sessionRow);
            return AuthDBUtil.getPurePersistenceLite().add(dao);
        } catch (Exception e) {
            SessionException sae = new SessionException("Failed to create session");
            sae.initCause(e);
            throw sae;
        }
    }

    /**
     * Closes the session by updating the status of the session as "CLOSED" in the
     * AaaAccSession table & deleting the record from AaaAccHttpSession table if it exists.
     *
     * @param sessionId The session id of the user's session which has to be closed.
     */
    private void closeSession(Long sessionId) throws SessionException {
        logger.log(Level.FINEST, "Closing session for session id: {0}", sessionId);
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AaaAccSession"));
            sq.addSelectColumn(new Column(null, "*"));
            sq.addJoin(new Join("AaaAccSession", "AaaAccHttpSession",
                    new String[]{"SESSION_ID"},
                    new String[]{"SESSION_ID"},
                    Join.LEFT_JOIN));
            sq.setCriteria(new Criteria(new Column("AaaAccSession", "SESSION_ID"), sessionId, Criteria.EQUAL));
            DataObject dobj = AuthDBUtil.getPurePersistenceLite().get(sq);
            if (dobj.containsTable("AaaAccHttpSession")) {
                Row row = dobj.getFirstRow("AaaAccHttpSession");
                dobj.deleteRow(row);
            }

            dobj.set("AaaAccSession", "CLOSETIME", new Long(System.currentTimeMillis()));
            dobj.set("AaaAccSession", "STATUS", "CLOSED");
            AuthDBUtil.getPurePersistenceLite().update(dobj);
        } catch (Exception e) {
            SessionException sae = new SessionException("Failed to close session");
            sae.initCause(e);
            throw sae;
        }
    }
}
