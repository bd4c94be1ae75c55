package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jboss.security.SecurityAssociation;

/**
 * Keeps the current user's Credential where the application server keeps the caller's
 * credential, JBoss's SecurityAssociation, and converts passwords to bytes and digests to strings.
 * On a client the JVM has one Credential; once setServer() is called, each thread has its own.
 */
public class AuthUtil {
  public static void setServer() {
    SecurityAssociation.setServer();
  }

  public static Credential getUserCredential() {
    Object credential = SecurityAssociation.getCredential();
    return credential instanceof Credential ? (Credential)credential : null;
  }

  public static void setUserCredential(Credential credential) {
    SecurityAssociation.setCredential(credential);
  }

  /** Removes the Credential of the current thread, or the client's. */
  public static void flushCredentials() {
    SecurityAssociation.setCredential(null);
  }

  public static byte[] getBytes(String value) {
    try {
      return value.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The lower-case hex form of the bytes, the form in which passwords are stored. */
  public static String convertToString(byte[] bytes) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
      sb.append(Character.forDigit(bytes[i] & 0xf, 16));
    }
    return sb.toString();
  }

  public static String getHostAddress() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      return InetAddress.getLoopbackAddress().getHostAddress();
    }
  }
}
