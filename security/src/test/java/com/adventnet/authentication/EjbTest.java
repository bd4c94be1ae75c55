/*
 * Tests a login through a service whose PAM rows are added here, and how a logged-in Credential
 * travels with an EJB invocation, all against the shared in-memory database that DB opens. The
 * class setup marks the process as server, starts naming, binds the challenge-response bean's
 * home, then inserts a service, its module, its PAM configuration and an account, so both tests
 * depend on it running first. The second test passes an invocation through
 * ClientPrincipalAssociator to a stub next interceptor. It then replays that invocation's
 * principal and credential on another thread, where JaasAuthenticationManager makes its role
 * checks.
 */
package com.adventnet.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.authentication.ejb.ChallengeResponseLoginRemoteHome;
import com.adventnet.authentication.ejb.internal.ChallengeResponseLoginBean;
import com.adventnet.authentication.interceptor.ClientPrincipalAssociator;
import com.adventnet.authentication.internal.JaasAuthenticationManager;
import com.adventnet.authentication.util.AuthUtil;

import java.util.Collections;
import java.util.concurrent.FutureTask;

import javax.security.auth.login.FailedLoginException;

import host.Host;

import org.jboss.invocation.Invocation;
import org.jboss.proxy.Interceptor;
import org.jboss.security.SecurityAssociation;
import org.jboss.security.SimplePrincipal;
import org.junit.BeforeClass;
import org.junit.Test;

/** Challenge-response login through the bean, and the caller identity on EJB calls. */
public class EjbTest {

  @BeforeClass
  public static void container() throws Exception {
    AuthUtil.setServer();
    Host.startNaming();
    // Binding needs the naming service started on the line before, and must be done before any
    // test logs in through the bean.
    Host.bind("ChallengeResponseLogin",
        Host.ejbHome(ChallengeResponseLoginRemoteHome.class, ChallengeResponseLoginBean.class));
    // Id 50 is set by hand and reused as the module id and as the service id of the configuration
    // rows below, so the three inserts must agree on it.
    DB.update("INSERT INTO AaaService VALUES (50, 'CR')");
    DB.update("INSERT INTO AaaPamModule VALUES (50, "
        + "'com.adventnet.authentication.internal.ChallengeResponseLoginModule', 'auth')");
    // Service 50 gets the module just inserted as required, followed by modules 2 to 5 from the
    // shipped data as requisite.
    DB.update("INSERT INTO AaaPamConf VALUES (50, 50, 'required'), (50, 2, 'requisite'),"
        + " (50, 3, 'requisite'), (50, 4, 'requisite'), (50, 5, 'requisite')");
    // DB.account looks the CR service up by name, so it must follow the service insert, or the
    // account's service id would be null.
    DB.account("crUser", "secret", "CR");
  }

  @Test
  public void challengeResponseLoginSucceedsForTheRightPasswordOnly() throws Exception {
    long id = PAM.authenticate("crUser", "secret", "CR");
    Credential cr = PAM.getInstance(id).getCredential();
    assertEquals("crUser", cr.getLoginName());
    assertEquals("CR", cr.getServiceName());
    assertEquals(id, cr.getSessionId());
    // This login passes no request, so the expected user host is the local address; PAMTest shows
    // a web login recording the request's host instead.
    assertEquals(AuthUtil.getHostAddress(),
        DB.value("SELECT USER_HOST FROM AaaAccSession WHERE SESSION_ID = ?", id));
    PAM.close(id);

    // A wrong password and an unknown login are expected to fail with the same message.
    String[][] refused = {{"crUser", "wrong"}, {"nobody", "secret"}};
    for (String[] r : refused) {
      try {
        PAM.authenticate(r[0], r[1], "CR");
        fail(r[0]);
      } catch (FailedLoginException e) {
        assertEquals("Invalid loginname / password", e.getMessage());
      }
      // The count covers every FAILED row for the name in the shared database, so the expected 1
      // takes this as the name's only refused login so far.
      assertEquals(1L, DB.value("SELECT COUNT(*) FROM AaaAuditRecord WHERE LOGIN_NAME = ?"
          + " AND STATUS = 'FAILED'", r[0]));
    }
  }

  @Test
  public void callsCarryTheLoggedInUserAndItsRoles() throws Throwable {
    // This test uses the shipped admin account of the System service, not the CR account made in
    // setup.
    long id = PAM.authenticate("admin", "admin", "System");
    Credential cr = PAM.getInstance(id).getCredential();
    ClientPrincipalAssociator associator = new ClientPrincipalAssociator();
    // The stub returns the principal name and credential it receives, which shows what the
    // associator set on the invocation before passing it on.
    associator.setNext(new Interceptor() {
      public Object invoke(Invocation invocation) {
        return invocation.getPrincipal().getName() + " " + invocation.getCredential();
      }
    });
    Invocation invocation = new Invocation();
    // The comparison goes through Credential's string form; assertSame then checks that it is the
    // very same object.
    assertEquals("admin " + cr, associator.invoke(invocation));
    assertSame(cr, invocation.getCredential());
    // After the flush, the role check below finds no Credential on this thread.
    AuthUtil.flushCredentials();
    // A call without a Credential has no role.
    assertFalse(new JaasAuthenticationManager().doesUserHaveRole(new SimplePrincipal("admin"),
        Collections.singleton(new SimplePrincipal("Administrator"))));

    // On the server, JBoss's SecurityInterceptor puts the invocation's caller on the call's thread.
    FutureTask<Object> server = new FutureTask<>(() -> {
      // The checks below depend on this principal and credential, which are taken from the
      // invocation the associator filled.
      SecurityAssociation.setPrincipal(invocation.getPrincipal());
      SecurityAssociation.setCredential(invocation.getCredential());
      JaasAuthenticationManager manager = new JaasAuthenticationManager();
      SimplePrincipal admin = new SimplePrincipal("admin");
      SimplePrincipal administrator = new SimplePrincipal("Administrator");
      assertEquals(Collections.singleton(administrator), manager.getUserRoles(admin));
      assertTrue(manager.doesUserHaveRole(admin, Collections.singleton(administrator)));
      assertTrue(manager.doesUserHaveRole(admin, administrator));
      assertFalse(manager.doesUserHaveRole(admin, Collections.singleton(new SimplePrincipal("Guest"))));
      assertFalse(manager.doesUserHaveRole(admin, new SimplePrincipal("Guest")));
      // A principal with another name is refused, even for a role that the caller holds.
      assertFalse(manager.doesUserHaveRole(new SimplePrincipal("other"),
          Collections.singleton(administrator)));
      return null;
    });
    new Thread(server).start();
    // An assertion that fails inside the task comes back from get as an ExecutionException, so it
    // still fails this test.
    server.get();
    PAM.close(id);
  }
}
