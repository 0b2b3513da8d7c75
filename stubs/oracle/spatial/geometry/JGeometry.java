/*
 * Stand-in for oracle.spatial.geometry.JGeometry (not the vendor's code): 2-D and 3-D points and
 * 2-D rectangles, converted to and from an MDSYS.SDO_GEOMETRY object value made through
 * Connection.createStruct. Its attributes are the geometry type (2001, 3001 or 2003), the SRID,
 * an MDSYS.SDO_POINT_TYPE object (x, y, z) for points, and for rectangles the element info
 * (1, 1003, 3) and the ordinates minX, minY, maxX, maxY.
 */
package oracle.spatial.geometry;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;

public class JGeometry
{
  private final int m_gtype;
  private final int m_srid;
  private final double[] m_ordinates;

  private JGeometry(int gtype, int srid, double[] ordinates)
  {
    m_gtype = gtype;
    m_srid = srid;
    m_ordinates = ordinates;
  }

  /** A 2-D point. */
  public JGeometry(double x, double y, int srid)
  {
    this(2001, srid, new double[] { x, y });
  }

  /** A 3-D point. */
  public JGeometry(double x, double y, double z, int srid)
  {
    this(3001, srid, new double[] { x, y, z });
  }

  /** A 2-D rectangle. */
  public JGeometry(double minX, double minY, double maxX, double maxY, int srid)
  {
    this(2003, srid, new double[] { minX, minY, maxX, maxY });
  }

  public int getDimensions()
  {
    return m_gtype / 1000;
  }

  public boolean isPoint()
  {
    return m_gtype % 1000 == 1;
  }

  public int getSRID()
  {
    return m_srid;
  }

  /** [minX, minY, maxX, maxY] (a 3-D point also gives its z after each corner). */
  public double[] getMBR()
  {
    if (!isPoint())
      return m_ordinates.clone();
    double[] mbr = new double[m_ordinates.length * 2];
    System.arraycopy(m_ordinates, 0, mbr, 0, m_ordinates.length);
    System.arraycopy(m_ordinates, 0, mbr, m_ordinates.length, m_ordinates.length);
    return mbr;
  }

  public static STRUCT store(JGeometry geom, Connection conn) throws SQLException
  {
    return (STRUCT) storeJS(geom, conn);
  }

  public static Struct storeJS(JGeometry geom, Connection conn) throws SQLException
  {
    Object point = null;
    Object elemInfo = null;
    Object ordinates = null;
    if (geom.isPoint())
    {
      double[] o = geom.m_ordinates;
      point = conn.createStruct("MDSYS.SDO_POINT_TYPE",
                                new Object[] { o[0], o[1], o.length > 2 ? o[2] : null });
    }
    else
    {
      // Element info is always (1, 1003, 3), a rectangle, in this stub; the real JGeometry stores
      // each shape's own.
      elemInfo = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", conn), conn,
                           new int[] { 1, 1003, 3 });
      ordinates = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY", conn), conn,
                            geom.m_ordinates);
    }
    return conn.createStruct("MDSYS.SDO_GEOMETRY",
                             new Object[] { BigDecimal.valueOf(geom.m_gtype), BigDecimal.valueOf(geom.m_srid),
                                            point, elemInfo, ordinates });
  }

  /**
   * Non-points are rebuilt from ordinates alone with element info unread, unlike the real loader.
   */
  public static JGeometry loadJS(Struct struct) throws SQLException
  {
    if (struct == null)
      return null;
    Object[] a = struct.getAttributes();
    int gtype = ((Number) a[0]).intValue();
    int srid = a[1] == null ? 0 : ((Number) a[1]).intValue();
    double[] ordinates;
    if (a[2] != null)
    {
      Object[] p = ((Struct) a[2]).getAttributes();
      ordinates = new double[gtype / 1000];
      for (int i = 0; i < ordinates.length; i++)
        ordinates[i] = ((Number) p[i]).doubleValue();
    }
    else
    {
      BigDecimal[] o = (BigDecimal[]) ((Array) a[4]).getArray();
      ordinates = new double[o.length];
      for (int i = 0; i < o.length; i++)
        ordinates[i] = o[i].doubleValue();
    }
    return new JGeometry(gtype, srid, ordinates);
  }
}
