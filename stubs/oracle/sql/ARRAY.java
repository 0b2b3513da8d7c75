/*
 * Stand-in for the database driver's oracle.sql.ARRAY (not the vendor's code): a collection value.
 * Number elements (double[], int[], long[], Number[]) come back from getArray() as BigDecimal[],
 * null entries kept; other elements come back as given.
 */
package oracle.sql;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Map;

public class ARRAY implements java.sql.Array
{
  private final String m_typeName;
  private final Object m_elements;

  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements)
  {
    m_typeName = descriptor.getName();
    m_elements = toNumbers(elements);
  }

  // number elements become BigDecimal[], as the driver gives NUMBER elements back
  private static Object toNumbers(Object elements)
  {
    if (elements == null || !elements.getClass().isArray())
      return elements;
    Class<?> type = elements.getClass().getComponentType();
    if (!type.isPrimitive() && !Number.class.isAssignableFrom(type))
      return elements;
    BigDecimal[] numbers = new BigDecimal[Array.getLength(elements)];
    for (int i = 0; i < numbers.length; i++)
    {
      Object e = Array.get(elements, i);
      if (e instanceof BigDecimal)
        numbers[i] = (BigDecimal) e;
      else if (e instanceof Double || e instanceof Float)
        numbers[i] = BigDecimal.valueOf(((Number) e).doubleValue());
      else if (e != null)
        numbers[i] = BigDecimal.valueOf(((Number) e).longValue());
    }
    return numbers;
  }

  public String getSQLTypeName()
  {
    return m_typeName;
  }

  public String getBaseTypeName()
  {
    return m_typeName;
  }

  public int getBaseType()
  {
    return m_elements instanceof BigDecimal[] ? Types.NUMERIC : Types.STRUCT;
  }

  public Object getArray()
  {
    return m_elements;
  }

  public Object getArray(Map<String, Class<?>> map)
  {
    return m_elements;
  }

  public Object getArray(long index, int count)
  {
    // Asking for part of the array throws here, unlike the driver's ARRAY, which returns the
    // requested elements.
    throw new UnsupportedOperationException("not in the stand-in");
  }

  public Object getArray(long index, int count, Map<String, Class<?>> map)
  {
    throw new UnsupportedOperationException("not in the stand-in");
  }

  public ResultSet getResultSet() throws SQLFeatureNotSupportedException
  {
    // The result-set views all throw in this stub, while the driver's ARRAY gives a row per
    // element.
    throw new SQLFeatureNotSupportedException("not in the stand-in");
  }

  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("not in the stand-in");
  }

  public ResultSet getResultSet(long index, int count) throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("not in the stand-in");
  }

  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("not in the stand-in");
  }

  public void free()
  {
  }
}
