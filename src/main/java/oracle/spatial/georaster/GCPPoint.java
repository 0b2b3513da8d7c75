package oracle.spatial.georaster;

/**
 * One ground control point or check point: its ID and description, its position in cell space
 * (row, column and, for a 3-D cell point, vertical) and in model space (x, y and, for a 3-D model
 * point, z). GCPGeoreference reads the fields directly when it builds the database object.
 */
public class GCPPoint
{
  /**
   * 0 for a control point, 1 for a check point.
   */
  Integer m_type;
  String m_ID;
  String m_description;
  /**
   * 2 or 3: whether m_vertical is part of the cell point.
   */
  Integer m_cellDimension;
  /**
   * Row, column and the model coordinates stay null until their setters are called.
   */
  Double m_row;
  Double m_column;
  Integer m_vertical;
  /**
   * 2 or 3: whether m_z is part of the model point.
   */
  Integer m_modelDimension;
  Double m_x;
  Double m_y;
  Double m_z;
  /**
   * Sent as the point's residual when set; null sends none.
   */
  Double m_status = null;

  /**
   * Only the type and the two dimensions are set here. Every other field starts null, and setting
   * a field to null clears it again.
   */
  public GCPPoint(int type, int cellDimension, int modelDimension)
  {
    m_type = Integer.valueOf(type);
    m_cellDimension = Integer.valueOf(cellDimension);
    m_modelDimension = Integer.valueOf(modelDimension);
  }

  public void setID(String ID)
  {
    m_ID = ID;
  }

  public void setDescription(String description)
  {
    m_description = description;
  }

  public void setRow(Double row)
  {
    m_row = row;
  }

  public void setColumn(Double column)
  {
    m_column = column;
  }

  public void setVertical(Integer vertical)
  {
    m_vertical = vertical;
  }

  public void setX(Double x)
  {
    m_x = x;
  }

  public void setY(Double y)
  {
    m_y = y;
  }

  public void setZ(Double z)
  {
    m_z = z;
  }
}
