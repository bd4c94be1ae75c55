/*
 * Runs the authentication service through its life in a fixed order: it is configured, created and
 * started, and its JNDI names are looked up. A deployment notification is then published on a JMS
 * topic, and the code waits until AuthDBUtil can find the service of "/reports". Next, the account
 * status is made due and the timer task runs once, and a message on the user-management topic is
 * read. Last, the service is destroyed and the connection is closed.
 */
package com.adventnet.authentication.examples;

import com.adventnet.authentication.UserAccountInfo;
import com.adventnet.authentication.service.AuthenticationManagerService;
import com.adventnet.authentication.timer.SecurityTimerTask;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.j2ee.deployment.service.DeploymentManager;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;

import host.Host;

/**
 * Does the server's part for the authentication service: naming, broker and stand-ins bound, the
 * service created and started (cold), one deployment notification for the application "reports",
 * the user-manager task run once after the shipped account's expiry time has passed, and the
 * service destroyed.
 */
public class ServiceExample {
  public static void main(String[] args) throws Exception {
    Host.startMessaging();
    Host.bind("DeploymentManager", new DeploymentManager("COLD"));
    AuthenticationManagerService service = new AuthenticationManagerService();
    service.setJndiName("AuthenticationService");
    // The key before "=" is the security domain; the lookup of "web" below expects the started
    // service to have bound something under that name.
    service.setSecurityDomainAuthManagerMap(
        "web=com.adventnet.authentication.internal.WebClientAuthenticationManager");
    // create() runs before start(), and both run before any lookup, so the printed bindings
    // reflect the started service.
    service.create();
    service.start();
    InitialContext ctx = new InitialContext();
    System.out.println("bound: " + ctx.lookup("AuthenticationService") + ", " + ctx.lookup("web"));

    TopicConnection connection = ((TopicConnectionFactory)ctx.lookup("NotificationConnectionFactory"))
        .createTopicConnection();
    connection.start();
    TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    ObjectMessage message = session.createObjectMessage(new DeploymentNotificationInfo("reports"));
    // The int properties are set before publish, so the message carries them; their values are
    // used as they stand.
    message.setIntProperty("cause", 16);
    message.setIntProperty("context", 0);
    session.createPublisher((Topic)ctx.lookup("topic/DeploymentTopic")).publish(message);
    // Polls at most 50 times, 100 ms apart, so it waits about 5 seconds at most; it stops early
    // once a service name is found, otherwise the next line prints null.
    for (int i = 0; i < 50 && AuthDBUtil.getServiceNameForContext("/reports") == null; i++) {
      Thread.sleep(100);
    }
    System.out.println("service of /reports: " + AuthDBUtil.getServiceNameForContext("/reports"));

    DataObject status = DataAccess.get("AaaAccountStatus", null);
    // EXPIREAT is set to one millisecond before now, so the expiry time has already passed when
    // the task runs.
    status.set("AaaAccountStatus", "EXPIREAT", new Long(System.currentTimeMillis() - 1));
    DataAccess.getPersistence().update(status);
    // The subscriber is created before the task runs because a non-durable JMS subscriber receives
    // only messages published after it exists.
    TopicSubscriber subscriber = session.createSubscriber(
        (Topic)ctx.lookup("topic/UserManagementTopic"));
    new SecurityTimerTask().run();
    // receive(5000) returns null if nothing arrives within 5 seconds.
    UserAccountInfo info = (UserAccountInfo)((ObjectMessage)subscriber.receive(5000)).getObject();
    System.out.println("notification " + info.getOperation() + " for " + info.getInfo());

    service.destroy();
    connection.close();
    System.out.println("service destroyed");
    System.exit(0);
  }
}
