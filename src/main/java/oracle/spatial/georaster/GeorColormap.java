package oracle.spatial.georaster;

/**
 * A pseudo-color table: one GeorColormapEntry per cell value.
 */
public class GeorColormap
{
  /**
   * Null until an array is sized or set. getColormapEntries hands out this same array.
   */
  private GeorColormapEntry[] m_entries;

  /**
   * No entries: getColormapEntries returns null until setColormapEntries is called.
   */
  public GeorColormap()
  {
  }

  /**
   * Holds size default entries, so that callers can fill them by index.
   */
  public GeorColormap(int size)
  {
    // A negative size throws NegativeArraySizeException. Size 0 leaves an empty, non-null array.
    m_entries = new GeorColormapEntry[size];
    for (int i = 0; i < size; i++)
      m_entries[i] = new GeorColormapEntry();
  }

  /**
   * The stored array itself, so changing an entry changes this colormap.
   */
  public GeorColormapEntry[] getColormapEntries()
  {
    return m_entries;
  }

  /**
   * Replaces every entry, one per cell value; entry i takes element i of each array, so all the
   * arrays must be at least as long as cellValues. A null alpha element leaves that entry without
   * alpha.
   */
  public void setColormapEntries(double[] cellValues, int[] red, int[] green, int[] blue, Double[] alpha)
  {
    // This makes a new array, so an array got earlier from getColormapEntries keeps the old
    // entries.
    m_entries = new GeorColormapEntry[cellValues.length];
    for (int i = 0; i < cellValues.length; i++)
    {
      m_entries[i] = new GeorColormapEntry();
      m_entries[i].setCellValue(cellValues[i]);
      m_entries[i].setRed(red[i]);
      m_entries[i].setGreen(green[i]);
      m_entries[i].setBlue(blue[i]);
      m_entries[i].setAlpha(alpha[i]);
    }
  }
}
