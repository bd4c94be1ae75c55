package com.adventnet.authentication.examples;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.ejb.ChallengeResponseLoginRemoteHome;
import com.adventnet.authentication.ejb.internal.ChallengeResponseLoginBean;
import com.adventnet.authentication.interceptor.ClientPrincipalAssociator;
import com.adventnet.authentication.internal.JaasAuthenticationManager;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.security.Principal;
import java.util.Collections;

import host.Host;

import org.jboss.invocation.Invocation;
import org.jboss.proxy.Interceptor;
import org.jboss.security.SecurityAssociation;
import org.jboss.security.SimplePrincipal;

/**
 * Does the application server's part for a challenge-response login: starts the in-VM naming,
 * binds the ChallengeResponseLogin home, makes ChallengeResponseLoginModule the auth module of
 * service System, logs in, makes one call through ClientPrincipalAssociator, and takes the call's
 * caller on the server's thread, where JaasAuthenticationManager answers for its roles.
 * Arguments: login password (default admin admin).
 */
public class ChallengeResponseExample {
  public static void main(String[] args) throws Throwable {
    AuthUtil.setServer();
    Host.startNaming();
    Host.bind("ChallengeResponseLogin",
        Host.ejbHome(ChallengeResponseLoginRemoteHome.class, ChallengeResponseLoginBean.class));
    DataObject auth = DataAccess.get("AaaPamModule",
        new Criteria(new Column("AaaPamModule", "TYPE"), "auth", 0));
    auth.set("AaaPamModule", "CLASSNAME",
        "com.adventnet.authentication.internal.ChallengeResponseLoginModule");
    DataAccess.getPersistence().update(auth);

    long sessionId = PAM.authenticate(args.length > 1 ? args[0] : "admin",
        args.length > 1 ? args[1] : "admin", "System");
    System.out.println("session id: " + sessionId);

    ClientPrincipalAssociator associator = new ClientPrincipalAssociator();
    associator.setNext(new Interceptor() {
      public Object invoke(Invocation invocation) {
        return "called as " + invocation.getPrincipal() + " with " + invocation.getCredential();
      }
    });
    final Invocation invocation = new Invocation();
    System.out.println(associator.invoke(invocation));

    // The server's part, as JBoss's SecurityInterceptor does it on the thread that runs the call.
    Thread server = new Thread() {
      public void run() {
        SecurityAssociation.setPrincipal(invocation.getPrincipal());
        SecurityAssociation.setCredential(invocation.getCredential());
        JaasAuthenticationManager manager = new JaasAuthenticationManager();
        Principal caller = invocation.getPrincipal();
        System.out.println("on the server, roles of " + caller + ": " + manager.getUserRoles(caller));
        String[] roles = {"Administrator", "Guest"};
        for (int i = 0; i < roles.length; i++) {
          SimplePrincipal role = new SimplePrincipal(roles[i]);
          System.out.println("has role " + role + ": " + manager.doesUserHaveRole(caller, role)
              + ", in a set: " + manager.doesUserHaveRole(caller, Collections.singleton(role)));
        }
      }
    };
    server.start();
    server.join();
    PAM.close(sessionId);
  }
}
