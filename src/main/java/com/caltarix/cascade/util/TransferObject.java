package com.caltarix.cascade.util;

import java.util.Map;

/**
 * Rows of named string columns. Rows are passed as Object, so the row type is up to the
 * implementation.
 */
public interface TransferObject {

  public interface RowObject {

    /**
     *
     * @param name
     * @param value
     */
    public void addColumn(String name, String value);

    /**
     *
     * @param name
     */
    public void setRowKey(String name);

    public String getRowKey();

    public ColumnObject getColumn(int columnIndex);
  }

  public interface ColumnObject {

    /**
     * Return the name of the column
     * @return java.lang.String
     */

    public String getColumnName();

    /**
     * Return the value of the column
     * @return java.lang.String
     */

    public String getColumnValue();

  }

  /**
   *
   * @param RowKey
   */
  public Object createRowObject(String RowKey);

  /**
   *
   * @param rowObjectIndex
   */
  public Object getRowObject(int rowObjectIndex);

  /**
   *
   * @return the columns of the first row.
   */
  public Map getColumnsMap();

  /**
   *
   * @param rowObjectIndex
   */
  public Map getColumnsMap(int rowObjectIndex);

  /**
   * Remove an Object from the list of rows in the object
   */
  public Object removeRowObject(int index);

  /**
   * Set the given row object at index location
   */
  public Object setRowObject(int index, Object rowObject);

  /**
   * Set the given row object in sequential order
   */
  public void addRowObject(Object rowObject);

}
