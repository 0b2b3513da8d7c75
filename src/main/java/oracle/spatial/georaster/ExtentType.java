/*
 * Stores a min and max pair read from a named XML element and writes it back as JSON or XML. Both
 * bounds are required: the two writers and validate throw GeoRasterException naming m_name when
 * either one is null.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ExtentType {
    Double                 m_min = null;
    Double                 m_max = null;
    /**
     * Used as the XML tag and in error messages; the JSON key comes from the name argument.
     */
    String                 m_name = null;

    ExtentType(String name) {
        m_name = name;
    }

    public Double getMin() { return m_min; }
    public void setMax( Double max ) { m_max = max; }

    public Double getMax() { return m_max; }
    public void setMin( Double min ) { m_min = min; }

    /**
     * The Double constructor's failures are caught for each element, so an empty <min></min> or
     * non-numeric text leaves that bound as it was. Unknown children are ignored.
     */
    void populateMetadata( Node xmlMeta )
        throws GeoRasterException {
        NodeList children = xmlMeta.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                Element cEl = (Element) children.item(i);
                String elementName = cEl.getNodeName();
                String value = cEl.getFirstChild() == null ? null : cEl.getFirstChild().getNodeValue();
                try {
                    if ( elementName.equalsIgnoreCase("min"))
                        m_min = new Double( value ); 
                    else if ( elementName.equalsIgnoreCase("max"))
                        m_max = new Double( value ); 
                }
                catch ( Exception e ) {
                    if ( JGeoRaster.m_debug )
                        e.printStackTrace();
                }
            }
        }
    }

    protected String getJSONString( String indent, String name )
        throws GeoRasterException {
        StringBuilder metaOut = new StringBuilder();
        String indent_p3 = indent + "    ";
        String separator = ",\n" + indent_p3;

        // A null name drops the key so the object can stand alone, for example as an array entry.
        // The brace then follows whatever the caller wrote, with no indent.
        if ( name != null )
            metaOut.append( indent ).append( "\"" ).append( name ).append( "\":" );
        metaOut.append( "{\n" );

        if ( m_min == null )
            throw new GeoRasterException("Invalid metadata::" + m_name + "::min");
        // Values print through doubleValue, so a min of 400 appears as 400.0.
        metaOut.append( indent_p3 ).append( "\"min\":" ).append( m_min.doubleValue() );

        if ( m_max == null )
            throw new GeoRasterException("Invalid metadata::" + m_name + "::max");
        metaOut.append( separator ).append( "\"max\":" ).append( m_max.doubleValue() ); 

        metaOut.append( "\n" ).append( indent ).append( "}" );

        return metaOut.toString();
    }

    String getXMLString( String indent )
        throws GeoRasterException {
        String meta = "";
        meta += indent + "<" + m_name + ">\n";

        if ( m_min == null )
            throw new GeoRasterException("Invalid metadata::" + m_name + "::min");
        meta += indent + "  " + "<min>" + m_min.doubleValue() + "</min>\n"; 

        if ( m_max == null )
            throw new GeoRasterException("Invalid metadata::" + m_name + "::max");
        meta += indent + "  " + "<max>" + m_max.doubleValue() + "</max>\n"; 

        meta += indent + "</" + m_name + ">\n";

        return meta;
    }

    /**
     * Never returns false; a missing bound throws instead.
     */
    boolean validate() throws GeoRasterException {
        if ( m_min == null )
            throw new GeoRasterException("Invalid metadata::" + m_name + "::min");

        if ( m_max == null )
            throw new GeoRasterException("Invalid metadata::" + m_name + "::max");

        return true;
    }
}
