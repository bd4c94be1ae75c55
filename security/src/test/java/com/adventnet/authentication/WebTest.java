/*
 * Exercises the web side of login against the shared in-memory database.
 * WebClientAuthenticationManager checks passwords and roles for the request held in its
 * thread-local. ContextChangeDetector opens a session for another application's service when the
 * PREV_CONTEXT_PATH cookie shows a switch of context. CredentialAssociation puts a session's
 * Credential on the request thread for the rest of a Catalina pipeline. Setup maps app1 to app3 to
 * web1 to web3, gives webuser accounts in web1 and web2 only, and configures the filter once.
 * Sessions are tied to the SSO id that the helper request stores on the HTTP session.
 */
package com.adventnet.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.authentication.internal.WebClientAuthenticationManager;
import com.adventnet.authentication.util.AuthUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSessionEvent;

import host.Host;

import org.apache.catalina.Request;
import org.apache.catalina.Response;
import org.apache.catalina.ValveContext;
import org.jboss.security.SimplePrincipal;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/** Web login and roles, re-authentication on a context switch, Credential per request. */
public class WebTest {
  /**
   * The principal's name is the login name given to DB.account.
   */
  private static final SimplePrincipal USER = new SimplePrincipal("webuser");
  private static final MockServletContext CONTEXT = new MockServletContext();
  /**
   * Kept so that the tests can count the sessions of the web2 account.
   */
  private static long account2;

  @BeforeClass
  public static void setUp() throws Exception {
    AuthUtil.setServer();
    for (int i = 1; i <= 3; i++) {
      DB.update("INSERT INTO AaaService VALUES (?, ?)", 60 + i, "web" + i);
      // Each app row shares its id 60+i with service webi and names appi.
      DB.update("INSERT INTO AaaAppService VALUES (?, ?, ?)", 60 + i, "app" + i, 60 + i);
    }
    long account1 = DB.account("webuser", "pw", "web1");
    // The second account for the same login finds the existing AaaLogin row, so both accounts
    // share one user.
    account2 = DB.account("webuser", "pw", "web2");
    // Only the web1 account gets a role row; the tests expect Administrator for webuser's web1
    // login.
    DB.update("INSERT INTO AaaAuthorizedRole VALUES (?, 1)", account1);
    CONTEXT.addInitParameter("login-error-page", "/error.jsp");
    MockFilterConfig config = new MockFilterConfig(CONTEXT);
    config.addInitParameter("exclude-context-1", "/static");
    // The filter is later run on fresh instances, and the tests expect the init parameters read
    // here to hold for them too.
    new ContextChangeDetector().init(config);
  }

  private static MockHttpServletRequest request(ServletContext context, String contextPath,
      String ssoId, String previousContext) {
    MockHttpServletRequest request = new MockHttpServletRequest(context);
    request.setContextPath(contextPath);
    request.setRemoteHost("browser");
    MockHttpSession session = new MockHttpSession(context);
    // The SSO id is kept on the HTTP session; passing null leaves no id.
    session.setAttribute("JSESSIONIDSSO", ssoId);
    request.setSession(session);
    // Only with a previous context does the request carry the logged-in principal and the cookie
    // that marks where the user came from.
    if (previousContext != null) {
      request.setUserPrincipal(USER);
      request.setCookies(new Cookie[]{new Cookie("PREV_CONTEXT_PATH", previousContext)});
    }
    return request;
  }

  private static Object sessions(String sql, Object... params) throws Exception {
    // The join lets a condition test the session's status and account together with the HTTP
    // session's SSO id; the condition is pasted in and its values are bound.
    return DB.value("SELECT COUNT(*) FROM AaaAccSession s JOIN AaaAccHttpSession h ON"
        + " s.SESSION_ID = h.SESSION_ID WHERE " + sql, params);
  }

  /** Runs the filter; returns the response, or null when the chain was not continued. */
  private static MockHttpServletResponse filter(MockHttpServletRequest request) throws Exception {
    MockHttpServletResponse response = new MockHttpServletResponse();
    MockFilterChain chain = new MockFilterChain();
    new ContextChangeDetector().doFilter(request, response, chain);
    // MockFilterChain keeps the request only when the filter passes it on, so null means the chain
    // was stopped.
    return chain.getRequest() == null ? null : response;
  }

  private static String cookie(MockHttpServletResponse response) {
    Cookie[] cookies = response.getCookies();
    // The last cookie is taken, so when the filter sets the cookie more than once the final value
    // is returned; the result is null when none was set.
    return cookies.length == 0 ? null : cookies[cookies.length - 1].getValue();
  }

  /** Runs the valve; returns the Credential that the rest of the pipeline saw. */
  private static Credential valve(MockHttpServletRequest request, Map notes) throws Exception {
    // The array lets the anonymous ValveContext store what it sees.
    Credential[] seen = new Credential[1];
    new CredentialAssociation().invoke(Host.catalinaRequest(request, notes), null, new ValveContext() {
      public String getInfo() {
        return "test";
      }

      public void invokeNext(Request r, Response s) {
        // This is read while the rest of the pipeline runs, because the thread's Credential is
        // expected to be gone once the valve returns.
        seen[0] = AuthUtil.getUserCredential();
      }
    });
    return seen[0];
  }

  @Test
  public void webLoginIsCachedAndGivesRoles() throws Exception {
    WebClientAuthenticationManager manager = new WebClientAuthenticationManager();
    MockHttpServletRequest request = request(CONTEXT, "/app1", "sso-login", null);
    // isValid reads the request from this thread-local, and its context decides which service is
    // checked.
    WebClientAuthenticationManager.setRequestInThreadLocal(request);
    // The result is also written to the request as login_status and credential.
    assertTrue(manager.isValid(USER, "pw"));
    assertEquals("SUCCESS", request.getAttribute("login_status"));
    Credential cr = (Credential)request.getAttribute("credential");
    assertEquals("web1", cr.getServiceName());
    Object opened = DB.value("SELECT COUNT(*) FROM AaaAccSession WHERE STATUS = 'ACTIVE'");
    assertTrue(manager.isValid(USER, "pw"));
    // A second isValid with the same password is expected to open no new session.
    assertEquals(opened, DB.value("SELECT COUNT(*) FROM AaaAccSession WHERE STATUS = 'ACTIVE'"));
    // The cached login holds for its service only: webuser has no account for app3's service.
    assertFalse(manager.isValid(USER, "pw", request(CONTEXT, "/app3", "sso-login", null)));

    SimplePrincipal admin = new SimplePrincipal("Administrator");
    assertEquals(Collections.singleton(admin), manager.getUserRoles(USER));
    assertTrue(manager.doesUserHaveRole(USER, admin));
    assertTrue(manager.doesUserHaveRole(USER, Collections.singleton(admin)));
    assertFalse(manager.doesUserHaveRole(USER, new SimplePrincipal("Guest")));
    assertNull(manager.getUserRoles(new SimplePrincipal("someone")));
    // After an empty Credential replaces the thread's, no roles are found even for webuser, so
    // roles follow the thread's Credential.
    AuthUtil.setUserCredential(new Credential());
    assertNull(manager.getUserRoles(USER));

    // An empty password is refused with a status text of its own, distinct from a wrong one.
    String[][] refused = {{"wrong", "Invalid loginname / password"}, {"", "password is null"}};
    for (String[] r : refused) {
      assertFalse(manager.isValid(USER, r[0]));
      assertEquals(r[1], request.getAttribute("login_status"));
    }

    // The login's session is recorded under the SSO id: the valve finds it, session end closes it.
    assertEquals(cr.getSessionId(),
        valve(request(CONTEXT, "/app1", "sso-login", null), new HashMap()).getSessionId());
    // Ending the HTTP session that holds the SSO id closes the login's PAM session and its row.
    manager.sessionDestroyed(new HttpSessionEvent(request.getSession()));
    assertNull(PAM.getInstance(cr.getSessionId()));
    assertEquals("CLOSED", DB.value("SELECT STATUS FROM AaaAccSession WHERE SESSION_ID = ?",
        cr.getSessionId()));
  }

  @Test
  public void contextSwitchOpensOneSessionForTheNewServiceAndSessionEndClosesIt() throws Exception {
    MockHttpServletRequest request = request(CONTEXT, "/app2", "sso-switch", "/app1");
    // The valve runs before the filter opens the session: an empty Credential, not kept.
    assertTrue(valve(request, new HashMap()).isEmpty());
    // The filter opens the web2 session and sets the cookie to the new context.
    assertEquals("/app2", cookie(filter(request)));
    assertEquals("web2", valve(request, new HashMap()).getServiceName());
    String ofService2 = "h.SSO_ID = 'sso-switch' AND s.STATUS = 'ACTIVE' AND s.ACCOUNT_ID = ?";
    assertEquals(1L, sessions(ofService2, account2));
    // Repeating the switch with the same SSO id still leaves one ACTIVE web2 session.
    assertEquals("/app2", cookie(filter(request(CONTEXT, "/app2", "sso-switch", "/app1"))));
    assertEquals(1L, sessions(ofService2, account2));

    // The valve gives the request's thread the Credential of that session, and flushes it after.
    Map<String, Object> notes = new HashMap<>();
    // The SSO id comes from the request notes here, since this request's HTTP session holds none.
    notes.put("org.apache.catalina.request.SSOID", "sso-switch");
    MockHttpServletRequest next = request(CONTEXT, "/app2", null, null);
    Credential seen = valve(next, notes);
    assertEquals("web2", seen.getServiceName());
    assertEquals("webuser", seen.getLoginName());
    // The valve also keeps the Credential on the HTTP session.
    assertEquals(seen, next.getSession().getAttribute("com.adventnet.authentication.credential"));
    // Once the valve has returned, the thread has no Credential.
    assertNull(AuthUtil.getUserCredential());
    // Also when the rest of the pipeline throws.
    try {
      new CredentialAssociation().invoke(Host.catalinaRequest(next, notes), null, new ValveContext() {
        public String getInfo() {
          return "test";
        }

        public void invokeNext(Request r, Response s) throws ServletException {
          throw new ServletException("failed");
        }
      });
      fail();
    } catch (ServletException e) {
      assertNull(AuthUtil.getUserCredential());
    }

    // A fresh manager closes the sessions of the ended HTTP session, so no state from an earlier
    // manager is needed.
    new WebClientAuthenticationManager().sessionDestroyed(new HttpSessionEvent(request.getSession()));
    assertEquals(0L, sessions("s.ACCOUNT_ID = ? AND s.STATUS = 'ACTIVE'", account2));
  }

  @Test
  public void filterAndValveErrorPaths() throws Exception {
    // An excluded context passes untouched; a request without a principal only records its context.
    assertNull(cookie(filter(request(CONTEXT, "/static", "sso-x", "/app1"))));
    assertEquals("/app1", cookie(filter(request(CONTEXT, "/app1", "sso-x", null))));

    // A failed switch sets the cookie back and forwards to the error page, when there is one.
    MockHttpServletRequest failed = request(CONTEXT, "/app3", "sso-x", "/app1");
    MockHttpServletResponse response = new MockHttpServletResponse();
    new ContextChangeDetector().doFilter(failed, response, new MockFilterChain());
    // The cookie goes back to the previous context, and the request is forwarded to CONTEXT's
    // login-error-page.
    assertEquals("/app1", cookie(response));
    assertEquals("/error.jsp", response.getForwardedUrl());
    assertNotNull(failed.getAttribute("login_status"));
    // A new context has no error page, so the chain stops, yet login_status is still set.
    MockHttpServletRequest noPage = request(new MockServletContext(), "/app3", "sso-x", "/app1");
    assertNull(filter(noPage));
    assertNotNull(noPage.getAttribute("login_status"));

    // An unknown SSO id gives an empty Credential.
    MockHttpServletRequest unknown = request(CONTEXT, "/app1", "sso-unknown", null);
    assertTrue(valve(unknown, new HashMap()).isEmpty());
  }
}
