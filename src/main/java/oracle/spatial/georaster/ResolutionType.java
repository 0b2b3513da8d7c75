/*
 * Holds resolution values for up to five dimensions, X, Y, Z, T and S, read from metadata elements
 * whose dimensionType attribute names the dimension. populateMetadata fills only one dimension per
 * call, so several nodes can be read into the same object, each setting its own dimension.
 * getXMLString writes one element per set dimension under the name given to the constructor, and
 * getJSONString writes all set values as one named object. Each value has a flag marking that it
 * came from an empty element and took 1.0, so the writers can reproduce that form.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ResolutionType    {
    /**
     * Null means the dimension was never read, and both writers leave it out.
     */
    Double m_xResolution = null;
    /**
     * True only when the value came from an empty element; populateMetadata never sets it back to
     * false.
     */
    boolean m_xResolutionDefault = false;
    Double m_yResolution = null;
    boolean m_yResolutionDefault = false;
    Double m_zResolution = null;
    boolean m_zResolutionDefault = false;
    Double m_tResolution = null;
    boolean m_tResolutionDefault = false;
    Double m_sResolution = null;
    boolean m_sResolutionDefault = false;
    /**
     * Element name for each dimension's wrapper in getXMLString; getJSONString takes its object
     * name as a parameter instead.
     */
    String m_name;

   ResolutionType(String inName)    {
        m_name = inName;
    }

    //Reads the resolution of the dimension named by the dimensionType attribute; an empty value means the default 1.0
    void populateMetadata(Node rootNode)    {
        // The node must be an Element. A missing attribute gives an empty string that matches no
        // dimension, so nothing is read.
        Element element = (Element)rootNode;
        String dimensionType = element.getAttribute("dimensionType").toUpperCase();
        NodeList children = rootNode.getChildNodes();
        // The child's name is not checked: every element child is taken as this dimension's
        // resolution and the last one wins; e.g. an empty child followed by one holding 2.0 leaves
        // 2.0 with the default flag still true.
        for (int i = 0; i < children.getLength(); i++)   {
            if (children.item(i) instanceof Element) {
                element = (Element)children.item(i);
                String tokenName = element.getNodeName();
                String tokenValue = element.getFirstChild() == null? null: element.getFirstChild().getNodeValue();
                try {
                    if (dimensionType.equalsIgnoreCase("X"))    {
                        if (tokenValue == null)  {
                            m_xResolution = new Double(1.0); //set default
                            m_xResolutionDefault = true;
                        }
                        else
                            m_xResolution = new Double(tokenValue);
                    }
                    else if (dimensionType.equalsIgnoreCase("Y"))   {
                        if (tokenValue == null)  {
                            m_yResolution = new Double(1.0); //set default
                            m_yResolutionDefault = true;
                        }
                        else
                            m_yResolution = new Double(tokenValue);
                    }
                    else if (dimensionType.equalsIgnoreCase("Z"))   {
                        if (tokenValue == null)  {
                            m_zResolution = new Double(1.0); //set default
                            m_zResolutionDefault = true;
                        }
                        else
                            m_zResolution = new Double(tokenValue);
                    }
                    else if (dimensionType.equalsIgnoreCase("T"))   {
                        if (tokenValue == null)  {
                            m_tResolution = new Double(1.0); //set default
                            m_tResolutionDefault = true;
                        }
                        else
                            m_tResolution = new Double(tokenValue);
                    }
                    else if (dimensionType.equalsIgnoreCase("S"))   {
                        if (tokenValue == null)  {
                            m_sResolution = new Double(1.0); //set default
                            m_sResolutionDefault = true;
                        }
                        else
                            m_sResolution = new Double(tokenValue);
                    }
                } catch (Exception e)   {
                    // Text that cannot be parsed leaves the dimension's previous value, null if
                    // none, and is reported only under JGeoRaster.m_debug.
                    if (JGeoRaster.m_debug)
                        e.printStackTrace();
                }
            } //if
        } //for
    } //populateMetadata

    /**
     * Writes the set dimensions in the order X, Y, Z, S, T. When none is set it returns an empty
     * string rather than an empty object, so a caller can leave the entry out.
     */
    protected String getJSONString(String tabs, String name) throws GeoRasterException {
        StringBuilder rc = new StringBuilder();
        String tabs2 = tabs + "    ";
        String sep = ",\n" + tabs2;
        boolean firstEntry = true;

        rc.append(tabs).append("\"").append(name).append("\":{\n");
        if (m_xResolution != null)   {
            // A value taken from an empty element is written as 1 instead of 1.0. The value test
            // matters because a later child can replace the default with, say, 2.0 while the flag
            // stays true, and then 2.0 is written.
            if (m_xResolution.doubleValue() != 1.0 || !m_xResolutionDefault) //value is not set to default
                rc.append(tabs2).append("\"" + "xResolution\":").append(m_xResolution.doubleValue());
            else  //set to default
                rc.append(tabs2).append("\"" + "xResolution\":1");
            firstEntry = false;
        }
        if (m_yResolution != null)   {
            // The comma goes before an entry only after an earlier one was written, so the object
            // never starts or ends with a comma.
            if (!firstEntry) rc.append(",\n");
            if (m_yResolution.doubleValue() != 1.0 || !m_yResolutionDefault)
                rc.append(tabs2).append("\"" + "yResolution\":").append(m_yResolution.doubleValue());
            else  //set to default
                rc.append(tabs2).append("\"" + "yResolution\":1");
            firstEntry = false;
        }
        if (m_zResolution != null)   {
            if (!firstEntry) rc.append(",\n");
            if (m_zResolution.doubleValue() != 1.0 || !m_zResolutionDefault)
                rc.append(tabs2).append("\"" + "zResolution\":").append(m_zResolution.doubleValue());
            else  //set to default
                rc.append(tabs2).append("\"" + "zResolution\":1");
            firstEntry = false;
        }
        if (m_sResolution != null)   {
            if (!firstEntry) rc.append(",\n");
            if (m_sResolution.doubleValue() != 1.0 || !m_sResolutionDefault)
                rc.append(tabs2).append("\"" + "sResolution\":").append(m_sResolution.doubleValue());
            else  //set to default
                rc.append(tabs2).append("\"" + "sResolution\":1");
            firstEntry = false;
        }
        if (m_tResolution != null)   {
            if (!firstEntry) rc.append(",\n");
            if (m_tResolution.doubleValue() != 1.0 || !m_tResolutionDefault)
                rc.append(tabs2).append("\"" + "tResolution\":").append(m_tResolution.doubleValue());
            else  //set to default
                rc.append(tabs2).append("\"" + "tResolution\":1");
            firstEntry = false;
        }
        
        rc.append("\n").append(tabs).append("}");
        // The built text is dropped when no dimension was written.
        if (firstEntry) return "";
        else return rc.toString();
    } //getJSONString
    
    /**
     * Writes one m_name element per set dimension, in the order X, Y, Z, S, T, each holding a
     * resolution child; returns an empty string when none is set.
     */
    String getXMLString(String tabs) throws GeoRasterException   {
        String rc = "";
        if (m_xResolution != null)   {
            // Only a value taken from an empty element that still equals 1.0 gets an empty
            // resolution element; an explicit 1.0 is written as 1.0.
            if (m_xResolution.doubleValue() == 1.0 && m_xResolutionDefault) //value is set to default
                rc += tabs + "<" + m_name + " dimensionType=\"X\">\n" + tabs + "  " + "<resolution>" + "</resolution>" +
                      "\n" + tabs + "</" + m_name + ">\n";
            else    //set value
                rc += tabs + "<" + m_name + " dimensionType=\"X\">\n" + tabs + "  " + "<resolution>" + m_xResolution.doubleValue() +
                "</resolution>" + "\n" + tabs + "</" + m_name + ">\n";
        }
        if (m_yResolution != null)   {
            if (m_yResolution.doubleValue() == 1.0 && m_yResolutionDefault) //value is set to default
                rc += tabs + "<" + m_name + " dimensionType=\"Y\">\n" + tabs + "  " + "<resolution>" + "</resolution>" +
                "\n" + tabs + "</" + m_name + ">\n";
            else    //set value
                rc += tabs + "<" + m_name + " dimensionType=\"Y\">\n" + tabs + "  " + "<resolution>" + m_yResolution.doubleValue() +
                "</resolution>" + "\n" + tabs + "</" + m_name + ">\n";
        }
        if (m_zResolution != null)   {
            if (m_zResolution.doubleValue() == 1.0 && m_zResolutionDefault) //value is set to default
                rc += tabs + "<" + m_name + " dimensionType=\"Z\">\n" + tabs + "  " + "<resolution>" + "</resolution>" +
                "\n" + tabs + "</" + m_name + ">\n";
            else    //set value
                rc += tabs + "<" + m_name + " dimensionType=\"Z\">\n" + tabs + "  " + "<resolution>" + m_zResolution.doubleValue() +
                "</resolution>" + "\n" + tabs + "</" + m_name + ">\n";
        }
        if (m_sResolution != null)   {
            if (m_sResolution.doubleValue() == 1.0 && m_sResolutionDefault) //value is set to default
                rc += tabs + "<" + m_name + " dimensionType=\"S\">\n" + tabs + "  " + "<resolution>" + "</resolution>" +
                "\n" + tabs + "</" + m_name + ">\n";
            else    //set value
                rc += tabs + "<" + m_name + " dimensionType=\"S\">\n" + tabs + "  " + "<resolution>" + m_sResolution.doubleValue() +
                "</resolution>" + "\n" + tabs + "</" + m_name + ">\n";
        }
        // T comes after S here, matching the order in the JSON output.
        if (m_tResolution != null)   {
            if (m_tResolution.doubleValue() == 1.0 && m_tResolutionDefault) //value is set to default
                rc += tabs + "<" + m_name + " dimensionType=\"T\">\n" + tabs + "  " + "<resolution>" + "</resolution>" +
                "\n" + tabs + "</" + m_name + ">\n";
            else    //set value
                rc += tabs + "<" + m_name + " dimensionType=\"T\">\n" + tabs + "  " + "<resolution>" + m_tResolution.doubleValue() +
                "</resolution>" + "\n" + tabs + "</" + m_name + ">\n";
        }
        return rc;
    } //getXMLString
    
}
