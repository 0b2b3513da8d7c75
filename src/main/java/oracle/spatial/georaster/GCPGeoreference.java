/*
 * Builds a ground-control-point georeference in memory and converts it into an Oracle object
 * value. A constructor fixes the transformation method code, either directly or from a method
 * name. The addGCP and addCheckPoint overloads then append points to a list in call order.
 * toSTRUCT needs an open connection. It turns each point into an SDO_GEOR_GCP struct holding
 * number arrays for its cell and model coordinates, wraps them in an SDO_GEOR_GCP_COLLECTION, and
 * returns an SDO_GEOR_GCPGEOREFTYPE made of the method name, the point count, that collection and
 * null metadata.
 */
package oracle.spatial.georaster;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

public class GCPGeoreference
{
  /**
   * Method code: 1 to 6 are the known methods that getFFTMethod names, and -1 comes from an
   * unrecognized name in the String constructor.
   */
  private int fftMethod;
  /**
   * The list order is the index that getGCP uses and the order of points in the collection that
   * toSTRUCT builds.
   */
  private ArrayList<GCPPoint> points = new ArrayList();

  public GCPGeoreference(int method) {
    this.fftMethod = method;
  }

  /**
   * Names are matched ignoring case, so "affine" gives 1; any other name gives -1, and a null name
   * throws NullPointerException.
   */
  public GCPGeoreference(String method)
  {
    if (method.equalsIgnoreCase("Affine"))
      this.fftMethod = 1;
    else if (method.equalsIgnoreCase("DLT"))
      this.fftMethod = 2;
    else if (method.equalsIgnoreCase("CubicPolynomial"))
      this.fftMethod = 5;
    else if (method.equalsIgnoreCase("QuadraticPolynomial"))
      this.fftMethod = 4;
    else if (method.equalsIgnoreCase("QuadraticRational"))
      this.fftMethod = 6;
    else if (method.equalsIgnoreCase("RPC"))
      this.fftMethod = 3;
    else
      this.fftMethod = -1;
  }

  /**
   * Reverses the constructor mapping; any code outside 1 to 6, including -1 or an arbitrary value
   * given to the int constructor, yields "Undefined", and toSTRUCT sends that text as the method
   * name.
   */
  private String getFFTMethod() {
    String strMethod = "Undefined";

    switch (this.fftMethod) {
    case 1:
      strMethod = "Affine";
      break;
    case 2:
      strMethod = "DLT";
      break;
    case 5:
      strMethod = "CubicPolynomial";
      break;
    case 4:
      strMethod = "QuadraticPolynomial";
      break;
    case 6:
      strMethod = "QuadraticRational";
      break;
    case 3:
      strMethod = "RPC";
    }

    return strMethod;
  }

  public void addGCP(GCPPoint gcpPoint)
  {
    this.points.add(gcpPoint);
  }

  /**
   * Each element is cast to GCPPoint; a wrong element type throws ClassCastException, and points
   * appended before it stay in the list.
   */
  public void addGCPs(Vector gcps) {
    for (int j = 0; j < gcps.size(); j++)
      addGCP((GCPPoint)gcps.elementAt(j));
  }

  /**
   * An index at or beyond the size returns null rather than throwing; a negative index still
   * reaches ArrayList.get.
   */
  public GCPPoint getGCP(int index)
  {
    if (index < this.points.size()) {
      return this.points.get(index);
    }
    return null;
  }

  /**
   * Dimensions come from which values are null: a null vertical gives a 2-D cell point (row,
   * column), and a null z gives a 2-D model point (x, y); for example vertical=null and z=5.0 give
   * cell dimension 2 and model dimension 3.
   */
  public void addGCP(int nType, String ID, String description, Double row, Double column, Integer vertical, Double x, Double y, Double z)
  {
    int nCellDimension = vertical == null ? 2 : 3;
    int nModelDimension = z == null ? 2 : 3;

    GCPPoint gcpPoint = new GCPPoint(nType, nCellDimension, nModelDimension);
    gcpPoint.setID(ID);
    gcpPoint.setDescription(description);
    gcpPoint.setRow(row);
    gcpPoint.setColumn(column);
    gcpPoint.setVertical(vertical);
    gcpPoint.setX(x);
    gcpPoint.setY(y);
    gcpPoint.setZ(z);

    this.points.add(gcpPoint);
  }

  /**
   * Type 0 marks a control point.
   */
  public void addGCP(String ID, String description, Double row, Double column, Integer vertical, Double x, Double y, Double z)
  {
    addGCP(0, ID, description, row, column, vertical, x, y, z);
  }

  public void addGCP(String ID, String description, Double row, Double column, Double x, Double y)
  {
    addGCP(0, ID, description, row, column, null, x, y, null);
  }

  public void addCheckPoint(String ID, String description, Double row, Double column, Integer vertical, Double x, Double y, Double z)
  {
    // Type 1 marks a check point, which toSTRUCT stores as 2.
    addGCP(1, ID, description, row, column, vertical, x, y, z);
  }

  public void addCheckPoint(String ID, String description, Double row, Double column, Double x, Double y)
  {
    addGCP(1, ID, description, row, column, null, x, y, null);
  }

  public STRUCT toSTRUCT(Connection conn)
    throws SQLException
  {
    ArrayDescriptor nArrayDescriptor = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", conn);
    ArrayDescriptor gcpArrayDescriptor = ArrayDescriptor.createDescriptor("MDSYS.SDO_GEOR_GCP_COLLECTION", conn);

    CHAR fftMethod = new CHAR(getFFTMethod(), CHAR.DEFAULT_CHARSET);
    NUMBER nGCPCount = new NUMBER(this.points.size());

    Object[] gcpPoints = new Object[this.points.size()];

    for (int i = 0; i < this.points.size(); i++) {
      GCPPoint gcpPoint = this.points.get(i);

      CHAR id = new CHAR(gcpPoint.m_ID, CHAR.DEFAULT_CHARSET);
      CHAR description = null;
      if (gcpPoint.m_description != null) {
        description = new CHAR(gcpPoint.m_description, CHAR.DEFAULT_CHARSET);
      }
      // point type is stored one-based in the database
      NUMBER type = new NUMBER(gcpPoint.m_type.intValue() + 1);

      NUMBER cellDimension = new NUMBER(gcpPoint.m_cellDimension);
      Object cellMetadata = null;
      // The array length equals the cell dimension, so a 3-D point also sends its vertical value
      // as the third number.
      double[] cellPoint = new double[gcpPoint.m_cellDimension.intValue()];
      cellPoint[0] = gcpPoint.m_row;
      cellPoint[1] = gcpPoint.m_column;
      if (gcpPoint.m_cellDimension.intValue() == 3) {
        cellPoint[2] = gcpPoint.m_vertical.intValue();
      }
      ARRAY CELLPOINT = new ARRAY(nArrayDescriptor, conn, cellPoint);

      NUMBER modelDimension = new NUMBER(gcpPoint.m_modelDimension);
      Object modelMetadata = null;
      // Sized by model dimension, the same way as the cell array, so z is included only for 3-D
      // model points.
      double[] modelPoint = new double[gcpPoint.m_modelDimension.intValue()];
      modelPoint[0] = gcpPoint.m_x;
      modelPoint[1] = gcpPoint.m_y;
      if (gcpPoint.m_modelDimension.intValue() == 3) {
        modelPoint[2] = gcpPoint.m_z;
      }
      ARRAY MODELPOINT = new ARRAY(nArrayDescriptor, conn, modelPoint);

      Object status = null;
      NUMBER residual = null;
      if (gcpPoint.m_status != null) {
        residual = new NUMBER(gcpPoint.m_status);
      }
      // createStruct assigns these values by position, so their order has to match the attribute
      // order of MDSYS.SDO_GEOR_GCP.
      Object[] attributes = { id, description, type, cellDimension, CELLPOINT, modelDimension, MODELPOINT, status, residual };

      gcpPoints[i] = (STRUCT)conn.createStruct("MDSYS.SDO_GEOR_GCP", attributes);
    }

    ARRAY GCPS = null;
    if (gcpPoints != null) {
      GCPS = new ARRAY(gcpArrayDescriptor, conn, gcpPoints);
    }

    Object metadata = null;
    // Also positional, giving method name, count, point collection and metadata in the order of
    // SDO_GEOR_GCPGEOREFTYPE.
    Object[] gcpGeoreference = { fftMethod, nGCPCount, GCPS, metadata };

    return (STRUCT)conn.createStruct("MDSYS.SDO_GEOR_GCPGEOREFTYPE", gcpGeoreference);
  }
}
