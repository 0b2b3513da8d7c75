/*
 * Holds the temporalReferenceInfo metadata: a required isReferenced flag plus optional description
 * lines, begin and end timestamps and a resolution description. It reads these from a DOM node and
 * writes them as JSON or XML. populateMetadata first clears every field through initialize and
 * then fills the fields from matching child elements. Both writers emit only non-null fields and
 * return an empty string when the flag is null, while validate throws in that case. Descriptions
 * are kept as a list: JSON joins them into one string, and XML writes one element per entry.
 */
package oracle.spatial.georaster;

import java.util.Vector;

import oracle.sql.TIMESTAMP;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the Extended Metadata Element: TemporalReferenceInfo.
 */
public class TemporalReferenceInfo { 

  private Boolean m_isReferenced;
  /**
   * Set when the isReferenced element is empty; the flag is then false, and the writers output
   * false in JSON and an empty tag in XML.
   */
  private boolean m_isReferencedDefault = false;
  /**
   * The protected constructor's initialize call resets this to null, so a description exists only
   * after populateMetadata finds one or setDescription is called.
   */
  private Vector m_description = new Vector();
  private TIMESTAMP m_beginDateTime;
  private TIMESTAMP m_endDateTime;
  private String m_temporalResolutionDescription;

  private JGeoRasterMeta m_geoRasterMeta = null;

  /**
   * With this constructor private, instances come from the protected one, which also runs
   * initialize.
   */
  private TemporalReferenceInfo() {
  }
  protected TemporalReferenceInfo(JGeoRasterMeta geoRasterMeta) {
    
    m_geoRasterMeta = geoRasterMeta;
    initialize();
  }

  /*
   * Reference Methods
   */
  
  public Boolean isReferenced() {
    return m_isReferenced;
  }

  public void setReferenced (Boolean isReferenced) {
    m_isReferenced = isReferenced;
  }

  
  /**
   * Returns null when there is no description and an empty array for an empty list; entries are
   * copied into a new array in list order.
   */
  public String[] getDescription() {
    if (m_description == null) {
      return null;
    }
    String[] description = new String[m_description.size()];

    for (int i = 0; i < m_description.size(); i++)
      description[i] = (String)m_description.elementAt(i);
    
    return description;
  }

  /**
   * A null argument leaves the current description untouched; otherwise every existing entry is
   * replaced by the given ones.
   */
  public void setDescription( String[] description ) {
    if (description == null)
      return;

    if (m_description == null)
      m_description = new Vector();
    m_description.removeAllElements();
    for (int i = 0; i < description.length; i++)
      m_description.add(description[i]);
  }

  
  public TIMESTAMP getBeginDateTime() {
    return m_beginDateTime;
  }

  public void setBeginDateTime (TIMESTAMP beginDateTime) {
    m_beginDateTime = beginDateTime;
  }

  
  public TIMESTAMP getEndDateTime() {
    return m_endDateTime;
  }

  public void setEndDateTime (TIMESTAMP endDateTime) {
    m_endDateTime = endDateTime;
  }

  
  public String getTemporalResolutionDescription() {
    return m_temporalResolutionDescription;
  }

  public void setTemporalResolutionDescription(String tempRes) {
    m_temporalResolutionDescription = tempRes;
  }


  /**
   * Initialize -
   * initialize member variables
   */
  protected void initialize() {
    // Resetting to null marks every field as absent, which the writers treat as "omit" and
    // validate treats as missing for the flag.
    m_isReferenced = null;
    m_isReferencedDefault = false;
    m_description = null;
    m_beginDateTime = null;
    m_endDateTime = null;
    m_temporalResolutionDescription = null;
  }


  /**
   * Validate the metadata
   */
  boolean validate() 
    throws GeoRasterException {
      
    // Required element
    if (m_isReferenced == null)
      throw new GeoRasterException("Invalid metadata::temporalReferenceInfo::isReferenced");

    // Only the required flag is checked; the optional fields need no value.
    return true;  
  }
 

  /**
   * Get JSON string of the metadata
   * 
   * @param indent
   */
  protected String getJSONString(String indent)
   throws GeoRasterException {

    StringBuilder text = new StringBuilder();
    String hindent = indent + "    ";
    // isReferenced is always written first, so each optional field that follows is prefixed with
    // this comma and indent.
    String separator = ",\n"+hindent;

    // This opening is appended before the null check below; a null flag returns "" and drops it.
    text.append(indent).append("\"temporalReferenceInfo\":{\n");

    // Required Element
    if (m_isReferenced == null)
      return "";
    if ((m_isReferenced == false) && (m_isReferencedDefault == true))
      text.append(hindent).append("\"isReferenced\":false");
    else
      text.append(hindent).append("\"isReferenced\":").append(m_isReferenced.booleanValue());

    // Optional Elements
    if (m_description != null) {
      // Entries are joined with no separator, e.g. ["a", "b"] gives "ab".
      String description = "";
      for (int i = 0; i < m_description.size(); i++)
        description += (String)m_description.elementAt(i);
      text.append(separator).append("\"description\":\"").append(JGeoRasterMeta.jsonText(description)).append("\"");
    }
      
    if (m_beginDateTime != null)
      text.append(separator).append("\"beginDateTime\":\"").append(m_beginDateTime.toString()).append("\"");
    if (m_endDateTime != null)
      text.append(separator).append("\"endDateTime\":\"").append(m_endDateTime.toString()).append("\"");
    
    if (m_temporalResolutionDescription != null)
     text.append(separator).append("\"temporalResolutionDescription\":\"").append(JGeoRasterMeta.jsonText(m_temporalResolutionDescription)).append("\"");

    text.append("\n").append(indent).append("}");
    
    return text.toString();
  } 


  /**
   * Get XML string of the metadata
   * 
   * @param blanks
   */
  protected String getXMLString (String blanks)
    throws GeoRasterException {
    String tag = "temporalReferenceInfo";

    String meta = "";

    // As in the JSON writer, a null flag returns "" and discards this opening tag.
    meta += blanks+"<"+tag+">\n";

    // Required Element
    if (m_isReferenced == null)
      return "";
    else {
      // m_isReferenced is auto-unboxed here; the null case has already returned.
      if ((m_isReferenced == false) && (m_isReferencedDefault == true))
        meta += blanks + "  " + "<isReferenced></isReferenced>\n";
      else
        meta += blanks + "  " + "<isReferenced>"+m_isReferenced.booleanValue()+"</isReferenced>\n";
    }
    
    // Optional Elements
    if (m_description != null)
      for (int i = 0; i < m_description.size(); i++)
        meta += blanks + "  " + "<description>"+JGeoRasterMeta.xmlText((String)m_description.elementAt(i))+"</description>\n";
    if (m_beginDateTime != null)
      meta += blanks + "  " + "<beginDateTime>"+m_beginDateTime.toString()+"</beginDateTime>\n";
    if (m_endDateTime != null)
      meta += blanks + "  " + "<endDateTime>"+m_endDateTime.toString()+"</endDateTime>\n";
   
    if (m_temporalResolutionDescription != null)
     meta += blanks + "  " + "<temporalResolutionDescription>"+JGeoRasterMeta.xmlText(m_temporalResolutionDescription)+"</temporalResolutionDescription>\n";         
      
    meta += blanks+"</"+tag+">\n";
    
    return meta;
  }


  /**
   * Populate the metadata elements from the child elements of the given node.
   *
   * Elements read:
   * isReferenced
   * description
   * beginDateTime
   * endDateTime
   * temporalResolutionDescription
   *
   * @param node
   */
  protected void populateMetadata(Node node) {
    // Clearing first means fields absent from the node end up null instead of keeping earlier
    // values; a null node leaves everything cleared.
    initialize();

    if (node == null) {
      return;
    }
    
    NodeList nl = node.getChildNodes();

    for (int i = 0; i < nl.getLength(); i++)
    {
      if (nl.item(i) instanceof Element)
      {        
        Element child = (Element)nl.item(i);
        String name = child.getNodeName();
        String value = (child.getFirstChild() == null) ? null : 
                        child.getFirstChild().getNodeValue();
        
        try {
          if ( name.equalsIgnoreCase("isReferenced") )
          {
            if (value == null) {
              m_isReferenced = new Boolean(false);
              m_isReferencedDefault = true;
            }
            else {
              // Boolean(String) gives true only for "true" in any case; any other text, e.g.
              // "yes", gives false.
              m_isReferenced = new Boolean(value);
            }
          }
          else if (name.equalsIgnoreCase("description")) {
            // Each description element adds one entry, so repeated elements build up in document
            // order; an empty element adds an empty string.
            if (m_description == null)
              m_description = new Vector();
            // Each description element adds one entry, so repeated elements accumulate in document
            // order.
            m_description.add(value == null ? "" : value);
          }
          else if (name.equalsIgnoreCase("beginDateTime")) {
            // If construction throws, the catch below leaves the field null as set by initialize.
            m_beginDateTime = new TIMESTAMP(value);
          }
          else if (name.equalsIgnoreCase("endDateTime")) {
            m_endDateTime = new TIMESTAMP(value);
          }
          else if (name.equalsIgnoreCase("temporalResolutionDescription")) {
            m_temporalResolutionDescription = value;
          }

        }
        catch (Exception e) {
          // Failures are swallowed per child and printed only when the debug flag is on, so
          // parsing continues with the next element.
          if (JGeoRaster.m_debug) e.printStackTrace();
        }
      }
      
    }
    
  }
  

}
