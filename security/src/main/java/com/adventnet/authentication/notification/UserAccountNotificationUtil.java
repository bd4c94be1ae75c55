/*
 * Publishes objects to a JMS topic looked up through JNDI, over one shared static connection. The
 * first sendNotification call runs init, which looks up the topic and connection factory and opens
 * the connection. Each send then opens its own transacted session, publishes one ObjectMessage,
 * commits and closes the session. JMS errors are printed rather than thrown.
 */
package com.adventnet.authentication.notification;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;

public class UserAccountNotificationUtil {
    private static Topic topic = null;
    private static TopicConnectionFactory fact= null;
    private static TopicConnection connection= null;
    private static boolean initialized = false;
	
    private static void init(){
		try{
            InitialContext ctx = new InitialContext();
			topic = (Topic)ctx.lookup("topic/UserManagementTopic");
			fact = (TopicConnectionFactory)ctx.lookup("XANotificationConnectionFactory");
			
			connection = fact.createTopicConnection();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public static void sendNotification(Object data) {
		if(!initialized){
			init();
			// Set only when init made the connection; after a failure the next send tries again.
			initialized = connection != null;
		}
		TopicSession session = null;
		TopicPublisher publisher = null;
		try{
			// The session is transacted, so the acknowledge mode is ignored and the message goes
			// out only at the commit below.
			session = connection.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
			publisher = session.createPublisher(topic);
			
			ObjectMessage message = session.createObjectMessage();
			// The data must be Serializable, or this cast throws ClassCastException, which the
			// JMSException handler does not catch.
			message.setObject((Serializable)data);
			
			publisher.publish(message);
			session.commit();
		} catch (JMSException e){
			e.printStackTrace();
		} finally {
			// Closing the session closes its publisher too.
			try {
				if(session != null) session.close();
			} catch (JMSException e){
				e.printStackTrace();
			}
		}
	}
}
