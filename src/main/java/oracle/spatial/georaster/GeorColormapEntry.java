package oracle.spatial.georaster;

/**
 * One colormap entry: a cell value with its red, green and blue, and an alpha that is null when
 * the entry has none.
 */
public class GeorColormapEntry
{
  /**
   * The cell value and the three channels start at 0 and are stored without a range check.
   */
  private double m_cellValue;
  private int m_red;
  private int m_green;
  private int m_blue;
  /**
   * Null means the entry has no alpha.
   */
  private Double m_alpha = null;

  public GeorColormapEntry()
  {
  }

  public double getCellValue()
  {
    return m_cellValue;
  }

  public void setCellValue(double cellValue)
  {
    m_cellValue = cellValue;
  }

  public int getRed()
  {
    return m_red;
  }

  public void setRed(int red)
  {
    m_red = red;
  }

  public int getGreen()
  {
    return m_green;
  }

  public void setGreen(int green)
  {
    m_green = green;
  }

  public int getBlue()
  {
    return m_blue;
  }

  public void setBlue(int blue)
  {
    m_blue = blue;
  }

  public Double getAlpha()
  {
    return m_alpha;
  }

  public void setAlpha(Double alpha)
  {
    m_alpha = alpha;
  }
}
