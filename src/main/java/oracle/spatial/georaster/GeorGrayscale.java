package oracle.spatial.georaster;

/**
 * A grayscale table: one GeorGrayscaleEntry per cell value.
 */
public class GeorGrayscale
{
  private GeorGrayscaleEntry[] m_entries;

  /**
   * No entries: getGrayscale returns null until setGrayscale is called.
   */
  public GeorGrayscale()
  {
  }

  /**
   * Holds size default entries, so that callers can fill them by index.
   */
  public GeorGrayscale(int size)
  {
    // A negative size throws NegativeArraySizeException. Size 0 leaves an empty, non-null array.
    m_entries = new GeorGrayscaleEntry[size];
    for (int i = 0; i < size; i++)
      m_entries[i] = new GeorGrayscaleEntry();
  }

  /**
   * The stored array itself, so changing an entry changes this grayscale.
   */
  public GeorGrayscaleEntry[] getGrayscale()
  {
    return m_entries;
  }

  /**
   * Replaces every entry; entry i takes cellValues[i] and grays[i], so grays must be at least as
   * long as cellValues.
   */
  public void setGrayscale(double[] cellValues, int[] grays)
  {
    // This makes a new array, so an array got earlier from getGrayscale keeps the old entries.
    m_entries = new GeorGrayscaleEntry[cellValues.length];
    for (int i = 0; i < cellValues.length; i++)
    {
      m_entries[i] = new GeorGrayscaleEntry();
      m_entries[i].setCellValue(cellValues[i]);
      m_entries[i].setGray(grays[i]);
    }
  }
}
