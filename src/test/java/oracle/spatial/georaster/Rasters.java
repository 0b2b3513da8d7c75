package oracle.spatial.georaster;

import oracle.sql.NUMBER;
import standin.StandinDatabase;

/**
 * Test fixture: the host's part. Sets up raster objects in a stand-in database and loads them as
 * a caller would. Objects live in SCOTT.IMAGES.RASTER; cell (band, row, column) holds
 * band * 100 + row * 10 + column.
 */
public class Rasters
{
  /**
   * Every object the fixture creates or loads uses this owner, table and column, so create,
   * setMask and load must keep agreeing on them.
   */
  public static final String OWNER = "SCOTT", TABLE = "IMAGES", COLUMN = "RASTER";

  /** A metadata document with every section the library reads; blocks of 0 mean unblocked. */
  public static String metadata(int rows, int columns, int bands, long ultRow, long ultColumn,
                                int rowBlock, int columnBlock, int maxLevel)
  {
    // A row block of 0 selects NONE and ignores columnBlock. Blocked layouts always use a band
    // block size of 1.
    String blocking = rowBlock == 0 ? "<blocking><type>NONE</type></blocking>"
        : "<blocking><type>REGULAR</type><rowBlockSize>" + rowBlock + "</rowBlockSize><columnBlockSize>"
          + columnBlock + "</columnBlockSize><bandBlockSize>1</bandBlockSize></blocking>";
    // MetadataTest.fullMetadata replaces the coefficient strings "0 0 -1" and "0 1 0" and the
    // whole layerInfo element word for word, so those substrings must not change.
    return "<georasterMetadata>"
        + "<objectInfo><rasterType>21001</rasterType><ID>test</ID><description>test raster</description>"
        + "<isBlank>false</isBlank><defaultRed>1</defaultRed><defaultGreen>2</defaultGreen><defaultBlue>3</defaultBlue></objectInfo>"
        + "<rasterInfo><cellDepth>8BIT_U</cellDepth>"
        + "<dimensionSize type=\"ROW\"><size>" + rows + "</size></dimensionSize>"
        + "<dimensionSize type=\"COLUMN\"><size>" + columns + "</size></dimensionSize>"
        + "<dimensionSize type=\"BAND\"><size>" + bands + "</size></dimensionSize>"
        + "<ULTCoordinate><row>" + ultRow + "</row><column>" + ultColumn + "</column><band>0</band></ULTCoordinate>"
        + blocking
        + "<pyramid><type>" + (maxLevel == 0 ? "NONE" : "DECREASE") + "</type><maxLevel>" + maxLevel + "</maxLevel></pyramid>"
        + "</rasterInfo>"
        + "<spatialReferenceInfo><isReferenced>true</isReferenced><SRID>0</SRID><polynomialModel>"
        + "<pPolynomial><polynomialCoefficients>0 0 -1</polynomialCoefficients></pPolynomial>"
        + "<rPolynomial><polynomialCoefficients>0 1 0</polynomialCoefficients></rPolynomial>"
        + "</polynomialModel></spatialReferenceInfo>"
        + "<layerInfo><layerDimension>BAND</layerDimension></layerInfo>"
        + "</georasterMetadata>";
  }

  /** Cells [band][row][column] holding band * 100 + row * 10 + column. */
  public static double[][][] cells(int bands, int rows, int columns)
  {
    double[][][] cells = new double[bands][rows][columns];
    for (int b = 0; b < bands; b++)
      for (int r = 0; r < rows; r++)
        for (int c = 0; c < columns; c++)
          cells[b][r][c] = b * 100 + r * 10 + c;
    return cells;
  }

  /** Creates a registered object of 3 bands, 8 rows and 10 columns, in 4 x 5 blocks, with a pyramid of level 1. */
  public static void create(StandinDatabase db, String rdt, long rid)
  {
    // The sizes in the metadata and in the cell array must match: 3 bands, 8 rows, 10 columns.
    db.createRaster(OWNER, TABLE, COLUMN, rdt, rid, metadata(8, 10, 3, 0, 0, 4, 5, 1), cells(3, 8, 10), true);
  }

  /** Loads an object as a caller does. */
  public static JGeoRaster load(StandinDatabase db, String rdt, long rid) throws Exception
  {
    return new JGeoRaster(db.connect(), OWNER, TABLE, COLUMN, rdt, new NUMBER(rid));
  }

  /** Masks the cells of the fixture's object with (row * 10 + column) % 7 == 0, from a second object. */
  public static void setMask(StandinDatabase db, JRaster jr) throws Exception
  {
    // The mask is one band with the same 8 x 10 size and 4 x 5 blocks as the object from create.
    // Masked cells get 5 and all others 0.
    double[][][] m = new double[1][8][10];
    for (int r = 0; r < 8; r++)
      for (int c = 0; c < 10; c++)
        m[0][r][c] = (r * 10 + c) % 7 == 0 ? 5 : 0;
    db.createRaster(OWNER, TABLE, COLUMN, "RDT_M", 9, metadata(8, 10, 1, 0, 0, 4, 5, 1), m, true);
    jr.setBitmapMask(0, load(db, "RDT_M", 9), null);
  }

  /** The mask bits that setMask gives for level-0 cells [r0..r1] x [c0..c1]. */
  public static byte[] maskBits(int r0, int c0, int r1, int c1)
  {
    // The bit count is rounded up to whole bytes. For example, 3 rows x 4 columns gives 12 bits,
    // which is (12 + 7) / 8 = 2 bytes.
    byte[] bits = new byte[((r1 - r0 + 1) * (c1 - c0 + 1) + 7) / 8];
    int k = 0;
    for (int r = r0; r <= r1; r++)
      for (int c = c0; c <= c1; c++, k++)
        if ((r * 10 + c) % 7 == 0)
          bits[k / 8] |= 0x80 >> (k % 8);
    return bits;
  }
}
