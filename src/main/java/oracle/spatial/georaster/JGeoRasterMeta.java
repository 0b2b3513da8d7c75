package oracle.spatial.georaster;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds the metadata document of one raster object, one info object per section:
 * objectInfo, rasterInfo, spatialReferenceInfo, temporalReferenceInfo, bandReferenceInfo, and
 * under layerInfo the layerDimension, the objectLayer and each subLayer. Each section is read,
 * written and checked by its own class. A section that is absent stays null and is not written
 * back.
 */
public class JGeoRasterMeta {
    private ObjectInfo m_objectInfo = null;
    private RasterInfo m_rasterInfo = null;
    private SpatialReferenceInfo m_spatialReferenceInfo = null;
    private TemporalReferenceInfo m_temporalReferenceInfo = null;
    private BandReferenceInfo m_bandReferenceInfo = null;
    /**
     * Null when the document has no layerInfo; then m_layerDimension and m_objectLayer are null
     * too. Otherwise it holds one SubLayerInfo per subLayer element, in document order.
     */
    private Vector m_subLayers = null;
    private String m_layerDimension = null;
    private SubLayerInfo m_objectLayer = null;

    /**
     * Parses the metadata text. Element names match case-insensitively and unknown ones are
     * ignored; text that is not well-formed XML throws.
     */
    public JGeoRasterMeta(String xml) throws Exception {
        // The default factory is not namespace-aware. A prefixed name such as g:rasterInfo keeps
        // its prefix and matches no section.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                           .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)   {
            // Text, comments and whitespace between the sections are skipped.
            if (!(children.item(i) instanceof Element)) continue;
            Element element = (Element)children.item(i);
            String name = element.getNodeName();
            // A repeated section replaces the earlier one.
            if (name.equalsIgnoreCase("objectInfo"))   {
                m_objectInfo = new ObjectInfo(this);
                m_objectInfo.populateMetadata(element);
            }
            else if (name.equalsIgnoreCase("rasterInfo"))   {
                m_rasterInfo = new RasterInfo(this);
                m_rasterInfo.populateMetadata(element);
            }
            else if (name.equalsIgnoreCase("spatialReferenceInfo"))   {
                m_spatialReferenceInfo = new SpatialReferenceInfo(this);
                m_spatialReferenceInfo.populateMetadata(element);
            }
            else if (name.equalsIgnoreCase("temporalReferenceInfo"))   {
                m_temporalReferenceInfo = new TemporalReferenceInfo(this);
                m_temporalReferenceInfo.populateMetadata(element);
            }
            else if (name.equalsIgnoreCase("bandReferenceInfo"))   {
                m_bandReferenceInfo = new BandReferenceInfo(this);
                m_bandReferenceInfo.populateMetadata(element);
            }
            else if (name.equalsIgnoreCase("layerInfo"))
                populateLayerInfo(element);
        }
    }

    private void populateLayerInfo(Element layerInfo)   {
        // Everything is reset here, so a second layerInfo replaces the first rather than adding
        // its sub-layers to it.
        m_subLayers = new Vector();
        m_layerDimension = null;
        m_objectLayer = null;
        NodeList children = layerInfo.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)   {
            if (!(children.item(i) instanceof Element)) continue;
            Element element = (Element)children.item(i);
            String name = element.getNodeName();
            // An empty layerDimension gives null. Only the text of the first child node is kept.
            if (name.equalsIgnoreCase("layerDimension"))
                m_layerDimension = element.getFirstChild() == null? null: element.getFirstChild().getNodeValue();
            else if (name.equalsIgnoreCase("objectLayer"))   {
                m_objectLayer = new SubLayerInfo("objectLayer");
                m_objectLayer.populateMetadata(element);
            }
            else if (name.equalsIgnoreCase("subLayer"))   {
                // Every subLayer is kept, in document order, while a repeated objectLayer replaces
                // the earlier one.
                SubLayerInfo subLayer = new SubLayerInfo("subLayer");
                subLayer.populateMetadata(element);
                m_subLayers.add(subLayer);
            }
        }
    }

    public ObjectInfo getObjectInfo()   {
        return m_objectInfo;
    }

    public RasterInfo getRasterInfo()   {
        return m_rasterInfo;
    }

    public SpatialReferenceInfo getSpatialReferenceInfo()   {
        return m_spatialReferenceInfo;
    }

    public TemporalReferenceInfo getTemporalReferenceInfo()   {
        return m_temporalReferenceInfo;
    }

    public BandReferenceInfo getBandReferenceInfo()   {
        return m_bandReferenceInfo;
    }

    /**
     * The layerInfo/layerDimension text, such as BAND.
     */
    public String getLayerDimension()   {
        return m_layerDimension;
    }

    public SubLayerInfo getObjectLayer()   {
        return m_objectLayer;
    }

    /**
     * The SubLayerInfo of each subLayer, in document order; the stored Vector itself, null when the
     * document has no layerInfo.
     */
    public Vector getSubLayers()   {
        return m_subLayers;
    }

    /**
     * Checks each present section through its own validate; the first failure throws, so this only
     * ever returns true. objectInfo's content check throws with all its messages.
     */
    public boolean validate() throws GeoRasterException   {
        // objectInfo is checked twice: first by its own validate, then by validateContent, whose
        // non-empty text becomes the exception message.
        if (m_objectInfo != null)   {
            m_objectInfo.validate();
            String rc = m_objectInfo.validateContent();
            if (rc.length() > 0)
                throw new GeoRasterException(rc);
        }
        if (m_rasterInfo != null) m_rasterInfo.validate();
        if (m_spatialReferenceInfo != null) m_spatialReferenceInfo.validate();
        if (m_temporalReferenceInfo != null) m_temporalReferenceInfo.validate();
        // BandReferenceInfo reports failure by returning false, so the message is made here.
        if (m_bandReferenceInfo != null && !m_bandReferenceInfo.validate())
            throw new GeoRasterException("Invalid metadata::bandReferenceInfo");
        if (m_objectLayer != null) m_objectLayer.validate();
        // Sub-layers are checked in document order, and the first failure stops the check.
        if (m_subLayers != null)
            for (int i = 0; i < m_subLayers.size(); i++)
                ((SubLayerInfo)m_subLayers.elementAt(i)).validate();
        return true;
    } //validate

    /**
     * The document as XML text, each present section written by its own class, two spaces of
     * indent per level.
     */
    public String getXMLString() throws GeoRasterException   {
        // Sections are written in this fixed order, not in document order, so a document with
        // sections in another order comes back reordered.
        String rc = "<georasterMetadata>\n";
        if (m_objectInfo != null) rc += m_objectInfo.getXMLString("  ");
        if (m_rasterInfo != null) rc += m_rasterInfo.getXMLString("  ");
        if (m_spatialReferenceInfo != null) rc += m_spatialReferenceInfo.getXMLString("  ");
        if (m_temporalReferenceInfo != null) rc += m_temporalReferenceInfo.getXMLString("  ");
        if (m_bandReferenceInfo != null) rc += m_bandReferenceInfo.getXMLString("  ");
        // layerInfo is written whenever the document had one, even an empty one; that case gives
        // an empty element.
        if (m_subLayers != null)   {
            rc += "  <layerInfo>\n";
            if (m_layerDimension != null) rc += "    <layerDimension>" + m_layerDimension + "</layerDimension>\n";
            if (m_objectLayer != null) rc += m_objectLayer.getXMLString("    ");
            for (int i = 0; i < m_subLayers.size(); i++)
                rc += ((SubLayerInfo)m_subLayers.elementAt(i)).getXMLString("    ");
            rc += "  </layerInfo>\n";
        }
        rc += "</georasterMetadata>\n";
        return rc;
    } //getXMLString

    /**
     * The document as one JSON object with a member per present section, four spaces of indent per
     * level. The sub-layers form the array "subLayer" inside "layerInfo".
     */
    public String getJSONString() throws GeoRasterException   {
        // Each section writer gives its member already indented and without a trailing comma; join
        // adds the separators.
        Vector members = new Vector();
        if (m_objectInfo != null) members.add(m_objectInfo.getJSONString("    "));
        if (m_rasterInfo != null) members.add(m_rasterInfo.getJSONString("    "));
        if (m_spatialReferenceInfo != null) members.add(m_spatialReferenceInfo.getJSONString("    "));
        if (m_temporalReferenceInfo != null) members.add(m_temporalReferenceInfo.getJSONString("    "));
        if (m_bandReferenceInfo != null) members.add(m_bandReferenceInfo.getJSONString("    "));
        if (m_subLayers != null)   {
            Vector layers = new Vector();
            if (m_layerDimension != null) layers.add("        \"layerDimension\":\"" + m_layerDimension + "\"");
            if (m_objectLayer != null) layers.add(m_objectLayer.getJSONString("        ", "objectLayer"));
            // An empty sub-layer list writes no subLayer member rather than an empty array.
            if (m_subLayers.size() > 0)   {
                Vector subLayers = new Vector();
                for (int i = 0; i < m_subLayers.size(); i++)
                    subLayers.add(((SubLayerInfo)m_subLayers.elementAt(i)).getJSONString("            ", null));
                layers.add("        \"subLayer\":[\n" + join(subLayers) + "\n        ]");
            }
            // With no dimension, object layer or sub-layers, join gives "", and layerInfo becomes
            // "{\n\n    }".
            members.add("    \"layerInfo\":{\n" + join(layers) + "\n    }");
        }
        // A document with no sections gives "{\n\n}".
        return "{\n" + join(members) + "\n}";
    } //getJSONString

    /**
     * Text as XML element or attribute content: &amp;, &lt;, &gt; and the double quote escaped, so
     * that the parser reads the same text back.
     */
    static String xmlText(String text)   {
        // & must be replaced first. Done later, it would turn the & of each new &lt; into
        // &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Text as the inside of a JSON string: the double quote, the backslash and control characters
     * escaped.
     */
    static String jsonText(String text)   {
        StringBuilder rc = new StringBuilder();
        for (char c : text.toCharArray())   {
            if (c == '"' || c == '\\') rc.append('\\').append(c);
            else if (c < ' ') rc.append(String.format("\\u%04x", (int)c));
            else rc.append(c);
        }
        return rc.toString();
    }

    /**
     * Joins the non-empty entries with ",\n"; a section writer that gives an empty string adds
     * nothing.
     */
    private static String join(Vector entries)   {
        String rc = "";
        for (int i = 0; i < entries.size(); i++)   {
            String entry = (String)entries.elementAt(i);
            // Skipping empty entries keeps a stray ",\n" out, so ["", "a", "b"] joins to "a,\nb".
            if (entry.length() == 0) continue;
            rc += (rc.length() == 0 ? "" : ",\n") + entry;
        }
        return rc;
    }

} //JGeoRasterMeta
