/*
 * Stand-in for oracle.spatial.util.Util (not the vendor's code): the one helper the library calls.
 */
package oracle.spatial.util;

import java.sql.Connection;

public class Util
{
  /**
   * The name in double quotes; a name that is already quoted is returned unchanged.
   */
  public static String enquoteTableName(Connection conn, String name)
  {
    if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1)
      return name;
    return "\"" + name + "\"";
  }
}
