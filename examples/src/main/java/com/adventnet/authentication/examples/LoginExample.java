package com.adventnet.authentication.examples;

import com.adventnet.authentication.PAM;

/**
 * Logs in with a login name, password and service, prints the session id and the Credential, and
 * logs out. Arguments: login password [service, default System].
 */
public class LoginExample {
  public static void main(String[] args) throws Exception {
    String service = args.length > 2 ? args[2] : "System";
    long sessionId = PAM.authenticate(args[0], args[1], service);
    System.out.println("session id: " + sessionId);
    System.out.println("credential: " + PAM.getInstance(sessionId).getCredential());
    PAM.close(sessionId);
    System.out.println("logged out");
  }
}
