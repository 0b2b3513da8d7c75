/*
 * Holds a segmentation record (total segment number, first segment number and an extent) that is
 * read from the child elements of a DOM node and written back out as JSON or XML text.
 * populateMetadata fills the fields and sets a default flag when a number element is empty. The
 * JSON writer, the XML writer and validate all throw GeoRasterException while either number is
 * still null, so populateMetadata or the setters must supply both first. The extent object is
 * created by the constructor and handles its own parsing, output and validation.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Segmentation data of a metadata element: segment numbers and extent.
 */
class SegmentationDataType {

  /**
   * Used as the XML tag and inside exception messages.
   */
  String m_name = null;
  ExtentType m_extent = null;
  
  Integer m_totalSegNumber = null;
  /**
   * Set only when the totalSegNumber element is empty; the number is then 1, and the writers
   * output 1 in JSON and an empty tag in XML.
   */
  boolean m_totalSegNumberDefault = false;

  Integer m_firstSegNumber = null;
  boolean m_firstSegNumberDefault = false;

  public Integer getTotalSegNumber() {
    return m_totalSegNumber;
  }

  /**
   * Does not clear the default flag, so setting 1 after an empty element was read still yields an
   * empty XML tag.
   */
  public void setTotalSegNumber (Integer totalSegNumber) {
    m_totalSegNumber = totalSegNumber;
  }

  public Integer getFirstSegNumber() {
    return m_firstSegNumber;
  }

  public void setfirstSegNumber (Integer firstSegNumber) {
    m_firstSegNumber = firstSegNumber;
  }

  public Double getExtent_Min() {
    return m_extent != null ? m_extent.m_min : null;
  }

  /**
   * Writes into the extent created by the constructor rather than creating one.
   */
  public void setExtent_Min (Double min) {
    m_extent.m_min = min;
  }

  public Double getExtent_Max() {
    return m_extent != null ? m_extent.m_max : null;
  }

  public void setExtent_Max (Double max) {
    m_extent.m_max = max;
  }
  
  /**
   * Constructor
   */
  protected SegmentationDataType(String name)
  {
    m_name = name;
    // Created up front so populateMetadata can fill it in place and the extent setters have an
    // object to write into.
    m_extent = new ExtentType("extent");
  }
    
  /**
   * Populate the metadata elements from the child elements of the given node.
   *
   * Elements read:
   * totalSegNumber
   * firstSegNumber
   * extent
   *
   * @param node
   */
  protected void populateMetadata(Node node) throws GeoRasterException {

    // The node must be an Element; any other node type fails this cast.
    Element parentElement = (Element)node;
    NodeList nl = parentElement.getChildNodes();

    for (int i = 0; i < nl.getLength(); i++)
    {
      if (nl.item(i) instanceof Element)
      {        
        Element child = (Element)nl.item(i);
        String name = child.getNodeName();
        // An empty element has no first child and gives null, which selects the default branch
        // below.
        String value = (child.getFirstChild() == null) ? null : 
                        child.getFirstChild().getNodeValue();
        
        // A failure such as new Integer("abc") is caught for this child alone, so the field keeps
        // its prior value and the loop goes on.
        try {
          if ( name.equalsIgnoreCase("totalSegNumber") )
          {
            if (value == null) {
              m_totalSegNumber = new Integer(1);
              m_totalSegNumberDefault = true;
            }
            else {
              m_totalSegNumber = new Integer(value);
            }
          }
          else if (name.equalsIgnoreCase("firstSegNumber")) {
            if (value == null) {
              m_firstSegNumber = new Integer(1);
              m_firstSegNumberDefault = true;
            }
            else {
              m_firstSegNumber= new Integer(value);
            }
          }
          else if (name.equalsIgnoreCase("extent")) {
            m_extent.populateMetadata(child);
          }
        }
        catch (Exception e) {
          if (JGeoRaster.m_debug) e.printStackTrace();
        }
      }
      
    }

  }

  /**
   * Get JSON string of the metadata
   * 
   */
  protected String getJSONString (String indent, String tag) 
    throws GeoRasterException {
      
    // Example with indent "", total 3 and a defaulted first: "{\n    \"totalSegNumber\":3,\n
    // \"firstSegNumber\":1,\n" plus the extent text, then "\n}".
    String meta = "";
    String hindent = indent + "    ";

    meta += indent + "{\n";

    if (m_totalSegNumber == null)
      throw new GeoRasterException("Invalid metadata::"+m_name+"::totalSegNumber");
    // The literal 1 is written when the value is the default 1 and the default flag is set;
    // otherwise the stored number is written as is.
    if ((m_totalSegNumber.longValue() == 1) && (m_totalSegNumberDefault == true))
      meta += (hindent + "\"totalSegNumber\":1");
    else
      meta += (hindent +"\"totalSegNumber\":"+m_totalSegNumber.longValue());

    if (m_firstSegNumber == null)
      throw new GeoRasterException("Invalid metadata::"+m_name+"::firstSegNumber");
    if ((m_firstSegNumber.longValue() == 1) && (m_firstSegNumberDefault == true))
      meta += (",\n" + hindent + "\"firstSegNumber\":1");
    else
      meta += (",\n" + hindent + "\"firstSegNumber\":"+m_firstSegNumber.longValue());
      
    // The extent is indented one level deeper and follows a comma, since both numbers are always
    // written before it.
    meta += ",\n"+m_extent.getJSONString(hindent, "extent");
       
    meta += "\n" + indent + "}";
   
        
    return meta;
  }

  /**
   * Get XML string of the metadata
   * 
   * @param indent
   */
  String getXMLString (String indent)
    throws GeoRasterException {

    // The element name given to the constructor becomes the enclosing XML tag.
    String tag = m_name;
    String meta = "";

    meta += indent + "<"+tag+">\n";

    if (m_totalSegNumber == null)
      throw new GeoRasterException("Invalid metadata::"+m_name+"::totalSegNumber");
    // Same rule as the JSON writer, except that a defaulted 1 becomes an empty tag.
    if ((m_totalSegNumber.longValue() == 1) && (m_totalSegNumberDefault == true))
      meta += indent + "  " + "<totalSegNumber></totalSegNumber>\n";
    else
      meta += indent + "  " + "<totalSegNumber>"+m_totalSegNumber.longValue()+
              "</totalSegNumber>\n";

    if (m_firstSegNumber == null)
      throw new GeoRasterException("Invalid metadata::"+m_name+"::firstSegNumber");
    if ((m_firstSegNumber.longValue() == 1) && (m_firstSegNumberDefault == true))
      meta += indent + "  " + "<firstSegNumber></firstSegNumber>\n";
    else
      meta += indent + "  " + "<firstSegNumber>"+m_firstSegNumber.longValue()+
              "</firstSegNumber>\n";

    // Child elements use two extra spaces of indent.
    meta += m_extent.getXMLString(indent + "  ");
      
    meta += indent + "</"+tag+">\n";
    
    return meta;
  }

  /**
   * Verify the metadata 
   */
  boolean validate() 
    throws GeoRasterException {
    boolean validateResults = true;

    if (m_totalSegNumber == null)
      throw new GeoRasterException("Invalid metadata::"+m_name+"::totalSegNumber");

    if (m_firstSegNumber == null)
      throw new GeoRasterException("Invalid metadata::"+m_name+"::firstSegNumber");

    if (m_extent == null)
      throw new GeoRasterException("Invalid metadata::"+m_name+"::extent");

    
    // Both null checks above throw instead of returning false, so the result depends only on the
    // extent's own validation.
    validateResults = validateResults && m_extent.validate();

    return validateResults;
  }


}
