package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the maker's persistence API (see Persistence): rows of several tables,
 * read together, changed in memory and written back by Persistence.update.
 */
public class DataObject implements Serializable {
  /** Upper-case table name to its list of rows, in the order read or added. */
  final Map tables = new LinkedHashMap();
  final List deleted = new ArrayList();

  List rows(String tableName) {
    List rows = (List)tables.get(tableName.toUpperCase());
    return rows == null ? new ArrayList() : rows;
  }

  public boolean isEmpty() {
    for (Iterator it = tables.values().iterator(); it.hasNext();) {
      if (!((List)it.next()).isEmpty()) {
        return false;
      }
    }
    return true;
  }

  public boolean containsTable(String tableName) {
    return !rows(tableName).isEmpty();
  }

  public Iterator getRows(String tableName) {
    return new ArrayList(rows(tableName)).iterator();
  }

  public Iterator getRows(String tableName, Criteria criteria) {
    List result = new ArrayList();
    for (Iterator it = rows(tableName).iterator(); it.hasNext();) {
      Row row = (Row)it.next();
      if (criteria.matches(row)) {
        result.add(row);
      }
    }
    return result.iterator();
  }

  /** The first row of the table, or null. */
  public Row getRow(String tableName) {
    List rows = rows(tableName);
    return rows.isEmpty() ? null : (Row)rows.get(0);
  }

  public Row getFirstRow(String tableName) throws DataAccessException {
    Row row = getRow(tableName);
    if (row == null) {
      throw new DataAccessException("No row of table " + tableName);
    }
    return row;
  }

  /** The first row of the table with the values of the columns set in the given new row. */
  public Row getFirstRow(String tableName, Row condition) throws DataAccessException {
    for (Iterator it = rows(tableName).iterator(); it.hasNext();) {
      Row row = (Row)it.next();
      if (row.matches(condition)) {
        return row;
      }
    }
    throw new DataAccessException("No row of table " + tableName + " matches " + condition);
  }

  public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
    return getFirstRow(tableName).get(columnName);
  }

  /** The values of column n, counted from 1, of the table's rows. */
  public Iterator get(String tableName, int n) {
    String column = (String)DataAccess.getPersistence().getTableInfo(tableName).columns.get(n - 1);
    List result = new ArrayList();
    for (Iterator it = rows(tableName).iterator(); it.hasNext();) {
      result.add(((Row)it.next()).get(column));
    }
    return result.iterator();
  }

  public void addRow(Row row) {
    String key = row.getTableName().toUpperCase();
    if (!tables.containsKey(key)) {
      tables.put(key, new ArrayList());
    }
    ((List)tables.get(key)).add(row);
  }

  /** Takes in a row changed with Row.set; rows of this object are written by the next update. */
  public void updateRow(Row row) {
    if (!rows(row.getTableName()).contains(row)) {
      addRow(row);
    }
  }

  public void deleteRow(Row row) {
    if (rows(row.getTableName()).remove(row) && row.stored) {
      deleted.add(row);
    }
  }

  /** Sets the column in every row of the table. */
  public void set(String tableName, String columnName, Object value) {
    for (Iterator it = rows(tableName).iterator(); it.hasNext();) {
      ((Row)it.next()).set(columnName, value);
    }
  }

  public String toString() {
    return "DataObject" + tables;
  }
}
