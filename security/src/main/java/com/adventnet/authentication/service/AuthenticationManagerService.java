/*
 * Publishes this service in JNDI, binds one authentication manager per security domain from a
 * configured map, and subscribes to deployment notifications that add service rows per
 * application. createService needs the JNDI name and map set first; it binds, subscribes, then
 * marks stored active sessions closed. startService sets a static warm-start flag that stops
 * pre-startup notifications from adding rows until a startup notification clears it and reloads
 * the services list. destroyService closes the JMS objects that createService opened. The
 * maintenance timer runs only between startTimer and stopTimer calls.
 */
package com.adventnet.authentication.service;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.interceptor.SecurityInterceptor;
import com.adventnet.authentication.internal.AuthConfiguration;
import com.adventnet.authentication.timer.SecurityTimer;
import com.adventnet.authentication.timer.SecurityTimerTask;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.j2ee.deployment.service.DeploymentManager;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.service.ServiceMBeanSupport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.jboss.naming.NonSerializableFactory;

/**
 * This class is used to bind for the JNDI
 */
public class AuthenticationManagerService extends ServiceMBeanSupport implements AuthenticationManagerServiceMBean, MessageListener {

    protected Logger logger = Logger.getLogger(AuthenticationManagerService.class.getName());
    private String jndiName = null;
    private String securityDomainAuthManagerMap;
    /**
     * Null until startTimer runs; stopTimer checks for null, so stopping before starting does
     * nothing.
     */
    SecurityTimer timer = null;
    /**
     * Static, so every instance shares it: startService sets it on a WARM startup mode and only a
     * cause-7 notification clears it.
     */
    private static boolean isWarmStart=false;
    private DeploymentManager deployAPI = null; 
    private Topic topic = null;
    private TopicConnectionFactory fact = null;
    private TopicConnection connection  = null;
    private TopicSession session=null;
    private TopicSubscriber subscriber = null;

    public void createService() throws Exception {

        try {
            InitialContext ctx = new InitialContext();
            // The live object is held by NonSerializableFactory; the Reference bound below carries
            // jndiName as its "nns" address, so a lookup resolves back to this instance without
            // serializing it.
            NonSerializableFactory.rebind(jndiName, this);
            StringRefAddr addr = new StringRefAddr("nns", jndiName);
            Reference ref = new Reference(this.getClass().getName(), addr, NonSerializableFactory.class.getName(), null);
            ctx.rebind(jndiName, ref);
            logger.log(Level.FINEST, "Authentication service bound in JNDI with name {0}", jndiName);
            AuthUtil.setServer();
            // Runs between the two setServer calls; a malformed map entry, or a manager that cannot
            // be made or bound, throws here and aborts createService.
            process(securityDomainAuthManagerMap);
            AuthUtil.setServer();
            registerForDeploymentNotification();
            // Runs after the subscription is live, so a notification can arrive while the session
            // rows are still being closed.
            closeAllSessions();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while create service : {0}", e);
            throw e;
        }
    }

    public void startService() throws Exception {
	logger.log(Level.FINEST, "Authentication start service invoked");
	InitialContext ctx = new InitialContext();	
        deployAPI = (DeploymentManager)ctx.lookup("DeploymentManager");
        logger.log(Level.FINEST,"DeploymentManager handle obtained is : {0}", deployAPI);
        String startUpMode = deployAPI.getStartupMode("Security","BE1");
        // Compared case-insensitively; any other mode leaves the flag as it was, and a null mode
        // would throw here.
        if(startUpMode.equalsIgnoreCase("WARM")){
            isWarmStart=true;
        }
    }

    public void destroyService() throws Exception {
      // Closes the subscriber, then the session, then the connection; all three are set only by
      // registerForDeploymentNotification during createService.
      subscriber.close();
      session.close(); 
      connection.close();
      PAM.close();
    }

    public void startTimer() {
        timer = new SecurityTimer(true);
        SecurityTimerTask task = new SecurityTimerTask();
        task.setTaskName("UserManagerTask");
        // 300000 ms is five minutes, used for both delay and period: first run five minutes after
        // scheduling, then every five minutes.
        task.setPeriod(300000);
        task.setDelay(300000);
        timer.schedule(task, task.getDelay(), task.getPeriod());
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void closeAllSessions() throws Exception {
        // The criteria filter AaaAccSession on STATUS = ACTIVE, and the AaaAccHttpSession rows are
        // fetched with them into one DataObject.
        Criteria ct = new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", Criteria.EQUAL);
        List<String> tables=new ArrayList<String>(2);
        tables.add("AaaAccSession");
        tables.add("AaaAccHttpSession"); 
        
        DataObject dobj = AuthDBUtil.getPurePersistenceLite().get(tables , ct);
        // Each pass deletes the first remaining AaaAccHttpSession row until the table is gone from
        // the DataObject; deletions are only staged here.
        while(dobj.containsTable("AaaAccHttpSession")){
            Row row = dobj.getRow("AaaAccHttpSession");
            dobj.deleteRow(row);
        }
        dobj.set("AaaAccSession", "STATUS", "CLOSED");
        // One update writes both the staged deletions and the CLOSED status.
        AuthDBUtil.getPurePersistenceLite().update(dobj);
    }

    public void onMessage(Message message) {
        logger.log(Level.FINEST,"AuthenticationManagerService - onMessage invoked");
        DeploymentNotificationInfo info = null;
        String appname=null;
        try{
            // Causes handled: 8 returns at once, 7 clears the warm flag and reloads the services
            // list, 14 adds a service unless warm, 15 is only logged, 16 always adds a service,
            // and any other is ignored.
            int cause = message.getIntProperty("cause");
            if(cause==8){
                logger.log(Level.FINEST,"server shutdown notification. hence ignored");
            return;
            }
            if(cause==7){
                isWarmStart=false;
                logger.log(Level.FINEST,"server startup notification. hence ignored");
                populateServicesList();
                return;
            }
            if(!(message instanceof ObjectMessage)){
                logger.log(Level.FINEST,"onMessage - message received in not instance of object message");
                return;
            }
            // Used only in the log message below.
            int context = message.getIntProperty("context");
            ObjectMessage mess  = ((ObjectMessage)message);
            Object obj = mess.getObject();
            if(obj==null || (!(obj instanceof DeploymentNotificationInfo))){
                logger.log(Level.FINEST,"Object is null or not an instance of DNI");
                return;
            }
            info = (DeploymentNotificationInfo) obj;
            appname = info.getApplicationName();
            logger.log(Level.FINEST,"Notification received for application : {0}" , appname);
            if(appname==null){
                logger.log(Level.FINEST,"appname is null. ignoring notification message");
                return;
            }
            logger.log(Level.FINEST,"Notification received with cause : {0} and context : {1}" ,new Object[]{new Integer(cause), new Integer(context)} );
            if(cause==14){
                logger.log(Level.FINEST, "pre_app_startup notification received for application : {0}" , appname);
                
                // Example: after a WARM startup, cause 14 for application "x" adds nothing, while
                // a cause 16 for "x" still adds its rows.
                if(!isWarmStart)
                    populateService(appname);
            }
            else if(cause==15){
                logger.log(Level.FINEST, "post_app_startup notification received for application : {0}" , appname);
            }
            else if(cause==16){
                logger.log(Level.FINEST, "populate notification received for application : {0}" , appname);
                populateService(appname);
            }
            else{
                logger.log(Level.FINEST,"ignored notification message");
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception occured while populating configurations : {0} ", e);
            // Any failure, including one from populateService, is rethrown unchecked out of the
            // listener rather than swallowed.
            throw new RuntimeException(e);
        }
    }
    
    private void populateServicesList()throws DataAccessException{
        logger.log(Level.FINEST,"Populating the sevicesList");
        // A null criteria fetches every AaaService row.
        DataObject dob = DataAccess.get("AaaService", (Criteria)null);
        // column index 2 is the service NAME
        Iterator values = dob.get("AaaService", 2);
        while(values.hasNext()){
            String serviceName = (String)values.next();
            AuthConfiguration.addToServicesList(serviceName);
        }
    }

    public void setMethodAuthorization(boolean enable) {
        // A static field, so the switch applies to every SecurityInterceptor user in this class
        // loader, not just this instance.
        SecurityInterceptor.enableMethodAuthorization = enable;
    }

    public boolean getMethodAuthorization() {
        return SecurityInterceptor.enableMethodAuthorization;
    }

    public String getName() {
        return "AuthenticationService";
    }

    public void setJndiName(String jndiName) throws NamingException {
        // Read by createService as the binding name, so it must be set before createService runs.
        this.jndiName = jndiName;
    }

    public String getJndiName() throws NamingException {
        return jndiName;
    }
    
    public void setSecurityDomainAuthManagerMap(String map){
        securityDomainAuthManagerMap = map;
    }
    
    public String getSecurityDomainAuthManagerMap(){
        return securityDomainAuthManagerMap;
    }
    
    /**
     * Expects comma-separated domain=className pairs, e.g. "a=x.A,b=y.B" binds class x.A under "a"
     * and y.B under "b". A null map binds nothing; a pair without '=' throws
     * NoSuchElementException, and a manager that cannot be made or bound throws its exception.
     */
    private void process(String str) throws Exception {
        if(str==null){
            return ;
        }

        StringTokenizer st = new StringTokenizer(str,",");
        while(st.hasMoreTokens()){
            String both = st.nextToken();
            StringTokenizer bst = new StringTokenizer(both,"=");
            String domain = bst.nextToken();
            // Only the first two '=' tokens are used: "a=x.A=z" binds x.A under "a" and drops "z".
            // Empty pairs such as ",," are skipped by the outer tokenizer.
            String mgr = bst.nextToken();
            bind(domain,mgr);
        }
    }
    
    private void bind(String domain, String mgr) throws Exception {
        logger.log(Level.FINEST,"bind called with domain : {0} and mgr : {1}" , new Object[]{domain , mgr});
        try{
            InitialContext ctx = new InitialContext();
            // Loaded through this class's own class loader and made with newInstance, so the class
            // needs an accessible no-argument constructor.
            Object obj = this.getClass().getClassLoader().loadClass(mgr).newInstance();
            NonSerializableFactory.rebind(domain, obj);
            StringRefAddr addr = new StringRefAddr("nns", domain);
            Reference ref = new Reference(obj.getClass().getName(), addr, NonSerializableFactory.class.getName(), null);
            // rebind replaces any object already bound under the domain name.
            ctx.rebind(domain, ref);
            logger.log(Level.FINEST, "Authentication Manager {0} bound in JNDI with name {1}",new Object[]{mgr,domain});
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception thrown while binding : {0}" , e);
            throw e;
        }
    }
    
    private void populateService(String appName) throws Exception {
        logger.log(Level.FINEST, "populateService invoked for applicationame : {0}" , appName);
        try{
            
            DataObject appservDO = DataAccess.constructDataObject();
            Row serviceRow = new Row("AaaService");
            serviceRow.set("NAME",appName);
            
            Row appServRow = new Row("AaaAppService");
            appServRow.set("APPLICATIONNAME",appName);
            // Copies whatever SERVICE_ID the new service row holds into the app row, linking the
            // two rows before both are added together.
            appServRow.set("SERVICE_ID", serviceRow.get("SERVICE_ID"));
            
            appservDO.addRow(serviceRow);
            appservDO.addRow(appServRow);
            
            // Both rows go in one add; the in-memory services list is updated only after the add
            // succeeds.
            DataAccess.add(appservDO);
            
            AuthConfiguration.addToServicesList(appName);
            
            logger.log(Level.FINEST, "populated appservice for applicationname : {0}" , appName );
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception caught while trying to populate service : {0}" , e.getMessage());
            // Logs only the message and rethrows unchecked, so onMessage wraps it once more.
            throw new RuntimeException(e);
        }
    }
    
    private void registerForDeploymentNotification() throws Exception {            
            InitialContext ctx = new InitialContext();
            topic = (Topic)ctx.lookup("topic/DeploymentTopic");
            fact = (TopicConnectionFactory)ctx.lookup("NotificationConnectionFactory");
            connection    = fact.createTopicConnection();
            // Not transacted: each message is acknowledged once onMessage returns.
            session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            // The selector string is passed unchanged, and the false flag means messages this
            // connection publishes are not filtered out.
            subscriber = session.createSubscriber(topic, "SYNC;", false);
            subscriber.setMessageListener(this);
            // No messages reach onMessage until the connection is started, so the listener is set
            // first.
            connection.start();
    }
}
