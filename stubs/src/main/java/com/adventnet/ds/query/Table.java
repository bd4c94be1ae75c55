package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * Part of the stand-in for the maker's query API (see com.adventnet.persistence.Persistence). A table of the query.
 */
public class Table implements Serializable {
  private final String tableName;

  public Table(String tableName) {
    this.tableName = tableName;
  }

  public String getTableName() {
    return tableName;
  }
}
