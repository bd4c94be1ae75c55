package com.adventnet.authentication.internal;

import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.PasswordModule;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * This implementation of Password Module works on the user's password
 * details stored in the relational database: it validates the password
 * status and expiry, verifies the password and changes it.
 */
public class RelationalPasswordModule implements PasswordModule {

    private static Logger logger = Logger.getLogger(RelationalPasswordModule.class.getName());
    private Map options = null;
    private CallbackHandler callbackHandler = null;
    private String loginName = null;
    private String service = null;
    private byte[] pass = null;
    private DataObject passwordDO = null;
    private Row passwordRow = null;
    private Row ruleRow = null;

    /**
     * Constructor.
     */
    public RelationalPasswordModule() {
        logger.log(Level.FINEST, "Init RelationalPasswordModule");
    }

    /**
     * Initializes the Password module, by retrieving
     * the username from NameCallback and the service from ServiceCallback.
     * The password DO and row are also initialized.
     *
     * @param options The options passed to the LoginModule, as
     * specified by the JAAS configuration
     * @param callbackHandler The fallback CallbackHandler specified
     * to the authenticate method in the LoginContext instance.
     */
    public void initialize(Map options, CallbackHandler callbackHandler)
            throws LoginException {
        logger.log(Level.FINEST, "Initializing RelationalPasswordModule .... ");

        this.callbackHandler = callbackHandler;

        if (callbackHandler == null) {
            throw new LoginException("Error: no CallbackHandler " +
                    "available to garner authentication information from the user");
        }

        Callback[] callbacks = {
            new NameCallback("Enter Name"), new ServiceCallback()
        };
        try {
            callbackHandler.handle(callbacks);
        } catch (Exception e) {
            throw new FailedLoginException(e.getMessage());
        }

        for (int i = 0; i < callbacks.length; i++) {
            Callback c = callbacks[i];
            if (c instanceof NameCallback) {
                NameCallback ncb = (NameCallback) c;
                loginName = ncb.getName();
            } else if (c instanceof ServiceCallback) {
                service = ((ServiceCallback) c).getService();
            } else {
                throw new LoginException("Not supported call back");
            }

        }

        try {
            passwordDO = AuthDBUtil.getAccountDO(loginName, service);
            passwordRow = passwordDO.getFirstRow("AaaPassword");
        } catch (DataAccessException dae) {
            logger.log(Level.SEVERE, "DataAccessException occured while fetching password details : ", dae);
            // The account could not be read at all; an account without a password is left to the
            // methods, which refuse it.
            if (passwordDO == null) {
                LoginException le = new LoginException(dae.getMessage());
                le.initCause(dae);
                throw le;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured while fetching password details : ", e);

            LoginException le = new LoginException(e.getMessage());
            le.initCause(e);
            throw le;
        }

    }

    /**
     * Changes the password to the one that the given callback handler gives through a
     * PasswordCallback, stored as login checks it (MD5 of the password and a new salt), and sets
     * the password status ACTIVE with no expiry.
     */
    public void change(CallbackHandler handler) throws PasswordException {
        logger.log(Level.FINEST, "change password called for login : {0}", loginName);
        String newPassword = getPassword(handler, "Enter the new password : ");
        byte[] saltBytes = new byte[8];
        new SecureRandom().nextBytes(saltBytes);
        String salt = AuthUtil.convertToString(saltBytes);
        try {
            passwordRow = passwordDO.getFirstRow("AaaPassword");
            passwordRow.set("PASSWORD", digest(newPassword, salt));
            passwordRow.set("SALT", salt);
            passwordRow.set("ALGORITHM", "MD5");
            passwordDO.updateRow(passwordRow);
            Row passStatusRow = passwordDO.getFirstRow("AaaPasswordStatus");
            passStatusRow.set("STATUS", "ACTIVE");
            passStatusRow.set("EXPIREAT", new Long(-1));
            passStatusRow.set("AFTEREXP_LOGIN", new Integer(0));
            passStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
            passwordDO.updateRow(passStatusRow);
            passwordDO = AuthDBUtil.getPurePersistenceLite().update(passwordDO);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occured while changing password : ", e);
            PasswordException pe = new PasswordException("Unable to change the password");
            pe.initCause(e);
            throw pe;
        }
    }

    /**
     * Checks the password that the callback handler gives through a PasswordCallback against
     * the stored one, as RelationalLoginModule.login does.
     * @throws PasswordException when they do not match
     */
    public boolean verify() throws PasswordException {
        logger.log(Level.FINEST, "verify password called for login : {0}", loginName);
        String password = getPassword(callbackHandler, "Enter the password : ");
        if (passwordRow == null || !"MD5".equals(passwordRow.get("ALGORITHM"))
                || !digest(password, (String) passwordRow.get("SALT")).equals(passwordRow.get("PASSWORD"))) {
            throw new PasswordException("Invalid Password");
        }
        return true;
    }

    private String getPassword(CallbackHandler handler, String prompt) throws PasswordException {
        PasswordCallback pc = new PasswordCallback(prompt, false);
        try {
            handler.handle(new Callback[]{pc});
        } catch (Exception e) {
            PasswordException pe = new PasswordException("Could not get the password via callbacks");
            pe.initCause(e);
            throw pe;
        }
        if (pc.getPassword() == null) {
            throw new PasswordException("No password given");
        }
        return new String(pc.getPassword());
    }

    /** MD5 of the password followed by the salt, in AuthUtil.convertToString's form. */
    private static String digest(String password, String salt) throws PasswordException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(AuthUtil.getBytes(password));
            md.update(AuthUtil.getBytes(salt));
            return AuthUtil.convertToString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new PasswordException("MD5 is not available");
        }
    }

    /**
     * Method isValid begins the password validation process. It checks the status,
     * expiry time for the password.<br><br>
     * For example, when the password status is set as 'badlogin', the method checks
     * whether the bad login duration (configured value) has expired for the user. If the
     * duration has expired, the status is reset to ACTIVE else, the method throws {@link FailedLoginException}.<br>
     * When the status is 'expired', the method checks whether 'expiry login' (configured value)
     * count is exceeded. If so, the method throws a {@link CredentialExpiredException}<br>
     * For a new password, the method check for boolean field ChpasswdOnFl, in profile. If the
     * value is set as true, the method forces a password change by calling {@link #change}<br>
     * The password expiry time is checked and the password status is updated.
     */
    public boolean isValid() throws LoginException {

        logger.log(Level.FINEST, "going to validate password for DO : {0}", passwordDO);

        try {

            String status = (String) passwordDO.getFirstValue("AaaPasswordStatus", "STATUS");
            logger.log(Level.FINEST, "isValid invoked for password with status : {0}", status);

            if (status.equals("NEW")) {

                boolean chpassReq = ((Boolean) passwordDO.getFirstValue("AaaPasswordProfile", "CHPASSWD_ONFL")).booleanValue();
                logger.log(Level.FINEST, "change password required on first login - flag obtained is : {0}",
                        new Boolean(chpassReq));
                if (chpassReq) {
                    change(callbackHandler);
                }

                logger.log(Level.FINEST, "updating password status from NEW to ACTIVE");
                Row passStatusRow = passwordDO.getFirstRow("AaaPasswordStatus");

                passStatusRow.set("STATUS", "ACTIVE");
                passStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                passwordDO.updateRow(passStatusRow);
                passwordDO = AuthDBUtil.getPurePersistenceLite().update(passwordDO);

            } else if (status.equals("EXPIRED")) {

                Row passStatusRow = passwordDO.getFirstRow("AaaPasswordStatus");
                Row passProfileRow = passwordDO.getFirstRow("AaaPasswordProfile");

                int afterExpLogin = ((Integer) passStatusRow.get("AFTEREXP_LOGIN")).intValue();
                afterExpLogin = afterExpLogin + 1;

                int loginAfterExp = ((Integer) passProfileRow.get("LOGIN_AFTEREXP")).intValue();

                logger.log(Level.FINEST, "after expiry login count = {0}, where allowed count = {1}",
                        new Object[]{new Integer(afterExpLogin), new Integer(loginAfterExp)});
                if (loginAfterExp < afterExpLogin) {

                    passStatusRow.set("AFTEREXP_LOGIN", new Integer(afterExpLogin));
                    passStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                    passwordDO.updateRow(passStatusRow);
                    passwordDO = AuthDBUtil.getPurePersistenceLite().update(passwordDO);

                    throw new CredentialExpiredException("Password expired");
                }

                passStatusRow.set("AFTEREXP_LOGIN", new Integer(afterExpLogin));
                passStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                passwordDO.updateRow(passStatusRow);
                passwordDO = AuthDBUtil.getPurePersistenceLite().update(passwordDO);
                return true; //As the expired password is allowed to login
            } else if (status.equals("BADLOGIN")) {

                boolean canStatusBeReset = false;
                int updateInterval = ((Integer) passwordDO.getFirstValue("AaaPasswordProfile", "UPDATE_INTERVAL")).intValue();
                long statusUpdatedTime = ((Long) passwordDO.getFirstValue("AaaPasswordStatus", "UPDATEDTIME")).longValue();
                if ((statusUpdatedTime + (updateInterval * 60 * 1000)) >= System.currentTimeMillis()) {
                    logger.log(Level.FINEST, "current status of user is BADLOGIN. cannot login until reset");
                    throw new FailedLoginException("Password status set as BadLogin. Cannot login until reactivated");
                } else {
                    logger.log(Level.FINEST, "time duration has elapsed. The status can be reset as ACTIVE");
                    Row passStatusRow = passwordDO.getFirstRow("AaaPasswordStatus");
                    passStatusRow.set("STATUS", "ACTIVE");
                    passStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                    passwordDO.updateRow(passStatusRow);
                    passwordDO = AuthDBUtil.getPurePersistenceLite().update(passwordDO);
                    logger.log(Level.FINEST, "password status updated from BADLOGIN to ACTIVE");
                }
            }

            Long expireAt = (Long) passwordDO.getFirstValue("AaaPasswordStatus", "EXPIREAT");
            long now = System.currentTimeMillis();
            logger.log(Level.FINEST, "Password expire time obtained is : {0}, tobe verified against : {1}",
                    new Object[]{expireAt, new Long(now)});

            if (expireAt.longValue() == -1) {
                logger.log(Level.FINEST, "not validating password expiry as the value is set to -1");
            } else if (expireAt < now) {
                logger.log(Level.WARNING, "Password validity period is lesser than " +
                        "current time, i.e, PasswordExpired");
                Row passStatusRow = passwordDO.getFirstRow("AaaPasswordStatus");

                passStatusRow.set("STATUS", "EXPIRED");
                passStatusRow.set("AFTEREXP_LOGIN", new Integer(0));
                passStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                passwordDO.updateRow(passStatusRow);
                passwordDO = AuthDBUtil.getPurePersistenceLite().update(passwordDO);
                throw new CredentialExpiredException("Password validity period expired");
            }
            return true;
        } catch (DataAccessException e) {
            logger.log(Level.FINEST, "DataAccessException occured when fetching password status details from DO", e);
            return false;
        } catch (RemoteException re) {
            logger.log(Level.SEVERE, "RemoteException occured when fetching password status details from DO", re);
            return false;
        }
    }

    /**
     * Method to communicate the specified String <code>message</code>
     * to the end user via the <code>CallbackHandler</code>.
     *
     * @param type of message, like error or warning.
     * @param message description.
     * @param callbackHandler a <code>CallbackHandler</code> which
     * can use various mechanisms for displaying the message.
     */
    private void sendOutput(int type, String message, CallbackHandler callbackHandler) throws PasswordException {
        TextOutputCallback toc = new TextOutputCallback(type, message);
        Callback c[] = {toc};
        try {
            callbackHandler.handle(c);
        } catch (Exception e) {
            e.printStackTrace();
            PasswordException le = new PasswordException("Could sent Password via callbacks");
            le.initCause(new Throwable(e));
            throw le;
        }
    }
}
