package oracle.spatial.georaster;

import oracle.spatial.geometry.JGeometry;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class encapsulates the spatialReferenceInfo metadata in XMLSchema, for the values that the
 * library reads: whether the raster is referenced, its SRID, and the first-order polynomial model
 * from ground (x, y) to level-0 cell space,
 *   row = p0 + p1*x + p2*y
 *   column = r0 + r1*x + r2*y.
 * Other spatialReferenceInfo elements are not kept, so they are not written back.
 */
public class SpatialReferenceInfo {
    /**
     * A null field means the element is absent.
     */
    private JGeoRasterMeta m_geoRasterMeta = null;
    private Boolean m_isReferenced;     //1
    private Integer m_SRID;             //0-1
    private double m_pCoefficients[];   //0-1, polynomialModel/pPolynomial
    private double m_rCoefficients[];   //0-1, polynomialModel/rPolynomial

    /**
     * Hidden so that every instance is tied to a JGeoRasterMeta and starts from initialize.
     */
    private SpatialReferenceInfo()    {}

    protected SpatialReferenceInfo(JGeoRasterMeta geoRasterMeta)   {
        m_geoRasterMeta = geoRasterMeta;
        initialize();
    }

    /**
     * Returns whether the raster is georeferenced.
     */
    public Boolean isReferenced()   {
        return m_isReferenced;
    }

    /**
     * Get SRID.
     */
    public Integer getSRID()    {
        return m_SRID;
    }

    /**
     * Converts a ground window to cell space at the given pyramid level. Each corner of the
     * window's MBR goes through the model and is divided by 2^level; the result is the rectangle
     * covering the four corners, with x the row and y the column, so that getMBR() gives
     * [minRow, minColumn, maxRow, maxColumn]. Throws when the raster is not referenced or has no
     * polynomial model.
     */
    public JGeometry getCellCoordinate(JGeometry window, int level) throws GeoRasterException {
        // A null isReferenced counts as not referenced. Both polynomials are needed even when
        // isReferenced is true, because validate may not have been called.
        if (m_isReferenced == null || !m_isReferenced.booleanValue() || m_pCoefficients == null || m_rCoefficients == null)
            throw new GeoRasterException ("Invalid metadata::spatialReferenceInfo::polynomialModel: the raster is not georeferenced");
        double mbr[] = window.getMBR();
        // Level n divides by 2^n, so level-0 row 6 becomes level-1 row 3. The result stays
        // fractional; nothing here rounds it.
        double factor = Math.pow(2.0, level);
        // These start at the extremes so the first corner sets all four bounds. The maximums start
        // at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive double, not the
        // most negative.
        double minRow = Double.MAX_VALUE, minColumn = Double.MAX_VALUE;
        double maxRow = -Double.MAX_VALUE, maxColumn = -Double.MAX_VALUE;
        // corners (minX, minY), (minX, maxY), (maxX, minY), (maxX, maxY)
        for (int i = 0; i < 4; i++)  {
            // i = 0 and 1 take minX, i = 2 and 3 take maxX; even i takes minY, odd i takes maxY.
            // Together they cover all four corners.
            double x = (i < 2) ? mbr[0] : mbr[2];
            double y = (i % 2 == 0) ? mbr[1] : mbr[3];
            // Only coefficients 0 to 2 are used. Extra entries are ignored, and an array shorter
            // than 3 throws ArrayIndexOutOfBoundsException.
            double row = (m_pCoefficients[0] + m_pCoefficients[1] * x + m_pCoefficients[2] * y) / factor;
            double column = (m_rCoefficients[0] + m_rCoefficients[1] * x + m_rCoefficients[2] * y) / factor;
            minRow = Math.min(minRow, row);
            maxRow = Math.max(maxRow, row);
            minColumn = Math.min(minColumn, column);
            maxColumn = Math.max(maxColumn, column);
        }
        // Worked example with row = -y and column = x: ground x 3..6, y -5..-2 at level 1 gives
        // rows 1..2.5 and columns 1.5..3.
        return new JGeometry(minRow, minColumn, maxRow, maxColumn, 0);
    } //getCellCoordinate

    /**
     * Resets every field to absent.
     */
    protected void initialize()   {
        m_isReferenced = null;
        m_SRID = null;
        m_pCoefficients = null;
        m_rCoefficients = null;
    } //initialize

    /**
     * Throws on the first missing required field, so it only ever returns true. A referenced
     * raster needs both polynomials.
     */
    protected boolean validate() throws GeoRasterException  {
        if (m_isReferenced == null) //non-nullable
            throw new GeoRasterException ("Invalid metadata::spatialReferenceInfo::isReferenced");
        if (m_isReferenced.booleanValue() && m_pCoefficients == null)
            throw new GeoRasterException ("Invalid metadata::spatialReferenceInfo::polynomialModel::pPolynomial");
        if (m_isReferenced.booleanValue() && m_rCoefficients == null)
            throw new GeoRasterException ("Invalid metadata::spatialReferenceInfo::polynomialModel::rPolynomial");
        return true;
    } //validate

    /**
     * isReferenced is written first and is required, so every later field can be preceded by the
     * comma separator. Coefficients are written as a number array.
     */
    protected String getJSONString(String tabs) throws GeoRasterException {
        StringBuilder rc = new StringBuilder();
        String tabs2 = tabs + "    ";
        String tabs3 = tabs2 + "    ";
        String sep = ",\n" + tabs2;

        rc.append(tabs).append("\"spatialReferenceInfo\":{\n");
        // Checked before anything depends on it, so a missing isReferenced produces no partial
        // JSON.
        if (m_isReferenced == null) //non-nullable
            throw new GeoRasterException ("Invalid metadata::spatialReferenceInfo::isReferenced");
        rc.append(tabs2).append("\"isReferenced\":").append(m_isReferenced.booleanValue());
        if (m_SRID != null) rc.append(sep).append("\"SRID\":").append(m_SRID.intValue());
        if (m_pCoefficients != null || m_rCoefficients != null) {
            rc.append(sep).append("\"polynomialModel\":{\n");
            if (m_pCoefficients != null)
                rc.append(tabs3).append("\"pPolynomial\":{\"polynomialCoefficients\":[").append(join(m_pCoefficients, ",")).append("]}");
            // The comma goes only between two present polynomials, so a single polynomial leaves
            // no trailing comma.
            if (m_pCoefficients != null && m_rCoefficients != null)
                rc.append(",\n");
            if (m_rCoefficients != null)
                rc.append(tabs3).append("\"rPolynomial\":{\"polynomialCoefficients\":[").append(join(m_rCoefficients, ",")).append("]}");
            rc.append("\n").append(tabs2).append("}");
        }
        rc.append("\n").append(tabs).append("}");
        return rc.toString();
    } //getJSONString

    /**
     * Coefficients are written space-separated, as they are read; the block ends with a newline.
     */
    protected String getXMLString(String tabs) throws GeoRasterException   {
        String rc = "";
        String tabs2 = tabs + "  ";
        rc += tabs + "<spatialReferenceInfo>\n";
        if (m_isReferenced == null) //non-nullable
            throw new GeoRasterException ("Invalid metadata::spatialReferenceInfo::isReferenced");
        rc += tabs2 + "<isReferenced>" + m_isReferenced.booleanValue() + "</isReferenced>\n";
        if (m_SRID != null) rc += tabs2 + "<SRID>" + m_SRID.intValue() + "</SRID>\n";
        if (m_pCoefficients != null || m_rCoefficients != null) {
            rc += tabs2 + "<polynomialModel>\n";
            if (m_pCoefficients != null)
                rc += tabs2 + "  " + "<pPolynomial><polynomialCoefficients>" + join(m_pCoefficients, " ") + "</polynomialCoefficients></pPolynomial>\n";
            if (m_rCoefficients != null)
                rc += tabs2 + "  " + "<rPolynomial><polynomialCoefficients>" + join(m_rCoefficients, " ") + "</polynomialCoefficients></rPolynomial>\n";
            rc += tabs2 + "</polynomialModel>\n";
        }
        rc += tabs + "</spatialReferenceInfo>\n";
        return rc;
    } //getXMLString

    protected void populateMetadata(Node rootNode)    {
        // Resetting first means elements missing from this node stay null instead of keeping
        // values from an earlier parse. A null node leaves everything reset.
        initialize();
        if (rootNode == null)   return;
        NodeList children = rootNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)   {
            // Only element children count. Names match case-insensitively and unknown names are
            // ignored; a value that does not parse is dropped and the rest are still read.
            if (children.item(i) instanceof Element) {
                Element element = (Element)children.item(i);
                String tokenName = element.getNodeName();
                // Only the first child is read. If that child is not a text node, its value is
                // null, and the element is then treated like an empty one.
                String tokenValue = element.getFirstChild() == null? null: element.getFirstChild().getNodeValue();
                try {
                    if (tokenName.equalsIgnoreCase("isReferenced"))
                        // Only "true" in any case, ignoring surrounding spaces, means referenced;
                        // an empty element means false.
                        m_isReferenced = Boolean.valueOf(tokenValue != null && tokenValue.trim().equalsIgnoreCase("TRUE"));
                    else if (tokenName.equalsIgnoreCase("SRID"))
                        m_SRID = Integer.valueOf(tokenValue.trim());
                    else if (tokenName.equalsIgnoreCase("polynomialModel"))    {
                        NodeList polynomials = element.getChildNodes();
                        for (int j = 0; j < polynomials.getLength(); j++)   {
                            if (!(polynomials.item(j) instanceof Element)) continue;
                            String name = polynomials.item(j).getNodeName();
                            if (name.equalsIgnoreCase("pPolynomial"))
                                m_pCoefficients = getCoefficients((Element)polynomials.item(j));
                            else if (name.equalsIgnoreCase("rPolynomial"))
                                m_rCoefficients = getCoefficients((Element)polynomials.item(j));
                        }
                    }
                }
                catch (Exception e) {
                    // Failures are printed only in debug mode and are otherwise dropped.
                    if (JGeoRaster.m_debug)
                        e.printStackTrace();
                }
            } //if
        } //for
    } //populateMetadata

    /**
     * The numbers of the polynomialCoefficients child, split at white space; null when there is
     * no such child or it is empty.
     */
    private static double[] getCoefficients(Element polynomial)   {
        String text = RasterInfo.getChildValue(polynomial, "polynomialCoefficients");
        if (text == null)  return null;
        // Trimming first stops leading white space from producing an empty first token. Any token
        // that is not a number throws NumberFormatException.
        String values[] = text.trim().split("\\s+");
        double coefficients[] = new double[values.length];
        for (int j = 0; j < values.length; j++)
            coefficients[j] = Double.parseDouble(values[j]);
        return coefficients;
    }

    private static String join(double values[], String separator)   {
        String rc = "";
        for (int i = 0; i < values.length; i++)
            rc += (i == 0 ? "" : separator) + values[i];
        return rc;
    }

} //SpatialReferenceInfo
