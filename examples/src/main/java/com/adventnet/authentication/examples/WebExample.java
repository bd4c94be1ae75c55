/*
 * Stores a second service, Reports, with an application row, an account and an ACTIVE account
 * status, then acts out a web login and a context switch with mock servlet objects. The
 * single-sign-on id "sso-1" is set on both HTTP sessions, and it ties them to the PAM sessions
 * that AuthDBUtil records under that id. The order matters: login through the manager with the
 * request in its thread local, the valve for /admin, the filter with the previous-context cookie,
 * then the valve for two /reports requests. Finally the /admin HTTP session is ended and the
 * status of each PAM session recorded under the id is printed.
 */
package com.adventnet.authentication.examples;

import com.adventnet.authentication.ContextChangeDetector;
import com.adventnet.authentication.CredentialAssociation;
import com.adventnet.authentication.internal.WebClientAuthenticationManager;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Collections;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSessionEvent;

import host.Host;

import org.apache.catalina.Request;
import org.apache.catalina.Response;
import org.apache.catalina.ValveContext;
import org.jboss.security.SimplePrincipal;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * Does the web container's part: admin logs in to the web application /admin (service System),
 * switches to /reports (service Reports, added here with an account for admin), has its
 * Credential set by the valve for a request to each, and ends its HTTP session, which closes both
 * PAM sessions.
 */
public class WebExample {
  public static void main(String[] args) throws Exception {
    // Called first so that the Credential the valve sets is held per thread rather than once for
    // the JVM.
    AuthUtil.setServer();
    Row service = new Row("AaaService");
    service.set("NAME", "Reports");
    Row app = new Row("AaaAppService");
    app.set("APPLICATIONNAME", "reports");
    // SERVICE_ID is read from the new Row before the add, so the application and account rows get
    // the value that Row holds.
    app.set("SERVICE_ID", service.get("SERVICE_ID"));
    Row account = new Row("AaaAccount");
    account.set("LOGIN_ID", new Long(1));
    account.set("SERVICE_ID", service.get("SERVICE_ID"));
    account.set("ACCOUNTPROFILE_ID", new Long(1));
    Row status = new Row("AaaAccountStatus");
    status.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
    status.set("STATUS", "ACTIVE");
    // All four rows go into one DataObject and are added in a single call.
    DataObject rows = DataAccess.constructDataObject();
    rows.addRow(service);
    rows.addRow(app);
    rows.addRow(account);
    rows.addRow(status);
    DataAccess.add(rows);

    MockServletContext context = new MockServletContext();
    MockHttpSession session = new MockHttpSession(context);
    // AuthDBUtil.getSessionIds("sso-1") below finds the PAM sessions recorded under this
    // attribute's value.
    session.setAttribute("JSESSIONIDSSO", "sso-1");
    ContextChangeDetector filter = new ContextChangeDetector();
    filter.init(new MockFilterConfig(context));

    MockHttpServletRequest login = new MockHttpServletRequest(context);
    login.setContextPath("/admin");
    login.setSession(session);
    WebClientAuthenticationManager manager = new WebClientAuthenticationManager();
    // The request must be in the thread local before isValid runs, because the login status is
    // read back from this request's attributes afterwards.
    WebClientAuthenticationManager.setRequestInThreadLocal(login);
    System.out.println("login to /admin: " + manager.isValid(new SimplePrincipal("admin"), "admin")
        + " " + login.getAttribute("login_status") + ", roles "
        + manager.getUserRoles(new SimplePrincipal("admin")));
    valve(login);

    // Each web application has its own HTTP session; the single sign-on gives both the same id.
    MockHttpSession reportsSession = new MockHttpSession(context);
    reportsSession.setAttribute("JSESSIONIDSSO", "sso-1");
    MockHttpServletRequest switched = new MockHttpServletRequest(context);
    switched.setContextPath("/reports");
    switched.setSession(reportsSession);
    switched.setUserPrincipal(new SimplePrincipal("admin"));
    // The cookie names /admin as the previous context; the filter's reply cookie, printed below,
    // shows the value it sets.
    switched.setCookies(new Cookie[]{new Cookie("PREV_CONTEXT_PATH", "/admin")});
    MockHttpServletResponse response = new MockHttpServletResponse();
    filter.doFilter(switched, response, new MockFilterChain());
    System.out.println("switch to /reports: cookie " + response.getCookie("PREV_CONTEXT_PATH").getValue());

    valve(switched);
    // This request has only the context path and the /reports session, with no user principal and
    // no cookie.
    MockHttpServletRequest next = new MockHttpServletRequest(context);
    next.setContextPath("/reports");
    next.setSession(reportsSession);
    valve(next);

    // The ids are read before the HTTP session ends, so the loop can report each session's status
    // afterwards.
    Long[] sessionIds = AuthDBUtil.getSessionIds("sso-1");
    // Only the /admin HTTP session is passed.
    manager.sessionDestroyed(new HttpSessionEvent(session));
    System.out.println("HTTP session ended");
    for (int i = 0; i < sessionIds.length; i++) {
      System.out.println("PAM session " + sessionIds[i] + ": " + DataAccess.get("AaaAccSession",
          new Criteria(new Column("AaaAccSession", "SESSION_ID"), sessionIds[i], 0))
          .getFirstValue("AaaAccSession", "STATUS"));
    }
  }

  /** The web container runs the valve for the request; prints the Credential that it sets. */
  private static void valve(final MockHttpServletRequest request) throws Exception {
    // The response is passed as null; the valve is given a Catalina request that wraps the mock
    // request with an empty map.
    new CredentialAssociation().invoke(Host.catalinaRequest(request, Collections.EMPTY_MAP), null,
        new ValveContext() {
          public String getInfo() {
            return "example";
          }

          // invokeNext runs inside the valve's invoke, so the printed Credential is the one
          // present on this thread at that point.
          public void invokeNext(Request r, Response resp) {
            System.out.println("request to " + request.getContextPath() + " runs as "
                + AuthUtil.getUserCredential());
          }
        });
  }
}
