package oracle.spatial.georaster;

/**
 * One histogram bin: a cell value and the number of cells that have it.
 */
public class GeorHistogramEntry
{
  private double m_cellValue;
  /**
   * A long, so counts beyond the int range are kept.
   */
  private long m_count;

  /**
   * Value and count both start at 0.
   */
  public GeorHistogramEntry()
  {
  }

  public GeorHistogramEntry(double cellValue, long count)
  {
    m_cellValue = cellValue;
    m_count = count;
  }

  public double getCellValue()
  {
    return m_cellValue;
  }

  /**
   * Sets the value that getCellValue returns.
   */
  public void setValue(double cellValue)
  {
    m_cellValue = cellValue;
  }

  public long getCount()
  {
    return m_count;
  }

  public void setCount(long count)
  {
    m_count = count;
  }
}
