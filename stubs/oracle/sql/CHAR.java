/*
 * Stand-in for the database driver's oracle.sql.CHAR (not the vendor's code): a text value with the
 * character set it was made for.
 */
package oracle.sql;

public class CHAR
{
  public static final Object DEFAULT_CHARSET = java.nio.charset.StandardCharsets.UTF_8;

  private final String m_value;

  /**
   * The charset argument is ignored; the driver's CHAR stores the text encoded in that character
   * set.
   */
  public CHAR(String value, Object charset)
  {
    m_value = value;
  }

  public String stringValue()
  {
    return m_value;
  }

  public String toString()
  {
    return m_value;
  }
}
