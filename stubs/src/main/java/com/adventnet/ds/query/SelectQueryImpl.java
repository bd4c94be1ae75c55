package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the maker's query API (see com.adventnet.persistence.Persistence). Every column of every table in the query is selected; select columns are accepted and not
 * needed.
 */
public class SelectQueryImpl implements SelectQuery {
  private final Table baseTable;
  private ArrayList joins = new ArrayList();
  private ArrayList sortColumns = new ArrayList();
  private Criteria criteria;

  public SelectQueryImpl(Table baseTable) {
    this.baseTable = baseTable;
  }

  public void addSelectColumn(Column column) {
  }

  public void addSortColumn(SortColumn sortColumn) {
    sortColumns.add(sortColumn);
  }

  public void addJoin(Join join) {
    joins.add(join);
  }

  public void setCriteria(Criteria criteria) {
    this.criteria = criteria;
  }

  public Criteria getCriteria() {
    return criteria;
  }

  public Table getBaseTable() {
    return baseTable;
  }

  public List getJoins() {
    return joins;
  }

  public List getSortColumns() {
    return sortColumns;
  }

  public Object clone() {
    try {
      SelectQueryImpl copy = (SelectQueryImpl)super.clone();
      copy.joins = (ArrayList)joins.clone();
      copy.sortColumns = (ArrayList)sortColumns.clone();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
