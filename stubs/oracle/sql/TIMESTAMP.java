/*
 * Stand-in for the database driver's oracle.sql.TIMESTAMP (not the vendor's code): parses
 * "yyyy-mm-dd hh:mm:ss[.f]" and gives the same text back from toString().
 */
package oracle.sql;

import java.sql.Timestamp;

public class TIMESTAMP
{
  private final Timestamp m_value;

  public TIMESTAMP(String value)
  {
    m_value = Timestamp.valueOf(value);
  }

  public Timestamp timestampValue()
  {
    return m_value;
  }

  public String toString()
  {
    return m_value.toString();
  }
}
