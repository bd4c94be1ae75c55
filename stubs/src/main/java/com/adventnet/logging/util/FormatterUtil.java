package com.adventnet.logging.util;

import java.text.MessageFormat;

/**
 * Stand-in for the maker's logging utility: formats a log message with java.text.MessageFormat.
 */
public class FormatterUtil {
  public static String formatLogMsg(String pattern, Object[] args) {
    return MessageFormat.format(pattern, args);
  }
}
