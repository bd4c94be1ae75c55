package com.adventnet.persistence;

/**
 * Stand-in for the maker's persistence exception: a failed read or write, or a row that is not
 * there.
 */
public class DataAccessException extends Exception {
  public DataAccessException(String message) {
    super(message);
  }

  public DataAccessException(String message, Throwable cause) {
    super(message, cause);
  }
}
