package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the maker's query API (see com.adventnet.persistence.Persistence). Terms joined by AND; comparator 0 is "equal", the only one the callers use. It is written as
 * SQL with its values as parameters, and matched against the rows of a DataObject.
 */
public class Criteria implements Serializable {
  public static final int EQUAL = 0;

  private final List columns = new ArrayList();
  private final List values = new ArrayList();

  public Criteria(Column column, Object value, int comparator) {
    add(column, value, comparator);
  }

  private Criteria(Criteria other) {
    columns.addAll(other.columns);
    values.addAll(other.values);
  }

  public Criteria and(Column column, Object value, int comparator) {
    Criteria result = new Criteria(this);
    result.add(column, value, comparator);
    return result;
  }

  private void add(Column column, Object value, int comparator) {
    if (comparator != EQUAL) {
      throw new IllegalArgumentException("Unsupported comparator " + comparator);
    }
    columns.add(column);
    values.add(value);
  }

  /** Appends the SQL condition to sql and its values to params. */
  public void toSQL(StringBuffer sql, List params) {
    for (int i = 0; i < columns.size(); i++) {
      Column c = (Column)columns.get(i);
      sql.append(i == 0 ? "" : " AND ").append(c.getTableName()).append('.').append(c.getColumnName());
      if (values.get(i) == null) {
        sql.append(" IS NULL");
      } else {
        sql.append(" = ?");
        params.add(values.get(i));
      }
    }
  }

  /** Whether the row, of the table the terms name, meets every term. */
  public boolean matches(Row row) {
    for (int i = 0; i < columns.size(); i++) {
      Column c = (Column)columns.get(i);
      if (c.getTableName() != null && !c.getTableName().equalsIgnoreCase(row.getTableName())) {
        continue;
      }
      if (!Row.same(row.get(c.getColumnName()), values.get(i))) {
        return false;
      }
    }
    return true;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(columns).append(" = ").append(values);
    return sb.toString();
  }
}
