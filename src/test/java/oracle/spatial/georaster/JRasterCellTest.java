/*
 * Reads bitmap masks and cell values of the Rasters fixture through JRaster and compares them with
 * values computed from Rasters.cells. The helper values builds the expected array in the same
 * band, row, column order the library returns. The helper fill copies each changeCellValue call
 * into the local cell array, so that a final full read can check every cell at once. The last test
 * checks the exception text for an object that is missing from the RDT and for an error raised by
 * the server.
 */
package oracle.spatial.georaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Blob;

import oracle.spatial.geometry.JGeometry;
import org.junit.Test;
import standin.StandinDatabase;

/**
 * Bitmap masks and cell values through JRaster on the fixture (cell = band * 100 + row * 10 +
 * column, zero ULT). Point and window geometries sent as they are are read as cells (x the row).
 */
public class JRasterCellTest
{
  /** The values of cells [r0..r1] x [c0..c1] of the bands, band by band, then row by row. */
  private static double[] values(double[][][] cells, int[] bands, int r0, int c0, int r1, int c1)
  {
    // Bounds are inclusive; for example, bands {0, 2}, rows 1..2 and columns 2..4 give 2 * 2 * 3 =
    // 12 values.
    double[] v = new double[bands.length * (r1 - r0 + 1) * (c1 - c0 + 1)];
    int k = 0;
    for (int b : bands)
      for (int r = r0; r <= r1; r++)
        for (int c = c0; c <= c1; c++)
          v[k++] = cells[b][r][c];
    return v;
  }

  private static void assertValues(double[] expected, BigDecimal[] actual)
  {
    assertEquals(expected.length, actual.length);
    for (int i = 0; i < expected.length; i++)
      assertEquals("value " + i, expected[i], actual[i].doubleValue(), 0);
  }

  /** Sets cells [r0..r1] x [c0..c1] of bands b0 and up to v. */
  private static void fill(double[][][] cells, int b0, int r0, int c0, int r1, int c1, double v)
  {
    // The loop runs from b0 to the last band, so fill(cells, 1, ...) changes bands 1 and 2 but
    // leaves band 0 unchanged.
    for (int b = b0; b < cells.length; b++)
      for (int r = r0; r <= r1; r++)
        for (int c = c0; c <= c1; c++)
          cells[b][r][c] = v;
  }

  private static JRaster fixture(StandinDatabase db) throws Exception
  {
    // Makes object 1 in RDT_1 and returns the JRaster of a freshly loaded copy.
    Rasters.create(db, "RDT_1", 1);
    return Rasters.load(db, "RDT_1", 1).getJRaster();
  }

  @Test
  public void bitmapMask() throws Exception
  {
    StandinDatabase db = new StandinDatabase();
    JRaster jr = fixture(db);
    Rasters.setMask(db, jr);

    long[] out = new long[4];
    // The out array receives the window that was actually read, here the same as the request [1,
    // 2, 3, 6].
    assertArrayEquals(Rasters.maskBits(1, 2, 3, 6), jr.getBitmapMaskSubset(0, 1, 2, 3, 6, 0, "1BIT", "NONE", out));
    assertArrayEquals(new long[] { 1, 2, 3, 6 }, out);
    // ground x 0..9, y -7..-5 is rows 5..7, columns 0..9
    assertArrayEquals(Rasters.maskBits(5, 0, 7, 9), jr.getBitmapMaskSubset(0, new JGeometry(0, -7, 9, -5, 0), 0, "1BIT", "NONE", 0, out));
    assertArrayEquals(new long[] { 5, 0, 7, 9 }, out);
    Blob b = jr.getBitmapMaskSubsetBlobJS(0, 0, 4, 2, 8, 0, "1BIT", "NONE", out);
    assertArrayEquals(Rasters.maskBits(0, 4, 2, 8), b.getBytes(1, (int) b.length()));
    assertArrayEquals(new long[] { 0, 4, 2, 8 }, out);

    // The swapped pairs (3, 5) and (5, 3) give different values, so a mix-up of the row and column
    // arguments would fail.
    assertEquals(1, jr.getBitmapMaskValue(0, 3, 5, 0));
    assertEquals(0, jr.getBitmapMaskValue(0, 5, 3, 0));
    assertEquals(1, jr.getBitmapMaskValue(0, 0, new JGeometry(5, 6, 0)));
    assertEquals(0, jr.getBitmapMaskValue(0, 0, new JGeometry(6, 5, 0)));
  }

  @Test
  public void cellValues() throws Exception
  {
    JRaster jr = fixture(new StandinDatabase());
    double[][][] cells = Rasters.cells(3, 8, 10);
    BigDecimal[] out = new BigDecimal[4];
    // no geotransform: bind 7 is NULL
    assertValues(values(cells, new int[] { 0, 2 }, 1, 2, 2, 4), jr.getRasterSubsetDataArray(0, new long[] { 1, 2, 2, 4 }, "0,2", out, null, null));
    assertValues(new double[] { 1, 2, 2, 4 }, out);
    // A null band string reads all three bands.
    assertValues(values(cells, new int[] { 0, 1, 2 }, 5, 7, 6, 9),
                 jr.getRasterSubsetDataArray(0, new JGeometry(5, 7, 6, 9, 0), null, out, null, null, true));
    assertValues(new double[] { 5, 7, 6, 9 }, out);

    // Band 2, row 3, column 4 is 2 * 100 + 3 * 10 + 4 = 234.
    assertEquals(234, jr.getCellValue(0, 3, 4, 2), 0);
    // The point's x is the row, so (6, 1) is row 6, column 1, and band 1 gives 100 + 60 + 1 = 161.
    assertEquals(161, jr.getCellValue(new JGeometry(6, 1, 0), 0, 1), 0);
    // The range "0-1" names bands 0 and 1, which give 34 and 134 at row 3, column 4.
    assertValues(new double[] { 34, 134 }, jr.getCellValues(0, 3, 4, "0-1"));
    // level-1 cell (3, 4) is level-0 cell (6, 8)
    assertValues(new double[] { 68, 268 }, jr.getCellValues(new JGeometry(3, 4, 0), 1, "0,2"));

    jr.changeCellValue(2, 3, "0", 7, null);
    jr.changeCellValue(4, 5, 5, 7, "1,2", 9, null);
    // The geometry is read as rows 0..1 and columns 8..9, set to 11 in all bands.
    jr.changeCellValue(new JGeometry(0, 8, 1, 9, 0), "0-2", 11, null);
    cells[0][2][3] = 7;
    fill(cells, 1, 4, 5, 5, 7, 9);
    fill(cells, 0, 0, 8, 1, 9, 11);
    // Reads all 8 x 10 cells of the three bands, so any change outside the three windows would
    // also show up.
    assertValues(values(cells, new int[] { 0, 1, 2 }, 0, 0, 7, 9), jr.getRasterSubsetDataArray(0, new long[] { 0, 0, 7, 9 }, null, out, null, null));
  }

  @Test
  public void dataArrayErrorsReachTheCaller() throws Exception
  {
    StandinDatabase db = new StandinDatabase();
    JRaster jr = fixture(db);
    // Unlike RDT_1, this object is created with false as the last argument, which the test treats
    // as unregistered.
    db.createRaster(Rasters.OWNER, Rasters.TABLE, Rasters.COLUMN, "RDT_2", 2, Rasters.metadata(8, 10, 3, 0, 0, 4, 5, 1),
                    Rasters.cells(3, 8, 10), false);
    JRaster unregistered = Rasters.load(db, "RDT_2", 2).getJRaster();
    BigDecimal[] out = new BigDecimal[4];
    try
    {
      unregistered.getRasterSubsetDataArray(0, new long[] { 0, 0, 1, 1 }, null, out, null, null);
      fail("an unregistered object was read");
    }
    catch (Exception e)
    {
      // The message quotes the RDT name and prints the raster ID as a double, giving "2.0".
      assertEquals("Invalid RDT:RID==>\"RDT_2\":2.0", e.getMessage());
    }
    // a server error keeps its own text
    try
    {
      jr.getRasterSubsetDataArray(0, new long[] { 20, 20, 30, 30 }, null, out, null, null);
      fail("a window outside the raster was read");
    }
    catch (Exception e)
    {
      // Server errors are passed on with their own text, which starts with "ORA-".
      assertTrue(e.getMessage(), e.getMessage().startsWith("ORA-"));
    }
    // The JRaster was loaded before the object was removed; the next read finds no RDT row and
    // fails with the same message format as the unregistered object.
    db.removeRaster("RDT_1", 1);
    try
    {
      jr.getRasterSubsetDataArray(0, new JGeometry(0, 0, 1, 1, 0), null, out, null, null, false);
      fail("a removed object was read");
    }
    catch (Exception e)
    {
      assertEquals("Invalid RDT:RID==>\"RDT_1\":1.0", e.getMessage());
    }
  }
}
