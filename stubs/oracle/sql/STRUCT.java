/*
 * Stand-in for the database driver's oracle.sql.STRUCT (not the vendor's code): an object value,
 * its type name and its attributes in order.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.Struct;
import java.util.Map;

public class STRUCT implements Struct
{
  private final String m_typeName;
  private final Object[] m_attributes;

  public STRUCT(StructDescriptor descriptor, Connection conn, Object[] attributes)
  {
    m_typeName = descriptor.getName();
    m_attributes = attributes;
  }

  public String getSQLTypeName()
  {
    return m_typeName;
  }

  public Object[] getAttributes()
  {
    return m_attributes;
  }

  /**
   * The type map is ignored here; JDBC uses it to map attributes of custom object types to Java
   * classes.
   */
  public Object[] getAttributes(Map<String, Class<?>> map)
  {
    return m_attributes;
  }
}
