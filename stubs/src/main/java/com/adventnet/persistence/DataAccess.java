package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Stand-in for the maker's static persistence API; it hands on to the one Persistence of this JVM.
 */
public class DataAccess {
  private static Persistence persistence;

  public static synchronized Persistence getPersistence() {
    if (persistence == null) {
      persistence = new Persistence();
    }
    return persistence;
  }

  public static DataObject constructDataObject() {
    return new DataObject();
  }

  /** The rows of the table where the criteria, if any, hold. */
  public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
    SelectQueryImpl query = new SelectQueryImpl(new Table(tableName));
    query.setCriteria(criteria);
    return get(query);
  }

  public static DataObject get(SelectQuery query) throws DataAccessException {
    try {
      return getPersistence().get(query);
    } catch (java.rmi.RemoteException e) {
      throw new DataAccessException(e.getMessage(), e);
    }
  }

  public static DataObject add(DataObject dataObject) throws DataAccessException {
    try {
      return getPersistence().add(dataObject);
    } catch (java.rmi.RemoteException e) {
      throw new DataAccessException(e.getMessage(), e);
    }
  }
}
