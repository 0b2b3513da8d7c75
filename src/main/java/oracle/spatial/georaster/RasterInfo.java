package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class encapsulates the rasterInfo metadata in XMLSchema, for the values that the library
 * reads: cell depth, dimension sizes, upper-left coordinate, blocking and pyramid. Other
 * rasterInfo elements are not kept, so they are not written back.
 */
public class RasterInfo {
    /**
     * Index 0 is the row, 1 the column, 2 the band in each array. A null field or entry means the
     * element is absent.
     */
    private JGeoRasterMeta m_geoRasterMeta = null;
    private String m_cellDepth;                    //1
    /**
     * initialize replaces this array, so the one built here is never the array in use.
     */
    private Long m_dimensionSize[] = new Long[3];  //row, column 1, band 0-1
    /**
     * Null when there is no ULTCoordinate element, and then getULTCoordinate gives null for every
     * index.
     */
    private CellCoordinateType m_ULTCoordinate;    //0-1
    private String m_blockingType;                 //0-1
    /**
     * Indexed like BLOCK_SIZE_NAMES: row, column, then band block size.
     */
    private Long m_blockSize[] = new Long[3];      //0-1 each
    /**
     * No getter reads it; it is kept so that it is written back.
     */
    private String m_pyramidType;                  //0-1
    /**
     * Boxed so that absent differs from level 0, though getPyramidMaxLevel gives 0 for both.
     */
    private Integer m_pyramidMaxLevel;             //0-1

    /**
     * Hidden so that every instance is tied to a JGeoRasterMeta and starts from initialize.
     */
    private RasterInfo()    {}

    protected RasterInfo(JGeoRasterMeta geoRasterMeta)   {
        m_geoRasterMeta = geoRasterMeta;
        initialize();
    }

    /**
     * Get cell depth, such as 8BIT_U.
     */
    public String getCellDepth()    {
        return m_cellDepth;
    }

    /**
     * Get the size of dimension i (0 row, 1 column, 2 band); null when absent.
     */
    public Long getDimensionSize(int i) {
        // An i outside 0-2 throws ArrayIndexOutOfBoundsException.
        return m_dimensionSize[i];
    }

    /**
     * Get the upper-left coordinate in dimension i (0 row, 1 column, 2 band); null when absent.
     */
    public Long getULTCoordinate(int i) {
        if (m_ULTCoordinate == null)    return null;
        if (i == 0) return m_ULTCoordinate.m_row;
        if (i == 1) return m_ULTCoordinate.m_column;
        // Any i other than 0 or 1 reads the band, so 2 and 5 both give the band.
        return m_ULTCoordinate.m_band;
    }

    /**
     * Get blocking type: REGULAR, or NONE when unblocked; null when absent.
     */
    public String getBlockingType() {
        return m_blockingType;
    }

    /**
     * Get the block size in dimension i (0 row, 1 column, 2 band); null when absent.
     */
    public Long getBlockSize(int i) {
        // An i outside 0-2 throws ArrayIndexOutOfBoundsException.
        return m_blockSize[i];
    }

    /**
     * Get the highest pyramid level, so levels 0 to this one exist; 0 when there is no pyramid.
     */
    public int getPyramidMaxLevel() {
        // Absent and 0 give the same result, so callers cannot tell them apart.
        if (m_pyramidMaxLevel == null)  return 0;
        return m_pyramidMaxLevel.intValue();
    }

    /**
     * Resets every field to absent.
     */
    protected void initialize()   {
        m_cellDepth = null;
        m_dimensionSize = new Long[3];
        m_ULTCoordinate = null;
        m_blockingType = null;
        m_blockSize = new Long[3];
        m_pyramidType = null;
        m_pyramidMaxLevel = null;
    } //initialize

    /**
     * Throws on the first missing required field, so it only ever returns true.
     */
    protected boolean validate() throws GeoRasterException  {
        // The band size, blocking and pyramid are optional and not checked, and neither are the
        // values, so a size of 0 or less passes.
        if (m_cellDepth == null) //non-nullable
            throw new GeoRasterException ("Invalid metadata::rasterInfo::cellDepth");
        if (m_dimensionSize[0] == null) //non-nullable
            throw new GeoRasterException ("Invalid metadata::rasterInfo::dimensionSize::ROW");
        if (m_dimensionSize[1] == null) //non-nullable
            throw new GeoRasterException ("Invalid metadata::rasterInfo::dimensionSize::COLUMN");
        // The coordinate is checked only when present, and its own validate throws on failure.
        if (m_ULTCoordinate != null)
            m_ULTCoordinate.validate();
        return true;
    } //validate

    /**
     * cellDepth is written first and is required, so every later field can be preceded by the
     * comma separator. Nested fields indent four spaces past tabs, and the closing brace has no
     * trailing newline.
     */
    protected String getJSONString(String tabs) throws GeoRasterException {
        StringBuilder rc = new StringBuilder();
        String tabs2 = tabs + "    ";
        String tabs3 = tabs2 + "    ";
        // sep separates top-level members; sep3 separates members inside blocking and pyramid.
        String sep = ",\n" + tabs2;
        String sep3 = ",\n" + tabs3;

        rc.append(tabs).append("\"rasterInfo\":{\n");
        // Checked again here, so writing fails even when validate was never called.
        if (m_cellDepth == null) //non-nullable
            throw new GeoRasterException ("Invalid metadata::rasterInfo::cellDepth");
        rc.append(tabs2).append("\"cellDepth\":\"").append(m_cellDepth).append("\"");

        // Each present dimension becomes one array entry carrying its type.
        String dimension = "";
        for (int i = 0; i < 3; i++) {
            if (m_dimensionSize[i] == null) continue;
            if (dimension.length() > 0) dimension += ",\n";
            // With 4 rows, 5 columns and no band, this gives two entries: {"type":"ROW", "size":4}
            // and {"type":"COLUMN", "size":5}.
            dimension += tabs3 + "{\"type\":\"" + DIMENSION_TYPES[i] + "\", \"size\":" + m_dimensionSize[i].longValue() + "}";
        }
        if (dimension.length() > 0)
            rc.append(sep).append("\"dimensionSize\":[\n").append(dimension).append("\n").append(tabs2).append("]");

        // Only the comma and newline are added here; the indent is passed in as tabs2.
        if (m_ULTCoordinate != null) rc.append(",\n").append(m_ULTCoordinate.getJSONString(tabs2, "ULTCoordinate"));

        if (m_blockingType != null || m_blockSize[0] != null || m_blockSize[1] != null || m_blockSize[2] != null) {
            // The fields inside are all optional, so the first one written takes no comma.
            String blocking = "";
            if (m_blockingType != null) blocking += sep3 + "\"type\":\"" + m_blockingType + "\"";
            for (int i = 0; i < 3; i++)
                if (m_blockSize[i] != null) blocking += sep3 + "\"" + BLOCK_SIZE_NAMES[i] + "\":" + m_blockSize[i].longValue();
            // The condition above ensures at least one field, so the string starts with ",\n" and
            // substring(2) removes only that, keeping the first field's indent.
            rc.append(sep).append("\"blocking\":{\n").append(blocking.substring(2)).append("\n").append(tabs2).append("}");
        }

        if (m_pyramidType != null || m_pyramidMaxLevel != null) {
            String pyramid = "";
            if (m_pyramidType != null) pyramid += sep3 + "\"type\":\"" + m_pyramidType + "\"";
            if (m_pyramidMaxLevel != null) pyramid += sep3 + "\"maxLevel\":" + m_pyramidMaxLevel.intValue();
            // As with blocking, at least one field is present, so substring(2) removes just the
            // leading ",\n".
            rc.append(sep).append("\"pyramid\":{\n").append(pyramid.substring(2)).append("\n").append(tabs2).append("}");
        }
        // There is no newline after the closing brace; the caller adds the separators between
        // sections.
        rc.append("\n").append(tabs).append("}");
        return rc.toString();
    } //getJSONString

    /**
     * Writes the elements in schema order; the block ends with a newline.
     */
    protected String getXMLString(String tabs) throws GeoRasterException   {
        String rc = "";
        String tabs2 = tabs + "  ";
        rc += tabs + "<rasterInfo>\n";
        if (m_cellDepth == null) //non-nullable
            throw new GeoRasterException ("Invalid metadata::rasterInfo::cellDepth");
        rc += tabs2 + "<cellDepth>" + m_cellDepth + "</cellDepth>\n";
        // Dimensions are written in row, column, band order. Absent ones are left out, not written
        // empty.
        for (int i = 0; i < 3; i++)
            if (m_dimensionSize[i] != null)
                rc += tabs2 + "<dimensionSize type=\"" + DIMENSION_TYPES[i] + "\"><size>" + m_dimensionSize[i].longValue() + "</size></dimensionSize>\n";
        if (m_ULTCoordinate != null) rc += m_ULTCoordinate.getXMLString(tabs2);
        // blocking is written when any of its fields is present. A missing type is left out rather
        // than written empty.
        if (m_blockingType != null || m_blockSize[0] != null || m_blockSize[1] != null || m_blockSize[2] != null) {
            rc += tabs2 + "<blocking>\n";
            if (m_blockingType != null) rc += tabs2 + "  " + "<type>" + m_blockingType + "</type>\n";
            for (int i = 0; i < 3; i++)
                if (m_blockSize[i] != null)
                    rc += tabs2 + "  " + "<" + BLOCK_SIZE_NAMES[i] + ">" + m_blockSize[i].longValue() + "</" + BLOCK_SIZE_NAMES[i] + ">\n";
            rc += tabs2 + "</blocking>\n";
        }
        if (m_pyramidType != null || m_pyramidMaxLevel != null) {
            rc += tabs2 + "<pyramid>\n";
            if (m_pyramidType != null) rc += tabs2 + "  " + "<type>" + m_pyramidType + "</type>\n";
            if (m_pyramidMaxLevel != null) rc += tabs2 + "  " + "<maxLevel>" + m_pyramidMaxLevel.intValue() + "</maxLevel>\n";
            rc += tabs2 + "</pyramid>\n";
        }
        rc += tabs + "</rasterInfo>\n";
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
                // An empty element gives null. An element whose text is split, for example by a
                // comment, gives only its first piece.
                String tokenValue = element.getFirstChild() == null? null: element.getFirstChild().getNodeValue();
                // The try covers one element, so a bad value loses only the rest of that element.
                // A bad rowBlockSize keeps the blocking type but drops the column and band block
                // sizes.
                try {
                    if (tokenName.equalsIgnoreCase("cellDepth"))
                        m_cellDepth = tokenValue;
                    else if (tokenName.equalsIgnoreCase("dimensionSize"))   {
                        // The type attribute (ROW, COLUMN or BAND, in any case) picks the entry;
                        // any other type is ignored.
                        String type = element.getAttribute("type");
                        // getAttribute returns an empty string, not null, when type is missing, so
                        // such a dimensionSize matches nothing. An empty size makes Long.valueOf
                        // throw NumberFormatException, which the catch drops.
                        for (int j = 0; j < 3; j++)
                            if (type.equalsIgnoreCase(DIMENSION_TYPES[j]))
                                m_dimensionSize[j] = Long.valueOf(getChildValue(element, "size"));
                    }
                    else if (tokenName.equalsIgnoreCase("ULTCoordinate"))   {
                        // A repeated ULTCoordinate replaces the earlier one.
                        m_ULTCoordinate = new CellCoordinateType("ULTCoordinate");
                        m_ULTCoordinate.populateMetadata(element);
                    }
                    else if (tokenName.equalsIgnoreCase("blocking"))    {
                        // A repeated blocking without a type sets the type back to null. Sizes it
                        // lacks keep their earlier values.
                        m_blockingType = getChildValue(element, "type");
                        for (int j = 0; j < 3; j++)   {
                            String size = getChildValue(element, BLOCK_SIZE_NAMES[j]);
                            if (size != null) m_blockSize[j] = Long.valueOf(size);
                        }
                    }
                    else if (tokenName.equalsIgnoreCase("pyramid"))   {
                        m_pyramidType = getChildValue(element, "type");
                        String maxLevel = getChildValue(element, "maxLevel");
                        // A repeated pyramid likewise clears the type but keeps an earlier
                        // maxLevel when this one has none.
                        if (maxLevel != null) m_pyramidMaxLevel = Integer.valueOf(maxLevel);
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
     * The text of the first child element of parent with the given name, ignoring case; null when
     * there is no such element or it is empty.
     */
    static String getChildValue(Element parent, String name)   {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
            if (children.item(i) instanceof Element && children.item(i).getNodeName().equalsIgnoreCase(name))
                return children.item(i).getFirstChild() == null? null: children.item(i).getFirstChild().getNodeValue();
        return null;
    }

    /**
     * The index order must match m_dimensionSize (0 row, 1 column, 2 band). These are also the
     * type values written out.
     */
    private static final String DIMENSION_TYPES[] = {"ROW", "COLUMN", "BAND"};
    /**
     * Same index order as m_blockSize. Names match in any case on read and are written in this
     * case.
     */
    private static final String BLOCK_SIZE_NAMES[] = {"rowBlockSize", "columnBlockSize", "bandBlockSize"};

} //RasterInfo
