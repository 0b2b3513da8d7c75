package oracle.spatial.georaster.sql;

import oracle.spatial.georaster.JGeoRaster;
import oracle.sql.NUMBER;

/**
 * Names one raster object by its raster data table and raster ID, the pair that the package
 * wrappers pass to the database to find it.
 */
public class SdoGeoRaster
{
  private String m_rasterDataTable;
  private NUMBER m_rasterID;

  /**
   * Takes the raster data table and raster ID of the given object as they are at this call.
   */
  public SdoGeoRaster(JGeoRaster georaster)
  {
    // Both values are taken once here, so later changes to the JGeoRaster's table or ID are not
    // seen.
    m_rasterDataTable = georaster.getRasterDataTable();
    m_rasterID = georaster.getRasterID();
  }

  public String getRasterDataTable()
  {
    return m_rasterDataTable;
  }

  public NUMBER getRasterID()
  {
    return m_rasterID;
  }
}
