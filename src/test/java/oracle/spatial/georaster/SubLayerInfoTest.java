/*
 * Exercises one layer's NODATA lists, scaling and bin functions, statistics, histogram, grayscale
 * and colormap by parsing a metadata document, changing it through the setters, validating it, and
 * writing it back as XML and JSON. The helper layer wraps subLayer text in a document that has
 * only a layerInfo section and returns the first parsed layer. The helper reparse feeds that
 * layer's own XML back through layer, so a field that is written but not read back, or read but
 * not written, shows up as a mismatch. GeorHistogram is also tested on its own for sorting, ties,
 * bad input and updates by index or by value.
 */
package oracle.spatial.georaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * The layer statistics and colour tables job: NODATA, scaling and bin functions, statistics with
 * their histogram, grayscale and colormap on a layer, read, changed, written and parsed back.
 */
public class SubLayerInfoTest
{
  /**
   * A fully filled subLayer that the job test reads field by field, that MetadataTest puts into
   * its full document, and that validateRefusesIncompleteBlocks breaks by deleting or replacing
   * single pieces of text.
   */
  static final String LAYER = "<subLayer><layerNumber>1</layerNumber><layerDimensionOrdinate>0</layerDimensionOrdinate>"
      + "<layerID>band1</layerID><description>red band</description><bitmapMask>false</bitmapMask>"
      + "<NODATA><value>0.0</value><range><min>250.0</min><max>255.0</max></range><mask>true</mask></NODATA>"
      + "<scalingFunction><a0>1.0</a0><a1>0.5</a1><b0>1.0</b0><b1>0.0</b1></scalingFunction>"
      + "<binFunction type=\"LINEAR\"><binFunctionData><totalSegNumber>256</totalSegNumber><firstSegNumber>0</firstSegNumber>"
      + "<extent><min>0.0</min><max>255.0</max></extent></binFunctionData><binTableName>BIN_TABLE</binTableName></binFunction>"
      + "<statisticDataset><samplingFactor>1</samplingFactor><samplingWindow><origin><row>0</row><column>0</column></origin>"
      + "<rowHeight>512</rowHeight><columnWidth>512</columnWidth></samplingWindow><min>0.0</min><max>255.0</max>"
      + "<mean>127.5</mean><median>128.0</median><modeValue>3.0</modeValue><STD>73.9</STD>"
      + "<histogram><counts><cell value=\"0\" count=\"5\"/><cell value=\"1.5\" count=\"7\"/></counts></histogram></statisticDataset>"
      + "<grayScale><grays><cell value=\"0\" gray=\"0\"/><cell value=\"255\" gray=\"255\"/></grays></grayScale>"
      + "<colorMap><colors><cell value=\"0\" red=\"0\" green=\"0\" blue=\"0\" alpha=\"255\"/>"
      + "<cell value=\"2.5\" red=\"255\" green=\"128\" blue=\"0\" alpha=\"0.5\"/></colors></colorMap>"
      + "<vatTableName>VAT_1</vatTableName></subLayer>";

  /** The first subLayer of a metadata document holding only the given layer text. */
  static SubLayerInfo layer(String subLayer) throws Exception
  {
    // The document holds no objectInfo or rasterInfo, so parsing a layer needs none of them; the
    // cast is needed because getSubLayers returns its elements untyped.
    return (SubLayerInfo) new JGeoRasterMeta("<georasterMetadata><layerInfo>" + subLayer + "</layerInfo></georasterMetadata>")
        .getSubLayers().get(0);
  }

  static SubLayerInfo reparse(SubLayerInfo layer) throws Exception
  {
    // The layer is written with an empty string argument and parsed again, so each field survives
    // only if writer and reader agree on it.
    return layer(layer.getXMLString(""));
  }

  @Test
  public void layerStatisticsAndColourTablesJob() throws Exception
  {
    SubLayerInfo layer = layer(LAYER);
    assertEquals(Arrays.asList(0.0), layer.getNODATAValue());
    // Ranges come back as one flat list of min, max pairs: the single range 250 to 255 gives two
    // elements.
    assertEquals(Arrays.asList(250.0, 255.0), layer.getNODATARange());
    assertEquals(Boolean.TRUE, layer.getNODATAMask());
    assertEquals(Arrays.asList(1.0, 0.5, 1.0, 0.0), layer.getScalingFunction());
    assertEquals("LINEAR", layer.getBinFunctionType());
    // The list mixes Integer segment counts with Double extent ends (256, 0, then 0.0, 255.0), so
    // each literal must box to the same type as the getter's element.
    assertEquals(Arrays.asList(256, 0, 0.0, 255.0), layer.getBinFunctionData());
    assertEquals(Arrays.asList(512, 512, 0L), Arrays.asList(layer.getSamplingWindowRowHeight(), layer.getSamplingWindowColumnWidth(), layer.getSamplingWindowOrigin(1)));
    assertEquals(Double.valueOf(3.0), layer.getModeValue());
    assertEquals(Double.valueOf(73.9), layer.getSTD());
    assertArrayEquals(new double[] {0, 1.5}, layer.getHistogram().getValues(), 0);
    assertArrayEquals(new long[] {5, 7}, layer.getHistogram().getCounts());
    assertEquals(255, layer.getGrayscale().getGrayscale()[1].getGray());
    GeorColormapEntry read = layer.getColormap().getColormapEntries()[1];
    // Alpha stays fractional (0.5) while the colours are ints, so the list compares a Double alpha
    // with Integer channels.
    assertEquals(Arrays.asList(2.5, 255, 128, 0, 0.5), Arrays.asList(read.getCellValue(), read.getRed(), read.getGreen(), read.getBlue(), read.getAlpha()));

    // Appends to the values already read, so the NODATA list becomes 0.0, 9.0 and the range list
    // gains a second pair.
    layer.addNODATAValue(9);
    layer.addNODATARange(10.0, 20.0);
    layer.setScalingFunction(2, 0.25, 1, 0.5);
    layer.setBinFunctionTableName("BIN_2");
    layer.setMean(100.0);
    GeorHistogram histogram = new GeorHistogram();
    // A new histogram replaces the parsed one; the next assertion checks that the getter returns
    // the set counts.
    histogram.setValueAndCount(new double[] {1, 2.5}, new long[] {10, 20});
    layer.setHistogram(histogram);
    GeorGrayscale grays = new GeorGrayscale();
    grays.setGrayscale(new double[] {1, 7.5}, new int[] {10, 200});
    layer.setGrayscale(grays);
    GeorColormap colours = new GeorColormap();
    // One entry replaces the parsed two-entry colormap, so length 1 below shows the old entries
    // are gone.
    colours.setColormapEntries(new double[] {7.5}, new int[] {1}, new int[] {2}, new int[] {3}, new Double[] {0.25});
    layer.setColormap(colours);
    // issue 6 items 1 and 4: the set histogram and grays read back as cells, and the colormap is not the cached one
    assertArrayEquals(new long[] {10, 20}, layer.getHistogram().getCounts());
    assertEquals(7.5, layer.getGrayscale().getGrayscale()[1].getCellValue(), 0);
    assertEquals(7.5, layer.getColormap().getColormapEntries()[0].getCellValue(), 0);
    assertEquals(1, layer.getColormap().getColormapEntries().length);
    assertTrue(layer.validate());

    // issue 6 item 2: cells written as attributes survive write, parse and write
    String xml = layer.getXMLString("  ");
    SubLayerInfo again = reparse(layer);
    assertEquals(Arrays.asList(0.0, 9.0), again.getNODATAValue());
    assertEquals(Arrays.asList(250.0, 255.0, 10.0, 20.0), again.getNODATARange());
    assertEquals(Arrays.asList(2.0, 0.25, 1.0, 0.5), again.getScalingFunction());
    assertEquals("BIN_2", again.getBinFunctionTableName());
    assertEquals(Double.valueOf(100.0), again.getMean());
    assertArrayEquals(new double[] {1, 2.5}, again.getHistogram().getValues(), 0);
    assertArrayEquals(new long[] {10, 20}, again.getHistogram().getCounts());
    assertEquals(200, again.getGrayscale().getGrayscale()[1].getGray());
    GeorColormapEntry entry = again.getColormap().getColormapEntries()[0];
    assertEquals(Arrays.asList(7.5, 1, 2, 3, 0.25), Arrays.asList(entry.getCellValue(), entry.getRed(), entry.getGreen(), entry.getBlue(), entry.getAlpha()));
    assertTrue(again.validate());
    assertEquals(xml, again.getXMLString("  "));

    // The string returned holds members without enclosing braces, which is why it is wrapped
    // before the JSON check.
    String json = layer.getJSONString("", "subLayer");
    MetadataTest.assertJson("{" + json + "}");
    // items 5 (fractional colormap value), 6 (grays key), 7 (bin function keys), 8 (MODEVALUE)
    for (String member : new String[] {"\"values\":[0.0,9.0]", "\"a0\":2.0", "\"binDefinition\":{", "\"binTableName\":\"BIN_2\"",
                                       "\"MEAN\":100.0", "\"MODEVALUE\":3.0", "{\"value\":2.5, \"count\":20", "\"grays\":[",
                                       "{\"value\":7.5, \"gray\":200}", "\"value\":7.5,", "\"alpha\":0.25"})
      assertTrue(member, json.contains(member));
    // With limit -1, split keeps empty trailing pieces, so one occurrence gives two pieces; this
    // proves binDefinition appears exactly once.
    assertEquals(1, json.split("binDefinition", -1).length - 1);
  }

  @Test
  public void statisticsWithoutASamplingWindowAreWrittenBack() throws Exception
  {
    // issue 10 item 1: the window is optional in the XML form too
    SubLayerInfo layer = layer("<subLayer><layerNumber>1</layerNumber><layerDimensionOrdinate>0</layerDimensionOrdinate>"
        + "<statisticDataset><samplingFactor>2</samplingFactor><min>0.0</min><max>9.0</max><mean>4.0</mean>"
        + "<median>4.5</median><modeValue>1.0</modeValue><STD>2.0</STD></statisticDataset></subLayer>");
    assertTrue(layer.validate());
    String xml = layer.getXMLString("");
    assertFalse(xml.contains("samplingWindow"));
    SubLayerInfo again = layer(xml);
    // The sampling factor comes back as Integer 2, the median as Double 4.5, and the absent window
    // as a null row height.
    assertEquals(Arrays.asList(2, 4.5, null), Arrays.asList(again.getSamplingFactor(), again.getMedian(), again.getSamplingWindowRowHeight()));
    assertEquals(xml, again.getXMLString(""));
  }

  @Test
  public void samplingWindowSettersOnANewLayer() throws Exception
  {
    // issue 6 item 3: no window until a setter makes one
    SubLayerInfo layer = layer("<subLayer><layerNumber>2</layerNumber><layerDimensionOrdinate>1</layerDimensionOrdinate></subLayer>");
    assertNull(layer.getSamplingWindowRowHeight());
    layer.setSamplingFactor(2);
    // Setting only the factor must not create a window, so all three window getters stay null
    // until a window setter runs.
    assertNull(layer.getSamplingWindowRowHeight());
    assertNull(layer.getSamplingWindowColumnWidth());
    assertNull(layer.getSamplingWindowOrigin(0));
    layer.setSamplingWindowRowHeight(5);
    layer.setSamplingWindowColumnWidth(6);
    layer.setSamplingWindowOrigin(0, 3L);
    layer.setSamplingWindowOrigin(1, 4L);
    layer.setMin(0.0);
    layer.setMax(9.0);
    layer.setMean(4.0);
    layer.setMedian(4.5);
    layer.setModeValue(1.0);
    layer.setSTD(2.0);
    assertTrue(layer.validate());
    SubLayerInfo again = reparse(layer);
    assertEquals(Arrays.asList(5, 6, 3L, 4L, 2), Arrays.asList(again.getSamplingWindowRowHeight(), again.getSamplingWindowColumnWidth(),
        again.getSamplingWindowOrigin(0), again.getSamplingWindowOrigin(1), again.getSamplingFactor()));
    // Only origin indexes 0 and 1 were set, so index 2 reads null.
    assertNull(again.getSamplingWindowOrigin(2));
  }

  @Test
  public void nodataDeletesEveryMatchAndRangesByBothEnds() throws Exception
  {
    // The layer has no NODATA element, yet the value and range getters return empty lists while
    // the mask getter returns null.
    SubLayerInfo layer = layer("<subLayer><layerNumber>1</layerNumber><layerDimensionOrdinate>0</layerDimensionOrdinate></subLayer>");
    assertEquals(0, layer.getNODATAValue().size());
    assertEquals(0, layer.getNODATARange().size());
    assertNull(layer.getNODATAMask());
    layer.addNODATAValue(0);
    layer.addNODATAValue(255);
    layer.addNODATAValue(0);
    // Deleting 0 removes both copies added above, leaving only 255.
    layer.deleteNODATAValue(0);
    assertEquals(Arrays.asList(255.0), layer.getNODATAValue());
    layer.addNODATARange(0.0, 10.0);
    layer.addNODATARange(0.0, 20.0);
    layer.addNODATARange(null, 10.0);
    // Matches on both ends: (0,20) shares the min and (null,10) shares the max, so only the exact
    // pair (0,10) goes.
    layer.deleteNODATARange(0.0, 10.0);
    assertEquals(Arrays.asList(0.0, 20.0, null, 10.0), layer.getNODATARange());
    // A null min matches a null min, so this removes the (null,10) pair.
    layer.deleteNODATARange(null, 10.0);
    assertEquals(Arrays.asList(0.0, 20.0), layer.getNODATARange());
  }

  @Test
  public void validateRefusesIncompleteBlocks() throws Exception
  {
    // Each case gives the text to find, its replacement and the suffix the validation message must
    // end with.
    String[][] cases = {
      {"<layerNumber>1</layerNumber>", "", "layerNumber"},
      {"<a1>0.5</a1>", "", "a1"},
      {"<binTableName>BIN_TABLE</binTableName>", "", "binTableName"},
      {"<STD>73.9</STD>", "", "STD"},
      {"<rowHeight>512</rowHeight>", "", "rowHeight"},
      {"<cell value=\"0\" count=\"5\"/><cell value=\"1.5\" count=\"7\"/>", "", "histogram::counts"},
      {"<cell value=\"255\" gray=\"255\"/>", "<cell value=\"255\"/>", "cell::gray"},
      {"<cell value=\"0\" red=\"0\" green=\"0\" blue=\"0\" alpha=\"255\"/>", "<cell value=\"0\" green=\"0\" blue=\"0\"/>", "cell::red"}};
    for (String[] c : cases)
    {
      try
      {
        layer(LAYER.replace(c[0], c[1])).validate();
        // fail throws an AssertionError, which the catch below does not take, so a layer that
        // validates fails the test with the case's suffix.
        fail(c[2]);
      }
      catch (GeoRasterException e)
      {
        assertTrue(e.getMessage(), e.getMessage().endsWith(c[2]));
      }
    }
    // a colormap may name its table instead of listing colours; JSON then gives the table name
    SubLayerInfo named = layer(LAYER.replaceAll("<colors>.*</colors>", "<tableName>CMAP</tableName>"));
    assertTrue(named.validate());
    assertTrue(named.getJSONString("", null).contains("\"colors\":\"CMAP\""));
    // issue 14 item 21: so may a histogram, in XML and JSON alike
    SubLayerInfo counted = layer(LAYER.replaceAll("<counts>.*</counts>", "<tableName>H</tableName>"));
    assertTrue(counted.validate());
    assertEquals("H", reparse(counted).getHistogramTableName());
    assertTrue(counted.getJSONString("", null).contains("\"counts\":\"H\""));
    // A histogram given only by table name yields no in-memory histogram, only the name.
    assertNull(counted.getHistogram());
    // item 20: reading statistics without a histogram adds none
    SubLayerInfo bare = layer(LAYER.replaceAll("<histogram>.*</histogram>", ""));
    assertNull(bare.getHistogram());
    assertFalse(bare.getXMLString("").contains("histogram"));
  }

  @Test
  public void histogramKeepsValuesAscendingAndRefusesBadInput()
  {
    GeorHistogram histogram = new GeorHistogram();
    // Values are sorted ascending and each count moves with its value: 3,1,2 with 30,10,20 gives
    // 1,2,3 with 10,20,30.
    assertTrue(histogram.setValueAndCount(new double[] {3, 1, 2}, new long[] {30, 10, 20}));
    assertArrayEquals(new double[] {1, 2, 3}, histogram.getValues(), 0);
    assertArrayEquals(new long[] {10, 20, 30}, histogram.getCounts());
    // issue 14 items 2 and 8: equal values each keep their own slot
    assertTrue(histogram.setValueAndCount(new double[] {2, 1, 2}, new long[] {20, 10, 21}));
    // The tie between the two 2s keeps input order, so 20 comes before 21 and no slot is merged.
    assertArrayEquals(new long[] {10, 20, 21}, histogram.getCounts());
    GeorHistogramEntry two = new GeorHistogramEntry(2, 2), one = new GeorHistogramEntry(1, 1);
    assertTrue(histogram.setValueAndCount(new GeorHistogramEntry[] {two, one, two}));
    assertArrayEquals(new long[] {1, 2, 2}, histogram.getCounts());
    // Resets to 1, 2, 3 with 10, 20, 30 so the rejections and index updates below start from known
    // content.
    assertTrue(histogram.setValueAndCount(new double[] {3, 1, 2}, new long[] {30, 10, 20}));
    assertFalse(histogram.setValueAndCount(null, new long[] {1}));
    assertFalse(histogram.setValueAndCount(new double[] {1, 2}, new long[] {1}));
    assertFalse(histogram.setValueAndCount(new double[0], new long[0]));
    assertFalse(histogram.setValueAndCount((GeorHistogramEntry[]) null));
    // Each rejected call above returned false and left the previous values in place.
    assertArrayEquals(new double[] {1, 2, 3}, histogram.getValues(), 0);

    // by index, a value must lie strictly between its neighbours
    assertFalse(histogram.setValueAndCount(1, 1.0, 5));
    assertFalse(histogram.setValueAndCount(1, 3.0, 5));
    // Only indexes 0 to 2 exist, so index 3 is refused.
    assertFalse(histogram.setValueAndCount(3, 4.0, 5));
    assertTrue(histogram.setValueAndCount(1, 2.5, 25));
    // by value, only a present value is updated
    assertFalse(histogram.setValueAndCount(2.0, 5));
    assertTrue(histogram.setValueAndCount(3.0, 33));
    assertArrayEquals(new double[] {1, 2.5, 3}, histogram.getValues(), 0);
    assertArrayEquals(new long[] {10, 25, 33}, histogram.getCounts());
    // A double argument looks up by value, while the int arguments at the end look up by sorted
    // position.
    assertEquals(25, histogram.getGeorHistogramEntry(2.5).getCount());
    assertNull(histogram.getGeorHistogramEntry(2.0));

    GeorHistogramEntry high = new GeorHistogramEntry(9, 90), low = new GeorHistogramEntry(-1, 1);
    assertTrue(histogram.setValueAndCount(new GeorHistogramEntry[] {high, low}));
    // The same entry objects are stored, placed by value: -1 at position 0 and 9 at position 1.
    assertSame(low, histogram.getGeorHistogramEntry(0));
    assertSame(high, histogram.getGeorHistogramEntry(1));
  }
}
