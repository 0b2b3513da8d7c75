/*
 * Stand-in for the database driver's oracle.sql.NUMBER (not the vendor's code): a number held as a
 * BigDecimal, with the constructors and readers that the library and the stand-in database call.
 */
package oracle.sql;

import java.math.BigDecimal;

public class NUMBER
{
  private final BigDecimal m_value;

  public NUMBER(int value)
  {
    m_value = BigDecimal.valueOf(value);
  }

  public NUMBER(long value)
  {
    m_value = BigDecimal.valueOf(value);
  }

  public NUMBER(double value)
  {
    m_value = BigDecimal.valueOf(value);
  }

  public double doubleValue()
  {
    return m_value.doubleValue();
  }

  public BigDecimal bigDecimalValue()
  {
    return m_value;
  }

  public String toString()
  {
    return m_value.toString();
  }
}
