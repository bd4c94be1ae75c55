package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.catalina.Request;

import org.jboss.naming.NonSerializableFactory;
import org.jnp.interfaces.NamingContext;
import org.jnp.server.NamingServer;

/**
 * Stand-in for the application server's part: JBoss's own naming in this JVM, JMS from an
 * embedded ActiveMQ broker with the notification service's names bound, a plain EJB
 * container that gives a home whose create() backs the remote interface with a new bean, and
 * Tomcat's request as the web container hands it to a valve.
 */
public class Host {
  private static boolean naming = false;
  private static BrokerService broker = null;

  /** Starts the in-VM naming and makes it the default InitialContext. */
  public static synchronized void startNaming() throws NamingException {
    if (naming) {
      return;
    }
    System.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
    System.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
    NamingContext.setLocal(new NamingServer());
    naming = true;
  }

  /**
   * Starts the naming and an embedded, not persistent broker, and binds the connection factories
   * NotificationConnectionFactory and XANotificationConnectionFactory and the topics
   * topic/DeploymentTopic and topic/UserManagementTopic.
   */
  public static synchronized void startMessaging() throws Exception {
    startNaming();
    if (broker != null) {
      return;
    }
    broker = new BrokerService();
    broker.setBrokerName("security");
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.start();
    NotificationConnectionFactory factory =
        new NotificationConnectionFactory("vm://security?create=false");
    bind("NotificationConnectionFactory", factory);
    bind("XANotificationConnectionFactory", factory);
    bind("topic/DeploymentTopic", new ActiveMQTopic("DeploymentTopic"));
    bind("topic/UserManagementTopic", new ActiveMQTopic("UserManagementTopic"));
  }

  /** Binds the object under the name, creating its sub-contexts; a lookup gives the live object. */
  public static void bind(String name, Object object) throws NamingException {
    NonSerializableFactory.rebind(new CompositeName(name), object, true);
  }

  /**
   * A home of the home interface whose create() returns its remote interface backed by a new
   * bean: each call goes to the bean's method of the same name, and remove() ends the bean with
   * ejbRemove.
   */
  public static Object ejbHome(final Class homeInterface, final Class beanClass) {
    final ClassLoader loader = homeInterface.getClassLoader();
    return Proxy.newProxyInstance(loader, new Class[]{homeInterface}, new InvocationHandler() {
      public Object invoke(Object home, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
          return call(this, method, args);
        }
        if (!method.getName().equals("create")) {
          throw new UnsupportedOperationException(method.getName());
        }
        final Object bean = beanClass.getConstructor().newInstance();
        call(bean, beanClass.getMethod("ejbCreate"), null);
        return Proxy.newProxyInstance(loader, new Class[]{method.getReturnType()},
            new InvocationHandler() {
              public Object invoke(Object remote, Method m, Object[] a) throws Throwable {
                String name = m.getName().equals("remove") ? "ejbRemove" : m.getName();
                return call(bean, beanClass.getMethod(name, m.getParameterTypes()), a);
              }
            });
      }
    });
  }

  /** Tomcat's request around the servlet request, with the notes the container set on it. */
  public static Request catalinaRequest(final HttpServletRequest request, final Map notes) {
    return (Request)Proxy.newProxyInstance(Request.class.getClassLoader(),
        new Class[]{Request.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("getRequest")) {
              return request;
            } else if (method.getName().equals("getNote")) {
              return notes.get(args[0]);
            }
            throw new UnsupportedOperationException(method.getName());
          }
        });
  }

  private static Object call(Object target, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
