package com.adventnet.ds.query;

import java.util.List;

/**
 * Part of the stand-in for the maker's query API (see com.adventnet.persistence.Persistence). A select over a base table and its joins.
 */
public interface SelectQuery extends Cloneable {
  void addSelectColumn(Column column);

  void addSortColumn(SortColumn sortColumn);

  void addJoin(Join join);

  void setCriteria(Criteria criteria);

  Criteria getCriteria();

  Table getBaseTable();

  List getJoins();

  List getSortColumns();

  Object clone();
}
