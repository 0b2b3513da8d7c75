package oracle.spatial.georaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.TIMESTAMP;
import standin.StandinDatabase;

import org.junit.Test;

/**
 * The metadata job: a raster object's metadata read section by section, changed through the
 * setters, validated, written as XML and parsed back, and written as JSON.
 */
public class MetadataTest
{
  static final String TEMPORAL = "<temporalReferenceInfo><isReferenced>true</isReferenced>"
      + "<description>spring</description><description>2020</description>"
      + "<beginDateTime>2020-03-01 00:00:00.0</beginDateTime><endDateTime>2020-05-31 00:00:00.0</endDateTime>"
      + "<temporalResolutionDescription>daily</temporalResolutionDescription></temporalReferenceInfo>";
  static final String BAND = "<bandReferenceInfo><isReferenced>true</isReferenced><description>visible</description>"
      + "<spectralUnit>MICROMETER</spectralUnit><spectralExtent><min>0.4</min><max>0.7</max></spectralExtent>"
      + "<bandReference><bands><totalSegNumber>3</totalSegNumber><firstSegNumber>0</firstSegNumber>"
      + "<extent><min>0.4</min><max>0.7</max></extent></bands></bandReference></bandReferenceInfo>";

  /** The fixture's document with the model row = 4 - 2y, column = 1 + 0.5x, and every other section. */
  static String fullMetadata()
  {
    return Rasters.metadata(8, 10, 3, 0, 0, 4, 5, 1).replace("0 0 -1", "4 0 -2").replace("0 1 0", "1 0.5 0")
        .replace("<layerInfo><layerDimension>BAND</layerDimension></layerInfo>", TEMPORAL + BAND
          + "<layerInfo><layerDimension>BAND</layerDimension><objectLayer><layerNumber>0</layerNumber>"
          + "<layerDimensionOrdinate>0</layerDimensionOrdinate><layerID>object</layerID></objectLayer>"
          + SubLayerInfoTest.LAYER + "</layerInfo>");
  }

  @Test
  public void metadataJob() throws Exception
  {
    StandinDatabase db = new StandinDatabase();
    db.createRaster(Rasters.OWNER, Rasters.TABLE, Rasters.COLUMN, "RDT_META", 7, fullMetadata(), Rasters.cells(3, 8, 10), true);
    JGeoRasterMeta meta = Rasters.load(db, "RDT_META", 7).getMetadataObject();

    ObjectInfo object = meta.getObjectInfo();
    assertEquals(Integer.valueOf(21001), object.getRasterType());
    assertEquals("test", object.getUserID());
    assertArrayEquals(new String[] {"test raster"}, object.getDescription());
    assertEquals(Boolean.FALSE, object.isBlank());
    assertEquals(Long.valueOf(3), object.getDefaultBlue());
    RasterInfo raster = meta.getRasterInfo();
    assertEquals("8BIT_U", raster.getCellDepth());
    assertEquals(Arrays.asList(8L, 10L, 3L), Arrays.asList(raster.getDimensionSize(0), raster.getDimensionSize(1), raster.getDimensionSize(2)));
    assertEquals(Long.valueOf(0), raster.getULTCoordinate(1));
    assertEquals("REGULAR", raster.getBlockingType());
    assertEquals(Arrays.asList(4L, 5L, 1L), Arrays.asList(raster.getBlockSize(0), raster.getBlockSize(1), raster.getBlockSize(2)));
    assertEquals(1, raster.getPyramidMaxLevel());
    SpatialReferenceInfo spatial = meta.getSpatialReferenceInfo();
    assertEquals(Integer.valueOf(0), spatial.getSRID());
    // x in [2, 6] and y in [-3, -1]: rows 4 - 2y in [6, 10], columns 1 + 0.5x in [2, 4]; halved at level 1
    JGeometry window = new JGeometry(2, -3, 6, -1, 0);
    assertArrayEquals(new double[] {6, 2, 10, 4}, spatial.getCellCoordinate(window, 0).getMBR(), 1e-9);
    assertArrayEquals(new double[] {3, 1, 5, 2}, spatial.getCellCoordinate(window, 1).getMBR(), 1e-9);
    TemporalReferenceInfo temporal = meta.getTemporalReferenceInfo();
    assertEquals(Boolean.TRUE, temporal.isReferenced());
    assertArrayEquals(new String[] {"spring", "2020"}, temporal.getDescription());
    assertEquals("2020-03-01 00:00:00.0", temporal.getBeginDateTime().toString());
    assertEquals("daily", temporal.getTemporalResolutionDescription());
    BandReferenceInfo band = meta.getBandReferenceInfo();
    assertEquals("MICROMETER", band.getSpectralUnit());
    assertEquals(Double.valueOf(0.7), band.getSpectralExtent_Max());
    assertEquals(Arrays.asList(3, 0, 0.4, 0.7), band.getBandReference());
    assertEquals("BAND", meta.getLayerDimension());
    assertEquals("object", meta.getObjectLayer().getLayerID());
    assertEquals(1, meta.getSubLayers().size());
    assertEquals("VAT_1", ((SubLayerInfo) meta.getSubLayers().get(0)).getVATName());

    object.setUserID("changed");
    object.setBlankCellValue(9.0);
    object.setDefaultRed(7L);
    temporal.setEndDateTime(new TIMESTAMP("2020-06-30 12:00:00.0"));
    temporal.setTemporalResolutionDescription("weekly");
    band.setSpectralUnit("NANOMETER");
    ((SubLayerInfo) meta.getSubLayers().get(0)).setVATName("VAT_2");
    assertTrue(meta.validate());

    String xml = meta.getXMLString();
    JGeoRasterMeta again = new JGeoRasterMeta(xml);
    assertEquals("changed", again.getObjectInfo().getUserID());
    assertEquals(Double.valueOf(9.0), again.getObjectInfo().getBlankCellValue());
    assertEquals(Long.valueOf(7), again.getObjectInfo().getDefaultRed());
    assertEquals(Long.valueOf(5), again.getRasterInfo().getBlockSize(1));
    assertArrayEquals(new double[] {3, 1, 5, 2}, again.getSpatialReferenceInfo().getCellCoordinate(window, 1).getMBR(), 1e-9);
    // issue 6 item 9: each temporal description is its own element, not the list's text
    assertArrayEquals(new String[] {"spring", "2020"}, again.getTemporalReferenceInfo().getDescription());
    assertEquals("2020-06-30 12:00:00.0", again.getTemporalReferenceInfo().getEndDateTime().toString());
    assertEquals("NANOMETER", again.getBandReferenceInfo().getSpectralUnit());
    assertEquals("VAT_2", ((SubLayerInfo) again.getSubLayers().get(0)).getVATName());
    assertTrue(again.validate());
    assertEquals(xml, again.getXMLString());

    // issue 6 item 10: the band section has no minSpectralResolution, item 9: descriptions joined
    String json = meta.getJSONString();
    assertJson(json);
    for (String member : new String[] {"\"ID\":\"changed\"", "\"defaultRed\":7", "\"description\":\"spring2020\"",
                                       "\"endDateTime\":\"2020-06-30 12:00:00.0\"", "\"spectralUnit\":\"NANOMETER\"",
                                       "\"polynomialCoefficients\":[4.0,0.0,-2.0]", "\"layerDimension\":\"BAND\"",
                                       "\"objectLayer\":{", "\"subLayer\":[", "\"vatTableName\":\"VAT_2\""})
      assertTrue(member, json.contains(member));
    assertFalse(json.contains("minSpectralResolution"));
  }

  @Test
  public void validateRejectsMissingRequiredElementsAndBadContent() throws Exception
  {
    String good = Rasters.metadata(8, 10, 1, 0, 0, 0, 0, 0);
    String[][] cases = {
      {"<cellDepth>8BIT_U</cellDepth>", "", "Invalid metadata::rasterInfo::cellDepth"},
      {"<rPolynomial><polynomialCoefficients>0 1 0</polynomialCoefficients></rPolynomial>", "",
       "Invalid metadata::spatialReferenceInfo::polynomialModel::rPolynomial"},
      {"<rasterType>21001</rasterType>", "<rasterType>22001</rasterType>", "The objectInfo/rasterType is invalid.\n"},
      {"<isBlank>false</isBlank>", "<isBlank>true</isBlank>", "blankCellValue could not be found"},
      {"<layerInfo>", TEMPORAL.replace("<isReferenced>true</isReferenced>", "") + "<layerInfo>",
       "Invalid metadata::temporalReferenceInfo::isReferenced"}};
    for (String[] c : cases)
    {
      try
      {
        new JGeoRasterMeta(good.replace(c[0], c[1])).validate();
        fail(c[2]);
      }
      catch (GeoRasterException e)
      {
        assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
      }
    }
    assertTrue(new JGeoRasterMeta(good).validate());
  }

  @Test
  public void absentSectionsStayNullAndAreNotWritten() throws Exception
  {
    StandinDatabase db = new StandinDatabase();
    Rasters.create(db, "RDT_PLAIN", 1);
    JGeoRasterMeta meta = Rasters.load(db, "RDT_PLAIN", 1).getMetadataObject();
    assertNull(meta.getTemporalReferenceInfo());
    assertNull(meta.getBandReferenceInfo());
    assertNull(meta.getObjectLayer());
    assertEquals(0, meta.getSubLayers().size());
    String xml = meta.getXMLString(), json = meta.getJSONString();
    assertJson(json);
    for (String text : new String[] {xml, json})
      assertFalse(text, text.contains("temporalReferenceInfo") || text.contains("bandReferenceInfo")
                  || text.contains("objectLayer") || text.contains("subLayer"));
    assertEquals(xml, new JGeoRasterMeta(xml).getXMLString());

    JGeoRasterMeta bare = new JGeoRasterMeta(xml.replaceAll("(?s)<layerInfo>.*</layerInfo>", ""));
    assertNull(bare.getSubLayers());
    assertNull(bare.getLayerDimension());
    assertFalse(bare.getXMLString().contains("layerInfo"));
    assertFalse(bare.getJSONString().contains("layerInfo"));
  }

  @Test
  public void cellCoordinateNeedsAModel() throws Exception
  {
    String plain = Rasters.metadata(8, 10, 1, 0, 0, 0, 0, 0);
    String[] unmodelled = {plain.replace("<isReferenced>true", "<isReferenced>false"),
                           plain.replaceAll("<polynomialModel>.*</polynomialModel>", "")};
    for (String xml : unmodelled)
    {
      try
      {
        new JGeoRasterMeta(xml).getSpatialReferenceInfo().getCellCoordinate(new JGeometry(0, 0, 1, 1, 0), 0);
        fail("no model, no cell coordinate");
      }
      catch (GeoRasterException e)
      {
        assertTrue(e.getMessage().contains("spatialReferenceInfo"));
      }
    }
  }

  @Test
  public void bandResolutionIsWrittenOnlyWhenGiven() throws Exception
  {
    String withResolution = BAND.replace("<spectralExtent>",
        "<minSpectralResolution dimensionType=\"S\"><resolution>0.05</resolution></minSpectralResolution><spectralExtent>");
    for (boolean given : new boolean[] {false, true})
    {
      JGeoRasterMeta meta = new JGeoRasterMeta("<georasterMetadata>" + (given ? withResolution : BAND) + "</georasterMetadata>");
      String json = meta.getJSONString(), xml = meta.getXMLString();
      assertJson(json);
      assertEquals(given, json.contains("\"minSpectralResolution\":{"));
      assertEquals(given, json.contains("\"sResolution\":0.05"));
      assertEquals(given, xml.contains("<resolution>0.05</resolution>"));
      assertEquals(xml, new JGeoRasterMeta(xml).getXMLString());
    }
  }

  @Test
  public void textIsEscapedAndEmptyDescriptionsStayEmpty() throws Exception
  {
    // issue 14 items 7, 12, 22: markup, quotes, backslashes and line breaks in text; 9: an empty description
    String text = "a &amp; &lt;b&gt; \"q\" \\ x&#10;y";
    JGeoRasterMeta meta = new JGeoRasterMeta("<georasterMetadata><objectInfo><rasterType>21001</rasterType>"
        + "<description/><description>" + text + "</description><isBlank>false</isBlank></objectInfo>"
        + TEMPORAL.replace("daily", text) + BAND.replace("visible", text)
        + "<layerInfo><subLayer><layerNumber>1</layerNumber><layerDimensionOrdinate>0</layerDimensionOrdinate>"
        + "<layerID>" + text + "</layerID><vatTableName>" + text + "</vatTableName></subLayer></layerInfo></georasterMetadata>");
    String plain = "a & <b> \"q\" \\ x\ny";
    assertArrayEquals(new String[] {"", plain}, meta.getObjectInfo().getDescription());
    String xml = meta.getXMLString();
    assertFalse(xml, xml.contains("null"));
    JGeoRasterMeta again = new JGeoRasterMeta(xml);
    assertArrayEquals(new String[] {"", plain}, again.getObjectInfo().getDescription());
    assertEquals(plain, again.getTemporalReferenceInfo().getTemporalResolutionDescription());
    assertEquals(plain, again.getBandReferenceInfo().getDescription());
    SubLayerInfo layer = (SubLayerInfo) again.getSubLayers().get(0);
    assertEquals(Arrays.asList(plain, plain), Arrays.asList(layer.getLayerID(), layer.getVATName()));
    assertEquals(xml, again.getXMLString());
    String json = meta.getJSONString();
    assertJson(json);
    assertTrue(json, json.contains("\"description\":\"a & <b> \\\"q\\\" \\\\ x\\u000ay\""));
  }

  /** Fails unless json is one well-formed JSON value. */
  static void assertJson(String json)
  {
    assertEquals(json, json.length(), skip(json, value(json, 0)));
  }

  private static int value(String s, int i)
  {
    char c = s.charAt(i = skip(s, i));
    if (c == '"')
    {
      while (s.charAt(++i) != '"')
      {
        assertTrue("control character in a string", s.charAt(i) >= ' ');
        if (s.charAt(i) == '\\')
          i++;
      }
      return i + 1;
    }
    if (c != '{' && c != '[')
    {
      Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?(E-?\\d+)?|true|false|null").matcher(s).region(i, s.length());
      assertTrue("value expected at: " + s.substring(i), m.lookingAt());
      return m.end();
    }
    char close = c == '{' ? '}' : ']';
    if (s.charAt(i = skip(s, i + 1)) == close)
      return i + 1;
    while (true)
    {
      if (c == '{')
      {
        assertEquals("key expected at: " + s.substring(i), '"', s.charAt(i));
        i = skip(s, value(s, i));
        assertEquals("':' expected at: " + s.substring(i), ':', s.charAt(i++));
      }
      i = skip(s, value(s, i));
      if (s.charAt(i) == close)
        return i + 1;
      assertEquals("',' expected at: " + s.substring(i), ',', s.charAt(i));
      i = skip(s, i + 1);
    }
  }

  private static int skip(String s, int i)
  {
    while (i < s.length() && Character.isWhitespace(s.charAt(i)))
      i++;
    return i;
  }
}
