package oracle.spatial.georaster;

/**
 * Reports invalid or missing metadata and failed raster operations; the message says which. It is
 * unchecked: JRaster's window methods call SpatialReferenceInfo.getCellCoordinate, which throws it
 * for a raster without a model, and declare nothing.
 */
public class GeoRasterException extends RuntimeException
{
  /**
   * The message is the only detail carried. Metadata errors use the form Invalid
   * metadata::section::field.
   */
  public GeoRasterException(String message)
  {
    super(message);
  }
}
