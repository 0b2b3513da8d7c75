/*
 * Holds the band-reference part of raster metadata and moves it between a DOM node and JSON or XML
 * text. populateMetadata reads child elements into typed fields and into three nested holders:
 * minimum spectral resolution, spectral extent and a list of per-band segmentation entries.
 * getJSONString and getXMLString write the same fields back out in one fixed order. initialize
 * must run before any accessor that reaches into a nested holder; the protected constructor and
 * populateMetadata both call it first. isReferenced, spectralUnit and spectralExtent are required,
 * and validate and both writers throw GeoRasterException when any of them is null.
 */
package oracle.spatial.georaster;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BandReferenceInfo {
    private JGeoRasterMeta m_geoRasterMeta = null;

    /**
     * Null until parsed or set; validate and both writers reject null.
     */
    private Boolean         m_isReferenced = null;
    /**
     * Set only by populateMetadata, when the isReferenced element was present but empty. It lets
     * the XML writer emit an empty element again instead of the text false.
     */
    private boolean    m_isReferencedDefault = false;

    private String                 m_description = null;
    private String                 m_radiometricResolutionDescription = null;
    private String                 m_spectralUnit = null;
    /**
     * Set only by populateMetadata when spectralUnit was empty and MICROMETER was filled in;
     * setSpectralUnit leaves it as it is.
     */
    private boolean       m_spectralUnitDefault = false;
    private Double                 m_spectralTolerance = null;
    private String                 m_spectralResolutionDescription = null;
    
    private ResolutionType         m_minSpectralResolution = null;
    private ExtentType             m_spectralExtent = null;
    private BandReferenceType      m_bandReference = null;

    /**
     * Leaves the nested holders null, so initialize must run before any resolution, extent or
     * band-reference accessor is used on such an instance.
     */
    private BandReferenceInfo() { }
    
    protected BandReferenceInfo( JGeoRasterMeta geoRasterMeta ) {
        m_geoRasterMeta =  geoRasterMeta;
        // Builds the nested resolution, extent and band-reference holders that the accessors below
        // use without null checks.
        this.initialize();
    }

    public Boolean isReferenced() { return m_isReferenced; }
    protected void setReferenced( Boolean referenced ) { m_isReferenced = referenced; }

    public String getDescription() { return m_description; }
    protected void setDescription( String description ) { m_description = description; }

    public String getRadiometricResolutionDescription() { return m_radiometricResolutionDescription; }
    protected void setRadiometricResolutionDescription( String desc ) { m_radiometricResolutionDescription = desc; }

    public String getSpectralUnit() { return m_spectralUnit; }
    public void setSpectralUnit( String unit ) { m_spectralUnit = unit; }

    public Double getSpectralTolerance() { return m_spectralTolerance; }
    protected void setSpectralTolerance( Double tolerance ) { m_spectralTolerance = tolerance; }

    public String getSpectralResolutionDescription() { return m_spectralResolutionDescription; }
    protected void setSpectralResolutionDescription( String desc ) { m_spectralResolutionDescription = desc; }

    /**
     * Reads the same "S" slot that getMinSpectralResolution("S") returns.
     */
    private Double getSpectralResolution() { return m_minSpectralResolution.m_sResolution; }

    /**
     * Keys are compared case-sensitively, so a key like "x" or "W" falls through to null rather
     * than to a slot.
     */
    protected Double getMinSpectralResolution( String dim ) { 
        if ( dim.equals( "X" ) )
            return m_minSpectralResolution.m_xResolution;
        else if ( dim.equals( "Y" ) )
            return m_minSpectralResolution.m_yResolution;
        else if ( dim.equals( "Z" ) )
            return m_minSpectralResolution.m_zResolution;
        else if ( dim.equals( "T" ) )
            return m_minSpectralResolution.m_tResolution;
        else if ( dim.equals( "S" ) )
            return m_minSpectralResolution.m_sResolution;
        else
            return null;
    }

    /**
     * Writes the same "S" slot as setMinSpectralResolution("S", ...), boxing the primitive value.
     */
    public void setSpectralResolution( double resolution ) {
        m_minSpectralResolution.m_sResolution = new Double( resolution );
    }

    /**
     * A key other than the five uppercase letters matches no branch and changes nothing.
     */
    protected void setMinSpectralResolution( String dim, double resolution ) { 
        if ( dim.equals( "X" ) )
            m_minSpectralResolution.m_xResolution = new Double( resolution );
        else if ( dim.equals( "Y" ) )
            m_minSpectralResolution.m_yResolution = new Double( resolution );
        else if ( dim.equals( "Z" ) )
            m_minSpectralResolution.m_zResolution = new Double( resolution );
        else if ( dim.equals( "T" ) )
            m_minSpectralResolution.m_tResolution = new Double( resolution );
        else if ( dim.equals( "S" ) )
            m_minSpectralResolution.m_sResolution = new Double( resolution );
    }
    /**
     * Reads the extent holder built by initialize; the value stays null until a min element is
     * parsed or set.
     */
    public Double getSpectralExtent_Min() {
        return m_spectralExtent.m_min;
    }

    protected void setSpectralExtent_Min( Double min ) {
        m_spectralExtent.m_min = min;
    }

    public Double getSpectralExtent_Max() {
        return m_spectralExtent.m_max;
    }

    protected void setSpectralExtent_Max( Double max ) { 
        m_spectralExtent.m_max = max;
    }

    /**
     * Flattens the bands into four consecutive entries each: total segment count, first segment
     * number, extent min and extent max. Band i therefore occupies indexes 4*i to 4*i+3. For
     * example, two bands give a vector of size 8, and the second band's first segment number sits
     * at index 5. An empty band list yields an empty vector.
     */
    public Vector getBandReference( ) 
    {
        Vector result = new Vector();
        for (int i=0;i<m_bandReference.m_bands.size(); i++) {
            SegmentationDataType band = (SegmentationDataType)m_bandReference.m_bands.elementAt( i );
            result.add( band.getTotalSegNumber() );
            result.add( band.getFirstSegNumber() );
            result.add( band.getExtent_Min() );
            result.add( band.getExtent_Max() );
        }
        return result;
    }

    /**
     * Clears every scalar and both default flags and replaces the nested holders with new empty
     * ones, so nothing from an earlier parse carries into the next. For the extent holder the name
     * passed in becomes its XML tag and appears in its error messages.
     */
    protected void initialize() {
        m_isReferenced = null;
        m_isReferencedDefault = false;

        m_description = null;
        m_radiometricResolutionDescription = null;
        m_spectralUnit = null;
        m_spectralUnitDefault = false;
        m_spectralTolerance = null;
        m_spectralResolutionDescription = null;

        m_minSpectralResolution = new ResolutionType( "minSpectralResolution" );
        m_spectralExtent = new ExtentType( "spectralExtent" );
        m_bandReference = new BandReferenceType( );
    }

    /**
     * Checks the required fields in order and throws on the first one missing.
     * minSpectralResolution, the description texts and the tolerance are not checked. A false
     * result can only come from the nested extent or band validate calls.
     */
    boolean validate()  throws GeoRasterException {
        if ( m_isReferenced == null )
            throw new GeoRasterException("Invalid metadata::bandReferenceInfo::isReferenced");

        if ( m_spectralUnit == null )
            throw new GeoRasterException("Invalid metadata::bandReferenceInfo::spectralUnit");

        if ( m_spectralExtent == null )
            throw new GeoRasterException("Invalid metadata::bandReferenceInfo::spectralExtent");
        else if ( !m_spectralExtent.validate() )
            return false;
   
        if ( m_bandReference != null && !m_bandReference.validate() )
            return false;

        return true;
    }

    /**
     * Output order is fixed: isReferenced first with no leading separator, then each later field
     * prefixed by ",\n" plus a deeper indent. String values are escaped for JSON.
     */
    protected String getJSONString( String indent )
        throws GeoRasterException {
        StringBuilder metaOut = new StringBuilder();
        // Child fields sit four spaces deeper than the bandReferenceInfo key.
        String indent_p3 = indent + "    ";
        String separator = ",\n"  + indent_p3;
        metaOut.append( indent);
        metaOut.append( "\"" ).append( "bandReferenceInfo" ).append( "\":{\n" );

        // A parsed-empty isReferenced and an explicit false both print the text false, so JSON
        // does not show which one it was.
        if ( m_isReferenced == null )
            throw new GeoRasterException("Invalid metadata::bandReferenceInfo::isReferenced");
        else if ( !m_isReferenced && m_isReferencedDefault )
            metaOut.append( indent_p3 ).append( "\"isReferenced\":false" );
        else
            metaOut.append( indent_p3 ).append( "\"isReferenced\":" ).append( m_isReferenced.booleanValue() ); 

        if ( m_description != null )
            metaOut.append( separator ).append( "\"description\":\"" ).append( JGeoRasterMeta.jsonText( m_description ) ).append( "\"" ); 

        if ( m_radiometricResolutionDescription != null )
            metaOut.append( separator ).append( "\"radiometricResolutionDescription\":\"" ).append( JGeoRasterMeta.jsonText( m_radiometricResolutionDescription ) ).append( "\"" ); 

        // The fixed MICROMETER text is used only while the parse default flag is set and the unit
        // still matches MICROMETER ignoring case. Any other unit is escaped and written as given,
        // e.g. "nm" becomes "spectralUnit":"nm".
        if ( m_spectralUnit == null )
            throw new GeoRasterException("Invalid metadata::bandReferenceInfo::spectralUnit");
        else if ( m_spectralUnit.equalsIgnoreCase( "MICROMETER" ) && m_spectralUnitDefault )
            metaOut.append( separator ).append( "\"spectralUnit\":\"MICROMETER\"" ); 
        else
            metaOut.append( separator ).append( "\"spectralUnit\":\"" ).append( JGeoRasterMeta.jsonText( m_spectralUnit ) ).append( "\"" ); 

        // Written as a bare number from doubleValue, e.g. a tolerance of 0.5 gives
        // "spectralTolerance":0.5.
        if ( m_spectralTolerance != null )
            metaOut.append( separator ).append( "\"spectralTolerance\":" ).append( m_spectralTolerance.doubleValue() ); 

        if ( m_spectralResolutionDescription != null )
            metaOut.append( separator ).append( "\"spectralResolutionDescription\":\"" ).append( JGeoRasterMeta.jsonText( m_spectralResolutionDescription ) ).append( "\"" ); 

        // An empty string from the resolution writer means there is nothing to emit, so the field
        // and its comma are skipped. The nested writers put in their own indentation, which is why
        // only ",\n" precedes them rather than the separator.
        String minSpectralResolution = m_minSpectralResolution == null ? "" : m_minSpectralResolution.getJSONString( indent_p3, "minSpectralResolution" );
        if ( minSpectralResolution.length() > 0 )
            metaOut.append( ",\n" ).append( minSpectralResolution );

        if ( m_spectralExtent == null )
            throw new GeoRasterException("Invalid metadata::bandReferenceInfo::spectralExtent");
        else
            metaOut.append( ",\n" ).append( m_spectralExtent.getJSONString( indent_p3, "spectralExtent" ) );

        if ( m_bandReference != null )
            metaOut.append( ",\n" ).append( m_bandReference.getJSONString( indent_p3, "bandReference" ) );

        // Closes the object with no trailing comma; any separator after it is up to the caller.
        metaOut.append( "\n" ).append( indent ).append( "}" );

        return metaOut.toString();
    }

    /**
     * Mirrors getJSONString in element order. Text values are escaped for XML.
     */
    String getXMLString( String indent ) 
        throws GeoRasterException {
        // Child elements are indented two spaces, and the nested writers receive that deeper
        // indent and add their own tags and newlines.
        String meta = "";
        meta += indent + "<" + "bandReferenceInfo" + ">\n";

        // A defaulted isReferenced is written as an empty element, which populateMetadata reads
        // back as a defaulted false, so a parse and write round trip keeps it empty.
        if ( m_isReferenced == null )
            throw new GeoRasterException("Invalid metadata::bandReferenceInfo::isReferenced");
        else if ( !m_isReferenced && m_isReferencedDefault )
            meta += indent + "  " + "<isReferenced></isReferenced>\n"; 
        else
            meta += indent + "  " + "<isReferenced>" +  m_isReferenced.booleanValue() + "</isReferenced>\n"; 

        if ( m_description != null )
            meta += indent + "  " + "<description>" +  JGeoRasterMeta.xmlText( m_description ) + "</description>\n"; 

        if ( m_radiometricResolutionDescription != null )
            meta += indent + "  " + "<radiometricResolutionDescription>" +  JGeoRasterMeta.xmlText( m_radiometricResolutionDescription ) + "</radiometricResolutionDescription>\n"; 

        // Like isReferenced, a defaulted unit goes back out as an empty element so that a later
        // parse restores MICROMETER with the flag set.
        if ( m_spectralUnit == null )
            throw new GeoRasterException("Invalid metadata::bandReferenceInfo::spectralUnit");
        else if ( m_spectralUnit.equalsIgnoreCase( "MICROMETER" ) && m_spectralUnitDefault )
            meta += indent + "  " + "<spectralUnit></spectralUnit>\n"; 
        else
            meta += indent + "  " + "<spectralUnit>" +  JGeoRasterMeta.xmlText( m_spectralUnit ) + "</spectralUnit>\n"; 

        if ( m_spectralTolerance != null )
            meta += indent + "  " + "<spectralTolerance>" +  m_spectralTolerance.doubleValue() + "</spectralTolerance>\n"; 

        if ( m_spectralResolutionDescription != null )
            meta += indent + "  " + "<spectralResolutionDescription>" +  JGeoRasterMeta.xmlText( m_spectralResolutionDescription ) + "</spectralResolutionDescription>\n"; 

        // Unlike the JSON writer, whatever the resolution writer returns is appended with no
        // length check.
        if ( m_minSpectralResolution!= null )
            meta += m_minSpectralResolution.getXMLString( indent + "  " );

        if ( m_spectralExtent == null )
            throw new GeoRasterException("Invalid metadata::bandReferenceInfo::spectralExtent");
        else
            meta += m_spectralExtent.getXMLString( indent + "  " );

        // The band-reference block is written even with no bands, as an empty bandReference
        // element.
        if ( m_bandReference != null )
            meta += m_bandReference.getXMLString( indent + "  " );

        meta += indent + "</" + "bandReferenceInfo" + ">\n";

        return meta;
    }

    protected void populateMetadata( Node xmlMeta ) {
        // Resets first, so elements absent from the node stay null or empty, and a null node
        // leaves the freshly initialized state.
        initialize();
        if ( xmlMeta == null )
            return;

        // Only direct element children are matched, by case-insensitive name. Text, comments and
        // unknown names are skipped, and a repeated element overwrites the earlier value. The
        // three nested elements are handed to the holders built by initialize.
        NodeList children = xmlMeta.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                Element cEl = (Element) children.item(i);
                String elementName = cEl.getNodeName();
                // Only the first child's node value is read; an empty element gives null, and so
                // does a first child that is itself an element.
                String value = cEl.getFirstChild() == null ? null : cEl.getFirstChild().getNodeValue();
                // Each element is parsed in its own try, so a bad value is dropped and parsing
                // goes on. For example, a non-numeric spectralTolerance is dropped, with its stack
                // trace printed only in debug mode.
                try {
                    if ( elementName.equalsIgnoreCase("isReferenced")) {
                        // An empty element becomes false with the default flag set. Otherwise
                        // Boolean's string constructor decides: "true" in any case gives true, and
                        // any other text such as "yes" gives false.
                        if ( value == null ) {
                            m_isReferenced = new Boolean( false );
                            m_isReferencedDefault = true;
                        }
                        else
                            m_isReferenced = new Boolean( value ); 
                    }
                    else if ( elementName.equalsIgnoreCase("description"))
                        m_description = value;
                    else if ( elementName.equalsIgnoreCase("radiometricResolutionDescription"))
                        m_radiometricResolutionDescription = value;
                    else if ( elementName.equalsIgnoreCase("spectralUnit"))
                    {
                        // An empty spectralUnit falls back to MICROMETER, flagged so the XML
                        // writer can emit it as empty again.
                        if ( value == null ) {
                            m_spectralUnit = "MICROMETER";
                            m_spectralUnitDefault = true;
                        }
                        else
                            m_spectralUnit = value;
                    }
                    else if ( elementName.equalsIgnoreCase("spectralTolerance"))
                        m_spectralTolerance = new Double( value );
                    else if ( elementName.equalsIgnoreCase("spectralResolutionDescription"))
                        m_spectralResolutionDescription = value;
                    else if ( elementName.equalsIgnoreCase("minSpectralResolution"))
                        m_minSpectralResolution.populateMetadata(cEl);
                    else if ( elementName.equalsIgnoreCase("spectralExtent"))
                        m_spectralExtent.populateMetadata(cEl);
                    else if ( elementName.equalsIgnoreCase("bandReference"))
                        m_bandReference.populateMetadata(cEl);
                }
                catch ( Exception e ) {
                    if ( JGeoRaster.m_debug )
                        e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps the ordered list of per-band segmentation entries read from a bandReference element.
     */
    class BandReferenceType {
        /**
         * Holds only SegmentationDataType objects; every reader casts the elements without
         * checking.
         */
        Vector                  m_bands = new Vector();

        void populateMetadata( Node xmlMeta ) throws GeoRasterException {
            // Drops bands from any earlier parse, then appends one entry per bands child in
            // document order; other child names are ignored.
            m_bands.removeAllElements();
            NodeList children = xmlMeta.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i) instanceof Element) {
                    Element cEl = (Element) children.item(i);
                    String elementName = cEl.getNodeName();
                    String value = cEl.getFirstChild() == null ? null : cEl.getFirstChild().getNodeValue();
                    try {
                        if ( elementName.equalsIgnoreCase("bands")) {
                            SegmentationDataType bands = new SegmentationDataType( "bands" );
                            // The entry is added before it is populated, so a band whose populate
                            // throws stays in the list with whatever it read before the failure.
                            m_bands.add( bands );
                            bands.populateMetadata(cEl);
                        }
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
            metaOut.append( indent ).append( "\"" ).append( name ).append( "\": [\n" );

            // Each band is written as an unnamed object (the segmentation writer adds no key), and a
            // comma comes before every entry but the first. With no bands the result is an empty array.
            for ( int i=0; i<m_bands.size(); i++ ) {
                SegmentationDataType aMetadata = (SegmentationDataType)m_bands.elementAt( i );
                if ( i == 0 )
                    metaOut.append( aMetadata.getJSONString( indent_p3, "extent" ) );
                else
                    metaOut.append( ",\n" ).append( aMetadata.getJSONString( indent_p3, "extent" ) );
            }
            // The closing bracket goes on its own line at the caller's indent, so an empty list
            // gives the opening line, a blank line and the bracket.
            metaOut.append( "\n" ).append( indent ).append( "]" );
            return metaOut.toString();
        }

        /**
         * Each band's XML is nested two spaces deeper than the bandReference tags.
         */
        String getXMLString( String indent )
            throws GeoRasterException {
            String meta = "";
            meta += indent + "<bandReference>\n";
            for ( int i=0; i<m_bands.size(); i++ ) 
            {
                SegmentationDataType aMetadata = (SegmentationDataType)m_bands.elementAt( i );
                meta += aMetadata.getXMLString( indent + "  " );
            }
            meta += indent + "</bandReference>\n";
            return meta;
        }

        /**
         * Stops at the first band whose validate returns false; an empty list counts as valid.
         */
        boolean validate()  throws GeoRasterException {
            for ( int i=0; i<m_bands.size(); i++ )
                if ( !((SegmentationDataType)m_bands.elementAt( i )).validate() )
                    return false;
            return true;
        }

    }
}
