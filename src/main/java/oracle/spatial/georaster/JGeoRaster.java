package oracle.spatial.georaster;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Struct;
import java.sql.Types;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.NUMBER;

/**
 * One raster object in the database: the connection it is reached on, the schema, table and
 * column that hold it, its raster data table (RDT) and raster ID, and its metadata, read once when
 * the object is made. Operations on its cells go through getJRaster().
 */
public class JGeoRaster
{
  /**
   * When true, errors that the library otherwise drops are printed with their stack trace.
   */
  public static boolean m_debug = false;

  /**
   * Database version, from the connection's metadata; JRaster picks its statement forms by it.
   */
  protected int m_dbMajorVersion;
  /**
   * Both are set once in the constructor, before the JRaster is made.
   */
  protected int m_dbMinorVersion;

  /**
   * The caller owns the connection; this class never closes it.
   */
  private Connection m_connection;
  private String m_schemaName;
  private String m_geoRasterTable;
  private String m_geoRasterColumn;
  private String m_rasterDataTable;
  private NUMBER m_rasterID;
  private JGeoRasterMeta m_georasterMeta;
  private JRaster m_jraster;

  /**
   * Reads the database version and loads the object's metadata. The schema, table and column
   * names are written into the statement text as given; the raster ID and the RDT are bound, and
   * the RDT is compared with UPPER(rasterdatatable), so it must be given in upper case. No
   * matching object, or metadata that does not parse, throws.
   */
  public JGeoRaster(Connection conn, String schema, String table, String column, String rdt, NUMBER rasterID)
    throws Exception
  {
    m_connection = conn;
    m_schemaName = schema;
    m_geoRasterTable = table;
    m_geoRasterColumn = column;
    m_rasterDataTable = rdt;
    m_rasterID = rasterID;

    // The version is read before the metadata query, so both version fields are set by the time
    // JRaster is made at the end of the constructor.
    DatabaseMetaData dbMeta = conn.getMetaData();
    m_dbMajorVersion = dbMeta.getDatabaseMajorVersion();
    m_dbMinorVersion = dbMeta.getDatabaseMinorVersion();

    // Placeholders in order: 1 raster ID, 2 RDT, 3 the metadata text.
    CallableStatement cs = conn.prepareCall(
                  "declare\n"+
                  "  gr sdo_georaster;\n"+
                  "begin\n"+
                  "  select a." + column + " into gr from " + schema + "." + table + " a where a." + column + ".rasterid = ? and UPPER(a." + column + ".rasterdatatable) = ?;\n" +
                  "  ?:=gr.metadata.getClobVal();\n"+
                  "end;");
    ((OracleCallableStatement) cs).setNUMBER(1, rasterID);
    // A name not in upper case matches no row. The select into then raises no data found, and
    // execute throws.
    cs.setString(2, rdt);
    // Registered as a CLOB; getString reads it back as text.
    cs.registerOutParameter(3, Types.CLOB);
    cs.execute();
    String metadata = cs.getString(3);
    cs.close();

    // Parsed before the JRaster is made, so a parse failure throws before the JRaster exists.
    m_georasterMeta = new JGeoRasterMeta(metadata);
    m_jraster = new JRaster(this);
  }

  /**
   * The object value as a java.sql.Struct; obj must be one, or this throws ClassCastException.
   */
  static Struct getOracleSTRUCTJS(Object obj)
  {
    return (Struct) obj;
  }

  public Connection getConnection()
  {
    return m_connection;
  }

  public String getSchemaName()
  {
    return m_schemaName;
  }

  public String getGeoRasterTable()
  {
    return m_geoRasterTable;
  }

  public String getGeoRasterColumn()
  {
    return m_geoRasterColumn;
  }

  public String getRasterDataTable()
  {
    return m_rasterDataTable;
  }

  public NUMBER getRasterID()
  {
    return m_rasterID;
  }

  /**
   * The metadata as loaded by the constructor; later changes in the database are not seen.
   */
  public JGeoRasterMeta getMetadataObject()
  {
    return m_georasterMeta;
  }

  /**
   * The one JRaster of this object, made by the constructor.
   */
  public JRaster getJRaster()
  {
    return m_jraster;
  }
}
