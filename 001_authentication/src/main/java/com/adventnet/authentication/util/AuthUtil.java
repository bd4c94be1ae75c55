package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Keeps the current user's Credential, and converts passwords to bytes and digests to strings.
 * On a client the JVM has one Credential; once setServer() is called, each thread has its own.
 */
public class AuthUtil {
  private static boolean server = false;
  private static Credential clientCredential = null;
  private static ThreadLocal threadCredential = new ThreadLocal();

  public static void setServer() {
    server = true;
  }

  public static Credential getUserCredential() {
    return server ? (Credential)threadCredential.get() : clientCredential;
  }

  public static void setUserCredential(Credential credential) {
    if (server) {
      threadCredential.set(credential);
    } else {
      clientCredential = credential;
    }
  }

  /** Removes the Credential of the current thread, or the client's. */
  public static void flushCredentials() {
    if (server) {
      threadCredential.remove();
    } else {
      clientCredential = null;
    }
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
