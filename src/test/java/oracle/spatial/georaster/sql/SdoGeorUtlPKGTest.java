package oracle.spatial.georaster.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorColormapEntry;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.GeorGrayscaleEntry;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JRaster;
import oracle.spatial.georaster.Rasters;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import standin.StandinDatabase;

/**
 * Utilities, progress reporting and ramps on RDT_A:1, the fixture's 3-band 8 x 10 object in 4 x 5
 * blocks with a pyramid of level 1.
 */
public class SdoGeorUtlPKGTest
{
  private StandinDatabase m_db;
  private SdoGeorUtlPKG m_utl;
  private SdoGeorAdminPKG m_admin;
  private JGeoRaster m_raster;
  private SdoGeoRaster m_gr;

  @Before
  public void setUp() throws Exception
  {
    m_db = new StandinDatabase();
    Rasters.create(m_db, "RDT_A", 1);
    m_utl = new SdoGeorUtlPKG(m_db.connect());
    // The admin package shares the utility's connection, so it sees every change the utility
    // makes.
    m_admin = new SdoGeorAdminPKG(m_utl.getConnection());
    m_raster = Rasters.load(m_db, "RDT_A", 1);
    m_gr = new SdoGeoRaster(m_raster);
  }

  /**
   * Adds a one-band 4 x 4 object under any owner, table and column, registered or not.
   */
  private void createOther(String owner, String table, String column, String rdt, long rid, boolean registered)
  {
    m_db.createRaster(owner, table, column, rdt, rid, Rasters.metadata(4, 4, 1, 0, 0, 0, 0, 0), Rasters.cells(1, 4, 4),
                      registered);
  }

  // job 10: utilities

  @Test
  public void calcOptimizedBlockSizeHalvesToLimitThenEvensBlocks() throws Exception
  {
    // 512 x 512 halves to 256 x 256 under 65536; 1000 / 4 blocks = 250, 700 / 3 blocks = 234
    BigDecimal[] size = m_utl.calcOptimizedBlockSize(new long[] { 1000, 700 }, new long[] { 512, 512 }, 65536);
    assertEquals(250, size[0].intValue());
    assertEquals(234, size[1].intValue());
    // One size comes back for each dimension passed in.
    assertEquals(2, size.length);
  }

  @Test
  public void calcRasterNominalSizeAddsPyramidUnlessNominal() throws Exception
  {
    // 8 x 10 x 3 bytes at level 0, 4 x 5 x 3 at level 1
    assertEquals(240, m_utl.calcRasterNominalSize(m_gr, true, false, false), 0);
    // With the first flag true only level 0 counts (240). With it false and the other two true,
    // level 1's 60 bytes are added: 240 + 60 = 300.
    assertEquals(300, m_utl.calcRasterNominalSize(m_gr, false, true, true), 0);
  }

  @Test
  public void calcRasterStorageSizeSumsBlockBytes() throws Exception
  {
    JRaster jr = m_raster.getJRaster();
    // The fixture stores no block, so the storage size starts at zero.
    assertEquals(0, m_utl.calcRasterStorageSize(m_gr), 0);
    // The two windows are the 4 x 5 cell areas of two neighbouring blocks. The stored byte arrays
    // are 20 and 7 long, and the total of 27 shows the sum uses stored bytes, not block
    // dimensions.
    jr.storeRasterBlock(new byte[20], jr.initRasterBlockJS(0, 0, 0, 0, new JGeometry(0, 0, 3, 4, 0)));
    jr.storeRasterBlock(new byte[7], jr.initRasterBlockJS(0, 0, 0, 1, new JGeometry(0, 5, 3, 9, 0)));
    assertEquals(27, m_utl.calcRasterStorageSize(m_gr), 0);
  }

  @Test
  public void calcSurfaceAreaCountsCellsInWindowClamped() throws Exception
  {
    // Both window ends count: rows 1..3 give 3 and columns 2..6 give 5, so 3 * 5 = 15.
    assertEquals(15, m_utl.calcSurfaceArea(m_gr, new JGeometry(1, 2, 3, 6, 0), 1), 0);
    // The window is cut to the 8 x 10 raster: rows 6..7 and columns 8..9 give 2 * 2 = 4.
    assertEquals(4, m_utl.calcSurfaceArea(m_gr, new JGeometry(6, 8, 20, 20, 0), 1), 0);
  }

  @Test
  public void fillEmptyBlocksThenEmptyBlocksOfThatValue() throws Exception
  {
    JRaster jr = m_raster.getJRaster();
    jr.initRDT(); // 12 blocks at level 0 and 3 at level 1, all empty
    m_utl.fillEmptyBlocks(m_gr, new double[] { 7 });
    // 15 blocks of 4 * 5 one-byte cells each: 15 * 20 = 300 bytes.
    assertEquals(15 * 20, m_utl.calcRasterStorageSize(m_gr), 0);
    byte[] seven = new byte[20];
    Arrays.fill(seven, (byte) 7);
    // This block was empty before the fill; all of its 20 cells now read 7.
    assertArrayEquals(seven, jr.getRasterBlock(1, 0, 0, 2, false, false));

    // No block is all 9, so nothing is emptied. Every block is all 7, so the next call empties
    // them all.
    m_utl.emptyBlocks(m_gr, new double[] { 9 });
    assertEquals(300, m_utl.calcRasterStorageSize(m_gr), 0);
    m_utl.emptyBlocks(m_gr, new double[] { 7 });
    assertEquals(0, m_utl.calcRasterStorageSize(m_gr), 0);
  }

  @Test
  public void renameRDTMovesObjectAndEntry() throws Exception
  {
    // The object loads under the new name with the same nominal size, and no RDT name is left
    // under the old one.
    m_utl.renameRDT("RDT_A", "RDT_N");
    assertEquals(" RDT_N\n", m_admin.listRDT());
    SdoGeoRaster renamed = new SdoGeoRaster(Rasters.load(m_db, "RDT_N", 1));
    assertEquals(240, m_utl.calcRasterNominalSize(renamed, true, false, false), 0);

    // A null new name gives RDT_1 here, and the catalogue entry follows the rename.
    m_utl.renameRDT("RDT_N", null);
    assertEquals(" RDT_1\n", m_admin.listRDT());
    assertEquals(" RDT_1\n", m_admin.listRegisteredRDT());
  }

  @Test
  public void makeRDTNamesUniqueRenamesOtherOwnersRDT() throws Exception
  {
    createOther("MIKE", Rasters.TABLE, Rasters.COLUMN, "RDT_A", 5, true);
    assertFalse(m_admin.isRDTNameUnique("RDT_A"));
    // SCOTT's object keeps RDT_A. MIKE's object becomes RDT_A_MIKE, the old name joined to the
    // owner by an underscore.
    m_utl.makeRDTNamesUnique();
    assertTrue(m_admin.isRDTNameUnique("RDT_A"));
    assertEquals(" RDT_A\n RDT_A_MIKE\n", m_admin.listRDT());
    // The object listing shows no owner, so both rows read IMAGES RASTER.
    assertEquals(" IMAGES RASTER RDT_A 1\n IMAGES RASTER RDT_A_MIKE 5\n", m_admin.listGeoRasterObjects());
  }

  @Test
  public void dmlTriggersClearWhatUpgradeLists() throws Exception
  {
    createOther(Rasters.OWNER, "MAPS", "IMAGE", "RDT_B", 2, true);
    assertEquals(" SCOTT.IMAGES.RASTER SCOTT.MAPS.IMAGE", m_admin.isUpgradeNeeded());
    // The trigger on MAPS.IMAGE takes that column off the upgrade list.
    m_utl.createDMLTrigger("MAPS", "IMAGE"); // table, column
    assertEquals(" SCOTT.IMAGES.RASTER", m_admin.isUpgradeNeeded());
    // MAPS has no RASTER column, so the call fails with an ORA-00942 message.
    SQLException e = assertThrows(SQLException.class, () -> m_utl.createDMLTrigger("MAPS", "RASTER"));
    assertTrue(e.getMessage(), e.getMessage().startsWith("ORA-00942"));
    // After triggers are made again, no column needs an upgrade.
    m_utl.recreateDMLTriggers();
    assertNull(m_admin.isUpgradeNeeded());
  }

  @Test
  public void memSizesComeBackAsLongsAndNullRestoresDefault() throws Exception
  {
    // Save the starting values so the null calls below can be checked against them.
    long max = m_utl.getMaxMemSize(), read = m_utl.getReadBlockMemSize(), write = m_utl.getWriteBlockMemSize();
    // These values are above 2^31 - 1, so they can come back unchanged only if they are handled as
    // longs.
    m_utl.setMaxMemSize(4294967296L);
    m_utl.setReadBlockMemSize(4294967297L);
    m_utl.setWriteBlockMemSize(4294967298L);
    assertEquals(4294967296L, m_utl.getMaxMemSize());
    assertEquals(4294967297L, m_utl.getReadBlockMemSize());
    assertEquals(4294967298L, m_utl.getWriteBlockMemSize());
    m_utl.setMaxMemSize(null);
    m_utl.setReadBlockMemSize(null);
    m_utl.setWriteBlockMemSize(null);
    assertEquals(max, m_utl.getMaxMemSize());
    assertEquals(read, m_utl.getReadBlockMemSize());
    assertEquals(write, m_utl.getWriteBlockMemSize());
  }

  // job 11: progress reporting

  private void runAs(long client, long seq) throws Exception
  {
    // The raster call after setting the ids is what the report records; this cell of the fixture
    // holds 11.
    m_utl.setClientID(client);
    m_utl.setSeqID(seq);
    assertEquals(11, m_raster.getJRaster().getCellValue(0, 1, 1, 0), 0);
  }

  @Test
  public void reportRecordsRasterCallOfClientAndSequence() throws Exception
  {
    // The table must exist and reporting must be on before runAs, or nothing is recorded.
    m_utl.createReportTable();
    m_utl.enableReport();
    assertEquals(1, m_utl.isReporting());
    runAs(7, 3);
    assertEquals(1, m_utl.getProgress(7, 3), 0);
    assertEquals(0, m_utl.getProgress(7, 4), 0);
    // A row reads client, sequence, call name, status and progress. Swapped ids match nothing and
    // give null, and the full report ends each row with a newline.
    assertEquals(" 7 3 getCellValue done 1", m_utl.getStatusReport(7, 3));
    assertNull(m_utl.getStatusReport(3, 7));
    assertEquals(" 7 3 getCellValue done 1\n", m_utl.getAllStatusReport());
  }

  @Test
  public void clearReportTableByClientOrAll() throws Exception
  {
    m_utl.createReportTable();
    m_utl.enableReport();
    runAs(7, 1);
    runAs(8, 1);
    assertEquals(" 7 1 getCellValue done 1\n 8 1 getCellValue done 1\n", m_utl.getAllStatusReport());
    // Only client 8's rows go, and null clears every row.
    m_utl.clearReportTable(8L);
    assertEquals(" 7 1 getCellValue done 1\n", m_utl.getAllStatusReport());
    m_utl.clearReportTable(null);
    assertNull(m_utl.getAllStatusReport());
  }

  @Test
  public void disabledOrDroppedReportRecordsNothing() throws Exception
  {
    m_utl.createReportTable();
    m_utl.enableReport();
    m_utl.disableReport();
    // While reporting is off, isReporting gives 0 and the raster call adds no row.
    assertEquals(0, m_utl.isReporting());
    runAs(7, 1);
    assertNull(m_utl.getAllStatusReport());

    m_utl.enableReport();
    runAs(7, 2);
    // Dropping the table removes the recorded row. A later call adds nothing, so its progress
    // reads 0.
    m_utl.dropReportTable();
    assertNull(m_utl.getAllStatusReport());
    runAs(7, 3);
    assertEquals(0, m_utl.getProgress(7, 3), 0);
  }

  // job 12: ramps

  private static String colors(GeorColormap map)
  {
    // Each entry becomes " value:red,green,blue,alpha", so whole maps compare as one string.
    StringBuilder s = new StringBuilder();
    for (GeorColormapEntry e : map.getColormapEntries())
      s.append(' ').append(e.getCellValue()).append(':').append(e.getRed()).append(',').append(e.getGreen())
       .append(',').append(e.getBlue()).append(',').append(e.getAlpha());
    return s.toString();
  }

  private static BigDecimal[] values(double... v)
  {
    return Arrays.stream(v).mapToObj(BigDecimal::valueOf).toArray(BigDecimal[]::new);
  }

  @Test
  public void colorRampInterpolatesAndClamps() throws Exception
  {
    GeorColormap map = new GeorColormap();
    // Values 0, 10 and 20 have red 0, 100 and 200, green 250, 150 and 50, blue 30 and alpha 0, 100
    // and none.
    map.setColormapEntries(new double[] { 0, 10, 20 }, new int[] { 0, 100, 200 }, new int[] { 250, 150, 50 },
                           new int[] { 30, 30, 30 }, new Double[] { 0.0, 100.0, null });
    GeorColormap ramp = m_utl.generateColorRamp(map, values(-5, 5, 15, 25), null, null);
    // alpha only between two entries that have one
    assertEquals(" -5.0:0,250,30,0.0 5.0:50,200,30,50.0 15.0:150,100,30,null 25.0:200,50,30,null", colors(ramp));
    // With null values and both flags "TRUE", the ramp has the map's own entries.
    assertEquals(colors(map), colors(m_utl.generateColorRamp(map, null, "TRUE", "TRUE")));
  }

  @Test
  public void grayRampInterpolatesAndClamps() throws Exception
  {
    GeorGrayscale gray = new GeorGrayscale();
    gray.setGrayscale(new double[] { 0, 100 }, new int[] { 0, 200 });
    // Gray runs from 0 at 0 to 200 at 100, so 25 gives 50. -1 and 150 are clamped to 0 and 200.
    GeorGrayscaleEntry[] ramp = m_utl.generateGrayRamp(gray, values(-1, 25, 100, 150), null, null).getGrayscale();
    assertEquals(4, ramp.length);
    double[] cells = { -1, 25, 100, 150 };
    int[] grays = { 0, 50, 200, 200 };
    for (int i = 0; i < 4; i++)
    {
      assertEquals(cells[i], ramp[i].getCellValue(), 0);
      assertEquals(grays[i], ramp[i].getGray());
    }
  }

  private static String message(ThrowingRunnable call)
  {
    // Any Exception counts, and only its message is returned.
    return assertThrows(Exception.class, call).getMessage();
  }

  // error path: an object that validate cannot find reaches the caller as the handler's message

  @Test
  public void unregisteredOrRemovedObjectThrowsHandlerMessage() throws Exception
  {
    createOther(Rasters.OWNER, Rasters.TABLE, Rasters.COLUMN, "RDT_U", 2, false);
    SdoGeoRaster unregistered = new SdoGeoRaster(Rasters.load(m_db, "RDT_U", 2));
    // The rid appears in the message as a decimal, 2.0.
    String u = "Invalid RDT:RID==>\"RDT_U\":2.0";
    assertEquals(u, message(() -> m_utl.calcRasterNominalSize(unregistered, true, false, false)));
    assertEquals(u, message(() -> m_utl.calcRasterStorageSize(unregistered)));
    assertEquals(u, message(() -> m_utl.calcSurfaceArea(unregistered, new JGeometry(0, 0, 1, 1, 0), 1)));

    // m_gr was loaded before this removal and still names RDT_A:1, so fill and empty fail with the
    // same kind of message.
    m_db.removeRaster("RDT_A", 1);
    String r = "Invalid RDT:RID==>\"RDT_A\":1.0";
    assertEquals(r, message(() -> m_utl.fillEmptyBlocks(m_gr, null)));
    assertEquals(r, message(() -> m_utl.emptyBlocks(m_gr, null)));
  }
}
