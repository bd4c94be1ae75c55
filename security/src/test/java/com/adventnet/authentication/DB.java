package com.adventnet.authentication;

import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Test helper: SQL on the module's database, and accounts made for a test. */
public class DB {
  static Connection connection;

  static synchronized Connection connection() throws SQLException {
    if (connection == null) {
      DataAccess.getPersistence(); // creates the tables and the shipped data
      connection = DriverManager.getConnection("jdbc:h2:mem:security");
    }
    return connection;
  }

  public static int update(String sql, Object... params) throws SQLException {
    try (PreparedStatement ps = prepare(sql, params)) {
      return ps.executeUpdate();
    }
  }

  /** The first column of the first row, or null. */
  public static Object value(String sql, Object... params) throws SQLException {
    try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
      return rs.next() ? rs.getObject(1) : null;
    }
  }

  private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
    PreparedStatement ps = connection().prepareStatement(sql);
    for (int i = 0; i < params.length; i++) {
      ps.setObject(i + 1, params[i]);
    }
    return ps;
  }

  /**
   * Adds an account for the service, with its own account and password profiles, and the
   * password; the login (and user) is added unless it exists. Returns the account id, which is
   * also the id of the password, the profiles and a new login.
   */
  public static long account(String login, String password, String service) throws SQLException {
    long id = ((Number)value("VALUES NEXT VALUE FOR GENERATED_ID")).longValue();
    Object serviceId = value("SELECT SERVICE_ID FROM AaaService WHERE NAME = ?", service);
    Object loginId = value("SELECT LOGIN_ID FROM AaaLogin WHERE NAME = ?", login);
    if (loginId == null) {
      loginId = id;
      update("INSERT INTO AaaUserStatus VALUES (?, 'ACTIVE')", id);
      update("INSERT INTO AaaLogin VALUES (?, ?, ?)", id, id, login);
    }
    update("INSERT INTO AaaAccAdminProfile VALUES (?, 3)", id);
    update("INSERT INTO AaaAccount VALUES (?, ?, ?, ?)", id, loginId, serviceId, id);
    update("INSERT INTO AaaAccountStatus VALUES (?, 'ACTIVE', -1, 0, 0)", id);
    update("INSERT INTO AaaPasswordProfile VALUES (?, FALSE, 1, 30)", id);
    update("INSERT INTO AaaPassword VALUES (?, ?, ?, 'salt', 'MD5', ?)", id, id,
        md5(password + "salt"), id);
    update("INSERT INTO AaaPasswordStatus VALUES (?, 'ACTIVE', -1, 0, 0)", id);
    return id;
  }

  static String md5(String text) {
    try {
      byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
