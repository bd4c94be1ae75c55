package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * Part of the stand-in for the maker's query API (see com.adventnet.persistence.Persistence). Joins a table already in the query to another one on pairs of columns; type 2 is an inner
 * join, 1 a left join.
 */
public class Join implements Serializable {
  public static final int LEFT_JOIN = 1;
  public static final int INNER_JOIN = 2;

  private final String baseTable;
  private final String referencedTable;
  private final String[] baseColumns;
  private final String[] referencedColumns;
  private final int joinType;

  public Join(String baseTable, String referencedTable, String[] baseColumns,
      String[] referencedColumns, int joinType) {
    if (joinType != LEFT_JOIN && joinType != INNER_JOIN) {
      throw new IllegalArgumentException("Unknown join type " + joinType);
    }
    this.baseTable = baseTable;
    this.referencedTable = referencedTable;
    this.baseColumns = baseColumns;
    this.referencedColumns = referencedColumns;
    this.joinType = joinType;
  }

  public Join(Table baseTable, Table referencedTable, String[] baseColumns,
      String[] referencedColumns, int joinType) {
    this(baseTable.getTableName(), referencedTable.getTableName(), baseColumns, referencedColumns,
        joinType);
  }

  public String getBaseTableName() {
    return baseTable;
  }

  public String getReferencedTableName() {
    return referencedTable;
  }

  public String[] getBaseColumns() {
    return baseColumns;
  }

  public String[] getReferencedColumns() {
    return referencedColumns;
  }

  public int getJoinType() {
    return joinType;
  }
}
