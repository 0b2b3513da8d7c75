package oracle.spatial.georaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.util.Arrays;

import javax.imageio.stream.MemoryCacheImageInputStream;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.sql.SdoGeoRaster;
import oracle.spatial.georaster.sql.SdoGeorUtlPKG;
import org.junit.Test;
import standin.StandinDatabase;

/**
 * Block storage through JRaster: the RDT rows that initRDT and initRasterBlockJS make, the bytes
 * written into them and read back, and the block MBRs. The RDT's contents are checked through the
 * library: getRasterBlock per block (an exception for a block that does not exist) and
 * calcRasterStorageSize, the sum of the object's block lengths.
 */
public class JRasterBlockTest
{
  private static byte[] pattern(int n, int seed)
  {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++)
      b[i] = (byte) (i * seed);
    return b;
  }

  private static double storage(JGeoRaster g) throws Exception
  {
    return new SdoGeorUtlPKG(g.getConnection()).calcRasterStorageSize(new SdoGeoRaster(g));
  }

  private static void assertNoBlock(JRaster jr, int level, int row, int column, int band)
  {
    try
    {
      // Here the argument order is level, row, column, band. initRasterBlockJS takes level, band,
      // row, column, so (0, 2, 1, 0) there is (0, 1, 0, 2) here.
      jr.getRasterBlock(level, row, column, band, false, false);
      fail("block " + level + "/" + row + "/" + column + "/" + band + " exists");
    }
    catch (Exception expected)
    {
      // no such row
    }
  }

  @Test
  public void blockStorage() throws Exception
  {
    StandinDatabase db = new StandinDatabase();
    Rasters.create(db, "RDT_1", 1);
    JGeoRaster g = Rasters.load(db, "RDT_1", 1);
    JRaster jr = g.getJRaster();
    jr.initRDT();
    // Rows made by initRDT have no valid block MBRs until generateBlockMBR runs.
    assertFalse(jr.validateBlockMBR());
    jr.generateBlockMBR();
    assertTrue(jr.validateBlockMBR());
    jr.dropAllRasterBlocks();
    assertNoBlock(jr, 0, 0, 0, 0);

    // block (band 2, row 1, column 0): more than one 4096-byte chunk, then an append
    JGeometry mbr = new JGeometry(4, 0, 7, 4, 0);
    byte[] first = pattern(5000, 7);
    Blob blob = jr.initRasterBlockJS(0, 2, 1, 0, mbr);
    jr.storeRasterBlock(first, blob);
    jr.appendRasterBlock(new byte[] { 1, 2 }, blob);
    byte[] block = jr.getRasterBlock(0, 1, 0, 2, false, false);
    // The block is 5000 stored bytes plus 2 appended bytes, which also checks that storing more
    // than one chunk keeps every byte.
    assertEquals(5002, block.length);
    assertArrayEquals(first, Arrays.copyOf(block, 5000));
    assertEquals(1, block[5000]);
    assertEquals(2, block[5001]);

    // block (band 2, row 0, column 1) from a stream read past its mark: storeRasterBlock resets to it
    byte[] second = pattern(4500, 3);
    MemoryCacheImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(second));
    in.mark();
    // The stream is now one byte past its mark. The full 4500 bytes are read back only because
    // storeRasterBlock resets to the mark.
    in.readByte();
    jr.storeRasterBlock(in, jr.initRasterBlockJS(0, 2, 0, 1, new JGeometry(0, 5, 3, 9, 0)));
    Blob locator = jr.getRasterBlockLocatorJS(0, 0, 1, 2, false, false);
    assertArrayEquals(second, locator.getBytes(1, (int) locator.length()));
    // Storage is the sum of the block lengths: 5002 + 4500.
    assertEquals(5002 + 4500, storage(g), 0);
    // initRasterBlockJS stores the MBR it is given
    assertTrue(jr.validateBlockMBR());

    // the whole of level 1 (4 x 5 cells), all bands
    Blob data = jr.getRasterDataJS(1, "BSQ", null);
    // Three bands of 4 x 5 cells, 60 bytes, in BSQ order: band, then row, then column.
    byte[] expected = new byte[3 * 4 * 5];
    for (int b = 0, k = 0; b < 3; b++)
      for (int r = 0; r < 4; r++)
        for (int c = 0; c < 5; c++)
          expected[k++] = (byte) ((b * 100 + r * 20 + c * 2) & 0xFF);
    assertArrayEquals(expected, data.getBytes(1, (int) data.length()));

    jr.dropAllRasterBlocks();
    assertEquals(0, storage(g), 0);
    assertNoBlock(jr, 0, 1, 0, 2);
  }

  @Test
  public void initRDTMakesEveryBlockOfEveryLevel() throws Exception
  {
    StandinDatabase db = new StandinDatabase();
    Rasters.create(db, "RDT_1", 1);
    db.createRaster(Rasters.OWNER, Rasters.TABLE, Rasters.COLUMN, "RDT_1", 2, Rasters.metadata(8, 10, 3, 0, 0, 4, 3, 0),
                    Rasters.cells(3, 8, 10), true);
    db.createRaster(Rasters.OWNER, Rasters.TABLE, Rasters.COLUMN, "RDT_1", 3, Rasters.metadata(8, 10, 3, 0, 0, 0, 0, 1),
                    Rasters.cells(3, 8, 10), true);
    // Indexed by raster ID 1..3; slot 0 is unused.
    JGeoRaster[] g = new JGeoRaster[4];
    for (int rid = 1; rid <= 3; rid++)
    {
      g[rid] = Rasters.load(db, "RDT_1", rid);
      g[rid].getJRaster().initRDT();
      new SdoGeorUtlPKG(g[rid].getConnection()).fillEmptyBlocks(new SdoGeoRaster(g[rid]), null);
    }
    // fillEmptyBlocks gives each block a byte per cell of its size, an unblocked level its rows x columns
    // 4 x 5 blocks, pyramid of level 1: level 0 in 2 x 2 blocks of 3 bands, level 1 in 1 x 1
    assertEquals((12 + 3) * 20, storage(g[1]), 0);
    assertEquals(20, g[1].getJRaster().getRasterBlock(1, 0, 0, 2, false, false).length);
    assertNoBlock(g[1].getJRaster(), 1, 1, 0, 0);
    assertNoBlock(g[1].getJRaster(), 1, 0, 1, 0);
    // no pyramid, 4 x 3 blocks: level 0 only, 2 x 4 blocks of 3 bands
    assertEquals(24 * 12, storage(g[2]), 0);
    assertEquals(12, g[2].getJRaster().getRasterBlock(0, 1, 3, 2, false, false).length);
    // Block row 2 and block column 4 are one past the last block in each direction.
    assertNoBlock(g[2].getJRaster(), 0, 2, 0, 0);
    assertNoBlock(g[2].getJRaster(), 0, 0, 4, 0);
    // unblocked: one row a level
    assertEquals(80 + 20, storage(g[3]), 0);
    assertEquals(80, g[3].getJRaster().getRasterBlock(0, 0, 0, 0, false, false).length);
    assertEquals(20, g[3].getJRaster().getRasterBlock(1, 0, 0, 0, false, false).length);
    g[3].getJRaster().generateBlockMBR();
    assertTrue(g[3].getJRaster().validateBlockMBR());

    // a second run replaces this object's rows only
    g[1].getJRaster().initRDT();
    // This object's storage drops to 0 while raster 2 in the same RDT keeps its 288.
    assertEquals(0, storage(g[1]), 0);
    assertEquals(24 * 12, storage(g[2]), 0);
  }
}
