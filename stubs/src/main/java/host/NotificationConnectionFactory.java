/*
 * Each create call builds a new ActiveMQ factory for the stored broker URL. Topic connections come
 * back behind a proxy that also wraps every topic session they create, so a three-argument
 * createSubscriber has its selector rewritten before ActiveMQ sees it, and "SYNC;" alone becomes
 * no selector. JMSContext calls go to ActiveMQ unwrapped, so their selectors pass on unchanged.
 */
package host;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Stand-in for the maker's notification connection factories (NotificationConnectionFactory,
 * XANotificationConnectionFactory): hands on to an ActiveMQ broker. A subscriber's selector may
 * start with the delivery mode "SYNC;", which is taken off and the rest passed on as the selector;
 * ObjectMessages of the module's classes (com.adventnet) are let through.
 */
public class NotificationConnectionFactory implements TopicConnectionFactory, Serializable {
  private final String brokerURL;

  public NotificationConnectionFactory(String brokerURL) {
    this.brokerURL = brokerURL;
  }

  private ActiveMQConnectionFactory factory() {
    ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerURL);
    factory.setTrustedPackages(Arrays.asList(new String[]{"java.lang", "java.util", "com.adventnet"}));
    return factory;
  }

  public TopicConnection createTopicConnection() throws JMSException {
    return (TopicConnection)wrap(factory().createTopicConnection(), TopicConnection.class);
  }

  public TopicConnection createTopicConnection(String user, String password) throws JMSException {
    return (TopicConnection)wrap(factory().createTopicConnection(user, password),
        TopicConnection.class);
  }

  public Connection createConnection() throws JMSException {
    return createTopicConnection();
  }

  public Connection createConnection(String user, String password) throws JMSException {
    return createTopicConnection(user, password);
  }

  public JMSContext createContext() {
    return factory().createContext();
  }

  public JMSContext createContext(String user, String password) {
    return factory().createContext(user, password);
  }

  public JMSContext createContext(String user, String password, int sessionMode) {
    return factory().createContext(user, password, sessionMode);
  }

  public JMSContext createContext(int sessionMode) {
    return factory().createContext(sessionMode);
  }

  /** The target behind its interface; topic sessions are wrapped in turn and take the selector. */
  private static Object wrap(final Object target, Class type) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("createSubscriber") && args.length == 3) {
          String selector = (String)args[1];
          if (selector != null && selector.startsWith("SYNC;")) {
            selector = selector.substring("SYNC;".length()).trim();
            args[1] = selector.length() == 0 ? null : selector;
          }
        }
        try {
          Object result = method.invoke(target, args);
          return method.getName().equals("createTopicSession")
              ? wrap(result, TopicSession.class) : result;
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
      }
    });
  }
}
