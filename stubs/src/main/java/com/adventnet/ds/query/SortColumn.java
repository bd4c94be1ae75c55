package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * Part of the stand-in for the maker's query API (see com.adventnet.persistence.Persistence). A column to sort the result by.
 */
public class SortColumn implements Serializable {
  private final Column column;
  private final boolean ascending;

  public SortColumn(Column column, boolean ascending) {
    this.column = column;
    this.ascending = ascending;
  }

  public Column getColumn() {
    return column;
  }

  public boolean isAscending() {
    return ascending;
  }
}
