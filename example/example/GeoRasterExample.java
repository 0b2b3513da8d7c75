/*
 * Builds a two-band raster whose cell values follow a known formula, opens it through JGeoRaster
 * on the connection from db.connect, and prints what the library reads back so it can be compared
 * with those values. The cells array and METADATA go in through createRaster; the metadata comes
 * back through JGeoRasterMeta and the cells through the JRaster.
 */
package example;

import java.sql.Connection;
import java.util.Arrays;

import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.JRaster;
import oracle.sql.NUMBER;
import standin.StandinDatabase;

/**
 * Sets up one raster object in the stand-in database (the host's part), loads it as a JGeoRaster,
 * prints some of its metadata and the metadata XML, then reads a subset and a cell value through
 * its JRaster and changes that cell.
 */
public class GeoRasterExample
{
  /**
   * Describes 4 rows, 5 columns and 2 bands of 8BIT_U, the same shape as the cells array built in
   * main. The 2 x 5 blocking splits the rows into two blocks that each span all five columns.
   */
  private static final String METADATA =
      "<georasterMetadata>\n" +
      "  <objectInfo><rasterType>21001</rasterType><ID>example</ID><isBlank>false</isBlank></objectInfo>\n" +
      "  <rasterInfo>\n" +
      "    <cellDepth>8BIT_U</cellDepth>\n" +
      "    <dimensionSize type=\"ROW\"><size>4</size></dimensionSize>\n" +
      "    <dimensionSize type=\"COLUMN\"><size>5</size></dimensionSize>\n" +
      "    <dimensionSize type=\"BAND\"><size>2</size></dimensionSize>\n" +
      "    <ULTCoordinate><row>0</row><column>0</column><band>0</band></ULTCoordinate>\n" +
      "    <blocking><type>REGULAR</type><rowBlockSize>2</rowBlockSize><columnBlockSize>5</columnBlockSize></blocking>\n" +
      "    <pyramid><type>NONE</type><maxLevel>0</maxLevel></pyramid>\n" +
      "  </rasterInfo>\n" +
      "  <spatialReferenceInfo>\n" +
      "    <isReferenced>true</isReferenced><SRID>0</SRID>\n" +
      "    <polynomialModel>\n" +
      "      <pPolynomial><polynomialCoefficients>0 0 -1</polynomialCoefficients></pPolynomial>\n" +
      "      <rPolynomial><polynomialCoefficients>0 1 0</polynomialCoefficients></rPolynomial>\n" +
      "    </polynomialModel>\n" +
      "  </spatialReferenceInfo>\n" +
      "  <layerInfo><layerDimension>BAND</layerDimension></layerInfo>\n" +
      "</georasterMetadata>\n";

  public static void main(String[] args) throws Exception
  {
    // the host's part: a raster object with 2 bands of 4 rows and 5 columns, cell = band*100 + row*10 + column
    double[][][] cells = new double[2][4][5];
    for (int b = 0; b < 2; b++)
      for (int r = 0; r < 4; r++)
        for (int c = 0; c < 5; c++)
          cells[b][r][c] = b * 100 + r * 10 + c;
    StandinDatabase db = new StandinDatabase();
    db.createRaster("SCOTT", "IMAGES", "RASTER", "RDT_1", 1, METADATA, cells, true);
    Connection conn = db.connect();

    // The RDT is written in upper case because the constructor compares it with
    // UPPER(rasterdatatable).
    JGeoRaster georaster = new JGeoRaster(conn, "SCOTT", "IMAGES", "RASTER", "RDT_1", new NUMBER(1));
    JGeoRasterMeta meta = georaster.getMetadataObject();
    System.out.println("cell depth: " + meta.getRasterInfo().getCellDepth());
    // Indexes 0, 1 and 2 are row, column and band, so this prints 4 x 5 x 2.
    System.out.println("rows x columns x bands: " + meta.getRasterInfo().getDimensionSize(0) + " x "
                       + meta.getRasterInfo().getDimensionSize(1) + " x " + meta.getRasterInfo().getDimensionSize(2));
    // Only the elements the section classes keep are written back, so this text can differ from
    // METADATA.
    System.out.println("metadata XML:\n" + meta.getXMLString());

    JRaster raster = georaster.getJRaster();
    long[] window = new long[4];
    byte[] bytes = raster.getRasterSubset(0, 1, 1, 2, 3, "0-1", 2, "8BIT_U", "NONE", "BSQ", 0, window, null);
    System.out.println("subset of rows 1-2, columns 1-3: " + Arrays.toString(bytes));
    System.out.println("output window: " + Arrays.toString(window));

    // By the formula in main, row 2, column 3 of band 1 holds 1*100 + 2*10 + 3 = 123.
    System.out.println("cell (2, 3) of band 1: " + raster.getCellValue(0, 2, 3, 1));
    raster.changeCellValue(2, 3, "1", 7, null);
    System.out.println("after changing it to 7: " + raster.getCellValue(0, 2, 3, 1));
    // The JGeoRaster keeps this connection, so it is closed only after the last raster call.
    conn.close();
  }
}
