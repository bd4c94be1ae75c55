/*
 * Tests AuthenticationManagerService as the server runs it: what it binds and cleans up on create,
 * how it turns deployment notifications into services, what its timer does to expired accounts,
 * and what destroy does to open sessions. server() builds one service and one topic session, and
 * every test shares them, so database rows and the notification state carry over between tests.
 * Notifications are handled asynchronously, so the tests poll the database or block on a
 * subscriber instead of checking right after publishing.
 */
package com.adventnet.authentication.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.authentication.DB;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.UserAccountInfo;
import com.adventnet.authentication.interceptor.SecurityInterceptor;
import com.adventnet.authentication.internal.JaasAuthenticationManager;
import com.adventnet.authentication.internal.WebClientAuthenticationManager;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.j2ee.deployment.service.DeploymentManager;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.Row;

import java.io.Serializable;
import java.util.TimerTask;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;

import host.Host;

import org.junit.BeforeClass;
import org.junit.Test;

/** The authentication service as the server drives it, its timer and notifications. */
public class ServiceTest {
  private static AuthenticationManagerService service;
  private static TopicSession session;

  @BeforeClass
  public static void server() throws Exception {
    // Messaging and the WARM DeploymentManager are set up before create(); WARM is the start mode
    // under which cause 14 is ignored until a cause 7 arrives.
    Host.startMessaging();
    Host.bind("DeploymentManager", new DeploymentManager("WARM"));
    InitialContext ctx = new InitialContext();
    TopicConnection connection = ((TopicConnectionFactory)ctx.lookup("NotificationConnectionFactory"))
        .createTopicConnection();
    // Without start() the JMS connection delivers nothing to the subscribers made from this
    // session.
    connection.start();
    session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

    // A session left ACTIVE by an earlier run.
    DB.update("INSERT INTO AaaAccSession VALUES (90, 1, 'app', 'host', 0, NULL, 'ACTIVE')");
    // The single-sign-on mapping of session 90 lets the first test check that create() removes it
    // along with closing the session.
    DB.update("INSERT INTO AaaAccHttpSession VALUES (90, 'sso-old')");

    service = new AuthenticationManagerService();
    service.setJndiName("AuthenticationService");
    // Each name=class pair becomes a JNDI binding of that manager class, which the first test
    // looks up by name.
    service.setSecurityDomainAuthManagerMap("web=" + WebClientAuthenticationManager.class.getName()
        + ",ejb=" + JaasAuthenticationManager.class.getName());
    service.create();
    service.start();
  }

  /**
   * The cause travels as an int property; a null payload sends a text message, which the service
   * is expected to ignore.
   */
  private static void publish(int cause, Serializable payload) throws Exception {
    Topic topic = (Topic)new InitialContext().lookup("topic/DeploymentTopic");
    Message message = payload == null ? session.createTextMessage("text")
        : session.createObjectMessage(payload);
    message.setIntProperty("cause", cause);
    message.setIntProperty("context", 0);
    session.createPublisher(topic).publish(message);
  }

  /**
   * Returns the service name linked to the application, or null when none is linked yet.
   */
  private static Object appService(String app) throws Exception {
    return DB.value("SELECT s.NAME FROM AaaService s JOIN AaaAppService a ON s.SERVICE_ID ="
        + " a.SERVICE_ID WHERE a.APPLICATIONNAME = ?", app);
  }

  /** Publishes a cause 16 notification for the marker application and waits for its service. */
  private static void awaitDelivery(String marker) throws Exception {
    publish(16, new DeploymentNotificationInfo(marker));
    // Polls up to 100 times, 50 ms apart, about five seconds in all. The marker is published last,
    // so once its service appears the earlier notifications are taken as handled.
    for (int i = 0; i < 100 && appService(marker) == null; i++) {
      Thread.sleep(50);
    }
    assertEquals(marker, appService(marker));
  }

  @Test
  public void createBindsServiceAndManagersAndClosesStaleSessions() throws Exception {
    InitialContext ctx = new InitialContext();
    assertSame(service, ctx.lookup("AuthenticationService"));
    assertTrue(ctx.lookup("web") instanceof WebClientAuthenticationManager);
    assertTrue(ctx.lookup("ejb") instanceof JaasAuthenticationManager);
    // The session left ACTIVE in server() is now CLOSED and its single-sign-on row is gone.
    assertEquals("CLOSED", DB.value("SELECT STATUS FROM AaaAccSession WHERE SESSION_ID = 90"));
    assertNull(DB.value("SELECT SSO_ID FROM AaaAccHttpSession WHERE SESSION_ID = 90"));

    service.setMethodAuthorization(true);
    assertTrue(SecurityInterceptor.enableMethodAuthorization);
    service.setMethodAuthorization(false);
    assertFalse(service.getMethodAuthorization());
  }

  @Test
  public void deploymentNotificationsAddServices() throws Exception {
    // On a warm start cause 14 is skipped; text messages and a null application are ignored.
    publish(14, new DeploymentNotificationInfo("warmapp"));
    publish(16, null);
    publish(16, new DeploymentNotificationInfo(null));
    awaitDelivery("marker1");
    assertNull(appService("warmapp"));
    // Only System and marker1 may exist, proving the warm cause 14, the text message and the null
    // application added nothing.
    assertEquals(0L, DB.value("SELECT COUNT(*) FROM AaaService"
        + " WHERE NAME NOT IN ('System', 'marker1')"));

    // After the startup notification (cause 7) cause 14 adds the service.
    publish(7, null);
    publish(14, new DeploymentNotificationInfo("coldapp"));
    awaitDelivery("marker2");
    assertEquals("coldapp", appService("coldapp"));
    // The leading slash of the context path is stripped before the lookup, so "/coldapp" finds
    // coldapp.
    assertEquals("coldapp", AuthDBUtil.getServiceNameForContext("/coldapp"));
  }

  @Test
  public void timerTaskExpiresAccountsAndNotifies() throws Exception {
    long unused = DB.account("neverUsed", "pw", "System");
    long used = DB.account("used", "pw", "System");
    long past = System.currentTimeMillis() - 1000;
    // The unused account is NEW with a past expiry, the used one ACTIVE with a past expiry; they
    // should yield the never-login and the plain expired operation.
    DB.update("UPDATE AaaAccountStatus SET STATUS = 'NEW', EXPIREAT = ? WHERE ACCOUNT_ID = ?", past, unused);
    DB.update("UPDATE AaaAccountStatus SET EXPIREAT = ? WHERE ACCOUNT_ID = ?", past, used);
    TopicSubscriber subscriber = session.createSubscriber(
        (Topic)new InitialContext().lookup("topic/UserManagementTopic"));

    service.startTimer();
    // Runs the timer's task directly instead of waiting for its schedule.
    TimerTask task = service.timer.getTask();
    task.run();
    for (long id : new long[]{unused, used}) {
      UserAccountInfo info = (UserAccountInfo)((ObjectMessage)subscriber.receive(5000)).getObject();
      assertEquals(id, ((Row)info.getInfo()).get("ACCOUNT_ID"));
      assertEquals(id == unused ? UserAccountInfo.USERACCOUNT_NEVER_LOGIN_EXPIRED
          : UserAccountInfo.USERACCOUNT_EXPIRED, info.getOperation());
      assertEquals("EXPIRED", DB.value("SELECT STATUS FROM AaaAccountStatus WHERE ACCOUNT_ID = ?", id));
    }
    // No third notification, and shipped account 1, never given a past expiry, stays ACTIVE.
    assertNull(subscriber.receive(500));
    assertEquals("ACTIVE", DB.value("SELECT STATUS FROM AaaAccountStatus WHERE ACCOUNT_ID = 1"));

    service.stopTimer();
    try {
      // An IllegalStateException from schedule is taken as proof that stopTimer cancelled the
      // timer.
      service.timer.schedule(task, 1000);
      fail("the timer still runs");
    } catch (IllegalStateException e) {
      // cancelled
    }
  }

  @Test
  public void destroyClosesEverySession() throws Exception {
    long id = PAM.authenticate("admin", "admin", "System");
    // A second service, created and destroyed, still closes the session opened earlier through
    // PAM.
    AuthenticationManagerService other = new AuthenticationManagerService();
    other.setJndiName("OtherService");
    other.create();
    other.destroy();
    assertNull(PAM.getInstance(id));
    assertEquals("CLOSED", DB.value("SELECT STATUS FROM AaaAccSession WHERE SESSION_ID = ?", id));
  }
}
