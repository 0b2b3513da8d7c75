/*
 * Reads raster subsets, mask subsets and reprojected subsets through JRaster and compares both the
 * bytes and the output window in out with values computed from the fixture's cells. The helper
 * expected rebuilds the cell value at any pyramid level by scaling the level's row and column back
 * to level 0. Several tests set the server version to reach the paths for older servers. These
 * paths clamp windows that extend past the raster, report the window relative to the ULT and offer
 * no reprojection. One test gives the object a nonzero ULT, and another checks the cases that
 * return null instead of bytes.
 */
package oracle.spatial.georaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.sql.Blob;

import oracle.spatial.geometry.JGeometry;
import org.junit.Test;
import standin.StandinDatabase;

/**
 * Raster subsets and reprojected subsets through JRaster: bytes and output windows against the
 * fixture's cells (band * 100 + row * 10 + column), the older-server forms, the ULT shift and the
 * cases that return null. The fixture's model is row = -y, column = x.
 */
public class JRasterSubsetTest
{
  /**
   * These are all three band indexes of the fixture.
   */
  private static final int[] ALL = { 0, 1, 2 };

  /** The bytes of cells [r0..r1] x [c0..c1] (level indexes, ULT removed) of the bands, band by band. */
  private static byte[] expected(int level, int[] bands, int r0, int c0, int r1, int c1)
  {
    // The byte count is bands x rows x columns, and the bounds are inclusive.
    byte[] b = new byte[bands.length * (r1 - r0 + 1) * (c1 - c0 + 1)];
    int k = 0;
    for (int band : bands)
      for (int r = r0; r <= r1; r++)
        for (int c = c0; c <= c1; c++)
          b[k++] = (byte) ((band * 100 + (r << level) * 10 + (c << level)) & 0xFF);
    return b;
  }

  private static byte[] read(Blob b) throws Exception
  {
    // Blob positions start at 1, so this reads the whole blob.
    return b.getBytes(1, (int) b.length());
  }

  private static JRaster fixture(StandinDatabase db) throws Exception
  {
    Rasters.create(db, "RDT_1", 1);
    return Rasters.load(db, "RDT_1", 1).getJRaster();
  }

  @Test
  public void rasterSubset() throws Exception
  {
    JRaster jr = fixture(new StandinDatabase());
    long[] out = new long[4];
    // Rows 2..4 and columns 3..6 of bands 0 and 2 give 2 * 3 * 4 = 24 bytes, band 0 first.
    assertArrayEquals(expected(0, new int[] { 0, 2 }, 2, 3, 4, 6),
                      jr.getRasterSubset(0, 2, 3, 4, 6, "0,2", 2, "8BIT_U", "NONE", "BSQ", 0, out, null));
    assertArrayEquals(new long[] { 2, 3, 4, 6 }, out);
    // ground x 3..6, y -5..-2 is rows 2..5, columns 3..6
    JGeometry ground = new JGeometry(3, -5, 6, -2, 0);
    assertArrayEquals(expected(0, new int[] { 1 }, 2, 3, 5, 6),
                      jr.getRasterSubset(0, ground, "1", 1, "8BIT_U", "NONE", "BSQ", 0, out, null));
    assertArrayEquals(new long[] { 2, 3, 5, 6 }, out);

    // This Blob form takes no band count, only the band string.
    Blob b = jr.getRasterSubsetBlobJS(0, 5, 0, 7, 1, "2", "8BIT_U", "NONE", "BSQ", 0, out, null);
    assertArrayEquals(expected(0, new int[] { 2 }, 5, 0, 7, 1), read(b));
    assertArrayEquals(new long[] { 5, 0, 7, 1 }, out);
    // the same ground window at level 1: rows 1..2.5, columns 1.5..3, truncated
    b = jr.getRasterSubsetBlobJS(1, ground, "0-2", "8BIT_U", "NONE", "BSQ", 0, out, null);
    assertArrayEquals(expected(1, ALL, 1, 1, 2, 3), read(b));
    assertArrayEquals(new long[] { 1, 1, 2, 3 }, out);
    // this form sends the geometry as it is
    b = jr.getRasterSubset(0, new JGeometry(6, 8, 7, 9, 0), "0", out, null, null, "TRUE");
    assertArrayEquals(expected(0, new int[] { 0 }, 6, 8, 7, 9), read(b));
    assertArrayEquals(new long[] { 6, 8, 7, 9 }, out);
  }

  @Test
  public void reprojectedSubset() throws Exception
  {
    JRaster jr = fixture(new StandinDatabase());
    long[] out = new long[4];
    // the srsname argument reaches the band slot of the stand-in's reproject
    assertArrayEquals(expected(0, new int[] { 1 }, 1, 2, 3, 5),
                      jr.getReprojectedRasterSubset(0, 1, 2, 3, 5, "NN", "1", 1, "8BIT_U", "NONE", "BSQ", 0, 0, out, null));
    assertArrayEquals(new long[] { 1, 2, 3, 5 }, out);
    // getOutArea holds the window of the last reprojected read as a geometry whose MBR matches
    // out.
    assertArrayEquals(new double[] { 1, 2, 3, 5 }, jr.getOutArea().getMBR(), 0);
    // ground x 2..6, y -6..-2 is level-0 rows and columns 2..6, level-1 1..3
    Blob b = jr.getReprojectedRasterSubsetBlobJS(1, new JGeometry(2, -6, 6, -2, 0), "NN", "0,2", "8BIT_U", "NONE", "BSQ",
                                                 0, 0, out, null);
    // Level 1 uses rows and columns 1..3 of bands 0 and 2.
    assertArrayEquals(expected(1, new int[] { 0, 2 }, 1, 1, 3, 3), read(b));
    assertArrayEquals(new long[] { 1, 1, 3, 3 }, out);
    assertArrayEquals(new double[] { 1, 1, 3, 3 }, jr.getOutArea().getMBR(), 0);
  }

  @Test
  public void olderServerFormsClampTheOutputWindow() throws Exception
  {
    // Both 10.2 and 10.1 count as older servers, so they share the clamping and the null result
    // for reprojection.
    for (int minor : new int[] { 2, 1 })
    {
      StandinDatabase db = new StandinDatabase();
      db.setVersion(10, minor);
      JRaster jr = fixture(db);
      Rasters.setMask(db, jr);
      long[] out = new long[4];
      // rows -2..9 and columns -3..12 clamp to the raster
      assertArrayEquals(expected(0, ALL, 0, 0, 7, 9), jr.getRasterSubset(0, -2, -3, 9, 12, null, 3, "8BIT_U", "NONE", "BSQ", 0, out, null));
      assertArrayEquals(new long[] { 0, 0, 7, 9 }, out);
      out = new long[4];
      assertArrayEquals(Rasters.maskBits(0, 0, 7, 9), jr.getBitmapMaskSubset(0, -1, -1, 8, 10, 0, "1BIT", "NONE", out));
      assertArrayEquals(new long[] { 0, 0, 7, 9 }, out);
      out = new long[4];
      // level 1 is 4 x 5 cells
      Blob b = jr.getRasterSubsetBlobJS(1, -1, -1, 5, 3, "1", "8BIT_U", "NONE", "BSQ", 0, out, null);
      // Level 1 has 4 rows, so rows -1..5 clamp to 0..3, and columns -1..3 clamp to 0..3.
      assertArrayEquals(expected(1, new int[] { 1 }, 0, 0, 3, 3), read(b));
      assertArrayEquals(new long[] { 0, 0, 3, 3 }, out);
      out = new long[4];
      // Rows 6..9 and columns 8..11 clamp to 6..7 and 8..9, the raster's last two rows and
      // columns.
      b = jr.getBitmapMaskSubsetBlobJS(0, 6, 8, 9, 11, 0, "1BIT", "NONE", out);
      assertArrayEquals(Rasters.maskBits(6, 8, 7, 9), read(b));
      assertArrayEquals(new long[] { 6, 8, 7, 9 }, out);
      // no reprojection before major version 11
      assertNull(jr.getReprojectedRasterSubset(0, 1, 1, 2, 2, "NN", null, 3, "8BIT_U", "NONE", "BSQ", 0, 0, out, null));
    }
  }

  @Test
  public void ultOffsetShiftsTheRequest() throws Exception
  {
    // ground x 203..206, y -104..-102 is object cells 102..104 x 203..206, 2..4 x 3..6 from the ULT
    JGeometry ground = new JGeometry(203, -104, 206, -102, 0);
    // The expected bytes use 2..4 x 3..6 because expected works relative to the ULT, and the mask
    // bits use the same window.
    byte[] cells = expected(0, new int[] { 0 }, 2, 3, 4, 6), bits = Rasters.maskBits(2, 3, 4, 6);
    // Majors 10 and 19 fall on either side of the major-version-11 test used below.
    for (int major : new int[] { 10, 19 })
    {
      StandinDatabase db = new StandinDatabase();
      db.setVersion(major, 2);
      db.createRaster(Rasters.OWNER, Rasters.TABLE, Rasters.COLUMN, "RDT_U", 3, Rasters.metadata(8, 10, 3, 100, 200, 4, 5, 1),
                      Rasters.cells(3, 8, 10), true);
      JRaster jr = Rasters.load(db, "RDT_U", 3).getJRaster();
      Rasters.setMask(db, jr);
      // the newer server's window is in the object's cell space, the older path's from the ULT
      long[] out, window = major >= 11 ? new long[] { 102, 203, 104, 206 } : new long[] { 2, 3, 4, 6 };
      assertArrayEquals(cells, jr.getRasterSubset(0, 2, 3, 4, 6, "0", 1, "8BIT_U", "NONE", "BSQ", 0, out = new long[4], null));
      assertArrayEquals(window, out);
      assertArrayEquals(cells, jr.getRasterSubset(0, ground, "0", 1, "8BIT_U", "NONE", "BSQ", 0, out = new long[4], null));
      assertArrayEquals(window, out);
      assertArrayEquals(cells, read(jr.getRasterSubsetBlobJS(0, ground, "0", "8BIT_U", "NONE", "BSQ", 0, out = new long[4], null)));
      assertArrayEquals(window, out);
      assertArrayEquals(bits, jr.getBitmapMaskSubset(0, ground, 0, "1BIT", "NONE", 0, out = new long[4]));
      assertArrayEquals(window, out);
      assertArrayEquals(bits, read(jr.getBitmapMaskSubsetBlobJS(0, ground, 0, "1BIT", "NONE", out = new long[4])));
      assertArrayEquals(window, out);
      // Reprojection is only tried on the newer server, because the older path returns null for
      // it.
      if (major >= 11)
      {
        assertArrayEquals(cells, jr.getReprojectedRasterSubset(0, ground, "NN", "0", 1, "8BIT_U", "NONE", "BSQ", 0, 0, out = new long[4], null));
        assertArrayEquals(cells, read(jr.getReprojectedRasterSubsetBlobJS(0, ground, "NN", "0", "8BIT_U", "NONE", "BSQ", 0, 0, out = new long[4], null)));
        assertArrayEquals(window, out);
      }
      // partly outside: rows -1..9 and columns 7..12 clamp to 0..7 and 7..9
      assertArrayEquals(expected(0, ALL, 0, 7, 7, 9), jr.getRasterSubset(0, -1, 7, 9, 12, null, 3, "8BIT_U", "NONE", "BSQ", 0, out = new long[4], null));
      // The newer server adds the ULT (100, 200) to the clamped window 0..7 x 7..9, which gives
      // 100..107 x 207..209.
      assertArrayEquals(major >= 11 ? new long[] { 100, 207, 107, 209 } : new long[] { 0, 7, 7, 9 }, out);
    }
  }

  @Test
  public void partlyOutsideWindowGivesTheClampedBytes() throws Exception
  {
    JRaster jr = fixture(new StandinDatabase());
    long[] out = new long[4];
    // Columns -3..2 clamp to 0..2, and rows 6..11 clamp to 6..7.
    assertArrayEquals(expected(0, ALL, 6, 0, 7, 2), jr.getRasterSubset(0, 6, -3, 11, 2, "0-2", 3, "8BIT_U", "NONE", "BSQ", 0, out, null));
    assertArrayEquals(new long[] { 6, 0, 7, 2 }, out);
    // Level 1 is 4 x 5 cells, so rows 2..5 become 2..3 and columns 3..8 become 3..4.
    assertArrayEquals(expected(1, new int[] { 2 }, 2, 3, 3, 4), jr.getRasterSubset(1, 2, 3, 5, 8, "2", 1, "8BIT_U", "NONE", "BSQ", 0, out, null));
    assertArrayEquals(new long[] { 2, 3, 3, 4 }, out);
  }

  @Test
  public void missingWindowOrObjectGivesNull() throws Exception
  {
    StandinDatabase db = new StandinDatabase();
    JRaster jr = fixture(db);
    long[] out = new long[4];
    // a 3-D point whose MBR, if it were used, would reach cells of the raster
    for (JGeometry w : new JGeometry[] { null, new JGeometry(3, 0, 5, 0) })
    {
      // Each form that takes a window geometry returns null for both a null window and the point,
      // without reading.
      assertNull(jr.getRasterSubset(0, w, "0", 1, "8BIT_U", "NONE", "BSQ", 0, out, null));
      assertNull(jr.getRasterSubsetBlobJS(0, w, "0", "8BIT_U", "NONE", "BSQ", 0, out, null));
      assertNull(jr.getRasterSubset(0, w, "0", out, null, null, "TRUE"));
      assertNull(jr.getReprojectedRasterSubset(0, w, "NN", "0", 1, "8BIT_U", "NONE", "BSQ", 0, 0, out, null));
      assertNull(jr.getReprojectedRasterSubsetBlobJS(0, w, "NN", "0", "8BIT_U", "NONE", "BSQ", 0, 0, out, null));
      assertNull(jr.getBitmapMaskSubset(0, w, 0, "1BIT", "NONE", 0, out));
      assertNull(jr.getBitmapMaskSubsetBlobJS(0, w, 0, "1BIT", "NONE", out));
    }
    // After removal, the forms with numeric windows return null here, whereas
    // getRasterSubsetDataArray throws in the same situation.
    db.removeRaster("RDT_1", 1);
    assertNull(jr.getRasterSubset(0, 0, 0, 1, 1, "0", 1, "8BIT_U", "NONE", "BSQ", 0, out, null));
    assertNull(jr.getRasterSubsetBlobJS(0, 0, 0, 1, 1, "0", "8BIT_U", "NONE", "BSQ", 0, out, null));
    assertNull(jr.getReprojectedRasterSubset(0, 0, 0, 1, 1, "NN", "0", 1, "8BIT_U", "NONE", "BSQ", 0, 0, out, null));
    assertNull(jr.getBitmapMaskSubset(0, 0, 0, 1, 1, 0, "1BIT", "NONE", out));
  }
}
