-- The shipped data: service System with its PAM configuration, and one account to log in with,
-- login admin with password admin.
INSERT INTO AaaService (SERVICE_ID, NAME) VALUES (1, 'System');

INSERT INTO AaaPamModule (PAMMODULE_ID, CLASSNAME, TYPE) VALUES
  (1, 'com.adventnet.authentication.internal.RelationalLoginModule', 'auth'),
  (2, 'com.adventnet.authentication.internal.RelationalAccountModule', 'account'),
  (3, 'com.adventnet.authentication.internal.RelationalPasswordModule', 'password'),
  (4, 'com.adventnet.authentication.internal.RelationalSessionModule', 'session'),
  (5, 'com.adventnet.authentication.SessionAudit', 'session');
INSERT INTO AaaPamConf (SERVICE_ID, PAMMODULE_ID, CONTROL_FLAG) VALUES
  (1, 1, 'required'),
  (1, 2, 'requisite'),
  (1, 3, 'requisite'),
  (1, 4, 'requisite'),
  (1, 5, 'requisite');

INSERT INTO AaaUserStatus (USER_ID, STATUS) VALUES (1, 'ACTIVE');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1, 1, 'admin');
INSERT INTO AaaAccAdminProfile (ACCOUNTPROFILE_ID, ALLOWED_BADLOGIN) VALUES (1, 3);
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, SERVICE_ID, ACCOUNTPROFILE_ID) VALUES (1, 1, 1, 1);
INSERT INTO AaaAccountStatus (ACCOUNT_ID, STATUS, EXPIREAT, AFTEREXP_LOGIN, UPDATEDTIME)
  VALUES (1, 'ACTIVE', -1, 0, 0);
INSERT INTO AaaPasswordProfile (PASSWDPROFILE_ID, CHPASSWD_ONFL, LOGIN_AFTEREXP, UPDATE_INTERVAL)
  VALUES (1, FALSE, 3, 30);
INSERT INTO AaaPassword (PASSWORD_ID, ACCOUNT_ID, PASSWORD, SALT, ALGORITHM, PASSWDPROFILE_ID)
  VALUES (1, 1, 'e91bbe940978d79e909e9ada7c3086ef', '5f3a9c1e', 'MD5', 1);
INSERT INTO AaaPasswordStatus (PASSWORD_ID, STATUS, EXPIREAT, AFTEREXP_LOGIN, UPDATEDTIME)
  VALUES (1, 'ACTIVE', -1, 0, 0);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'Administrator');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 1);
