package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * Part of the stand-in for the maker's query API (see com.adventnet.persistence.Persistence). A column of a table; the name "*" stands for all columns.
 */
public class Column implements Serializable {
  private final String tableName;
  private final String columnName;

  public Column(String tableName, String columnName) {
    this.tableName = tableName;
    this.columnName = columnName;
  }

  public static Column getColumn(String tableName, String columnName) {
    return new Column(tableName, columnName);
  }

  public String getTableName() {
    return tableName;
  }

  public String getColumnName() {
    return columnName;
  }

  public String toString() {
    return tableName + "." + columnName;
  }
}
