/*
 * Stand-in for the database driver's oracle.sql.ArrayDescriptor (not the vendor's code): keeps the
 * collection type name.
 */
package oracle.sql;

import java.sql.Connection;

public class ArrayDescriptor
{
  private final String m_name;

  private ArrayDescriptor(String name)
  {
    m_name = name;
  }

  /**
   * Any name is accepted without a database lookup, unlike the driver, which fails on an unknown
   * type.
   */
  public static ArrayDescriptor createDescriptor(String name, Connection conn)
  {
    return new ArrayDescriptor(name);
  }

  public String getName()
  {
    return m_name;
  }
}
