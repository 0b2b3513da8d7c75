/*
 * Holds a cell coordinate of up to five axes, read from a named XML element. Row and column are
 * required; vertical, band and temporal are optional. populateMetadata fills the Long fields from
 * child elements. getJSONString, getXMLString and validate each throw GeoRasterException naming
 * m_name when row or column is null. Empty row or column elements become 0 with a default flag,
 * which the XML writer turns back into empty elements.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class CellCoordinateType {
    Long                   m_row = null;
    /**
     * True only when row came from an empty element, so the XML writer can emit an empty row
     * rather than 0.
     */
    boolean           m_rowDefault = false;
    Long                   m_column = null;
    boolean        m_columnDefault = false;
    Long                   m_vertical = null;
    Long                   m_band = null;
    Long                   m_temporal = null;
    /**
     * Used as the XML wrapper tag and in error messages; the JSON key comes from the name argument
     * of getJSONString instead.
     */
    String                 m_name = null;

    CellCoordinateType( String name ) {
        m_name = name;
    }

    /**
     * Does not clear earlier values, so a second call merges with the first and later elements
     * overwrite. A bad value is caught for each element on its own, e.g. <band>abc</band> leaves
     * m_band unchanged.
     */
    void populateMetadata( Node xmlMeta ) {
        NodeList children = xmlMeta.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                Element cEl = (Element) children.item(i);
                String elementName = cEl.getNodeName();
                String value = cEl.getFirstChild() == null ? null : cEl.getFirstChild().getNodeValue();
                try {
                    if ( elementName.equalsIgnoreCase("row") ) {
                        // An empty row becomes 0 with the flag set; the column branch below does
                        // the same.
                        if ( value == null ) {
                            m_row = new Long( 0 );
                            m_rowDefault = true;
                        }
                        else
                            m_row = new Long( value ); 
                    }
                    else if ( elementName.equalsIgnoreCase("column") ) {
                        if ( value == null ) {
                            m_column = new Long( 0 );
                            m_columnDefault = true;
                        }
                        else
                            m_column = new Long( value ); 
                    }
                    else if ( elementName.equalsIgnoreCase("band") ) 
                        m_band = new Long( value );
                    else if ( elementName.equalsIgnoreCase("vertical") ) 
                        m_vertical = new Long( value );
                    else if ( elementName.equalsIgnoreCase("temporal") ) 
                        m_temporal = new Long( value );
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

        // Keys carry a CellCoordinate suffix, e.g. row 3 gives "rowCellCoordinate":3.
        metaOut.append( indent).append( "\"" ).append( name ).append( "\": {\n" );

        // The comparison unboxes the Long. Both branches print 0 for a defaulted row, so JSON
        // cannot tell a default from an explicit 0.
        if ( m_row == null )
            throw new GeoRasterException("Invalid metadata::"+ m_name +"::row");
        else if ( m_row == 0 && m_rowDefault )
            metaOut.append( indent_p3 ).append( "\"rowCellCoordinate\":0" );
        else
            metaOut.append( indent_p3 ).append( "\"rowCellCoordinate\":" ).append( m_row.longValue() ); 

        if ( m_column == null )
            throw new GeoRasterException("Invalid metadata::"+ m_name +"::column");
        else if ( m_column == 0 && m_columnDefault )
            metaOut.append( separator ).append( "\"columnCellCoordinate\":0" );
        else
            metaOut.append( separator ).append( "\"columnCellCoordinate\":" ).append( m_column.longValue() ); 

        if ( m_vertical != null )
            metaOut.append( separator ).append( "\"verticalCellCoordinate\":" ).append( m_vertical.longValue() ); 

        if ( m_band != null )
            metaOut.append( separator ).append( "\"bandCellCoordinate\":" ).append( m_band.longValue() ); 

        if ( m_temporal != null )
            metaOut.append( separator ).append( "\"temporalCellCoordinate\":" ).append( m_temporal.longValue() ); 

        metaOut.append( "\n" ).append( indent ).append( "}" );

        return metaOut.toString();
    }

    String getXMLString( String indent )
        throws GeoRasterException {
        String meta = "";
        meta += indent + "<" + m_name + ">\n";

        // A 0 row from an empty element goes back out as <row></row>, while an explicit
        // <row>0</row> keeps its digit because its flag stays false.
        if ( m_row == null )
            throw new GeoRasterException("Invalid metadata::"+ m_name +"::row");
        else if ( m_row == 0 && m_rowDefault )
            meta += indent + "  " + "<row></row>\n"; 
        else
            meta += indent + "  " + "<row>" +  m_row.longValue() + "</row>\n"; 

        if ( m_column == null )
            throw new GeoRasterException("Invalid metadata::"+ m_name +"::column");
        else if ( m_column == 0 && m_columnDefault )
            meta += indent + "  " + "<column></column>\n"; 
        else
            meta += indent + "  " + "<column>" +  m_column.longValue() + "</column>\n"; 

        if ( m_vertical != null )
            meta += indent + "  " + "<vertical>" +  m_vertical.longValue() + "</vertical>\n"; 

        if ( m_band != null )
            meta += indent + "  " + "<band>" +  m_band.longValue() + "</band>\n"; 

        if ( m_temporal != null )
            meta += indent + "  " + "<temporal>" +  m_temporal.longValue() + "</temporal>\n"; 

        meta += indent + "</" + m_name + ">\n";
        return meta;
    }

    /**
     * Checks only row and column, and throws rather than returning false.
     */
    boolean validate() throws GeoRasterException {
        if ( m_row == null )
            throw new GeoRasterException("Invalid metadata::"+ m_name +"::row");
        if ( m_column == null )
            throw new GeoRasterException("Invalid metadata::"+ m_name +"::column");
        return true;
    }
}
