/*
 * Tests the PAM entry points against the shared in-memory database. It covers password login with
 * the shipped admin account, closing sessions one at a time and all at once, login from a web
 * request, refusal, and console login. It also checks the JAAS configuration that
 * AuthConfiguration builds from the PAM tables. Audit counts are read before and after an action
 * because earlier logins may already have added rows. Tests that change JVM-wide state (the JAAS
 * Configuration, System.in, System.out or a system property) set it themselves.
 */
package com.adventnet.authentication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.authentication.callback.SimpleCallbackHandler;
import com.adventnet.authentication.internal.AuthConfiguration;
import com.adventnet.authentication.internal.AuthConfigurationEntry;
import com.adventnet.authentication.util.AuthUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** Password login, logout, and the JAAS configuration read from the PAM tables. */
public class PAMTest {

  private static Object audits(String login, String status, String operation) throws Exception {
    // H2 returns COUNT(*) as a Long, which the casts and the 1L comparisons below rely on.
    return DB.value("SELECT COUNT(*) FROM AaaAuditRecord WHERE LOGIN_NAME = ? AND STATUS = ?"
        + " AND OPERATION = ?", login, status, operation);
  }

  @Test
  public void loginGivesSessionAndCredentialAndLogoutClosesIt() throws Exception {
    // Taken before the login, so the checks expect exactly one new row of each kind, whatever
    // earlier tests left behind.
    long logins = (Long)audits("admin", "SUCCESS", "LOGIN");
    long logouts = (Long)audits("admin", "SUCCESS", "LOGOUT");
    long id = PAM.authenticate("admin", "admin", "System");

    Credential cr = PAM.getInstance(id).getCredential();
    // The login puts the same Credential object on the current thread.
    assertSame(cr, AuthUtil.getUserCredential());
    assertEquals("admin", cr.getLoginName());
    assertEquals("System", cr.getServiceName());
    // The shipped admin account is expected to have id 1 and the single role Administrator.
    assertEquals(1, cr.getAccountId());
    assertArrayEquals(new String[]{"Administrator"}, cr.getRoles());
    assertNotNull(cr.getHostName());
    assertEquals(id, cr.getSessionId());
    assertEquals("ACTIVE", DB.value("SELECT STATUS FROM AaaAccSession WHERE SESSION_ID = ?", id));
    assertEquals(logins + 1, audits("admin", "SUCCESS", "LOGIN"));

    PAM.close(id);
    assertEquals("CLOSED", DB.value("SELECT STATUS FROM AaaAccSession WHERE SESSION_ID = ?", id));
    assertNotNull(DB.value("SELECT CLOSETIME FROM AaaAccSession WHERE SESSION_ID = ?", id));
    assertEquals(logouts + 1, audits("admin", "SUCCESS", "LOGOUT"));
    // Once closed, the session is no longer found through getInstance.
    assertNull(PAM.getInstance(id));

    // The JAAS logout that close runs takes the Credential off the Subject.
    Configuration.setConfiguration(new AuthConfiguration());
    // LoginContext reads the platform Configuration when it is built, so the table-backed one is
    // set first.
    LoginContext login = new LoginContext("System",
        new SimpleCallbackHandler("admin", "admin", "System", null));
    login.login();
    assertEquals(1, login.getSubject().getPublicCredentials(Credential.class).size());
    login.logout();
    assertTrue(login.getSubject().getPublicCredentials(Credential.class).isEmpty());
  }

  @Test
  public void closeAllClosesEveryOpenSession() throws Exception {
    long first = PAM.authenticate("admin", "admin", "System");
    long second = PAM.authenticate("admin", "admin", "System");
    // The no-argument close is expected to close both sessions of the same account, in memory and
    // in the table.
    PAM.close();
    assertNull(PAM.getInstance(first));
    assertNull(PAM.getInstance(second));
    // Counts the rows among the two ids that are not CLOSED, so 0 means both are closed.
    assertEquals(0L, DB.value("SELECT COUNT(*) FROM AaaAccSession WHERE SESSION_ID IN (?, ?)"
        + " AND STATUS <> 'CLOSED'", first, second));
  }

  @Test
  public void webLoginTakesTheHostOfTheRequest() throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest();
    // The test expects this remote host, not the local address, on both the Credential and the
    // session row.
    request.setRemoteHost("client.example");
    long id = PAM.authenticate("admin", "admin", "System", request);
    assertEquals("client.example", PAM.getInstance(id).getCredential().getHostName());
    assertEquals("client.example",
        DB.value("SELECT USER_HOST FROM AaaAccSession WHERE SESSION_ID = ?", id));
    PAM.close(id);
  }

  @Test
  public void wrongPasswordAndUnknownLoginAreRefusedAlike() throws Exception {
    // Only wrongpw is created and nobody has no account, yet both must give the same message and
    // one FAILED LOGIN audit row each.
    DB.account("wrongpw", "secret", "System");
    String[][] tries = {{"wrongpw", "guess"}, {"nobody", "secret"}};
    for (String[] t : tries) {
      try {
        PAM.authenticate(t[0], t[1], "System");
        fail(t[0]);
      } catch (FailedLoginException e) {
        assertEquals("Invalid loginname / password", e.getMessage());
      }
      assertEquals(1L, audits(t[0], "FAILED", "LOGIN"));
    }
  }

  @Test
  public void consoleLoginReadsPipedAnswersAndPrintsTheModulesMessage() throws Exception {
    // The handler class is chosen by this system property, which is cleared in finally.
    System.setProperty("com.adventnet.authentication.callbackHandler",
        "com.adventnet.authentication.PAM$ConsoleInputHandler");
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try {
      // The answers are piped in as the login name and then the password, one per line.
      System.setIn(new ByteArrayInputStream("admin\nadmin\n".getBytes("UTF-8")));
      long id = PAM.authenticate("System");
      assertEquals("admin", PAM.getInstance(id).getCredential().getLoginName());
      PAM.close(id);

      System.setIn(new ByteArrayInputStream("admin\nwrong\n".getBytes("UTF-8")));
      // Output is captured only for the failing login, where the refusal text is printed.
      System.setOut(new PrintStream(printed, true, "UTF-8"));
      PAM.authenticate("System");
      // fail throws AssertionError, not FailedLoginException, so a login that wrongly succeeds is
      // not caught below.
      fail();
    } catch (FailedLoginException e) {
      assertTrue(printed.toString("UTF-8").contains("Invalid Login Name or Password. Access denied !"));
    } finally {
      System.setOut(out);
      System.clearProperty("com.adventnet.authentication.callbackHandler");
    }
  }

  @Test
  public void serviceWithoutPamRowsUsesSystemConfiguration() throws Exception {
    // The service Other has no PAM rows, and the checks below expect the System modules to stand
    // in for it.
    DB.update("INSERT INTO AaaService VALUES (NEXT VALUE FOR GENERATED_ID, 'Other')");
    AuthConfiguration conf = new AuthConfiguration();
    AppConfigurationEntry[] auth = conf.getAppConfigurationEntry("Other");
    assertEquals(1, auth.length);
    assertEquals("com.adventnet.authentication.internal.RelationalLoginModule",
        auth[0].getLoginModuleName());
    // Session entries are a module type apart from the login entries: two are expected, the
    // relational session module first and REQUISITE, then the audit.
    AuthConfigurationEntry[] session = conf.getAuthConfigurationEntry("Other", "session");
    assertEquals(2, session.length);
    assertEquals("com.adventnet.authentication.internal.RelationalSessionModule",
        session[0].getModuleName());
    assertEquals("com.adventnet.authentication.SessionAudit", session[1].getModuleName());
    assertEquals(AppConfigurationEntry.LoginModuleControlFlag.REQUISITE,
        session[0].getControlFlag());
    // An existing platform configuration has no module types of its own.
    Configuration platform = new Configuration() {
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return null;
      }
    };
    assertEquals(2, new AuthConfiguration(platform).getAuthConfigurationEntry("Other", "session").length);

    DB.account("other", "secret", "Other");
    // A login to Other with its own account shows that the fallback modules accept it.
    long id = PAM.authenticate("other", "secret", "Other");
    assertEquals("Other", PAM.getInstance(id).getCredential().getServiceName());
    PAM.close(id);
  }
}
