package com.caltarix.cascade.util;

import com.caltarix.cascade.util.accesor.impl.ColumnTypeImpl;
import com.caltarix.cascade.util.accesor.impl.RowTypeImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

public class TransferObjectImpl implements TransferObject {

  private ArrayList rs = new ArrayList();

  public class ColumnObject {
    private String ColumnName;
    private String ColumnValue;

    public ColumnObject() {
      ColumnName = "";
      ColumnValue = "";
    }

    public ColumnObject(String cn, String cv) {
      ColumnName = cn;
      ColumnValue = cv;
    }

    /**
     * Return the name of the column
     * @return java.lang.String
     */

    public String getColumnName() {
      return ColumnName;
    }

    /**
     * Return the value of the column
     * @return java.lang.String
     */

    public String getColumnValue() {
      return ColumnValue;
    }

  }

  public class RowObject {
    private String RowKey;
    private java.util.ArrayList columnList = new java.util.ArrayList();

    public RowObject() {
      RowKey = "";
    }

    public RowObject(String rowKeyName) {
      RowKey = rowKeyName;
    }

    public void addColumn(String ColumnName, String ColumnValue) {
      ColumnObject co = new ColumnObject(ColumnName, ColumnValue);
      columnList.add(co);
    }

    public void setRowKey(String rk) {
      RowKey = rk;
    }

    public String getRowKey() {
      return RowKey;
    }

    public java.util.ArrayList getColumnList() {
      return columnList;
    }

    public ColumnObject getColumn(int index) {
      return (ColumnObject)columnList.get(index);
    }

  }

  /**
   * @param RowKey
   */
  public Object createRowObject(String RowKey) {
    // The new row is not added to this object; call addRowObject for that.
    RowObject ro = new RowObject(RowKey);
    return ro;
  }

  /**
   * @param index
   */
  public Object getRowObject(int index) {
    // The key finders store RowObject rows, the column finders the bound RowTypeImpl rows.
    return rs.get(index);
  }

  /**
   *
   * @return the columns of the first row.
   */
  public Map getColumnsMap() {
    // With no rows the result is an empty map. Otherwise the result is the first row's columns,
    // sorted by name.
    Map colMap = new TreeMap();

    if (size() > 0) {
      return getColumnsMap(0);
    }

    return colMap;
  }

  /**
   *
   * @return the columns of the first row.
   */
  public List getColumnsObjectList() {

    if (size() > 0) {
      RowTypeImpl row = (RowTypeImpl)rs.get(0);
      return row.getColumns();
    }

    return new ArrayList();
  }

  /**
   *
   * @param index the index into the result rows
   * @return the column names mapped to their values; of columns sharing
   *         a value only one is kept
   */
  public Map getColumnsMapSortByValue(int index) {
    // Values become keys, so columns sharing a value keep only the last name. For example, x="b",
    // y="a", z="b" gives {y=a, z=b}.
    Map valueAsKeyMap = new TreeMap();

    TransferObjectImpl.RowObject ro = (TransferObjectImpl.RowObject)getRowObject(index);

    for (int i = 0; i < ro.getColumnList().size(); i++) {
      valueAsKeyMap.put(ro.getColumn(i).getColumnValue(), ro.getColumn(i)
          .getColumnName());
    }

    Map colMap = new HashMap();

    for (Iterator it = valueAsKeyMap.keySet().iterator(); it.hasNext();) {
      Object key = it.next();

      colMap.put(valueAsKeyMap.get(key), key);
    }

    return colMap;
  }

  /**
   *
   * @param index the row index
   * @return concatenated string of the column names, ordered by column value.
   */
  public StringBuffer getConcatenatedNamesSortByValue(int index) {
    // Names are joined in ascending order of their values. For example, x="2", y="1" gives "yx". A
    // name whose value repeats a later column's value is dropped.
    Map valueAsKeyMap = new TreeMap();
    StringBuffer sb = new StringBuffer();

    TransferObjectImpl.RowObject ro = (TransferObjectImpl.RowObject)getRowObject(index);

    for (int i = 0; i < ro.getColumnList().size(); i++) {
      valueAsKeyMap.put(ro.getColumn(i).getColumnValue(), ro.getColumn(i)
          .getColumnName());
    }

    for (Iterator it = valueAsKeyMap.keySet().iterator(); it.hasNext();) {
      Object key = it.next();
      sb.append((String)valueAsKeyMap.get(key));
    }

    return sb;
  }

  public int size() {
    return rs.size();
  }

  /**
   *
   * @param index  row number
   * @return a string containing the value columns by name
   *         sorted in ascending order.
   */

  public StringBuffer getConcatenatedValuesSortByName(int index) {
    // Values are joined in ascending order of column name. Of columns with the same name, only the
    // last value is kept.
    Map valueAsKeyMap = new TreeMap();
    StringBuffer sb = new StringBuffer();

    TransferObjectImpl.RowObject ro = (TransferObjectImpl.RowObject)getRowObject(index);

    for (int i = 0; i < ro.getColumnList().size(); i++) {
      valueAsKeyMap.put(ro.getColumn(i).getColumnName(), ro.getColumn(i)
          .getColumnValue());
    }

    for (Iterator it = valueAsKeyMap.keySet().iterator(); it.hasNext();) {
      Object key = it.next();
      sb.append((String)valueAsKeyMap.get(key));
    }

    return sb;
  }

  public StringBuffer getConcatenatedValuesSortByValue(int index) {
    StringBuffer sb = new StringBuffer();
    RowTypeImpl ro = (RowTypeImpl)getRowObject(index);

    List list = new ArrayList();

    for (int i = 0; i < ro.getColumns().size(); i++) {
      ColumnTypeImpl column = (ColumnTypeImpl)ro.getColumns().get(i);
        list.add(column.getValue());
    }

    // Values are sorted in natural String order, and duplicates are kept.
    Collections.sort(list);

    for (ListIterator lt = list.listIterator(); lt.hasNext();) {
      sb.append((String)lt.next());
    }

    return sb;
  }

  public StringBuffer getConcatenatedNamesSortByName(int index) {
    StringBuffer sb = new StringBuffer();
    RowTypeImpl ro = (RowTypeImpl)getRowObject(index);
    List list = new ArrayList();

    for (int i = 0; i < ro.getColumns().size(); i++) {
      ColumnTypeImpl column = (ColumnTypeImpl)ro.getColumns().get(i);
     list.add(column.getName());
    }
    Collections.sort(list);
    for (ListIterator lt = list.listIterator(); lt.hasNext();) {
      sb.append((String)lt.next());
    }
    return sb;
  }

  /**
   * @param RowObjectIndex
   */
  public Map getColumnsMap(int RowObjectIndex) {
    // Keys are sorted by column name. Of repeated names, the last value wins.
    Map colMap = new TreeMap();

    RowTypeImpl ro = (RowTypeImpl)getRowObject(RowObjectIndex);

    for (int i = 0; i < ro.getColumns().size(); i++) {
      colMap.put(((ColumnTypeImpl)ro.getColumns().get(i)).getName(),
          ((ColumnTypeImpl)ro.getColumns().get(i)).getValue());
    }

    return colMap;
  }

  /**
   * Remove an Object from the list of rows in the object
   */
  public Object removeRowObject(int index) {
    // Later rows shift down by one index.
    Object objToRemove = rs.remove(index);
    return objToRemove;
  }

  /**
   * Set the given row object at given index location
   */
  public Object setRowObject(int index, Object element) {
    // Returns the row that was replaced.
    return rs.set(index, element);
  }

  /**
   * Add the row object in sequential order.
   */
  public void addRowObject(Object element) {
    rs.add(element);
  }

}
