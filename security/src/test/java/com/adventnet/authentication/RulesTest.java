/*
 * Checks how account, user and password status rows decide a login on the System service, and how
 * a login updates those rows. Each test makes its own account with DB.account and sets status,
 * expiry and timing columns directly with SQL before logging in. Each step therefore depends on
 * the rows as the step before left them. The helpers log in and close at once, check that a
 * refusal has the exact exception type, and read one status column.
 */
package com.adventnet.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.adventnet.authentication.callback.SimpleCallbackHandler;
import com.adventnet.authentication.internal.AuthConfiguration;

import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** Account and password rules at login, bad-login counting, password check and change. */
public class RulesTest {
  /**
   * This is one minute before the class loaded, in milliseconds, the unit the EXPIREAT and
   * UPDATEDTIME columns take here.
   */
  private static final long PAST = System.currentTimeMillis() - 60000;

  private static void login(String login, String password) throws Exception {
    // The session is closed at once, so repeated logins leave nothing open; a refused login throws
    // before close.
    PAM.close(PAM.authenticate(login, password, "System"));
  }

  /** Logs in and returns the failure's message, or fails when the login succeeds. */
  private static String refused(String login, String password, Class<?> type) throws Exception {
    try {
      login(login, password);
    } catch (LoginException e) {
      // The class must match exactly, so a subclass of the expected exception fails the check.
      assertEquals(type, e.getClass());
      return e.getMessage();
    }
    fail("login of " + login + " succeeded");
    return null;
  }

  private static Object account(String column, long id) throws Exception {
    // The column name is pasted into the SQL, so only the fixed names used in this class are
    // passed; the id is bound.
    return DB.value("SELECT " + column + " FROM AaaAccountStatus WHERE ACCOUNT_ID = ?", id);
  }

  private static Object password(String column, long id) throws Exception {
    return DB.value("SELECT " + column + " FROM AaaPasswordStatus WHERE PASSWORD_ID = ?", id);
  }

  @Test
  public void accountRules() throws Exception {
    long id = DB.account("acc", "pw", "System");
    // A NEW account is accepted, and the successful login turns it ACTIVE.
    DB.update("UPDATE AaaAccountStatus SET STATUS = 'NEW' WHERE ACCOUNT_ID = ?", id);
    login("acc", "pw");
    assertEquals("ACTIVE", account("STATUS", id));

    String[][] refusals = {{"LOCKED", "Account locked"}, {"DEACTIVATED", "Account deactivated"}};
    for (String[] r : refusals) {
      // Each status is set in turn and refused with its own message; the account is set back to
      // ACTIVE before the user-status case.
      DB.update("UPDATE AaaAccountStatus SET STATUS = ? WHERE ACCOUNT_ID = ?", r[0], id);
      assertEquals(r[1], refused("acc", "pw", FailedLoginException.class));
    }
    DB.update("UPDATE AaaAccountStatus SET STATUS = 'ACTIVE' WHERE ACCOUNT_ID = ?", id);
    // USER_ID equals the account id because DB.account makes the user with that id when the login
    // is new.
    DB.update("UPDATE AaaUserStatus SET STATUS = 'DISABLED' WHERE USER_ID = ?", id);
    assertEquals("User status is disabled",
        refused("acc", "pw", FailedLoginException.class));
    DB.update("UPDATE AaaUserStatus SET STATUS = 'ACTIVE' WHERE USER_ID = ?", id);

    DB.update("UPDATE AaaAccountStatus SET EXPIREAT = ? WHERE ACCOUNT_ID = ?", PAST, id);
    // With EXPIREAT in the past, the first refused login sets the account to EXPIRED with
    // AFTEREXP_LOGIN 0, and the next refused login raises that to 1.
    refused("acc", "pw", AccountExpiredException.class);
    assertEquals("EXPIRED", account("STATUS", id));
    assertEquals(0, account("AFTEREXP_LOGIN", id));
    refused("acc", "pw", AccountExpiredException.class);
    assertEquals(1, account("AFTEREXP_LOGIN", id));
  }

  @Test
  public void passwordRules() throws Exception {
    long id = DB.account("pwd", "pw", "System");
    DB.update("UPDATE AaaPasswordStatus SET STATUS = 'NEW' WHERE PASSWORD_ID = ?", id);
    // The password is NEW and must be changed at first login, yet the login succeeds, turns the
    // password ACTIVE and replaces the salt that DB.account wrote.
    DB.update("UPDATE AaaPasswordProfile SET CHPASSWD_ONFL = TRUE WHERE PASSWDPROFILE_ID = ?", id);
    login("pwd", "pw");
    assertEquals("ACTIVE", password("STATUS", id));
    assertNotEquals("salt", DB.value("SELECT SALT FROM AaaPassword WHERE PASSWORD_ID = ?", id));

    // LOGIN_AFTEREXP is 1: one more login, then the password is refused.
    DB.update("UPDATE AaaPasswordStatus SET STATUS = 'EXPIRED' WHERE PASSWORD_ID = ?", id);
    login("pwd", "pw");
    assertEquals(1, password("AFTEREXP_LOGIN", id));
    assertEquals("Password expired", refused("pwd", "pw", CredentialExpiredException.class));

    // With an ACTIVE status but a past EXPIREAT, the expiry is judged by time, and the refused
    // login sets the status to EXPIRED.
    DB.update("UPDATE AaaPasswordStatus SET STATUS = 'ACTIVE', EXPIREAT = ? WHERE PASSWORD_ID = ?",
        PAST, id);
    refused("pwd", "pw", CredentialExpiredException.class);
    assertEquals("EXPIRED", password("STATUS", id));

    // BADLOGIN holds for UPDATE_INTERVAL (30) minutes after UPDATEDTIME.
    DB.update("UPDATE AaaPasswordStatus SET STATUS = 'BADLOGIN', EXPIREAT = -1, UPDATEDTIME = ?"
        + " WHERE PASSWORD_ID = ?", PAST, id);
    // UPDATEDTIME is one minute ago, inside the window, so even the right password is refused.
    refused("pwd", "pw", FailedLoginException.class);
    // The new UPDATEDTIME is 31 minutes ago, past the window, so the next login succeeds and
    // resets the status.
    DB.update("UPDATE AaaPasswordStatus SET UPDATEDTIME = ? WHERE PASSWORD_ID = ?",
        PAST - 30 * 60000, id);
    login("pwd", "pw");
    assertEquals("ACTIVE", password("STATUS", id));
  }

  @Test
  public void badLoginsAreCountedUntilThePasswordIsBlocked() throws Exception {
    long id = DB.account("bad", "pw", "System");
    MockHttpServletRequest remote = new MockHttpServletRequest();
    // This host is expected on both the bad-login row and the audit record.
    remote.setRemoteHost("10.9.8.7");
    try {
      PAM.authenticate("bad", "wrong", "System", remote);
      fail();
    } catch (FailedLoginException e) {
    }
    assertEquals(1, DB.value("SELECT NUMOF_BADLOGIN FROM AaaAccBadLoginStatus WHERE ACCOUNT_ID = ?"
        + " AND HOST = '10.9.8.7'", id));
    // Only one audit row exists for bad at this point, so value returns that failure's host.
    assertEquals("10.9.8.7", DB.value("SELECT HOST FROM AaaAuditRecord WHERE LOGIN_NAME = 'bad'"));
    // A successful login removes the account's bad-login row.
    login("bad", "pw");
    assertNull(DB.value("SELECT NUMOF_BADLOGIN FROM AaaAccBadLoginStatus WHERE ACCOUNT_ID = ?", id));

    // ALLOWED_BADLOGIN is 3: the fourth failure blocks the password, even the right one.
    for (int i = 0; i < 4; i++) {
      refused("bad", "wrong", FailedLoginException.class);
    }
    assertEquals("BADLOGIN", password("STATUS", id));
    // Once BADLOGIN, the right password is also refused, as in passwordRules until the interval
    // passes.
    refused("bad", "pw", FailedLoginException.class);

    long uncounted = DB.account("uncounted", "pw", "System");
    // With -1 a wrong password is still refused, but no bad-login row is written.
    DB.update("UPDATE AaaAccAdminProfile SET ALLOWED_BADLOGIN = -1 WHERE ACCOUNTPROFILE_ID = ?",
        uncounted);
    refused("uncounted", "wrong", FailedLoginException.class);
    assertNull(DB.value("SELECT NUMOF_BADLOGIN FROM AaaAccBadLoginStatus WHERE ACCOUNT_ID = ?",
        uncounted));
  }

  @Test
  public void passwordIsVerifiedAndChanged() throws Exception {
    long id = DB.account("changer", "old", "System");
    // The password is expired by both status and time, yet verifyPassword below still accepts it.
    DB.update("UPDATE AaaPasswordStatus SET STATUS = 'EXPIRED', EXPIREAT = ? WHERE PASSWORD_ID = ?",
        PAST, id);
    // Set before the PasswordContexts are built.
    Configuration.setConfiguration(new AuthConfiguration());
    new PasswordContext("System", new SimpleCallbackHandler("changer", "old", "System", null))
        .verifyPassword();
    try {
      new PasswordContext("System", new SimpleCallbackHandler("changer", "bad", "System", null))
          .verifyPassword();
      fail();
    } catch (PasswordException e) {
      assertEquals("Invalid Password", e.getMessage());
    }

    // The first handler names the account without a password, and the second gives only the new
    // one. After the change the status is ACTIVE and the old password fails.
    new PasswordContext("System", new SimpleCallbackHandler("changer", null, "System", null))
        .change(new SimpleCallbackHandler(null, "new", null, null));
    login("changer", "new");
    assertEquals("ACTIVE", password("STATUS", id));
    refused("changer", "old", FailedLoginException.class);
  }
}
