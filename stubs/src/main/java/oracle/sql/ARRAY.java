/*
 * Wraps an H2 array and passes calls to it; Oracle's ARRAY is built from an ArrayDescriptor,
 * connection and elements instead.
 */
package oracle.sql;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the Oracle ARRAY, part of the database stand-in (see
 * oracle.jdbc.driver.OracleDriver): hands on to the JDBC array of H2. As with Oracle, an array of
 * strings comes back from getArray() as a String[].
 */
public class ARRAY implements Array
{
  private final Array array;

  public ARRAY(Array array)
  {
    this.array = array;
  }

  public Object getArray() throws SQLException
  {
    return typed(array.getArray());
  }

  public Object getArray(long index, int count) throws SQLException
  {
    return typed(array.getArray(index, count));
  }

  public Object getArray(Map<String, Class<?>> map) throws SQLException
  {
    return typed(array.getArray(map));
  }

  public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException
  {
    return typed(array.getArray(index, count, map));
  }

  /**
   * Gives String[] only when every element is a string or null.
   */
  private static Object typed(Object value)
  {
    if (!(value instanceof Object[]))
      return value;
    Object[] elements = (Object[]) value;
    for (Object e : elements)
      if (e != null && !(e instanceof String))
        return value;
    return Arrays.copyOf(elements, elements.length, String[].class);
  }

  public String getBaseTypeName() throws SQLException
  {
    return array.getBaseTypeName();
  }

  public int getBaseType() throws SQLException
  {
    return array.getBaseType();
  }

  public ResultSet getResultSet() throws SQLException
  {
    return array.getResultSet();
  }

  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException
  {
    return array.getResultSet(map);
  }

  public ResultSet getResultSet(long index, int count) throws SQLException
  {
    return array.getResultSet(index, count);
  }

  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException
  {
    return array.getResultSet(index, count, map);
  }

  public void free() throws SQLException
  {
    array.free();
  }
}
