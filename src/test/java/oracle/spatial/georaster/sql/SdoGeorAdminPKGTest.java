package oracle.spatial.georaster.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import oracle.spatial.georaster.Rasters;
import org.junit.Before;
import org.junit.Test;
import standin.StandinDatabase;

/**
 * Catalogue administration on a database holding a registered object (RDT_A:1), an unregistered
 * one in another table (RDT_B:2) and a removed one (RDT_C:3) whose entry and RDT rows stay behind.
 */
public class SdoGeorAdminPKGTest
{
  private StandinDatabase m_db;
  private SdoGeorAdminPKG m_admin;

  @Before
  public void setUp() throws Exception
  {
    m_db = new StandinDatabase();
    Rasters.create(m_db, "RDT_A", 1);
    m_db.createRaster(Rasters.OWNER, "MAPS", "IMAGE", "RDT_B", 2, Rasters.metadata(4, 4, 1, 0, 0, 0, 0, 0),
                      Rasters.cells(1, 4, 4), false);
    Rasters.create(m_db, "RDT_C", 3);
    // The RDT rows are written before the removal, so RDT_C still has raster data to report as
    // dangling once its object is gone.
    Rasters.load(m_db, "RDT_C", 3).getJRaster().initRDT();
    m_db.removeRaster("RDT_C", 3);
    m_admin = new SdoGeorAdminPKG(m_db.connect());
  }

  @Test
  public void listingsJoinFieldsAndRows() throws Exception
  {
    assertEquals(" IMAGES\n MAPS\n", m_admin.listGeoRasterTables());
    assertEquals(" IMAGES RASTER\n MAPS IMAGE\n", m_admin.listGeoRasterColumns());
    // RDT_C is missing here because its object is removed, yet it stays in listRDT and
    // listRegisteredRDT because its entry and rows remain.
    assertEquals(" IMAGES RASTER RDT_A 1\n MAPS IMAGE RDT_B 2\n", m_admin.listGeoRasterObjects());
    assertEquals(" RDT_A\n RDT_B\n RDT_C\n", m_admin.listRDT());
    assertEquals(" RDT_A\n RDT_C\n", m_admin.listRegisteredRDT());
    assertEquals(" RDT_B\n", m_admin.listUnregisteredRDT());
    assertEquals(" RDT_C 3\n", m_admin.listDanglingRasterData());
  }

  @Test
  public void emptyCatalogueGivesNull() throws Exception
  {
    // This database has no raster at all, so every listing, check and upgrade query returns null
    // rather than an empty string.
    SdoGeorAdminPKG admin = new SdoGeorAdminPKG(new StandinDatabase().connect());
    assertNull(admin.listGeoRasterTables());
    assertNull(admin.listGeoRasterColumns());
    assertNull(admin.listGeoRasterObjects());
    assertNull(admin.listRDT());
    assertNull(admin.listRegisteredRDT());
    assertNull(admin.listUnregisteredRDT());
    assertNull(admin.listDanglingRasterData());
    assertNull(admin.checkSysdataEntries());
    assertNull(admin.maintainSysdataEntries());
    assertNull(admin.isUpgradeNeeded());
    assertNull(admin.upgradeGeoRaster());
  }

  @Test
  public void maintainMendsWhatCheckLists() throws Exception
  {
    assertEquals(" NO_ENTRY:SCOTT.MAPS.IMAGE:RDT_B:2 NO_OBJECT:SCOTT.IMAGES.RASTER:RDT_C:3",
                 m_admin.checkSysdataEntries());
    // Maintain reports the action it took for each problem that check listed, so a second check
    // finds nothing. Dropping RDT_C's entry turns its leftover rows into unregistered ones.
    assertEquals(" ADDED_ENTRY:SCOTT.MAPS.IMAGE:RDT_B:2 REMOVED_ENTRY:SCOTT.IMAGES.RASTER:RDT_C:3",
                 m_admin.maintainSysdataEntries());
    assertNull(m_admin.checkSysdataEntries());
    assertEquals(" RDT_A\n RDT_B\n", m_admin.listRegisteredRDT());
    assertEquals(" RDT_C\n", m_admin.listUnregisteredRDT());
  }

  @Test
  public void registerObjectsLeavesOnlyStaleEntries() throws Exception
  {
    // Only the missing entry is added; the stale RDT_C entry stays, so check still names it.
    m_admin.registerGeoRasterObjects();
    assertEquals(" NO_OBJECT:SCOTT.IMAGES.RASTER:RDT_C:3", m_admin.checkSysdataEntries());
    assertNull(m_admin.listUnregisteredRDT());
  }

  @Test
  public void upgradeOrRegisterColumnsSetsTriggers() throws Exception
  {
    assertEquals(" SCOTT.IMAGES.RASTER SCOTT.MAPS.IMAGE", m_admin.isUpgradeNeeded());
    assertEquals(" SCOTT.IMAGES.RASTER SCOTT.MAPS.IMAGE", m_admin.upgradeGeoRaster());
    assertNull(m_admin.isUpgradeNeeded());

    // Calling setUp again replaces both m_db and m_admin, so the upgrade above leaves no trace.
    setUp(); // a fresh catalogue: no column has its trigger
    m_admin.registerGeoRasterColumns();
    assertNull(m_admin.isUpgradeNeeded());
  }

  @Test
  public void rdtNameNotUniqueOnceAnotherOwnerUsesIt() throws Exception
  {
    assertTrue(m_admin.isRDTNameUnique("RDT_A"));
    // The name RDT_A is reused under another owner with a different rid, registered, which makes
    // the name no longer unique; RDT_B is unaffected.
    m_db.createRaster("MIKE", Rasters.TABLE, Rasters.COLUMN, "RDT_A", 5, Rasters.metadata(4, 4, 1, 0, 0, 0, 0, 0),
                      Rasters.cells(1, 4, 4), true);
    assertFalse(m_admin.isRDTNameUnique("RDT_A"));
    assertTrue(m_admin.isRDTNameUnique("RDT_B"));
  }
}
