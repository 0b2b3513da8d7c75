/*
 * Holds the objectInfo section of GeoRaster metadata: raster type, ID, description lines,
 * versions, the blank flag with its cell value, default red, green, blue and alpha bands, and a
 * default pyramid level. populateMetadata clears every field through initialize and then refills
 * them from the child elements of a DOM node. validate and validateContent check the loaded
 * values, and getJSONString and getXMLString write them back out. m_isBlankDefault records that
 * isBlank arrived as an empty element, so the XML writer can emit it empty again instead of as
 * false.
 */
package oracle.spatial.georaster;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class encapsulates the objectInfo metadata in XMLSchema
 */

public class ObjectInfo {
    /**
     * Owning metadata object handed in by the constructor; initialize does not reset it.
     */
    private JGeoRasterMeta m_geoRasterMeta = null;
    private Integer m_rasterType;             //1
    private String m_ID;                      //0-1
    /**
     * XML writes one element per entry, while JSON joins them with no separator, so ["ab","cd"]
     * becomes "abcd". initialize replaces it with an empty Vector and setDescription ignores null,
     * so it is not null after construction.
     */
    private Vector m_description = new Vector();  // concatenated into one string in JSON //0-*
    private String m_majorVersion;     //0-1
    private String m_minorVersion;     //0-1
    /**
     * Null until set by populateMetadata or setBlank; validate, getJSONString and getXMLString all
     * throw while it is null.
     */
    private Boolean m_isBlank;         //1
    /**
     * True only when isBlank was read from an empty element, which populateMetadata stores as
     * false.
     */
    private boolean m_isBlankDefault;
    private Double m_blankCellValue;   //0-1
    private Long m_defaultRed;         //0-1
    private Long m_defaultGreen;       //0-1
    private Long m_defaultBlue;        //0-1
	/**
	 * Alpha band and pyramid level defaults are filled only by populateMetadata and read only by
	 * the two writers in this class.
	 */
	private Long m_defaultAlpha;
	private Long m_defaultPyramidLevel;
	
    /**
     * Private, so instances come only through the constructor that takes the metadata object.
     */
    private ObjectInfo()    {}

    /**
     * Starts with every field null and an empty description, so rasterType and isBlank must be set
     * before validate or either writer succeeds.
     */
    protected ObjectInfo(JGeoRasterMeta geoRasterMeta)   {
        m_geoRasterMeta = geoRasterMeta;
        initialize();
    }

    /**
     * Get raster type.
     */ 
    public Integer getRasterType()  {
        return m_rasterType;
    }

    /**
     * Get user ID.
     * @return User ID.
     */ 
    public String getUserID()   {
        return m_ID;
    }

    /**
     * Set user ID.
     * @param ID
     */ 
    public void setUserID(String ID)    {
        m_ID = ID;
    }

    /**
     * Get description.
     */ 
    public String[] getDescription()    {
        if (m_description == null)    return null;
            // Copies the lines into a new array in their stored order; an empty description gives
            // a zero-length array.
            String value[] = new String[m_description.size()];
        for (int i = 0; i < m_description.size(); i++)
            value[i] = (String)m_description.elementAt(i);
        return value;
    }

    /**
     * Set description.
     * @param description
     */ 
    public void setDescription(String description[])   {
        // A null argument leaves the current lines untouched; otherwise the old lines are dropped
        // and the array's entries are added in order.
        if (description == null) return;
        m_description.removeAllElements();
        for (int i = 0; i < description.length; i++)
            m_description.add(description[i]);
    }

    /**
     * Get major version.
     */ 
    public String getMajorVersion() {
        return m_majorVersion;
    }

    /**
     * Set major version.
     * @param majorVersion
     */ 
    public void setMajorVersion(String majorVersion)    {
        m_majorVersion = majorVersion;
    }

    /**
     * Get minor version.
     */
    public String getMinorVersion() {
        return m_minorVersion;
    }

    /**
     * Set minor version.
     */
    public void setMinorVersion(String minorVersion)    {
        m_minorVersion = minorVersion;
    }

    /**
     * Returns whether the GeoRaster object is blank.
     */ 
    public Boolean isBlank()    {
        return m_isBlank;
    }

   /**
    * Set isBlank flag value.
    * @param isBlank
    */    
    protected void setBlank(boolean isBlank)    {
        // m_isBlankDefault is not cleared here, so a value read from an empty element and then set
        // to false still writes an empty XML element, while setting true writes true.
        m_isBlank = new Boolean(isBlank);
    }

    /**
     * Get BlankCellValue value.
     */ 
    public Double getBlankCellValue()   {
        return m_blankCellValue;
    }

    /**
     * Set BlankCellValue.
     * @param blankCellValue
     */ 
    public void setBlankCellValue(Double blankCellValue)    {
        m_blankCellValue = blankCellValue;
    }

    /**
     * Get default red band value.
     * @return Default red.
     */ 
    public Long getDefaultRed() {
        return m_defaultRed;
    }

    /**
     * Set default red band value.
     * @param defaultRed
     */ 
    public void setDefaultRed(Long defaultRed)  {
        m_defaultRed = defaultRed;
    }

    /**
     * Get default green band value.
     */ 
    public Long getDefaultGreen()   {
        return m_defaultGreen;
    }

    /**
     * Set default green band value.
     * @param defaultGreen
     */ 
    public void setDefaultGreen(Long defaultGreen)  {
        m_defaultGreen = defaultGreen;
    }

    /**
     * Get default blue band value.
     */ 
    public Long getDefaultBlue()    {
        return m_defaultBlue;
    }

    /**
     * Set default blue band value.
     * @param defaultBlue
     */
    public void setDefaultBlue(Long defaultBlue)    {
        m_defaultBlue = defaultBlue;
    }

    /**
     * Resets every parsed field, including a fresh empty description, so a repeated
     * populateMetadata does not keep values from an earlier node.
     */
    protected void initialize()   {
        m_rasterType = null;
        m_ID = null;
        m_description = new Vector();
        m_majorVersion = null;
        m_minorVersion = null;
        m_isBlank = null;
        m_isBlankDefault = false;
        m_blankCellValue = null;
        m_defaultRed = null;
        m_defaultGreen = null;
        m_defaultBlue = null;
        m_defaultAlpha = null;
        m_defaultPyramidLevel = null;
    } //initialize

    protected void setRasterType(Integer rasterType)  {
        m_rasterType = rasterType;
    }

    protected String validateContent()    {
        // Collects every problem as a newline-ended message instead of stopping at the first; an
        // empty result means none were found.
        String rc = "";
        // The type must have 2 as its ten-thousands part, 0 or 1 as its thousands digit and 0 as
        // its hundreds digit; e.g. 21001 passes (21001/10000=2, 1001/1000=1, 1/100=0), while 20201
        // fails on the hundreds digit (201/100=2).
        if (m_rasterType == null || m_rasterType.intValue() / 10000 != 2 || //raster type 2xxx        
            (m_rasterType.intValue() % 10000 / 1000 != 0 &&
            m_rasterType.intValue() % 10000 / 1000 != 1) || //thousands digit must be 0 or 1
            m_rasterType.intValue() % 1000 / 100 != 0)  //reserved has been set to 0
            rc += "The objectInfo/rasterType is invalid.\n";
        // A missing isBlank is validate()'s to report, so only a set true asks for blankCellValue.
        if (Boolean.TRUE.equals(m_isBlank) && m_blankCellValue == null)
            rc += "The objectInfo/blankCellValue could not be found in the metadata of a blank GeoRaster object.\n";
          return rc;
    } //validateContent

    /**
     * Unlike validateContent, this throws at the first null required field and returns true
     * otherwise; it does not check the digits of the raster type.
     */
    protected boolean validate() throws GeoRasterException  {
        if (m_rasterType == null) //non-nullable
            throw new GeoRasterException ("Invalid metadata::objectInfo::rasterType");    
        if (m_isBlank == null) //non-nullable
            throw new GeoRasterException ("Invalid metadata::objectInfo::isBlank");    
        return true;
    } //validate

    protected String getJSONString(String tabs) throws GeoRasterException {
        StringBuilder rc = new StringBuilder();
        String tabs2 = tabs + "    ";
        // Every field after rasterType is prefixed with this separator; since rasterType is always
        // written first, no leading comma can appear.
        String sep = ",\n" + tabs2;

        rc.append(tabs).append("\"objectInfo\":{\n");
        // Throws before anything is returned, so a missing rasterType yields no partial JSON.
        if (m_rasterType == null) //non-nullable
            throw new GeoRasterException ("Invalid metadata::objectInfo::rasterType");
        rc.append(tabs2).append("\"" + "rasterType\":").append(m_rasterType.intValue());
        if (m_ID != null) rc.append(sep).append("\"" + "ID\":\"").append(JGeoRasterMeta.jsonText(m_ID)).append("\"");
        String description = "";
        if (m_description != null && m_description.size() > 0) {
            for (int i = 0; i < m_description.size(); i++)
                description += (String)m_description.elementAt(i);
        }
        // An empty joined text, including a list made only of empty strings, leaves the
        // description key out entirely.
        if (description.length() > 0) rc.append(sep).append("\"" + "description\":\"").append(JGeoRasterMeta.jsonText(description)).append("\"");
        
        if (m_majorVersion != null) rc.append(sep).append("\"" + "majorVersion\":\"").append(JGeoRasterMeta.jsonText(m_majorVersion)).append("\"");
        if (m_minorVersion != null) rc.append(sep).append("\"" + "minorVersion\":\"").append(JGeoRasterMeta.jsonText(m_minorVersion)).append("\"");
        if (m_isBlank == null) //non-nullable
            throw new GeoRasterException ("Invalid metadata::objectInfo::isBlank");
        // JSON has no empty form, so an isBlank read from an empty element is written as false,
        // the value populateMetadata stored for it.
        if (!m_isBlank.booleanValue() && m_isBlankDefault) //isBlank isn't set and default value
            rc.append(sep).append("\"" + "isBlank\":false");
        else
            rc.append(sep).append("\"" + "isBlank\":").append(m_isBlank.booleanValue());
        if (m_blankCellValue != null) rc.append(sep).append("\"" + "blankCellValue\":").append(m_blankCellValue);
        if (m_defaultRed != null) rc.append(sep).append("\"" + "defaultRed\":").append(m_defaultRed.longValue());
        if (m_defaultGreen != null) rc.append(sep).append("\"" + "defaultGreen\":").append(m_defaultGreen.longValue());
        if (m_defaultBlue != null) rc.append(sep).append("\"" + "defaultBlue\":").append(m_defaultBlue.longValue());
        if (m_defaultAlpha != null) rc.append(sep).append("\"" + "defaultAlpha\":").append(m_defaultAlpha.longValue());
				if (m_defaultPyramidLevel != null) rc.append(sep).append("\"" + "defaultPyramidLevel\":").append(m_defaultPyramidLevel.longValue());
        rc.append("\n").append(tabs).append("}");
        return rc.toString();
    } //getJSONString

    protected String getXMLString(String tabs) throws GeoRasterException   {
        String rc = "";
        rc += tabs + "<objectInfo>\n";
        if (m_rasterType == null) //non-nullable
            throw new GeoRasterException ("Invalid metadata::objectInfo::rasterType");
        rc += tabs + "  " + "<rasterType>" + m_rasterType.intValue() + "</rasterType>" + "\n";
        if (m_ID != null) rc += tabs + "  " + "<ID>" + JGeoRasterMeta.xmlText(m_ID) + "</ID>" + "\n";
        if (m_description != null && m_description.size() > 0) {
            // Each line keeps its own element, so the list keeps its order and count, unlike the
            // joined JSON form.
            for (int i = 0; i < m_description.size(); i++)
                rc += tabs + "  " + "<description>" + JGeoRasterMeta.xmlText((String)m_description.elementAt(i)) + "</description>" + "\n";
        }    
        if (m_majorVersion != null) rc += tabs + "  " + "<majorVersion>" + JGeoRasterMeta.xmlText(m_majorVersion) + "</majorVersion>" + "\n";
        if (m_minorVersion != null) rc += tabs + "  " + "<minorVersion>" + JGeoRasterMeta.xmlText(m_minorVersion) + "</minorVersion>" + "\n";
        if (m_isBlank == null) //non-nullable
            throw new GeoRasterException ("Invalid metadata::objectInfo::isBlank");
        // An isBlank read from an empty element is written back as an empty element, keeping the
        // source form; an explicit false still writes false.
        if (!m_isBlank.booleanValue() && m_isBlankDefault) //isBlank isn't set and default value
            rc += tabs + "  " + "<isBlank>" + "</isBlank>" + "\n";
        else
            rc += tabs + "  " + "<isBlank>" + m_isBlank.booleanValue() + "</isBlank>" + "\n";
        if (m_blankCellValue != null) rc += tabs + "  " + "<blankCellValue>" + m_blankCellValue + "</blankCellValue>" + "\n";
        if (m_defaultRed != null) rc += tabs + "  " + "<defaultRed>" + m_defaultRed.longValue() + "</defaultRed>" + "\n";
        if (m_defaultGreen != null) rc += tabs + "  " + "<defaultGreen>" + m_defaultGreen.longValue() + "</defaultGreen>" + "\n";
        if (m_defaultBlue != null) rc += tabs + "  " + "<defaultBlue>" + m_defaultBlue.longValue() + "</defaultBlue>" + "\n";
        // Alpha and pyramid level follow the colour bands here, in the same order as in the JSON
        // output.
        if (m_defaultAlpha != null) rc += tabs + "  " + "<defaultAlpha>" + m_defaultAlpha.longValue() + "</defaultAlpha>" + "\n";
			if (m_defaultPyramidLevel != null) rc += tabs + "  " + "<defaultPyramidLevel>" + m_defaultPyramidLevel.longValue() + "</defaultPyramidLevel>" + "\n";
        rc += tabs + "</objectInfo>\n";
        return rc;
    } //getXMLString

    /**
     * Only element children are read, matched by name ignoring case, and unknown names are
     * skipped. Repeated elements overwrite single-valued fields, while each description element is
     * appended.
     */
    protected void populateMetadata(Node rootNode)    {
        initialize();
        // A null node leaves every field at the values initialize just set.
        if (rootNode == null)   return;
        NodeList children = rootNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)   {
            if (children.item(i) instanceof Element) {
                Element element = (Element)children.item(i);
                String tokenName = element.getNodeName();
                // Null when the element is empty; otherwise the node value of its first child.
                String tokenValue = element.getFirstChild() == null? null: element.getFirstChild().getNodeValue();
                // A value that fails to parse, including a null from an empty numeric element,
                // leaves that field as it was and moves on to the next element; the stack trace
                // prints only when JGeoRaster.m_debug is set.
                try {
                    if (tokenName.equalsIgnoreCase("rasterType"))
                        m_rasterType = new Integer(tokenValue);
                    else if (tokenName.equalsIgnoreCase("ID"))
                        m_ID = tokenValue;
                    else if (tokenName.equalsIgnoreCase("description"))
                        m_description.add(tokenValue == null ? "" : tokenValue);
                    else if (tokenName.equalsIgnoreCase("majorVersion"))
                        m_majorVersion = tokenValue;
                    else if (tokenName.equalsIgnoreCase("minorVersion"))
                        m_minorVersion = tokenValue;
                    else if (tokenName.equalsIgnoreCase("isBlank"))   {
                        // An empty isBlank takes false as its value and is flagged so the XML
                        // writer can restore the empty form.
                        if (tokenValue == null)  {
                            m_isBlank = new Boolean(false); //set the default value
                            m_isBlankDefault = true;
                        }
                        else if (tokenValue.trim().equalsIgnoreCase("TRUE"))
                            m_isBlank = new Boolean(true);
                        else
                            m_isBlank = new Boolean(false);
                    }    
                    else if (tokenName.equalsIgnoreCase("blankCellValue"))
                        m_blankCellValue = new Double(tokenValue);
                    else if (tokenName.equalsIgnoreCase("defaultRed"))
                        m_defaultRed = new Long(tokenValue);
                    else if (tokenName.equalsIgnoreCase("defaultGreen"))
                        m_defaultGreen = new Long(tokenValue);
                    else if (tokenName.equalsIgnoreCase("defaultBlue"))
                        m_defaultBlue = new Long(tokenValue);
										else if (tokenName.equalsIgnoreCase("defaultAlpha"))
											m_defaultAlpha = new Long(tokenValue);
            			else if (tokenName.equalsIgnoreCase("defaultPyramidLevel"))
            				m_defaultPyramidLevel = new Long(tokenValue);
                }
                catch (Exception e) {
                    if (JGeoRaster.m_debug)
                        e.printStackTrace();
                }
            } //if
        } //for
    } //populateMetadata
    
} //ObjectInfo
