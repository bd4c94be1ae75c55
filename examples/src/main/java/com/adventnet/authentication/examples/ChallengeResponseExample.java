package com.adventnet.authentication.examples;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.ejb.ChallengeResponseLoginRemoteHome;
import com.adventnet.authentication.ejb.internal.ChallengeResponseLoginBean;
import com.adventnet.authentication.interceptor.ClientPrincipalAssociator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import host.Host;

import org.jboss.invocation.Invocation;
import org.jboss.proxy.Interceptor;

/**
 * Does the application server's part for a challenge-response login: starts the in-VM naming,
 * binds the ChallengeResponseLogin home, makes ChallengeResponseLoginModule the auth module of
 * service System, logs in, and makes one call through ClientPrincipalAssociator.
 * Arguments: login password (default admin admin).
 */
public class ChallengeResponseExample {
  public static void main(String[] args) throws Throwable {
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
    System.out.println(associator.invoke(new Invocation()));
    PAM.close(sessionId);
  }
}
