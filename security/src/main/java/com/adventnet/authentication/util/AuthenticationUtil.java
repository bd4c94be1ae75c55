package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.rmi.RemoteException;
import java.util.Properties;

/**
 * Builds and stores the audit records of logins and logouts: who, to which service, from which
 * host, SUCCESS or FAILED, LOGIN or LOGOUT, and when.
 */
public class AuthenticationUtil {

  public static DataObject constructAuditRecordDO(String loginName, String service,
      String hostName, String status, String operation, Properties prop) {
    Row row = new Row("AaaAuditRecord");
    row.set("LOGIN_NAME", loginName);
    row.set("SERVICE_NAME", service);
    row.set("HOST", hostName);
    row.set("STATUS", status);
    row.set("OPERATION", operation);
    row.set("AUDIT_TIME", new Long(System.currentTimeMillis()));
    DataObject auditDO = AuthDBUtil.getPersistence().constructDataObject();
    auditDO.addRow(row);
    return auditDO;
  }

  public static DataObject constructAuditRecordDO(Credential credential, String status,
      String operation, Properties prop) {
    return constructAuditRecordDO(credential.getLoginName(), credential.getServiceName(),
        credential.getHostName(), status, operation, prop);
  }

  /**
   * Stores the audit record through the given persistence, or the module's when it is null.
   */
  public static void createAuditRecord(DataObject auditRecordDO, Persistence persistence)
      throws DataAccessException, RemoteException {
    (persistence == null ? AuthDBUtil.getPurePersistenceLite() : persistence).add(auditRecordDO);
  }
}
