/*
 * Builds GCPGeoreference values, converts each to a database STRUCT through toSTRUCT on a
 * StandinDatabase connection, and reads the attributes back. The first test checks the method
 * name, the point count and each GCP struct: control points get type 1 and check points type 2,
 * and each point's cell and model dimensions follow how many coordinates were given. The second
 * test checks that method codes 1 to 6 and their names, in any letter case, give the same
 * canonical name, and that an unknown name or code gives "Undefined" with no points.
 */
package oracle.spatial.georaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.sql.Connection;

import oracle.sql.ARRAY;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import standin.StandinDatabase;

import org.junit.Test;

/**
 * The ground control points job: control and check points, 2-D and 3-D, sent as one georeference
 * object value.
 */
public class GCPGeoreferenceTest
{
  private static double[] numbers(Object array) throws Exception
  {
    // Number collections come back as BigDecimal values; converting them to double lets
    // assertArrayEquals compare with a tolerance of 0.
    BigDecimal[] values = (BigDecimal[]) ((ARRAY) array).getArray();
    double[] rc = new double[values.length];
    for (int i = 0; i < rc.length; i++)
      rc[i] = values[i].doubleValue();
    return rc;
  }

  private static STRUCT send(GCPGeoreference georeference) throws Exception
  {
    // Each send opens a new connection, so no state is shared between the STRUCTs the tests build.
    Connection conn = new StandinDatabase().connect();
    return georeference.toSTRUCT(conn);
  }

  @Test
  public void groundControlPointsJob() throws Exception
  {
    GCPGeoreference georeference = new GCPGeoreference("QuadraticPolynomial");
    georeference.addGCP("g1", "corner", 10.0, 20.0, 100.0, 200.0);
    // The int 4 is the third cell coordinate, which makes g2 a 3-D point on both sides, as row g2
    // of expected shows: cell {11, 21, 4} and model {101, 201, 30}.
    georeference.addGCP("g2", null, 11.0, 21.0, 4, 101.0, 201.0, 30.0);
    georeference.addCheckPoint("c1", "check", 12.0, 22.0, 102.0, 202.0);
    // A null third cell coordinate keeps the cell point 2-D while the model point is 3-D, so c2
    // has cell dimension 2 and model dimension 3.
    georeference.addCheckPoint("c2", null, 13.0, 23.0, null, 103.0, 203.0, 31.0);

    STRUCT struct = send(georeference);
    assertEquals("MDSYS.SDO_GEOR_GCPGEOREFTYPE", struct.getSQLTypeName());
    Object[] attributes = struct.getAttributes();
    assertEquals("QuadraticPolynomial", attributes[0].toString());
    // Attribute 1 is the point count: two control points plus two check points.
    assertEquals(4, ((NUMBER) attributes[1]).doubleValue(), 0);
    assertNull(attributes[3]);
    // The points keep their insertion order, control points first here only because they were
    // added first.
    Object[] points = (Object[]) ((ARRAY) attributes[2]).getArray();
    assertEquals(4, points.length);
    // id, description, type (1 control, 2 check), cell dimension, cell point, model dimension, model point
    Object[][] expected = {
      {"g1", "corner", 1, 2, new double[] {10, 20}, 2, new double[] {100, 200}},
      {"g2", null, 1, 3, new double[] {11, 21, 4}, 3, new double[] {101, 201, 30}},
      {"c1", "check", 2, 2, new double[] {12, 22}, 2, new double[] {102, 202}},
      {"c2", null, 2, 2, new double[] {13, 23}, 3, new double[] {103, 203, 31}}};
    for (int i = 0; i < points.length; i++)
    {
      STRUCT point = (STRUCT) points[i];
      Object[] a = point.getAttributes();
      assertEquals("MDSYS.SDO_GEOR_GCP", point.getSQLTypeName());
      assertEquals(expected[i][0], a[0].toString());
      assertEquals(expected[i][1], a[1] == null ? null : a[1].toString());
      assertEquals((Integer) expected[i][2], ((NUMBER) a[2]).doubleValue(), 0);
      assertEquals((Integer) expected[i][3], ((NUMBER) a[3]).doubleValue(), 0);
      assertArrayEquals((double[]) expected[i][4], numbers(a[4]), 0);
      assertEquals((Integer) expected[i][5], ((NUMBER) a[5]).doubleValue(), 0);
      assertArrayEquals((double[]) expected[i][6], numbers(a[6]), 0);
      // The last two attributes of every point are null in this job.
      assertNull(a[7]);
      assertNull(a[8]);
    }
  }

  @Test
  public void methodNamesMapBothWays() throws Exception
  {
    String[] names = {"Affine", "DLT", "RPC", "QuadraticPolynomial", "CubicPolynomial", "QuadraticRational"};
    // Codes 1 to 6 index names with code - 1; for example, code 4 gives "QuadraticPolynomial".
    for (int code = 1; code <= 6; code++)
    {
      String name = names[code - 1];
      assertEquals(name, send(new GCPGeoreference(code)).getAttributes()[0].toString());
      assertEquals(name, send(new GCPGeoreference(name.toLowerCase())).getAttributes()[0].toString());
      assertEquals(name, send(new GCPGeoreference(name.toUpperCase())).getAttributes()[0].toString());
    }
    // A name that is not in the list and the codes 7 and 0, one past each end of the range, all
    // fall back to "Undefined".
    for (GCPGeoreference unknown : new GCPGeoreference[] {new GCPGeoreference("Spline"), new GCPGeoreference(7), new GCPGeoreference(0)})
    {
      STRUCT struct = send(unknown);
      assertEquals("Undefined", struct.getAttributes()[0].toString());
      // no points: a count of 0 and an empty collection
      assertEquals(0, ((NUMBER) struct.getAttributes()[1]).doubleValue(), 0);
      assertEquals(0, ((Object[]) ((ARRAY) struct.getAttributes()[2]).getArray()).length);
    }
  }
}
