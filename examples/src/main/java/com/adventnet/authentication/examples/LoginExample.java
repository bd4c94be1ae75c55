package com.adventnet.authentication.examples;

import com.adventnet.authentication.PAM;

/**
 * Logs in, prints the session id and the Credential, and logs out. Arguments: login password
 * [service, default System]; with no password (no arguments, or only a service) it logs in
 * through the default callback handler: the login dialog, or the console with
 * -Dcom.adventnet.authentication.callbackHandler=com.adventnet.authentication.PAM$ConsoleInputHandler.
 */
public class LoginExample {
  public static void main(String[] args) throws Exception {
    long sessionId;
    if (args.length < 2) {
      sessionId = PAM.authenticate(args.length == 1 ? args[0] : "System");
    } else {
      sessionId = PAM.authenticate(args[0], args[1], args.length > 2 ? args[2] : "System");
    }
    System.out.println("session id: " + sessionId);
    System.out.println("credential: " + PAM.getInstance(sessionId).getCredential());
    PAM.close(sessionId);
    System.out.println("logged out");
  }
}
