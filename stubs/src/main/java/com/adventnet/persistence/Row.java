package com.adventnet.persistence;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the maker's persistence API (see Persistence): one row of a table.
 * A new row of a table whose key the database generates gets its key at once, so it can be read
 * and copied into other rows before the row is added.
 */
public class Row implements Serializable {
  private final String tableName;
  final Map values = new LinkedHashMap();
  /** Columns set since the row was last read or written; a new row's set columns. */
  final Set changed = new LinkedHashSet();
  boolean stored;

  public Row(String tableName) {
    this(tableName, true);
  }

  Row(String tableName, boolean generate) {
    this.tableName = tableName;
    String generated = DataAccess.getPersistence().getTableInfo(tableName).generated;
    if (generate && generated != null) {
      values.put(generated, DataAccess.getPersistence().nextId());
    }
  }

  public String getTableName() {
    return tableName;
  }

  public Object get(String columnName) {
    return values.get(columnName.toUpperCase());
  }

  public void set(String columnName, Object value) {
    values.put(columnName.toUpperCase(), value);
    changed.add(columnName.toUpperCase());
  }

  /** Whether this row holds the value of every column that was set in the other, new row. */
  boolean matches(Row other) {
    for (Object column : other.changed) {
      if (!same(values.get(column), other.values.get(column))) {
        return false;
      }
    }
    return true;
  }

  /** Equality in which numbers of different types but the same value are equal. */
  public static boolean same(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) {
      return ((Number)a).longValue() == ((Number)b).longValue();
    }
    return a == null ? b == null : a.equals(b);
  }

  public String toString() {
    return tableName + values;
  }
}
