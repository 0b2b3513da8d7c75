/*
 * Holds the metadata of one raster layer and converts it between a DOM element and XML or JSON
 * text. The metadata covers the layer number, dimension ordinate, ID, descriptions and bitmap-mask
 * flag, plus nested sections for NODATA, scaling, binning, statistics with an optional histogram,
 * grayscale, colormap and a vatTableName. populateMetadata walks the element's children by
 * case-insensitive name and hands each nested section to a fresh inner-class object with its own
 * populateMetadata, validate, getXMLString and getJSONString, so reading, checking and writing all
 * recurse through the same tree. Public getters and setters reach into those sections, creating
 * missing ones on write and returning null or an empty vector on read. getColormap caches the
 * GeorColormap it builds in current_colormap, and the setters and the reader that replace the
 * colormap cells reset that cache.
 */
package oracle.spatial.georaster;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance is named at construction. The name becomes the XML element tag in getXMLString and
 * appears in the exception messages that refer to the layer. The inner section classes are
 * non-static, so they can read m_name too.
 */
public class SubLayerInfo
{
  /**
   * Three bin-type strings. setBinFunctionType stores whatever string it is given, so nothing in
   * this class limits the type to these.
   */
  public final static String BIN_TYPE_LINEAR = "LINEAR";
  public final static String BIN_TYPE_LOGARITHM = "LOGARITHM";
  public final static String BIN_TYPE_EXPLICIT = "EXPLICIT";

  /**
   * Required: validate, getXMLString and getJSONString each throw a GeoRasterException when this
   * or m_layerDimensionOrdinate is null. Both writers cast them to long, so a layer number of 3 is
   * written as 3.
   */
  private Integer m_layerNumber;
  private Integer m_layerDimensionOrdinate;
  private String m_layerID;
  /**
   * Holds Strings, one per description element read. getXMLString writes them back as one element
   * each, while getJSONString joins them into a single string.
   */
  private Vector m_description;
  /**
   * Null means no bitmapMask element was read or set, and both writers then leave the element out.
   */
  private Boolean m_bitmapMask;
  /**
   * True only after reading an empty bitmapMask element, which also sets m_bitmapMask to false.
   * getXMLString uses it to write the empty element back instead of the word false.
   */
  private boolean m_bitmapMaskDefault=false;
  /**
   * Each nested section below stays null until populateMetadata or a setter creates it. The
   * writers skip null sections, and the getters return null or an empty vector for them.
   */
  private NODATAType m_NODATA;
  private ScalingFunctionType m_scalingFunction;
  private BinFunctionType m_binFunction;
  private StatisticDatasetType m_statisticDataset;
  private GrayscaleType m_grayscale;
  private ColormapType m_colormap;
  private String m_vatTableName;
  /**
   * Used as the XML element tag and inside error messages. It is set only by the constructor and
   * is never reset by initialize.
   */
  private String m_name;
  /**
   * Cache for getColormap. It is rebuilt lazily after setColormapVector or a colorMap read sets it
   * back to null.
   */
  private GeorColormap current_colormap=null;


  /**
   * Not callable from outside the class, so every instance made elsewhere goes through the named
   * constructor and has an m_name.
   */
  private SubLayerInfo(){}

  protected SubLayerInfo(String name)
  {
      m_name = name;
      // Resets only the plain fields. The nested sections start null from their declarations.
      initialize();
  }

  public Integer getLayerNumber()
  {
      return m_layerNumber;
  }

  public void setLayerNumber(Integer layerNumber)
  {
      m_layerNumber = layerNumber;
  }

  public Integer getLayerDimensionOrdinate()
  {
      return m_layerDimensionOrdinate;
  }

  public void setLayerDimensionOrdinate(Integer layerDimensionOrdinate)
  {
      m_layerDimensionOrdinate = layerDimensionOrdinate;
  }

  public String getLayerID()
  {
      return m_layerID;
  }

  public void setLayerID(String layerID)
  {
      m_layerID = layerID;
  }

  public Vector getDescription()
  {
      return m_description;
  }

  public void setDescription(Vector description)
  {
      m_description = description;
  }

  public Boolean hasBitmapMask()
  {
      return m_bitmapMask;
  }

  public void setBitmapMask(Boolean bitmapMask)
  {
      m_bitmapMask = bitmapMask;
  }

  public Vector getNODATAValue()
  {
      // Without a NODATA section a new empty Vector is returned. Otherwise the stored list of
      // Doubles itself is returned, so adding to it changes the stored values directly.
      return (m_NODATA==null?new Vector():m_NODATA.m_value);
  }

  public void addNODATAValue(double value)
  {
    // The NODATA section is created on the first add, so after this call both writers emit a
    // NODATA element.
    if(m_NODATA==null) m_NODATA = new NODATAType();
    m_NODATA.m_value.add(new Double(value));
  }

  /**
   * Every occurrence equal to value is removed, not just the first. The comparison is exact double
   * equality, so 0.1+0.2 would not match 0.3.
   */
  public void deleteNODATAValue(double value)
  {
    if(m_NODATA==null) return;
    // Builds a new list instead of removing in place, so indexes don't shift during the scan. A
    // list obtained earlier from getNODATAValue keeps its old contents, because it is no longer
    // the stored one.
    Vector newVector= new Vector();
    for(int i=0;i<m_NODATA.m_value.size();i++)
      if(((Double)m_NODATA.m_value.elementAt(i)).doubleValue()!= value)
        newVector.add(m_NODATA.m_value.elementAt(i));
    m_NODATA.m_value = newVector;
  }


  public Vector getNODATARange()
  {
    // Flattens each range into its min followed by its max. For example, ranges [0,10] and
    // [250,255] give [0,10,250,255], so mins sit at even indexes and maxes at odd ones. The result
    // is a new vector even when there is no NODATA section.
    Vector range= new Vector();
    if(m_NODATA==null) return range;
    for(int i=0;i<m_NODATA.m_range.size();i++)
    {
      ExtentType extent=(ExtentType)m_NODATA.m_range.elementAt(i);
      range.add(extent.getMin());
      range.add(extent.getMax());
    }
    return range;
  }

  public void addNODATARange(Double min, Double max)
  {
    if(m_NODATA==null) m_NODATA = new NODATAType();
    // Each range is built with the name range, the same name NODATAType.populateMetadata uses for
    // ranges it reads.
    ExtentType extent= new ExtentType("range");
    extent.setMin(min);
    extent.setMax(max);
    m_NODATA.m_range.add(extent);
  }


  public void deleteNODATARange(Double min, Double max)
  {
    if(m_NODATA==null) return;
    Vector newVector= new Vector();
    for(int i=0;i<m_NODATA.m_range.size();i++)
    {
      ExtentType other=(ExtentType)m_NODATA.m_range.elementAt(i);
      Double otherMax=other.getMax();
      Double otherMin=other.getMin();
      // A range is kept when its max or its min differs from the arguments, so only ranges where
      // both ends match are dropped, with two nulls counting as equal. Deleting (0,10) from [0,10]
      // and [0,20] keeps [0,20]. Matching uses exact double equality.
      if(!((otherMax==null && max==null) || (otherMax!=null && max!=null && otherMax.doubleValue()==max.doubleValue())) 
        || !((otherMin==null && min==null) || (otherMin!=null && min!=null && otherMin.doubleValue()==min.doubleValue())))
      {
        newVector.add(other);
      }
    }
    m_NODATA.m_range = newVector;
  }

  public Boolean getNODATAMask()
  {
      // Null both when there is no NODATA section and when the section has no mask element.
      return (m_NODATA==null?null:m_NODATA.m_mask);
  }

  public void setBitmapMaskAsNODATA(Boolean mask)
  {
    // Creates the NODATA section if needed. A null mask is allowed and makes the writers omit the
    // mask element.
    if(m_NODATA==null) m_NODATA = new NODATAType();
    m_NODATA.m_mask=mask;
  }


  public Vector getScalingFunction()
  {
    // There are three outcomes: null when no scaling section exists; an empty vector when the
    // section exists but any of a0, a1, b0 or b1 is missing; otherwise the four coefficients in
    // the order a0, a1, b0, b1.
    if(m_scalingFunction==null) return null;
    Vector result= new Vector();
    if(m_scalingFunction.m_a0!=null && 
       m_scalingFunction.m_a1!=null &&
       m_scalingFunction.m_b0!=null &&
       m_scalingFunction.m_b1!=null)
    {
      result.addElement(m_scalingFunction.m_a0);
      result.addElement(m_scalingFunction.m_a1);
      result.addElement(m_scalingFunction.m_b0);
      result.addElement(m_scalingFunction.m_b1);
    }
    return result;
  }

  public void setScalingFunction(double a0,double a1,double b0,double b1)
  {
    // Default flags set by populateMetadata are left as they are. An a0 read from an empty element
    // and then set to 1 is still written as an empty element, while setting it to any other value
    // writes that number.
    if(m_scalingFunction==null) m_scalingFunction=new ScalingFunctionType();
    m_scalingFunction.m_a0= new Double(a0);
    m_scalingFunction.m_a1= new Double(a1);
    m_scalingFunction.m_b0= new Double(b0);
    m_scalingFunction.m_b1= new Double(b1);
  }

  public String getBinFunctionType()
  {
    // Null when there is no bin function section, and also when the section exists but no type was
    // set or read.
    if(m_binFunction==null) return null;
    return m_binFunction.m_binType;
  }

  public void setBinFunctionType(String binType)
  {
    // A new BinFunctionType already holds an empty segmentation data object, so only the type
    // changes here.
    if(m_binFunction==null) m_binFunction = new BinFunctionType();
    m_binFunction.m_binType=binType;
  }

  public Vector getBinFunctionData()
  {
    if(m_binFunction==null) return null;
    // Returns four entries from the segmentation data, in order: total segment count, first
    // segment number, extent minimum and extent maximum.
    Vector result= new Vector();
    result.add(m_binFunction.m_binFunctionData.getTotalSegNumber());
    result.add(m_binFunction.m_binFunctionData.getFirstSegNumber());
    result.add(m_binFunction.m_binFunctionData.getExtent_Min());
    result.add(m_binFunction.m_binFunctionData.getExtent_Max());
    return result;
  }

  public String getBinFunctionTableName()
  {
    // Null without a bin section. validate and both writers throw when a bin section exists but
    // this name is null.
    if(m_binFunction==null) return null;
    return m_binFunction.m_binTableName;
  }

  public void setBinFunctionTableName(String tableName)
  {
    if(m_binFunction==null) m_binFunction = new BinFunctionType();
    m_binFunction.m_binTableName=tableName;
  }

  public Integer getSamplingFactor()
  {
    // Null when there is no statistic dataset.
    if(m_statisticDataset==null) return null;
    return m_statisticDataset.m_samplingFactor;
  }

  public void setSamplingFactor(Integer factor)
  {
    if(m_statisticDataset==null) m_statisticDataset = new StatisticDatasetType();
    m_statisticDataset.m_samplingFactor=factor;
  }

  public Long getSamplingWindowOrigin(int index)
  {
    // The index selects the origin coordinate: 0 row, 1 column, 2 band, 3 vertical, 4 temporal.
    // Any other index, or a missing dataset, window or origin, gives null.
    if(m_statisticDataset==null || m_statisticDataset.m_samplingWindow==null || m_statisticDataset.m_samplingWindow.m_origin==null) return null;
    if(index==0) return m_statisticDataset.m_samplingWindow.m_origin.m_row;
    if(index==1) return m_statisticDataset.m_samplingWindow.m_origin.m_column; 
    if(index==2) return m_statisticDataset.m_samplingWindow.m_origin.m_band;
    if(index==3) return m_statisticDataset.m_samplingWindow.m_origin.m_vertical;
    if(index==4) return m_statisticDataset.m_samplingWindow.m_origin.m_temporal;
    return null;
  }

  /**
   * Indexes outside 0..4 are ignored without error, though the statistic dataset, its sampling
   * window and the window's origin are still created.
   */
  public void setSamplingWindowOrigin(int index,Long coordinate)
  {
    if(m_statisticDataset==null) m_statisticDataset = new StatisticDatasetType();
    if(m_statisticDataset.m_samplingWindow==null) m_statisticDataset.m_samplingWindow = new RectangularWindowType();
    if(m_statisticDataset.m_samplingWindow.m_origin==null) m_statisticDataset.m_samplingWindow.m_origin = new CellCoordinateType("origin");
    if(index==0) m_statisticDataset.m_samplingWindow.m_origin.m_row=coordinate;
    if(index==1) m_statisticDataset.m_samplingWindow.m_origin.m_column=coordinate; 
    if(index==2) m_statisticDataset.m_samplingWindow.m_origin.m_band=coordinate;
    if(index==3) m_statisticDataset.m_samplingWindow.m_origin.m_vertical=coordinate;
    if(index==4) m_statisticDataset.m_samplingWindow.m_origin.m_temporal=coordinate;
  }

  public Integer getSamplingWindowRowHeight()
  {
    // Null when either the statistic dataset or its sampling window is missing.
    if(m_statisticDataset==null || m_statisticDataset.m_samplingWindow==null) return null;
    return m_statisticDataset.m_samplingWindow.m_rowHeight;
  }

  public void setSamplingWindowRowHeight(Integer height)
  {
    // Creates the dataset and window as needed. Once a window exists, validate and the writers
    // also need its origin and column width.
    if(m_statisticDataset==null) m_statisticDataset = new StatisticDatasetType();
    if(m_statisticDataset.m_samplingWindow==null) m_statisticDataset.m_samplingWindow = new RectangularWindowType();
    m_statisticDataset.m_samplingWindow.m_rowHeight=height;
  }

  public Integer getSamplingWindowColumnWidth()
  {
    if(m_statisticDataset==null || m_statisticDataset.m_samplingWindow==null) return null;
    return m_statisticDataset.m_samplingWindow.m_columnWidth;
  }

  public void setSamplingWindowColumnWidth(Integer width)
  {
    // Same creation chain as the row height, ending in the window's column width.
    if(m_statisticDataset==null) m_statisticDataset = new StatisticDatasetType();
    if(m_statisticDataset.m_samplingWindow==null) m_statisticDataset.m_samplingWindow = new RectangularWindowType();
    m_statisticDataset.m_samplingWindow.m_columnWidth=width;
  }

  public Double getMin()
  {
    // The statistics getters that follow all return null when there is no statistic dataset. Each
    // matching setter creates the dataset, and once it exists validate requires samplingFactor,
    // min, max, mean, median, modeValue and STD. Setting only min therefore makes validate fail
    // until the others are set.
    if(m_statisticDataset==null) return null;
    return m_statisticDataset.m_min;
  }

  public void setMin(Double min)
  {
    if(m_statisticDataset==null) m_statisticDataset = new StatisticDatasetType();
    m_statisticDataset.m_min=min;
  }

  public Double getMax()
  {
    if(m_statisticDataset==null) return null;
    return m_statisticDataset.m_max;
  }

  public void setMax(Double max)
  {
    if(m_statisticDataset==null) m_statisticDataset = new StatisticDatasetType();
    m_statisticDataset.m_max=max;
  }

  public Double getMean()
  {
    if(m_statisticDataset==null) return null;
    return m_statisticDataset.m_mean;
  }

  public void setMean(Double mean)
  {
    if(m_statisticDataset==null) m_statisticDataset = new StatisticDatasetType();
    m_statisticDataset.m_mean=mean;
  }

  public Double getMedian()
  {
    if(m_statisticDataset==null) return null;
    return m_statisticDataset.m_median;
  }

  public void setMedian(Double median)
  {
    if(m_statisticDataset==null) m_statisticDataset = new StatisticDatasetType();
    m_statisticDataset.m_median=median;
  }

  public Double getModeValue()
  {
    if(m_statisticDataset==null) return null;
    return m_statisticDataset.m_modeValue;
  }

  public void setModeValue(Double modeValue)
  {
    if(m_statisticDataset==null) m_statisticDataset = new StatisticDatasetType();
    m_statisticDataset.m_modeValue=modeValue;
  }

  public Double getSTD()
  {
    if(m_statisticDataset==null) return null;
    return m_statisticDataset.m_STD;
  }

  public void setSTD(Double std)
  {
    if(m_statisticDataset==null) m_statisticDataset = new StatisticDatasetType();
    m_statisticDataset.m_STD=std;
  }

  public String getHistogramTableName()
  {
    // Null when there is no dataset or no histogram. A histogram made only through counts has no
    // table name.
    if(m_statisticDataset==null || m_statisticDataset.m_histogram==null) return null;
    return m_statisticDataset.m_histogram.m_tableName;
  }

  public void setHistogramTableName(String tableName)
  {
    // A histogram holding only a table name passes HistogramType.validate, because either counts
    // or a table name is enough.
    if(m_statisticDataset==null) m_statisticDataset = new StatisticDatasetType();
    if(m_statisticDataset.m_histogram==null) m_statisticDataset.m_histogram = new HistogramType();
    m_statisticDataset.m_histogram.m_tableName=tableName;
  }

  protected Vector getHistogramVector()
  {
    // Flattens the cells into value and count pairs. Cells (0.0,12) and (1.0,7) give
    // [0.0,12,1.0,7], so the result is twice the cell count long.
    if(m_statisticDataset==null || m_statisticDataset.m_histogram==null || m_statisticDataset.m_histogram.m_counts==null) return null;
    Vector result= new Vector();
    Vector cells=m_statisticDataset.m_histogram.m_counts.m_cells;
    for(int i=0;i<cells.size();i++)
    {
      Double value=((CellCountType)cells.elementAt(i)).m_value;
      Integer count=((CellCountType)cells.elementAt(i)).m_count;
      result.addElement(value);
      result.addElement(count);
    }
    return result;
  }

  /**
   * Null when the statistics have no histogram counts; reading creates nothing.
   */
  public GeorHistogram getHistogram()
  {
    if(m_statisticDataset==null || m_statisticDataset.m_histogram==null || m_statisticDataset.m_histogram.m_counts==null) return null;
    // The cells are read in stored order, so entry i of the result matches cell i.
    Vector counts=m_statisticDataset.m_histogram.m_counts.m_cells;

    GeorHistogram result= new GeorHistogram(counts.size());
    for(int i=0;i<counts.size();i++)
    {
      result.getValueAndCount()[i].setValue(((CellCountType)(counts.elementAt(i))).m_value);
      result.getValueAndCount()[i].setCount(((CellCountType)(counts.elementAt(i))).m_count.intValue());
    }
    return result;
  }

  protected void setHistogramVector(Vector values)
  {
    // The vector becomes the cell list as is, so it must hold CellCountType objects: getHistogram,
    // the validators and the writers cast each element to that type. The flattened pairs from
    // getHistogramVector don't have that form.
    if(m_statisticDataset==null) m_statisticDataset = new StatisticDatasetType();
    if(m_statisticDataset.m_histogram==null) m_statisticDataset.m_histogram = new HistogramType();
    if(m_statisticDataset.m_histogram.m_counts==null) m_statisticDataset.m_histogram.m_counts = new RasterCountType();
    m_statisticDataset.m_histogram.m_counts.m_cells=values;
  }

  /**
   * Each entry is stored as one CellCountType cell, and any existing counts are replaced.
   */
  public void setHistogram(GeorHistogram histogram)
  {
    if(m_statisticDataset==null) m_statisticDataset = new StatisticDatasetType();
    if(m_statisticDataset.m_histogram==null) m_statisticDataset.m_histogram = new HistogramType();
    // Copies each entry into a new CellCountType. The count is narrowed by an int cast before it
    // is boxed.
    Vector result= new Vector();
    for(int i=0;i<histogram.getValueAndCount().length;i++)
    {
      CellCountType cell=new CellCountType();
      cell.m_value=new Double(histogram.getValueAndCount()[i].getCellValue());
      cell.m_count=new Integer((int)histogram.getValueAndCount()[i].getCount());
      result.add(cell);
    }
    // Counts are created only after the list is built, and any earlier cells are replaced as a
    // whole.
    if(m_statisticDataset.m_histogram.m_counts==null) m_statisticDataset.m_histogram.m_counts = new RasterCountType();
    m_statisticDataset.m_histogram.m_counts.m_cells=result;
  }

  public String getGrayscaleTableName()
  {
    // Null without a grayscale section.
    if(m_grayscale==null) return null;
    return m_grayscale.m_tableName;
  }

  public void setGrayscaleTableName(String tableName)
  {
    if(m_grayscale==null) m_grayscale = new GrayscaleType();
    m_grayscale.m_tableName=tableName;
  }

  protected Vector getGrayscaleVector()
  {
    // Flattens the cells into value and gray pairs in stored order. GrayscaleType always builds
    // its grays list, so only the outer section needs a null check.
    if(m_grayscale==null) return null;
    Vector result= new Vector();
    Vector grayscaleVector=m_grayscale.m_grays.m_cells;
    for(int i=0;i<grayscaleVector.size();i++)
    {
      Double value=((CellGrayType)grayscaleVector.elementAt(i)).m_value;
      Integer gray=((CellGrayType)grayscaleVector.elementAt(i)).m_gray;
      result.addElement(value);
      result.addElement(gray);
    }
    return result;
  }

  public GeorGrayscale getGrayscale()
  {
    if(m_grayscale==null) return null;
    // The GeorGrayscale is sized to the number of cells, and entry i is filled from cell i.
    Vector grayscaleVector=m_grayscale.m_grays.m_cells;
    GeorGrayscale grayscale= new GeorGrayscale(grayscaleVector.size());

    for(int i=0;i<grayscaleVector.size();i++)
    {
      grayscale.getGrayscale()[i].setCellValue(((CellGrayType)(grayscaleVector.elementAt(i))).m_value);
      grayscale.getGrayscale()[i].setGray(((CellGrayType)(grayscaleVector.elementAt(i))).m_gray);
    }
    return grayscale;
  }

  protected void setGrayscaleVector(Vector values)
  {
    // The vector becomes the cell list directly, so it must hold CellGrayType objects, which the
    // getters, validators and writers cast to.
    if(m_grayscale==null) m_grayscale = new GrayscaleType();
    m_grayscale.m_grays.m_cells=values;
  }

  /**
   * Stores one CellGrayType cell for each entry. Any existing grays are replaced.
   */
  public void setGrayscale(GeorGrayscale grayscale)
  {
    if(m_grayscale==null) m_grayscale = new GrayscaleType();
    // Each entry becomes a new CellGrayType, and the old list is replaced rather than appended to.
    Vector result= new Vector();
    for(int i=0;i<grayscale.getGrayscale().length;i++)
    {
      CellGrayType cell=new CellGrayType();
      cell.m_value=new Double(grayscale.getGrayscale()[i].getCellValue());
      cell.m_gray=new Integer(grayscale.getGrayscale()[i].getGray());
      result.add(cell);
    }
    m_grayscale.m_grays.m_cells=result;
  }

  public String getColormapTableName()
  {
    if(m_colormap==null) return null;
    return m_colormap.m_tableName;
  }

  public void setColormapTableName(String tableName)
  {
    // Sets only the table name. The cached colormap is kept, because the colour cells are
    // unchanged.
    if(m_colormap==null) m_colormap= new ColormapType();
    m_colormap.m_tableName=tableName;
  }
  
  public GeorColormap getColormap()
  {
    if(m_colormap==null) return null;
    // Once built, the same GeorColormap instance is returned on later calls, until setColormap,
    // setColormapVector or a colorMap element read by populateMetadata clears it.
    if(current_colormap!=null) return current_colormap;
    // Null when no colour cells exist, for example when the colormap holds only a table name.
    Vector vect=getColormapVector();
    if(vect==null) return null;
    
    // The flattened vector holds five elements per cell, so 10 elements give 2 entries.
    current_colormap=new GeorColormap(vect.size()/5);
    GeorColormapEntry ents[]=current_colormap.getColormapEntries();
    for(int i=0;i<vect.size()/5;i++)
    {
      // Entry i reads elements i*5 to i*5+4. For i=1 these are elements 5 to 9, in the order
      // value, red, green, blue, alpha.
      ents[i].setCellValue((Double)vect.elementAt(i*5));
      ents[i].setRed((Integer)vect.elementAt(i*5+1));
      ents[i].setGreen((Integer)vect.elementAt(i*5+2));
      ents[i].setBlue((Integer)vect.elementAt(i*5+3));
      ents[i].setAlpha((Double)vect.elementAt(i*5+4));
    }
    return current_colormap;
  }
  
  public void setColormap(GeorColormap cm)
  {
    // The colormap section is created before the null or empty check, so an empty argument still
    // leaves a section behind while keeping any cells it already had.
    if(m_colormap==null) m_colormap = new ColormapType();
    if(cm==null || cm.getColormapEntries()==null || cm.getColormapEntries().length==0) return;

    GeorColormapEntry ents[]=cm.getColormapEntries();
    Vector result= new Vector();
    for(int i=0;i<ents.length;i++)
    {
      CellPseudoColorType cellColor=new CellPseudoColorType();
      cellColor.m_value=new Double(ents[i].getCellValue());
      cellColor.m_red=new Integer(ents[i].getRed());
      cellColor.m_green=new Integer(ents[i].getGreen());
      cellColor.m_blue=new Integer(ents[i].getBlue());
      cellColor.m_alpha=ents[i].getAlpha();
      result.add(cellColor);
    }
    // Going through setColormapVector also clears current_colormap, so the next getColormap
    // rebuilds from these cells.
    setColormapVector(result);
  }

  protected Vector getColormapVector()
  {
    if(m_colormap==null) return null;
    
    // Null when the colormap has no colors list yet or that list has no cells vector.
    if(m_colormap==null || m_colormap.m_colors==null || m_colormap.m_colors.m_cells==null) 
      return null;
    // Five elements per cell in the order value, red, green, blue, alpha. Alpha is optional and
    // may be null.
    Vector result= new Vector();
    Vector cells=m_colormap.m_colors.m_cells;
    for(int i=0;i<cells.size();i++)
    {
      Double value=((CellPseudoColorType)cells.elementAt(i)).m_value;
      Integer red=((CellPseudoColorType)cells.elementAt(i)).m_red;
      Integer green=((CellPseudoColorType)cells.elementAt(i)).m_green;
      Integer blue=((CellPseudoColorType)cells.elementAt(i)).m_blue;
      Double alpha=((CellPseudoColorType)cells.elementAt(i)).m_alpha;
      result.addElement(value);
      result.addElement(red);
      result.addElement(green);
      result.addElement(blue);
      result.addElement(alpha);
    }
    return result;
  }

  protected void setColormapVector(Vector values)
  {
    // The vector becomes the cell list directly, so it must hold CellPseudoColorType objects.
    // Clearing current_colormap keeps getColormap from returning entries built from the previous
    // cells.
    if(m_colormap==null) m_colormap = new ColormapType();
    if(m_colormap.m_colors==null) m_colormap.m_colors = new RasterPseudoColorType();
    m_colormap.m_colors.m_cells=values;
    current_colormap=null;
  }

  public String getVATName()
  {
    return m_vatTableName;
  }

  public void setVATName(String name)
  {
    m_vatTableName = name;
  }

  protected void initialize()
  {
    // Resets only the plain fields. The nested sections and current_colormap are left as they are,
    // so reading an element without NODATA keeps a NODATA section from an earlier read.
    m_layerNumber = null;
    m_layerDimensionOrdinate = null;
    m_layerID = null;
    m_description = null;
    m_bitmapMask = null;
    m_bitmapMaskDefault=false;
    m_vatTableName = null;
  }

  /**
   * Throws on the first missing required value, otherwise returns true. The NODATA section is not
   * checked here, and every other present section runs its own validate.
   */
  protected boolean validate() throws GeoRasterException
  {
    if (m_layerNumber == null)
      throw new GeoRasterException ("Invalid metadata::"+m_name+"::layerNumber");
    if (m_layerDimensionOrdinate == null)
      throw new GeoRasterException ("Invalid metadata::"+m_name+"::layerDimensionOrdinate");
    if (m_scalingFunction != null) 
        m_scalingFunction.validate();
    if (m_binFunction != null) 
        m_binFunction.validate();
    if (m_statisticDataset!= null) 
        m_statisticDataset.validate();
    if (m_grayscale != null) 
        m_grayscale.validate();
    if (m_colormap != null) 
        m_colormap.validate();

    return true;
  }

  protected String getJSONString(String prefix,String name) throws GeoRasterException
  {
    StringBuilder json = new StringBuilder();
    // prefix2 indents members four spaces deeper than the braces, and comma puts each later member
    // on its own line at that indent.
    String prefix2=prefix+"    ";
    String comma=",\n"+prefix2;
    // With a null name the object is written without a key, beginning at the prefix.
    if(name!=null)
    	json.append(prefix).append("\"").append(name).append("\":");
    else
    	json.append(prefix);

    json.append("{\n");

    if (m_layerNumber == null)
      throw new GeoRasterException ("Invalid metadata::"+m_name+"::layerNumber");
    json.append(prefix2).append("\"layerNumber\":").append((long)m_layerNumber);

    if (m_layerDimensionOrdinate == null)
      throw new GeoRasterException ("Invalid metadata::"+m_name+"::layerDimensionOrdinate");
    json.append(comma).append("\"layerDimensionOrdinate\":").append((long)m_layerDimensionOrdinate);

    // layerID is always written, as JSON null when it is null.
    json.append(comma).append("\"layerID\":").append(m_layerID == null ? "null" : "\"" + JGeoRasterMeta.jsonText(m_layerID) + "\"");

    // Descriptions are joined with no separator, so ["a","b"] becomes "ab". The joined text is
    // escaped once through jsonText.
    if (m_description != null && m_description.size() > 0)
    {
      String description="";
      for (int i=0; i < m_description.size(); i++) 
        description += (String)m_description.elementAt(i);
      json.append(comma).append("\"description\":\"").append(JGeoRasterMeta.jsonText(description)).append("\"");
    }

    // Both branches write false for an empty read element, so JSON does not keep the empty-element
    // form that the XML writer keeps.
    if (m_bitmapMask != null)
    {
      if(m_bitmapMask==false && m_bitmapMaskDefault)
        json.append(comma).append("\"bitmapMask\":").append("false");
      else
        json.append(comma).append("\"bitmapMask\":").append(m_bitmapMask);

    }

    // Nested sections receive prefix2 and write their own indentation and key, so only ",\n" goes
    // before each one.
    if (m_NODATA != null) json.append(",\n").append(m_NODATA.getJSONString(prefix2, "NODATA"));
    if (m_scalingFunction != null) json.append(",\n").append(m_scalingFunction.getJSONString(prefix2, "scalingFunction"));
    if (m_binFunction != null) json.append(",\n").append(m_binFunction.getJSONString(prefix2, "binFunction"));
    if (m_statisticDataset!= null) json.append(",\n").append(m_statisticDataset.getJSONString(prefix2, "statisticDataset"));
    if (m_grayscale != null) json.append(",\n").append(m_grayscale.getJSONString(prefix2, "grayScale"));
    if (m_colormap != null) json.append(",\n").append(m_colormap.getJSONString(prefix2, "colorMap"));

    if (m_vatTableName != null)
      json.append(comma).append("\"vatTableName\":\"").append(JGeoRasterMeta.jsonText(m_vatTableName)).append("\"");

    json.append("\n").append(prefix).append("}");
    return json.toString();
  }

  protected String getXMLString(String prefix) throws GeoRasterException
  {
    // The element tag is m_name, and each child line is indented two spaces beyond the prefix.
    String xml = prefix+ "<" + m_name + ">\n";

    if (m_layerNumber == null)
      throw new GeoRasterException ("Invalid metadata::"+m_name+"::layerNumber");
    xml += prefix + "  <layerNumber>" + (long)m_layerNumber + "</layerNumber>\n";

    if (m_layerDimensionOrdinate == null)
      throw new GeoRasterException ("Invalid metadata::"+m_name+"::layerDimensionOrdinate");
    xml += prefix + "  <layerDimensionOrdinate>" + (long)m_layerDimensionOrdinate + "</layerDimensionOrdinate>\n";

    // A null layerID is still written, as an empty layerID element.
    if (m_layerID == null)
      xml += prefix + "  <layerID/>\n";
    else
      xml += prefix + "  <layerID>" + JGeoRasterMeta.xmlText(m_layerID) + "</layerID>\n";

    // One description element per stored string, in list order.
    if (m_description != null && m_description.size() > 0)
      for (int i=0; i < m_description.size(); i++) 
        xml += prefix + "  <description>" + JGeoRasterMeta.xmlText((String)m_description.elementAt(i)) + "</description>\n";

    if (m_bitmapMask != null)
    {
      // An empty element restores exactly what was read when bitmapMask arrived empty and still
      // holds false.
      if(m_bitmapMask==false && m_bitmapMaskDefault)
        xml += prefix + "  <bitmapMask></bitmapMask>\n";
      else
        xml += prefix + "  <bitmapMask>" + m_bitmapMask + "</bitmapMask>\n";
    }

    // Nested sections are written two spaces deeper, in a fixed order: NODATA, scaling, bin,
    // statistics, grayscale, colormap.
    if (m_NODATA != null) xml += m_NODATA.getXMLString(prefix + "  ");
    if (m_scalingFunction != null) xml += m_scalingFunction.getXMLString(prefix + "  ");
    if (m_binFunction != null) xml += m_binFunction.getXMLString(prefix + "  ");
    if (m_statisticDataset!= null) xml += m_statisticDataset.getXMLString(prefix + "  ");
    if (m_grayscale != null) xml += m_grayscale.getXMLString(prefix + "  ");
    if (m_colormap != null) xml += m_colormap.getXMLString(prefix + "  ");

    if (m_vatTableName != null)
      xml += prefix + "  <vatTableName>" + JGeoRasterMeta.xmlText(m_vatTableName) + "</vatTableName>\n";

    xml += prefix+ "</" + m_name + ">\n";
    return xml;
  }

  protected void populateMetadata(Node node)
  {
    Element element=null, elem=null;
    NodeList nodes=null;
    // Resetting first means values from a previous read don't survive unless this element sets
    // them again, although nested sections are not reset.
    initialize();
    
    // A null node leaves the object reset, with m_description null instead of an empty list.
    if(node==null) return;
    elem = (Element)node;
    nodes = elem.getChildNodes();
    // A fresh description list on each read, so descriptions from a previous read are discarded.
    m_description = new Vector();
    for (int k = 0; k < nodes.getLength(); k++)
    {
      if (nodes.item(k) instanceof Element)
      {
        element = (Element)nodes.item(k);
        String name = element.getNodeName();
        // The value is the first child's node value, which is the text of a simple element. An
        // empty element has no child, so val is null.
        String val = (element.getFirstChild()==null ? null : element.getFirstChild().getNodeValue());
        // Each child is parsed inside its own try, so one bad child is skipped and the rest are
        // still read. For example, layerNumber "abc" throws NumberFormatException, m_layerNumber
        // stays null, and validate later throws for it.
        try{
        if (name.equalsIgnoreCase("layerNumber")) m_layerNumber = new Integer(val);
        else if (name.equalsIgnoreCase("layerDimensionOrdinate")) m_layerDimensionOrdinate = new Integer(val);
        else if (name.equalsIgnoreCase("layerID")) m_layerID = val;
        else if (name.equalsIgnoreCase("description")) m_description.add(val == null ? "" : val);
        else if (name.equalsIgnoreCase("bitmapMask"))
        {
          // Boolean(String) is true only for "true" in any case, so "1" or "yes" become false. An
          // empty element records the default flag so the empty form is written back.
          if (val==null) {m_bitmapMaskDefault=true;m_bitmapMask = new Boolean(false);}
          else m_bitmapMask = new Boolean(val);
        }
        else if (name.equalsIgnoreCase("NODATA")) 
        {
          // Each nested element gets a brand-new section object, so a second NODATA element
          // replaces the first instead of merging with it.
          m_NODATA = new NODATAType();
          m_NODATA.populateMetadata(element);
        }
        else if (name.equalsIgnoreCase("scalingFunction")) 
        {
          m_scalingFunction = new ScalingFunctionType();
          m_scalingFunction.populateMetadata(element);
        }
        else if (name.equalsIgnoreCase("binFunction")) 
        {
          m_binFunction = new BinFunctionType();
          m_binFunction.populateMetadata(element);
        }
        else if (name.equalsIgnoreCase("statisticDataset")) 
        {
          m_statisticDataset = new StatisticDatasetType();
          m_statisticDataset.populateMetadata(element);
        }
        else if (name.equalsIgnoreCase("grayScale"))
        {
          m_grayscale = new GrayscaleType();
          m_grayscale.populateMetadata(element);
        }
        else if (name.equalsIgnoreCase("colorMap")) 
        {
          m_colormap = new ColormapType();
          m_colormap.populateMetadata(element);
          // The colour cells were replaced, so the cached GeorColormap is dropped.
          current_colormap=null;
        }
        else if (name.equalsIgnoreCase("vatTableName")) m_vatTableName = val;
        }catch (Exception e){if(JGeoRaster.m_debug)e.printStackTrace();}
      }
    }
  }


/*--------------------------------------------------------------*/
  class NODATAType
  {
    /**
     * Doubles, one per value element, kept in read or add order.
     */
    Vector m_value= new Vector(); // Double Vector
    /**
     * ExtentType objects, one per range element.
     */
    Vector m_range= new Vector(); // ExtentType Vector
    /**
     * Null means no mask element. The writers then omit it.
     */
    Boolean m_mask=null;

    void populateMetadata(Node node) throws GeoRasterException
    {
      Element element=null, elem=null;
      NodeList nodes=null;

      elem = (Element)node;
      // Both lists are cleared before reading, so reading into an existing section does not
      // accumulate old entries.
      m_value.removeAllElements();
      m_range.removeAllElements();
      nodes = elem.getChildNodes();
      for (int k = 0; k < nodes.getLength(); k++)
      {
        if (nodes.item(k) instanceof Element)
        {
          element = (Element)nodes.item(k);
          String name = element.getNodeName();
          String val = (element.getFirstChild()==null ? null : element.getFirstChild().getNodeValue());
          try{
          // A value that does not parse as a double throws inside the try and is skipped without
          // affecting later children.
          if (name.equalsIgnoreCase("value")) m_value.addElement(new Double(val));
          else if (name.equalsIgnoreCase("range")) 
          {
            ExtentType extent = new ExtentType("range");
            extent.populateMetadata(element);
            m_range.addElement(extent);
          }
          else if (name.equalsIgnoreCase("mask")) m_mask = new Boolean(val);
          }catch (Exception e){if(JGeoRaster.m_debug)e.printStackTrace();}
        }
      }
    }

    protected String getJSONString(String prefix,String name) throws GeoRasterException
    {
      StringBuilder json = new StringBuilder();
      String prefix2=prefix+"    ";
      String comma=",\n"+prefix2;
  
      // Tracks whether any member has been written yet, so the first one written gets no leading
      // comma. If only a mask is present it is written as "mask":true with no comma before it.
      boolean first=true;
      json.append(prefix).append("\"").append(name).append("\":{\n");

      if (m_value != null && m_value.size() > 0)
      {
        first=false;
        // All values go on one line inside the array, for example [0.0,255.0].
        json.append(prefix2).append("\"values\":[");
        for (int i=0; i < m_value.size(); i++)
          if (i==0)
            json.append(((Double)m_value.elementAt(i)).doubleValue());
          else
            json.append(","+((Double)m_value.elementAt(i)).doubleValue());
        json.append("]");
      }

      if (m_range != null && m_range.size() > 0)
      {
        if(first)
          json.append(prefix2).append("\"ranges\":[");
        else
          json.append(comma).append("\"ranges\":[");

        first=false;
        for (int i=0; i < m_range.size(); i++)
          if (i==0)
            json.append(((ExtentType)m_range.elementAt(i)).getJSONString(prefix2+"          ",null));
          else
           json.append(",\n"+((ExtentType)m_range.elementAt(i)).getJSONString(prefix2+"          ",null));
        json.append(prefix2).append("          ]");
      }

      if (m_mask != null)
      {
        if(first)
          json.append(prefix2+"\"mask\":").append(m_mask);
        else
          json.append(comma+"\"mask\":").append(m_mask);
      }
  
      // When there are no values, ranges or mask, the object is just its braces with an empty line
      // between them.
      json.append("\n").append(prefix).append("}");
      return json.toString();
    }

    String getXMLString(String prefix) throws GeoRasterException
    {
      // Written in a fixed order: values, then ranges, then mask.
      String xml = prefix + "<NODATA>\n";
      if (m_value != null && m_value.size() > 0)
        for (int i=0; i < m_value.size(); i++)
          xml += prefix + "  <value>" + ((Double)m_value.elementAt(i)).doubleValue() + "</value>\n";

      if (m_range != null && m_range.size() > 0)
        for (int i=0; i < m_range.size(); i++)
          xml += ((ExtentType)m_range.elementAt(i)).getXMLString(prefix + "  ");

      if (m_mask != null)
        xml += prefix + "  <mask>" + m_mask + "</mask>\n";

      xml += prefix + "</NODATA>\n";
      return xml;
    }

  }
/*--------------------------------------------------------------*/
  class ScalingFunctionType
  {
    /**
     * Each coefficient has a default flag set when its element was read empty. The flag lets the
     * writers reproduce the empty element.
     */
    Double m_a0=null;
    boolean m_a0Default=false;
    Double m_a1=null;
    boolean m_a1Default=false;
    Double m_b0=null;
    boolean m_b0Default=false;
    Double m_b1=null;
    boolean m_b1Default=false;

    /**
     * All four coefficients are required once a scaling section exists. Any single null throws.
     */
    boolean validate() throws GeoRasterException
    {
      if (m_a0 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::a0");
      if (m_a1 == null)
       throw new GeoRasterException("Invalid metadata::scalingFunction+::a1");
      if (m_b0 == null)
       throw new GeoRasterException("Invalid metadata::scalingFunction+::b0");
      if (m_b1 == null)
       throw new GeoRasterException("Invalid metadata::scalingFunction+::b1");
      return true;
    }

    protected String getJSONString(String prefix,String name) throws GeoRasterException
    {
      StringBuilder json = new StringBuilder();
      String prefix2=prefix+"    ";
      String comma=",\n"+prefix2;

      json.append(prefix).append("\"").append(name).append("\":{\n");

      if (m_a0 == null)
       throw new GeoRasterException("Invalid metadata::scalingFunction+::a0");
      // The default form writes the literal 1 instead of 1.0. Only an a0 that came from an empty
      // element and still equals 1 takes this path.
      if(m_a0==1 && m_a0Default)
        json.append(prefix2).append("\"a0\":1");
      else
        json.append(prefix2).append("\"a0\":").append(m_a0.doubleValue());
     
      if (m_a1 == null)
       throw new GeoRasterException("Invalid metadata::scalingFunction+::a1");
      // Likewise for a1, whose default is 0 rather than 1.
      if(m_a1==0 && m_a1Default)
        json.append(comma+"\"a1\":0");
      else
        json.append(comma+"\"a1\":").append(m_a1.doubleValue());

      if (m_b0 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::b0");
      if(m_b0==1 && m_b0Default)
        json.append(comma+"\"b0\":1");
      else
        json.append(comma+"\"b0\":").append(m_b0.doubleValue());

      if (m_b1 == null)
       throw new GeoRasterException("Invalid metadata::scalingFunction+::b1");
      if(m_b1==0 && m_b1Default)
        json.append(comma+"\"b1\":0");
      else
        json.append(comma+"\"b1\":").append(m_b1.doubleValue());
  
      json.append("\n").append(prefix).append("}");
      return json.toString();
    }

    String getXMLString(String prefix) throws GeoRasterException
    { 
      String xml= prefix + "<scalingFunction>\n";

      if (m_a0 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::a0");
      // An a0 read from an empty element is written back empty while it still equals 1, so a read
      // and write cycle keeps the empty element.
      if(m_a0==1 && m_a0Default)
        xml += prefix + "  <a0></a0>\n";
      else
        xml += prefix + "  <a0>"+m_a0.doubleValue()+"</a0>\n";

      if (m_a1 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::a1");
      if(m_a1==0 && m_a1Default)
        xml += prefix + "  <a1></a1>\n";
      else
        xml += prefix + "  <a1>"+m_a1.doubleValue()+"</a1>\n";

      if (m_b0 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::b0");
      if(m_b0==1 && m_b0Default)
        xml += prefix + "  <b0></b0>\n";
      else
        xml += prefix + "  <b0>"+m_b0.doubleValue()+"</b0>\n";

      if (m_b1 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::b1");
      if(m_b1==0 && m_b1Default)
        xml += prefix + "  <b1></b1>\n";
      else
        xml += prefix + "  <b1>"+m_b1.doubleValue()+"</b1>\n";
  
      xml += prefix + "</scalingFunction>\n";
      return xml;
    }

    void populateMetadata(Node node) throws GeoRasterException
    {
      Element element=null;
      NodeList nodes=null;

      nodes = node.getChildNodes();
      for (int k = 0; k < nodes.getLength(); k++)
      {
        if (nodes.item(k) instanceof Element)
        {
          element = (Element)nodes.item(k);
          String name = element.getNodeName();
          String val = (element.getFirstChild()==null ? null : element.getFirstChild().getNodeValue());
          try{
          if (name.equalsIgnoreCase("a0")) 
          {
            // Empty elements take the defaults a0=1, a1=0, b0=1 and b1=0, each marked by its flag.
            if(val==null)
            {
              m_a0=new Double(1.0);
              m_a0Default=true;
            }
            else
              m_a0 = new Double(val);
          }
          else if (name.equalsIgnoreCase("a1"))
          {
            if(val==null)
            {
              m_a1=new Double(0.0);
              m_a1Default=true;
            }
            else
              m_a1 = new Double(val);
          }
          else if (name.equalsIgnoreCase("b0")) 
          {
            if(val==null)
            {
               m_b0=new Double(1.0);
               m_b0Default=true;
            }
            else
              m_b0 = new Double(val);
          }
          else if (name.equalsIgnoreCase("b1")) 
          {
            if(val==null)
            {
               m_b1=new Double(0.0);
               m_b1Default=true;
            }
            else
              m_b1=new Double(val);
          }
          }catch (Exception e){if(JGeoRaster.m_debug)e.printStackTrace();}
        }
      }
    }
  }
/*--------------------------------------------------------------*/

  class BinFunctionType
  {
    /**
     * Read from the type attribute. DOM getAttribute returns an empty string when the attribute is
     * absent, so a read section always has a non-null type.
     */
    String m_binType;
    /**
     * Built with the section, so it is never null unless reassigned.
     */
    SegmentationDataType m_binFunctionData= new SegmentationDataType("binFunctionData");
    String m_binTableName;

    /**
     * Both the segmentation data and the table name are required. The segmentation data's own
     * validate runs before the table name is checked.
     */
    boolean validate() throws GeoRasterException
    {
      if (m_binFunctionData == null)
        throw new GeoRasterException("Invalid metadata::binFunction::binFunctionData");
      m_binFunctionData.validate();
      if (m_binTableName == null)
        throw new GeoRasterException("Invalid metadata::binFunction::binTableName");
      return true;
    }

    protected String getJSONString(String prefix,String name) throws GeoRasterException
    {
      StringBuilder json = new StringBuilder();
      String prefix2=prefix+"    ";
      String comma=",\n"+prefix2;

      json.append(prefix).append("\"").append(name).append("\":{\n");

      json.append(prefix2).append("\"binType\":\"").append(m_binType).append("\"");

      if (m_binFunctionData == null)
        throw new GeoRasterException("Invalid metadata::binFunction::binFunctionData");
      // trim strips whitespace from both ends of the nested text so it follows the key on the same
      // line.
      json.append(",\n").append(prefix2).append("\"binDefinition\":").append(m_binFunctionData.getJSONString(prefix2, "binDefinition").trim());

      if (m_binTableName == null)
        throw new GeoRasterException("Invalid metadata::binFunction::binTableName");
      json.append(comma).append("\"binTableName\":\"").append(JGeoRasterMeta.jsonText(m_binTableName)).append("\"");
  
      json.append("\n").append(prefix).append("}");
      return json.toString();
    }

    String getXMLString(String prefix) throws GeoRasterException
    {
      // The type is written as an attribute of the binFunction element, which is where
      // populateMetadata reads it back from.
      String xml= prefix + "<binFunction type=\""+m_binType+"\">\n";
      if (m_binFunctionData == null)
        throw new GeoRasterException("Invalid metadata::binFunction::binFunctionData");
      xml += m_binFunctionData.getXMLString(prefix + "  ");
      if (m_binTableName == null)
        throw new GeoRasterException("Invalid metadata::binFunction::binTableName");
      xml += prefix + "  <binTableName>"+JGeoRasterMeta.xmlText(m_binTableName)+"</binTableName>\n";

      xml += prefix + "</binFunction>\n";
      return xml;
    }

    void populateMetadata(Node node) throws GeoRasterException
    {
      Element element=null, elem=null;
      NodeList nodes=null;

        elem = (Element)node;
        m_binType = elem.getAttribute("type");

        nodes = elem.getChildNodes();
        for (int k = 0; k < nodes.getLength(); k++)
        {
          if (nodes.item(k) instanceof Element)
          {
            element = (Element)nodes.item(k);
            String name = element.getNodeName();
            String val = (element.getFirstChild()==null ? null : element.getFirstChild().getNodeValue());
            try{
            // The segmentation data is filled in place instead of being replaced. Other child
            // elements are ignored.
            if (name.equalsIgnoreCase("binFunctionData"))
              m_binFunctionData.populateMetadata(element);
            else if (name.equalsIgnoreCase("binTableName")) m_binTableName = val;
            }catch (Exception e){if(JGeoRaster.m_debug)e.printStackTrace();}
          }
        }
    }
  }
/*--------------------------------------------------------------*/
  class RectangularWindowType
  {
    /**
     * Null until an origin element is read or setSamplingWindowOrigin creates it.
     */
    CellCoordinateType m_origin=null;
    Integer m_rowHeight;
    Integer m_columnWidth;

    /**
     * Origin, row height and column width are all required once a window exists.
     */
    boolean validate() throws GeoRasterException
    {
      if (m_origin == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::origin");
      else
        m_origin.validate();
      if (m_rowHeight == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::rowHeight");
      if (m_columnWidth == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::columnWidth");
      return true;
    }

    protected String getJSONString(String prefix,String name) throws GeoRasterException
    {
      StringBuilder json = new StringBuilder();
      String prefix2=prefix+"    ";
      String comma=",\n"+prefix2;

      json.append(prefix).append("\"").append(name).append("\":{\n");

      if (m_origin == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::origin");
      // The origin is the first member, so it needs no separator. Its writer supplies its own key
      // and indentation.
      json.append(m_origin.getJSONString(prefix2, "origin"));

      if (m_rowHeight == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::rowHeight");
        json.append(comma+"\"rowHeight\":").append(m_rowHeight.longValue());

      if (m_columnWidth == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::columnWidth");
      json.append(comma+"\"columnWidth\":").append(m_columnWidth.longValue());

      json.append("\n").append(prefix).append("}");
      return json.toString();
    }

    String getXMLString(String prefix) throws GeoRasterException
    {
      String xml= prefix +"<samplingWindow>\n";

      if (m_origin == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::origin");
      xml += m_origin.getXMLString(prefix + "  ");

      if (m_rowHeight == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::rowHeight");
      xml += prefix +"  <rowHeight>"+m_rowHeight.longValue()+"</rowHeight>\n";

      if (m_columnWidth == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::columnWidth");
      xml += prefix +"  <columnWidth>"+m_columnWidth.longValue()+"</columnWidth>\n";

      xml += prefix + "</samplingWindow>\n";
      return xml;
    }

    void populateMetadata(Node node) throws GeoRasterException
    {
      Element element=null;
      NodeList nodes=null;

      nodes = node.getChildNodes();
      for (int k = 0; k < nodes.getLength(); k++)
      {
        if (nodes.item(k) instanceof Element)
        {
          element = (Element)nodes.item(k);
          String name = element.getNodeName();
          String val = (element.getFirstChild()==null ? null : element.getFirstChild().getNodeValue());
          try{
          if (name.equalsIgnoreCase("origin"))
          {
            // An existing origin is reused and filled again, so coordinates not present in this
            // element keep their earlier values.
            if(m_origin==null)
             m_origin = new CellCoordinateType("origin");
            m_origin.populateMetadata(element);
          }
          else if (name.equalsIgnoreCase("rowHeight")) m_rowHeight = new Integer(val);
          else if (name.equalsIgnoreCase("columnWidth")) m_columnWidth = new Integer(val);
          }catch (Exception e){if(JGeoRaster.m_debug)e.printStackTrace();}
        }
      }
    }
  }

/*--------------------------------------------------------------*/

  class CellCountType
  {
    /**
     * One histogram bucket: a cell value and how many cells have it.
     */
    Double m_value;
    Integer m_count;

    boolean validate() throws GeoRasterException
    {
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::cell::value");
      if (m_count == null)
        throw new GeoRasterException("Invalid metadata::cell::count");
      return true;
    }

    protected String getJSONString(String prefix,String name) throws GeoRasterException
    {
      StringBuilder json = new StringBuilder();

      if(name!=null)
        json.append(prefix).append("\"").append(name).append("\":");
      else
        json.append(prefix);

      json.append("{");

      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::cell::value");
      json.append("\"value\":").append(m_value.doubleValue());
  
      if (m_count == null)
        throw new GeoRasterException("Invalid metadata::cell::count");
      json.append(", ").append("\"count\":").append(m_count.doubleValue());

      json.append("}");
      return json.toString();
    }

    String getXMLString(String prefix) throws GeoRasterException
    {
      // Both fields are written as attributes of a self-closing cell element. The count goes
      // through longValue.
      String xml = prefix + "<cell ";
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::cell::value");
      xml += "value=\"" + m_value.doubleValue() + "\" ";
      if (m_count == null)
      	throw new GeoRasterException("Invalid metadata::cell::count");
      xml += "count=\"" + m_count.longValue() + "\" ";

      xml += "/>\n";
      return xml;
    }

    void populateMetadata(Node node) throws GeoRasterException
    {
      Element element=null;

      element = (Element)node;
      try{
      // Value and count are read from attributes, as the XML form writes them.
      m_value = new Double(element.getAttribute("value"));
      m_count = new Integer(element.getAttribute("count"));
      }catch (Exception e){if(JGeoRaster.m_debug)e.printStackTrace();}
    }
  }
/*--------------------------------------------------------------*/

  class RasterCountType
  {
    /**
     * Holds CellCountType objects.
     */
    Vector m_cells= new Vector(); // CellCountType

    /**
     * Each cell is validated in turn, so the first cell missing a value or count stops validation
     * with its exception.
     */
    boolean validate() throws GeoRasterException
    {
      // An empty counts list fails validation; a histogram that has only a table name has no
      // counts list.
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::histogram::counts");
      for (int i =0; i< m_cells.size(); i++)
        ((CellCountType)m_cells.elementAt(i)).validate();
      return true;
    }

    protected String getJSONString(String prefix,String name) throws GeoRasterException
    {
      // The name argument is ignored: only the bracketed array is written, and the caller supplies
      // the key.
      StringBuilder json = new StringBuilder();

      json.append("[\n");

      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::histogram::counts");
  
       for (int i =0; i< m_cells.size(); i++)
        if (i == 0)
          json.append(((CellCountType)m_cells.elementAt(i)).getJSONString(prefix,null));
        else
        	json.append(",\n").append(((CellCountType)m_cells.elementAt(i)).getJSONString(prefix,null));
      
      json.append("\n").append(prefix).append("]");
      return json.toString();

    }

    String getXMLString(String prefix) throws GeoRasterException
    {
      // Throws on an empty list here too, so an empty counts section can't be written as XML
      // either.
      String xml= prefix + "<counts>\n";
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::histogram::counts");
      for (int i =0; i< m_cells.size(); i++)
        xml += ((CellCountType)m_cells.elementAt(i)).getXMLString(prefix + "  ");
      xml += prefix + "</counts>\n";
      return xml;
    }

    void populateMetadata(Node node) throws GeoRasterException
    {
      Element element=null, elem=null;
      NodeList nodes=null;

      elem = (Element)node;
      // Cleared first, so a second counts element replaces the cells instead of adding to them.
      m_cells.removeAllElements();
      nodes = elem.getChildNodes();
      for (int k = 0; k < nodes.getLength(); k++)
      {
        if (nodes.item(k) instanceof Element)
        {
          element = (Element)nodes.item(k);
          String name = element.getNodeName();
          try{
          // Only children named cell are used. Any other element inside counts is ignored.
          if (name.equalsIgnoreCase("cell"))
          {
            CellCountType cell= new CellCountType();
            cell.populateMetadata(element);
            m_cells.addElement(cell);
          }
          }catch (Exception e){if(JGeoRaster.m_debug)e.printStackTrace();}
        }
      }

    }

  }
/*--------------------------------------------------------------*/
  class HistogramType
  {
    /**
     * Null until a counts element or a setter creates it, so a histogram may have only a table
     * name.
     */
    RasterCountType m_counts;
    /**
     * Name of a table holding the histogram. It is independent of the counts and may be set
     * alongside them.
     */
    String m_tableName;

    boolean validate() throws GeoRasterException
    {
      // At least one of counts and table name must exist. Counts, when present, are checked cell
      // by cell.
      if (m_counts == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::" + m_name + "::histogram");
      if (m_counts != null)
        m_counts.validate();
      return true;
    }

    protected String getJSONString(String prefix,String name) throws GeoRasterException
    {
      StringBuilder json = new StringBuilder();
      String prefix2=prefix+"    ";

      json.append(prefix).append("\"").append(name).append("\":{\n");
  
      if (m_counts == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::" + m_name + "::histogram");
      // Without counts, the table name is written under the counts key.
      if (m_counts != null)
        json.append(prefix2).append("\"counts\":").append(m_counts.getJSONString(prefix2,null));
      else if (m_tableName != null)
        json.append(prefix2).append("\"counts\":\"").append(JGeoRasterMeta.jsonText(m_tableName)).append("\"");
      json.append("\n").append(prefix).append("}");
      return json.toString();
    }

    String getXMLString(String prefix) throws GeoRasterException
    {
      String xml= prefix + "<histogram>\n";

      if (m_counts == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::" + m_name + "::histogram");
      if (m_counts != null)
        xml += m_counts.getXMLString(prefix + "  ");
      // Unlike the JSON writer, the XML writer emits both counts and tableName when both are set.
      if (m_tableName != null)
        xml += prefix + "  <tableName>" + JGeoRasterMeta.xmlText(m_tableName) + "</tableName>\n";
      xml += prefix + "</histogram>\n";
      return xml;
    }

    void populateMetadata(Node node) throws GeoRasterException
    {
      Element element=null;
      NodeList nodes=null;

      nodes = node.getChildNodes();
      for (int k = 0; k < nodes.getLength(); k++)
      {
        if (nodes.item(k) instanceof Element)
        {
          element = (Element)nodes.item(k);
          String name = element.getNodeName();
          String val = (element.getFirstChild()==null ? null : element.getFirstChild().getNodeValue());
          try{
          if (name.equalsIgnoreCase("counts")) {
            // An existing counts object is reused, and its populateMetadata clears the old cells
            // first.
            if (m_counts == null) m_counts = new RasterCountType();
            m_counts.populateMetadata(element);
          }
          else if (name.equalsIgnoreCase("tableName")) m_tableName = val;
          }catch (Exception e){if(JGeoRaster.m_debug)e.printStackTrace();}
        }
      }
    }
  }

/*--------------------------------------------------------------*/

  class StatisticDatasetType
  {
    /**
     * Required once a statistic dataset exists. An empty samplingFactor element reads as 1 with
     * the default flag set.
     */
    Integer m_samplingFactor=null;
    boolean m_samplingFactorDefault=false;
    RectangularWindowType m_samplingWindow=null;
    Double m_min=null;
    Double m_max=null;
    Double m_mean=null;
    Double m_median=null;
    Double m_modeValue=null;
    Double m_STD=null;
    /**
     * Left null until a histogram element or a setter creates it.
     */
    HistogramType m_histogram;

    /**
     * samplingFactor, min, max, mean, median, modeValue and STD are required. The sampling window
     * and histogram are checked only when present.
     */
    boolean validate() throws GeoRasterException
    {
      if (m_samplingFactor == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::samplingFactor");
      if (m_samplingWindow != null)
        m_samplingWindow.validate();
      if (m_min == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::min");
      if (m_max == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::max");
      if (m_mean == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::mean");
      if (m_median == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::median");
      if (m_modeValue == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::modeValue");
      if (m_STD == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::STD");
      if (m_histogram != null)
        m_histogram.validate();
      return true;
    }

    protected String getJSONString(String prefix,String name) throws GeoRasterException
    {
      StringBuilder json = new StringBuilder();
      String prefix2=prefix+"    ";
      String comma=",\n"+prefix2;

      json.append(prefix).append("\"").append(name).append("\":{\n");
  
      if (m_samplingFactor == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::samplingFactor");
      // A default factor of 1 is written as the literal 1, otherwise the value is written through
      // longValue.
      if(m_samplingFactor==1 && m_samplingFactorDefault)
        json.append(prefix2).append("\"samplingFactor\":").append("1");
      else
        json.append(prefix2).append("\"samplingFactor\":").append(m_samplingFactor.longValue());

      // The window, when present, sits between samplingFactor and the statistics.
      if (m_samplingWindow != null) json.append(",\n").append(m_samplingWindow.getJSONString(prefix2, "samplingWindow"));
  
      if (m_min == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::min");
      // JSON writes the statistics under upper-case keys, while the XML writer uses the element
      // names min, max, mean, median, modeValue and STD.
      json.append(comma).append("\"MIN\":").append(m_min.doubleValue());
  
      if (m_max == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::max");
      json.append(comma).append("\"MAX\":").append(m_max.doubleValue());
  
      if (m_mean == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::mean");
      json.append(comma).append("\"MEAN\":").append(m_mean.doubleValue());
  
      if (m_median == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::median");
      json.append(comma).append("\"MEDIAN\":").append(m_median.doubleValue());
  
      if (m_modeValue == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::modeValue");
      // Keys are upper-case, so the mode value is written under MODEVALUE.
      json.append(comma).append("\"MODEVALUE\":").append(m_modeValue.doubleValue());
      
      if (m_STD == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::STD");
      json.append(comma).append("\"STD\":").append(m_STD.doubleValue());
  
      if (m_histogram != null) json.append(",\n").append(m_histogram.getJSONString(prefix2,"histogram"));
      
      json.append("\n").append(prefix).append("}");
      return json.toString();
    }

    String getXMLString(String prefix) throws GeoRasterException
    {
      String xml = prefix +"<statisticDataset>\n";
      if (m_samplingFactor == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::samplingFactor");
      // An empty samplingFactor element that was read as 1 is written back empty.
      if(m_samplingFactor==1 && m_samplingFactorDefault)
        xml += prefix + "  <samplingFactor></samplingFactor>\n";
      else
        xml += prefix + "  <samplingFactor>" + m_samplingFactor.longValue() + "</samplingFactor>\n";

      // Same member order as the JSON form: factor, window, statistics, histogram.
      if (m_samplingWindow != null) xml += m_samplingWindow.getXMLString(prefix + "  ");

      if (m_min == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::min");
      xml += prefix + "  <min>"+m_min.doubleValue()+"</min>\n";

      if (m_max == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::max");
      xml += prefix + "  <max>"+m_max.doubleValue()+"</max>\n";

      if (m_mean == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::mean");
      xml += prefix + "  <mean>"+m_mean.doubleValue()+"</mean>\n";

      if (m_median == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::median");
      xml += prefix + "  <median>"+m_median.doubleValue()+"</median>\n";

      if (m_modeValue == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::modeValue");
      xml += prefix + "  <modeValue>"+m_modeValue.doubleValue()+"</modeValue>\n";
      
      if (m_STD == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::STD");
      xml += prefix + "  <STD>"+m_STD.doubleValue()+"</STD>\n";

      if (m_histogram != null) xml += m_histogram.getXMLString(prefix + "  ");
      xml += prefix + "</statisticDataset>\n";
      return xml;
    }

    void populateMetadata(Node node) throws GeoRasterException
    {
      Element element=null;
      NodeList nodes=null;

      nodes = node.getChildNodes();
      for (int k = 0; k < nodes.getLength(); k++)
      {
        if (nodes.item(k) instanceof Element)
        {
          element = (Element)nodes.item(k);
          String name = element.getNodeName();
          String val = (element.getFirstChild()==null ? null : element.getFirstChild().getNodeValue());
          try{
          if (name.equalsIgnoreCase("samplingFactor"))
          {
            if(val==null)
            {
              m_samplingFactor=new Integer(1);
              m_samplingFactorDefault=true;
            }
            else
              m_samplingFactor = new Integer(val);
          }
          else if (name.equalsIgnoreCase("samplingWindow")) 
          {
            // An existing window is reused, so values not present in this element survive.
            if(m_samplingWindow==null) m_samplingWindow = new RectangularWindowType();
            m_samplingWindow.populateMetadata(element);
          }
          else if (name.equalsIgnoreCase("min")) m_min = new Double(val);
          else if (name.equalsIgnoreCase("max")) m_max = new Double(val);
          else if (name.equalsIgnoreCase("mean")) m_mean = new Double(val);
          else if (name.equalsIgnoreCase("median")) m_median = new Double(val);
          else if (name.equalsIgnoreCase("modeValue")) m_modeValue = new Double(val);
          else if (name.equalsIgnoreCase("STD")) m_STD = new Double(val);
          else if (name.equalsIgnoreCase("histogram")) 
          {
            // An existing histogram is reused. Its counts are cleared only when a new counts
            // element is read.
            if(m_histogram==null) m_histogram = new HistogramType();
            m_histogram.populateMetadata(element);
          }
          }catch (Exception e){if(JGeoRaster.m_debug)e.printStackTrace();}
        }
      }
    }
  }
/*--------------------------------------------------------------*/
  class CellGrayType
  {
    /**
     * One grayscale entry: a cell value and the gray level it maps to.
     */
    Double m_value;
    Integer m_gray;

    boolean validate() throws GeoRasterException
    {
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::"+m_name+"::cell::value");
      if (m_gray == null)
        throw new GeoRasterException("Invalid metadata::"+m_name+"::cell::gray");
      return true;
    }

    protected String getJSONString(String prefix,String name) throws GeoRasterException
    {
      StringBuilder json = new StringBuilder();
  
      json.append(prefix).append("{");//cell
  
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::"+m_name+"::cell::value");
      json.append("\"value\":").append(m_value.doubleValue());
  
      if (m_gray == null)
        throw new GeoRasterException("Invalid metadata::"+m_name+"::cell::gray");
      // The gray level is written as an int and the value as a double, so 3 and 128 become
      // "value":3.0, "gray":128.
      json.append(", ").append("\"gray\":").append(m_gray.intValue());
  
      json.append("}");//cell
  
      return json.toString();
    }

    String getXMLString(String prefix) throws GeoRasterException
    {
      String xml = prefix + "<cell ";
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::"+m_name+"::cell::value");
      xml += "value=\"" + m_value.doubleValue() + "\" ";
      if (m_gray == null)
        throw new GeoRasterException("Invalid metadata::"+m_name+"::cell::gray");
      xml += "gray=\"" + m_gray.intValue() + "\" ";

      xml += "/>\n";
      return xml;
    }

    void populateMetadata(Node node) throws GeoRasterException
    {
      Element element=null;

      element = (Element)node;
      try{
      // Read from attributes. A missing value throws on the empty string and leaves the gray
      // unread as well.
      m_value = new Double(element.getAttribute("value"));
      m_gray = new Integer(element.getAttribute("gray"));
      }catch (Exception e){if(JGeoRaster.m_debug)e.printStackTrace();}
    }
  }

/*--------------------------------------------------------------*/

  class RasterGrayType
  {
    /**
     * CellGrayType objects in read or set order.
     */
    Vector m_cells= new Vector(); // CellGrayType

    boolean validate() throws GeoRasterException
    {
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::grays::cell");
      for (int i =0; i< m_cells.size(); i++)
        ((CellGrayType)m_cells.elementAt(i)).validate();
      return true;
    }

    protected String getJSONString(String prefix,String name) throws GeoRasterException
    {
      StringBuilder json = new StringBuilder();
      String prefix2=prefix+"    ";

      // The array is written under the given key, as for the colormap cells.
      json.append(prefix).append("\"").append(name).append("\":[\n");
  
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::grays::cell");
      for (int i =0; i< m_cells.size(); i++)
        if (i == 0)
          json.append(((CellGrayType)m_cells.elementAt(i)).getJSONString(prefix2,""));
        else
          json.append(",\n").append(((CellGrayType)m_cells.elementAt(i)).getJSONString(prefix2,""));

      json.append("\n").append(prefix).append("]");

      return json.toString();
    }

    String getXMLString(String prefix) throws GeoRasterException
    {
      String xml= prefix + "<grays>\n";
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::grays::cell");
      for (int i =0; i< m_cells.size(); i++)
        xml += ((CellGrayType)m_cells.elementAt(i)).getXMLString(prefix + "  ");

      xml += prefix + "</grays>\n";
      return xml;
    }

    void populateMetadata(Node node) throws GeoRasterException
    {
      Element element=null, elem=null;
      NodeList nodes=null;

      elem = (Element)node;
      // Cleared before reading, so a second grays element replaces the earlier cells.
      m_cells.removeAllElements();
      nodes = elem.getChildNodes();
      for (int k = 0; k < nodes.getLength(); k++)
      {
        if (nodes.item(k) instanceof Element)
        {
          element = (Element)nodes.item(k);
          String name = element.getNodeName();
          try{
          // Only children named cell are used.
          if (name.equalsIgnoreCase("cell"))
          {
            CellGrayType cell= new CellGrayType();
            cell.populateMetadata(element);
            m_cells.addElement(cell);
          }
          }catch (Exception e){if(JGeoRaster.m_debug)e.printStackTrace();}
        }
      }

    }

  }
/*--------------------------------------------------------------*/

  class GrayscaleType
  {
    /**
     * Created with the section and reused by every read and setter, so it is never null unless
     * reassigned.
     */
    RasterGrayType m_grays= new RasterGrayType();
    /**
     * Table name for the grayscale. The XML writer emits it next to the grays.
     */
    String m_tableName;

    boolean validate() throws GeoRasterException
    {
      if (m_grays == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::grayScale");
      if (m_grays != null)
        m_grays.validate();
      return true;
    }

    protected String getJSONString(String prefix,String name) throws GeoRasterException
    {
      StringBuilder json = new StringBuilder();
      String prefix2=prefix+"    ";

      json.append(prefix).append("\"").append(name).append("\":{\n");
  
      if (m_grays == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::grayScale");
      if (m_grays != null)
        json.append(m_grays.getJSONString(prefix2,"grays"));
      else if (m_tableName != null)
        json.append(prefix2).append("\"grays\":\"").append(JGeoRasterMeta.jsonText(m_tableName)).append("\"");
      
      json.append("\n").append(prefix).append("}");
      return json.toString();
    }

    String getXMLString(String prefix) throws GeoRasterException
    {
      String xml= prefix + "<grayScale>\n";
      if (m_grays == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::grayScale");
      if (m_grays != null)
        xml += m_grays.getXMLString(prefix + "  ");
      // Both grays and tableName are written when both are set.
      if (m_tableName != null)
        xml += prefix + "  <tableName>" + JGeoRasterMeta.xmlText(m_tableName) + "</tableName>\n";
      xml += prefix + "</grayScale>\n";
      return xml;
    }

    void populateMetadata(Node node) throws GeoRasterException
    {
      Element element=null;
      NodeList nodes=null;

      nodes = node.getChildNodes();
      for (int k = 0; k < nodes.getLength(); k++)
      {
        if (nodes.item(k) instanceof Element)
        {
          element = (Element)nodes.item(k);
          String name = element.getNodeName();
          String val = (element.getFirstChild()==null ? null : element.getFirstChild().getNodeValue());
          try{
          // The grays element fills the shared list in place instead of creating a new one.
          if (name.equalsIgnoreCase("grays"))
            m_grays.populateMetadata(element);
          else if (name.equalsIgnoreCase("tableName")) m_tableName = val;
          }catch (Exception e){if(JGeoRaster.m_debug)e.printStackTrace();}
        }
      }
    }
  }


/*--------------------------------------------------------------*/

  class CellPseudoColorType
  {
    /**
     * One colormap entry: a cell value, red, green and blue levels, and an optional alpha.
     */
    Double m_value= null;
    Integer m_red= null;
    Integer m_green= null;
    Integer m_blue= null;
    Double m_alpha= null;

    /**
     * Value and the three colour levels are required. Alpha may be null.
     */
    boolean validate() throws GeoRasterException
    {
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::cell::value");
      if (m_red == null)
        throw new GeoRasterException("Invalid metadata::cell::red");
      if (m_green == null)
        throw new GeoRasterException("Invalid metadata::cell::green");
      if (m_blue == null)
        throw new GeoRasterException("Invalid metadata::cell::blue");
      return true;
    }

    protected String getJSONString(String prefix,String name) throws GeoRasterException
    {
      StringBuilder json = new StringBuilder();
      String prefix2=prefix+"    ";
      String comma=",\n"+prefix2;

      json.append(prefix).append("{\n");

      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::cell::value");
      // The value is written as a double, so a whole number comes out as 3.0 and a fraction such
      // as 3.5 as is.
      if(m_value.doubleValue()==m_value.longValue())
        json.append(prefix2).append("\"value\":").append(m_value.doubleValue());
      else
        json.append(prefix2).append("\"value\":").append(m_value.doubleValue());

      if (m_red == null)
        throw new GeoRasterException("Invalid metadata::cell::red");
      json.append(comma).append("\"red\":").append(m_red.intValue());
  
      if (m_green == null)
        throw new GeoRasterException("Invalid metadata::cell::green");
      json.append(comma).append("\"green\":").append(m_green.intValue());

      if (m_blue == null)
        throw new GeoRasterException("Invalid metadata::cell::blue");
      json.append(comma).append("\"blue\":").append(m_blue.intValue());
  
      if (m_alpha != null)
      {
        // A whole-number alpha is written without a fraction, so 1.0 becomes 1 while 0.5 stays
        // 0.5.
        if(m_alpha.doubleValue()==m_alpha.longValue())
          json.append(comma).append("\"alpha\":").append((long)m_alpha.doubleValue());
        else
          json.append(comma).append("\"alpha\":").append(m_alpha.doubleValue());
      }

      json.append("\n").append(prefix).append("}");
  
      return json.toString();
    }

    String getXMLString(String prefix) throws GeoRasterException
    {
      String xml = prefix + "<cell ";
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::cell::value");
      // A whole-number value is written as a long, so 3.0 becomes "3" while 3.5 stays "3.5".
      if(m_value.doubleValue()==m_value.longValue())
        xml += "value=\"" + (long)(m_value.doubleValue()) + "\" ";
      else
        xml += "value=\"" + m_value.doubleValue() + "\" ";
      if (m_red == null)
        throw new GeoRasterException("Invalid metadata::cell::red");
      xml += "red=\"" + m_red.intValue() + "\" ";
      if (m_green == null)
        throw new GeoRasterException("Invalid metadata::cell::green");
      xml += "green=\"" + m_green.intValue() + "\" ";
      if (m_blue == null)
        throw new GeoRasterException("Invalid metadata::cell::blue");
      xml += "blue=\"" + m_blue.intValue() + "\" ";
      // A null alpha leaves the attribute out instead of writing an empty one.
      if (m_alpha != null)
      {
        if(m_alpha.doubleValue()==m_alpha.longValue())
          xml += "alpha=\"" + (long)(m_alpha.doubleValue()) + "\" ";
        else
          xml += "alpha=\"" + m_alpha.doubleValue() + "\" ";
      }

      xml += "/>\n";
      return xml;
    }

    void populateMetadata(Node node) throws GeoRasterException
    {
      Element element;
      element = (Element)node;
      try
      {
        // Attributes are matched by exact case, in any order, and unknown ones are ignored. The
        // try wraps the whole loop, so a bad value such as red="x" stops it and leaves any later
        // attributes unread.
        NamedNodeMap map= element.getAttributes();
         for(int j=0;j<map.getLength();j++)
        {
          if(map.item(j).getNodeName().equals("value"))
            m_value = new Double(map.item(j).getNodeValue());
          else if(map.item(j).getNodeName().equals("red"))
            m_red = new Integer(map.item(j).getNodeValue());
          else if(map.item(j).getNodeName().equals("green"))
            m_green = new Integer(map.item(j).getNodeValue());
          else if(map.item(j).getNodeName().equals("blue"))
            m_blue = new Integer(map.item(j).getNodeValue());
          else if(map.item(j).getNodeName().equals("alpha"))
            m_alpha = new Double(map.item(j).getNodeValue());
        }
     }catch (Exception e){if(JGeoRaster.m_debug)e.printStackTrace();}
    }
  }

/*--------------------------------------------------------------*/

  class RasterPseudoColorType
  {
    /**
     * CellPseudoColorType objects. getColormapVector and getColormap read them in this order.
     */
    Vector m_cells= new Vector(); // CellPseudoColorType

    boolean validate() throws GeoRasterException
    {
      // An empty list fails, and each cell is then checked for its required fields.
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::colors::cell");
      for (int i =0; i< m_cells.size(); i++)
        ((CellPseudoColorType)m_cells.elementAt(i)).validate();
      return true;
    }

    protected String getJSONString(String prefix,String name) throws GeoRasterException
    {
      StringBuilder json = new StringBuilder();
      String prefix2=prefix+"    ";

      // Unlike the histogram cell list, this writes its own key, so ColormapType passes "colors".
      json.append(prefix).append("\"").append(name).append("\":[\n");
  
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::colors::cell");
      // Cells are written at the deeper indent, one per line with commas between them.
      for (int i =0; i< m_cells.size(); i++)
        if (i == 0)
          json.append(((CellPseudoColorType)m_cells.elementAt(i)).getJSONString(prefix2,""));
        else
          json.append(",\n").append(((CellPseudoColorType)m_cells.elementAt(i)).getJSONString(prefix2,""));

      json.append("\n").append(prefix).append("]");

      return json.toString();
    }

    String getXMLString(String prefix) throws GeoRasterException
    {
      String xml= prefix + "<colors>\n";
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::colors::cell");
      for (int i =0; i< m_cells.size(); i++)
        xml += ((CellPseudoColorType)m_cells.elementAt(i)).getXMLString(prefix + "  ");

      xml += prefix + "</colors>\n";
      return xml;
    }

    void populateMetadata(Node node) throws GeoRasterException
    {
      Element element=null, elem=null;
      NodeList nodes=null;

      elem = (Element)node;
      // Cleared before reading, so repeated colors elements don't accumulate cells.
      m_cells.removeAllElements();
      nodes = elem.getChildNodes();
      for (int k = 0; k < nodes.getLength(); k++)
      {
        if (nodes.item(k) instanceof Element)
        {
          element = (Element)nodes.item(k);
          String name = element.getNodeName();
          try{
          // Only children named cell become colormap entries.
          if (name.equalsIgnoreCase("cell"))
          {
            CellPseudoColorType cell= new CellPseudoColorType();
            cell.populateMetadata(element);
            m_cells.addElement(cell);
          }
          }catch (Exception e){if(JGeoRaster.m_debug)e.printStackTrace();}
        }
      }

    }
  }


/*--------------------------------------------------------------*/

  class ColormapType
  {
    /**
     * Null until a colors element is read or setColormapVector creates it, so a colormap may hold
     * only a table name.
     */
    RasterPseudoColorType m_colors=null;
    String m_tableName;

    boolean validate() throws GeoRasterException
    {
      // Either colour cells or a table name must exist. The cells are validated when present.
      if (m_colors == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::colormap");
      if (m_colors != null)
        m_colors.validate();
      return true;
    }

    protected String getJSONString(String prefix,String name) throws GeoRasterException
    {
      StringBuilder json = new StringBuilder();
      String prefix2=prefix+"    ";

      json.append(prefix).append("\"").append(name).append("\":{\n");
  
      if (m_colors == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::colormap");
      // The colour list writer supplies the colors key itself.
      if (m_colors != null)
        json.append(m_colors.getJSONString(prefix2,"colors"));
      else if (m_tableName != null)
        json.append(prefix2).append("\"colors\":\"").append(JGeoRasterMeta.jsonText(m_tableName)).append("\"");
      
      json.append("\n").append(prefix).append("}");
      return json.toString();
    }

    String getXMLString(String prefix) throws GeoRasterException
    {
      String xml= prefix + "<colorMap>\n";
      if (m_colors == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::colormap");
      if (m_colors != null)
        xml += m_colors.getXMLString(prefix + "  ");
      // XML writes both colors and tableName when both are set, while JSON writes only one.
      if (m_tableName != null)
        xml += prefix + "  <tableName>" + JGeoRasterMeta.xmlText(m_tableName) + "</tableName>\n";
      xml += prefix + "</colorMap>\n";
      return xml;
    }

    void populateMetadata(Node node) throws GeoRasterException
    {
      Element element=null;
      NodeList nodes=null;

      nodes = node.getChildNodes();
      for (int k = 0; k < nodes.getLength(); k++)
      {
        if (nodes.item(k) instanceof Element)
        {
          element = (Element)nodes.item(k);
          String name = element.getNodeName();
          String val = (element.getFirstChild()==null ? null : element.getFirstChild().getNodeValue());
          try{
          if (name.equalsIgnoreCase("colors"))
          {
            // An existing colour list is reused, and its reader clears the old cells before adding
            // new ones.
            if(m_colors==null) m_colors=new RasterPseudoColorType();
            m_colors.populateMetadata(element);
          }
          else if (name.equalsIgnoreCase("tableName")) m_tableName = val;
          }catch (Exception e){if(JGeoRaster.m_debug)e.printStackTrace();}
        }
      }
    }
  }

}
