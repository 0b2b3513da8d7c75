/*
 * Stand-in for the database driver's oracle.sql.StructDescriptor (not the vendor's code): keeps the
 * object type name.
 */
package oracle.sql;

import java.sql.Connection;

public class StructDescriptor
{
  private final String m_name;

  private StructDescriptor(String name)
  {
    m_name = name;
  }

  /**
   * Any name is accepted; the driver looks the type up in the database and throws when it does not
   * exist.
   */
  public static StructDescriptor createDescriptor(String name, Connection conn)
  {
    return new StructDescriptor(name);
  }

  public String getName()
  {
    return m_name;
  }
}
