package oracle.spatial.georaster;

/**
 * One grayscale entry: a cell value and its gray level.
 */
public class GeorGrayscaleEntry
{
  private double m_cellValue;
  /**
   * Both fields start at 0, and any int is stored without a range check.
   */
  private int m_gray;

  public GeorGrayscaleEntry()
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

  public int getGray()
  {
    return m_gray;
  }

  public void setGray(int gray)
  {
    m_gray = gray;
  }
}
