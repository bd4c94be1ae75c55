package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAMException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads and writes the module's tables: user accounts, the services of web applications and the
 * PAM sessions opened under a web single-sign-on id.
 */
public class AuthDBUtil {
  public static Persistence getPersistence() {
    return DataAccess.getPersistence();
  }

  public static Persistence getPurePersistenceLite() {
    return DataAccess.getPersistence();
  }

  public static Persistence getPureCachedPersistence() {
    return DataAccess.getPersistence();
  }

  /**
   * The account of the login for the service (System when null), with its service, login, status,
   * password, profiles, bad-login counts and roles; an empty DataObject when there is none.
   */
  public static DataObject getAccountDO(String loginName, String service)
      throws DataAccessException {
    SelectQuery query = new SelectQueryImpl(new Table("AaaLogin"));
    join(query, "AaaLogin", "AaaAccount", "LOGIN_ID", Join.INNER_JOIN);
    join(query, "AaaAccount", "AaaService", "SERVICE_ID", Join.INNER_JOIN);
    join(query, "AaaLogin", "AaaUserStatus", "USER_ID", Join.LEFT_JOIN);
    join(query, "AaaAccount", "AaaAccountStatus", "ACCOUNT_ID", Join.LEFT_JOIN);
    join(query, "AaaAccount", "AaaAccAdminProfile", "ACCOUNTPROFILE_ID", Join.LEFT_JOIN);
    join(query, "AaaAccount", "AaaPassword", "ACCOUNT_ID", Join.LEFT_JOIN);
    join(query, "AaaPassword", "AaaPasswordStatus", "PASSWORD_ID", Join.LEFT_JOIN);
    join(query, "AaaPassword", "AaaPasswordProfile", "PASSWDPROFILE_ID", Join.LEFT_JOIN);
    join(query, "AaaAccount", "AaaAccBadLoginStatus", "ACCOUNT_ID", Join.LEFT_JOIN);
    join(query, "AaaAccount", "AaaAuthorizedRole", "ACCOUNT_ID", Join.LEFT_JOIN);
    join(query, "AaaAuthorizedRole", "AaaRole", "ROLE_ID", Join.LEFT_JOIN);
    query.setCriteria(new Criteria(new Column("AaaLogin", "NAME"), loginName, Criteria.EQUAL).and(
        new Column("AaaService", "NAME"), service == null ? "System" : service, Criteria.EQUAL));
    return DataAccess.get(query);
  }

  /** The Credential of the account that the DataObject holds. */
  public static Credential constructCredential(DataObject accountDO, String hostName,
      Properties prop) throws DataAccessException {
    Credential credential = new Credential();
    credential.setLoginName((String)accountDO.getFirstValue("AaaLogin", "NAME"));
    credential.setServiceName((String)accountDO.getFirstValue("AaaService", "NAME"));
    credential.setAccountId(((Long)accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID")).longValue());
    List roles = new ArrayList();
    for (Iterator it = accountDO.getRows("AaaRole"); it.hasNext();) {
      roles.add(((Row)it.next()).get("NAME"));
    }
    credential.setRoles((String[])roles.toArray(new String[0]));
    credential.setHostName(hostName);
    if (prop != null) {
      credential.setProperties(prop);
    }
    return credential;
  }

  /** The service of the web application at the context path, or null. */
  public static String getServiceNameForContext(String contextPath) {
    String appName = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
    SelectQuery query = new SelectQueryImpl(new Table("AaaAppService"));
    join(query, "AaaAppService", "AaaService", "SERVICE_ID", Join.INNER_JOIN);
    query.setCriteria(new Criteria(new Column("AaaAppService", "APPLICATIONNAME"), appName,
        Criteria.EQUAL));
    try {
      DataObject serviceDO = DataAccess.get(query);
      return serviceDO.containsTable("AaaService")
          ? (String)serviceDO.getFirstValue("AaaService", "NAME") : null;
    } catch (DataAccessException dae) {
      throw new IllegalStateException("Unable to fetch the service of context " + contextPath, dae);
    }
  }

  /** Records that the PAM session was opened under the web single-sign-on id. */
  public static void mapAccSessionIdtoJSessionIdSso(String ssoId, long sessionId)
      throws PAMException {
    Row row = new Row("AaaAccHttpSession");
    row.set("SESSION_ID", new Long(sessionId));
    row.set("SSO_ID", ssoId);
    DataObject httpSessionDO = getPersistence().constructDataObject();
    httpSessionDO.addRow(row);
    try {
      getPurePersistenceLite().add(httpSessionDO);
    } catch (Exception e) {
      throw new PAMException("Unable to record the session for the single-sign-on id", e);
    }
  }

  /** The PAM sessions recorded under the web single-sign-on id. */
  public static Long[] getSessionIds(String ssoId) throws PAMException {
    List ids = new ArrayList();
    try {
      Iterator it = DataAccess.get("AaaAccHttpSession",
          new Criteria(new Column("AaaAccHttpSession", "SSO_ID"), ssoId, Criteria.EQUAL))
          .get("AaaAccHttpSession", 1);
      while (it.hasNext()) {
        ids.add(it.next());
      }
    } catch (DataAccessException dae) {
      throw new PAMException("Unable to fetch the sessions of the single-sign-on id", dae);
    }
    return (Long[])ids.toArray(new Long[0]);
  }

  /**
   * False when an ACTIVE session recorded under the single-sign-on id already belongs to an
   * account of the service (System when null).
   */
  public static boolean isValidationReq(String ssoId, String service) throws PAMException {
    try {
      return !getActiveSessionDO(ssoId, service).containsTable("AaaAccSession");
    } catch (DataAccessException dae) {
      throw new PAMException("Unable to fetch the sessions of the single-sign-on id", dae);
    }
  }

  /**
   * The Credential of the ACTIVE session recorded under the single-sign-on id for the service of
   * the context (System when it has none), or an empty Credential.
   */
  public static Credential constructCredential(String contextPath, String ssoId,
      HttpServletRequest request) {
    try {
      DataObject sessionDO = getActiveSessionDO(ssoId, getServiceNameForContext(contextPath));
      if (!sessionDO.containsTable("AaaAccSession")) {
        return new Credential();
      }
      Row session = sessionDO.getFirstRow("AaaAccSession");
      Properties prop = new Properties();
      if (request != null) {
        prop.put("request", request);
      }
      Credential credential = constructCredential(getAccountDO(
          (String)sessionDO.getFirstValue("AaaLogin", "NAME"),
          (String)sessionDO.getFirstValue("AaaService", "NAME")),
          (String)session.get("USER_HOST"), prop);
      credential.setSessionId(((Long)session.get("SESSION_ID")).longValue());
      return credential;
    } catch (DataAccessException dae) {
      throw new IllegalStateException("Unable to construct the credential for " + ssoId, dae);
    }
  }

  /**
   * The ACTIVE sessions recorded under the single-sign-on id for accounts of the service (System
   * when null), with their accounts, logins and service.
   */
  private static DataObject getActiveSessionDO(String ssoId, String service)
      throws DataAccessException {
    SelectQuery query = new SelectQueryImpl(new Table("AaaAccHttpSession"));
    join(query, "AaaAccHttpSession", "AaaAccSession", "SESSION_ID", Join.INNER_JOIN);
    join(query, "AaaAccSession", "AaaAccount", "ACCOUNT_ID", Join.INNER_JOIN);
    join(query, "AaaAccount", "AaaLogin", "LOGIN_ID", Join.INNER_JOIN);
    join(query, "AaaAccount", "AaaService", "SERVICE_ID", Join.INNER_JOIN);
    query.setCriteria(new Criteria(new Column("AaaAccHttpSession", "SSO_ID"), ssoId, Criteria.EQUAL)
        .and(new Column("AaaAccSession", "STATUS"), "ACTIVE", Criteria.EQUAL)
        .and(new Column("AaaService", "NAME"), service == null ? "System" : service,
            Criteria.EQUAL));
    return DataAccess.get(query);
  }

  private static void join(SelectQuery query, String table, String referenced, String column,
      int type) {
    query.addJoin(new Join(table, referenced, new String[]{column}, new String[]{column}, type));
  }
}
