/*
 * Reads and changes the raster of one JGeoRaster by running PL/SQL blocks that call the sdo_geor
 * package over its connection. The results are subsets and reprojected subsets as byte arrays or
 * Blobs, bitmap masks, cell values, raster blocks and raster data table rows. Several geometry
 * overloads convert the window to a cell MBR and subtract the upper-left offsets, then call the
 * cell-window overload, which adds them back. Byte-array variants copy the returned temporary LOB
 * in CHUNKSIZE pieces and free it; Blob variants hand it to the caller. The static helpers emit
 * PL/SQL fragments that getRasterSubsetDataArray joins into one block.
 */
package oracle.spatial.georaster;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.imageio.stream.ImageInputStream;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.sql.SdoGeoRaster;
import oracle.spatial.util.Util;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;

/**
 * None of the methods below commits. The inserts, deletes and write-backs stay in the transaction
 * of the JGeoRaster's connection. Failures inside the try blocks of the Blob and byte-array subset
 * methods become null results. The cell, mask-value, block and table methods let exceptions
 * propagate after closing their statement.
 */
public class JRaster
{
  /**
   * Supplies the connection, schema, table, column, raster ID, raster data table name and metadata
   * that most instance methods read; only the constructor sets it.
   */
  private JGeoRaster m_georaster;
  /**
   * Window of the latest request: the pyramid level, and the window after the upper-left offsets
   * were added (start_x in m_startRow, start_y in m_startColumn, end_x in m_endRow, end_y in
   * m_endColumn). Both cell-window reprojection overloads and getRasterSubset with a cell window
   * write these fields under synchronized(this). Only that getRasterSubset reads them back while
   * copying and returns null when they differ, so a newer request on the same object cancels an
   * older one.
   */
  protected int m_pyramidLevel = 0;
  protected long m_startRow;
  protected long m_startColumn;
  protected long m_endRow;
  protected long m_endColumn;
  /**
   * Area geometry loaded from oArea by the last reprojection that got as far as reading its
   * outputs; null until then.
   */
  protected JGeometry m_outArea = null;

  /**
   * Buffer size in bytes for copying LOB data in both directions; reads may return fewer bytes, so
   * the loops use the count each read returns.
   */
  private int CHUNKSIZE = 4096;

  // PL/SQL declarations of the validate() helper used by the validate statements
  public static String getValidateProcStr() 
  {
     // Must go in the declare section of a block, before any text from getValidateStmtStr or
     // getUpdateStmtStr, because those refer to the SdoGeorAggrPKG_* variables and to validate
     // declared here. validate finds owner, table and column in all_sdo_geor_sysdata by raster
     // data table (double quotes removed) and raster ID. It then selects the GeoRaster object from
     // that column, appending forUpdate to the query text. It returns null when either query
     // fails, including when no row matches.
     return "  SdoGeorAggrPKG_out_owner varchar2(132);\n"
             + "  SdoGeorAggrPKG_out_table_name varchar2(132);\n"
             + "  SdoGeorAggrPKG_out_column_name varchar2(3000);\n"
             + "  SdoGeorAggrPKG_error_message varchar2(300):='';\n"
             + "  Function validate(rdt varchar2,rid number,owner out varchar2,tableName out varchar2,colName out varchar2,forUpdate varchar2) return sdo_georaster\n"
             + "  is\n"
             + "    num number;\n"
             + "    geor sdo_georaster;\n"
             + "  begin\n"
             + "    EXECUTE IMMEDIATE 'select owner,table_name,column_name from all_sdo_geor_sysdata where rdt_table_name=:1 and raster_id=:2' into owner,tableName,colName using replace(rdt,'\"'),rid;\n"
             + "    execute immediate 'SELECT t.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(colName)||\n"
             + "      ' FROM '||SYS.DBMS_ASSERT.ENQUOTE_NAME(owner,false)||'.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(tableName)||' t where t.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(colName)||'.RASTERDATATABLE=:1 and t.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(colName)||'.RASTERID=:2'||forUpdate into geor using replace(rdt,'\"'),rid;\n"
             + "    return geor;\n"
             + "  Exception \n"
             + "       when others  \n"
             + "       then  \n"
             + "          return null; \n"
             + "  end;\n";
  }
  
  /**
   * Returns PL/SQL statements that load the GeoRaster of raster into var through validate and
   * raise storage_error with SdoGeorAggrPKG_error_message set when validate returns null. A null
   * raster throws GeoRasterException, or with allowNull assigns null to var. The raster ID is
   * written through doubleValue(), so ID 42 appears in the text as 42.0.
   */
  public static String getValidateStmtStr(Connection connection, SdoGeoRaster raster, String var, boolean allowNull, boolean forUpdate) throws Exception 
  {
     String stmt="";
     if (raster == null) 
     {
        if(!allowNull)
          throw new GeoRasterException("RDT/RID is invalid.");

        // With allowNull the block goes on with var set to null and no error message set.
        stmt=("  "+var+":=null;\n");
     } 
     else 
     {
        String updateStr="";
        // forUpdate becomes the literal text " for update", which validate appends to its select
        // so the row stays locked until the transaction ends; otherwise nothing is appended.
        if(forUpdate) updateStr=" for update";

        // The table name has its double quotes removed, is enquoted through Util.enquoteTableName
        // and placed between single quotes; validate strips double quotes again before its lookup.
        // The same name and ID go into the error text, so a failing raster reports as Invalid
        // RDT:RID==> followed by name, a colon and ID. getExceptionStmtStr's handler leaves this
        // text in place only when sqlcode is -6500.
        stmt = "  " + var + ":=validate('"
                      + Util.enquoteTableName(connection, raster.getRasterDataTable().replaceAll("\"", "")) 
                      + "'," + raster.getRasterID().doubleValue() + 
                     ",SdoGeorAggrPKG_out_owner,SdoGeorAggrPKG_out_table_name,SdoGeorAggrPKG_out_column_name,'" +updateStr+"');\n"+
                     "  if(" + var + " is null)\n"+
                     "  then\n"+
                     "    SdoGeorAggrPKG_error_message:='Invalid RDT:RID==>" + Util.enquoteTableName(connection, raster.getRasterDataTable().replaceAll("\"", "")) + ":"
                      + raster.getRasterID().doubleValue() + "';\n"+
                     "    raise storage_error;\n"+
                     "  end if;\n";
     }
     return stmt;
  }

  /**
   * Emits one validate sequence per element, each without a for update suffix, then appends the
   * loaded object to the PL/SQL collection named varList, which the caller must declare and
   * initialize. var is reused as the temporary for every element. An empty array yields no text, a
   * null array throws GeoRasterException, and a null element throws NullPointerException while the
   * text is being built.
   */
  String getValidateStmtStr(Connection connection, SdoGeoRaster raster[], String var,String varList) throws Exception 
  {
     String stmt="";
     if (raster == null) 
     {
          throw new GeoRasterException("SdoGeoRaster[] parameter is invalid.");
     } 
     for(int i=0;i<raster.length;i++)
     {
        stmt = stmt+ "  " + var + ":=validate('"
                      + Util.enquoteTableName(connection, raster[i].getRasterDataTable().replaceAll("\"", "")) 
                      + "'," + raster[i].getRasterID().doubleValue() + 
                     ",SdoGeorAggrPKG_out_owner,SdoGeorAggrPKG_out_table_name,SdoGeorAggrPKG_out_column_name,'');\n"+
                     "  if(" + var + " is null)\n"+
                     "  then\n"+
                     "    SdoGeorAggrPKG_error_message:='Invalid RDT:RID==>" + Util.enquoteTableName(connection, raster[i].getRasterDataTable().replaceAll("\"", "")) + ":"
                      + raster[i].getRasterID().doubleValue() + "';\n"+
                     "    raise storage_error;\n"+
                     "  end if;\n"+
                     "  "+varList+".extend;\n"+
                     "  "+varList+"("+varList+".last):="+var+";\n";
     }
     return stmt;
  }
  
  /**
   * Emits an EXECUTE IMMEDIATE that writes var back into the column found by the last validate
   * call, so it must follow a getValidateStmtStr statement in the same block. Owner, table and
   * column come from the SdoGeorAggrPKG_out_* variables that validate filled. The raster ID goes
   * in as a double. The raster data table is enquoted, then stripped of spaces, single quotes and
   * double quotes before being written as a quoted literal.
   */
  static String getUpdateStmtStr(Connection connection, SdoGeoRaster raster, String var) throws Exception 
  {
      return "  EXECUTE IMMEDIATE 'UPDATE '||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_owner,false)||'.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_table_name)||' a SET a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'=:1 where a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'.rasterid=:2 and a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'.RASTERDATATABLE=:3' using "
                + var + ","+ raster.getRasterID().doubleValue() +",'"
                + Util.enquoteTableName(connection, raster.getRasterDataTable()).replaceAll(" ", "").replaceAll("'", "").replaceAll("\"", "")
                + "';\n";
  }

  // exception handler that returns the error message through the last bind variable
  public static String getExceptionStmtStr() 
  {
     // Handler text to place after the statements and before end;. For any sqlcode other than
     // -6500 the message becomes sqlerrm; for -6500 the message already in
     // SdoGeorAggrPKG_error_message is kept. The final ? is an out VARCHAR and must be the block's
     // last bind. When nothing is raised the handler is skipped and that parameter stays
     // unassigned, which getRasterSubsetDataArray reads as null and treats as success.
     return "  Exception \n"+
                    "       when others  \n"+
                    "       then  \n"+
                    "          if(sqlcode!=-6500) \n"+
                    "          then \n"+
                    "            SdoGeorAggrPKG_error_message:=sqlerrm; \n"+
                    "          end if;\n"+
                    "          ?:=SdoGeorAggrPKG_error_message; \n";
  }
  /**
   * Ties this helper to one GeoRaster; m_georaster is not replaced afterwards.
   */
  protected JRaster(JGeoRaster georaster)
  {
     m_georaster = georaster;
  }

  /**
   * Returns the output area computed by the last reprojection.
   *  @return output area (JGeometry)
   */
  public JGeometry getOutArea()
  {
    // Returns null until a reprojection call has read its oArea output.
    return m_outArea;
  }


  /**
   * Converts a 2-D window geometry to a cell window at level and delegates to the cell-window
   * overload; a null window or one of any other dimension gives null without a database call.
   */
  public byte[] getReprojectedRasterSubset(int level, JGeometry window, String interpolation, String srsname,
                                   int dimension_size_x, String bitDepth, String compr, String interleave,
                                   int quality, int blocksize, long[] out_window, double[] geot)
  {
    byte[] b = null;

    if ((window != null) && (window.getDimensions() == 2))  
    {
      double[] cell_coord;
      long minx, miny;
      long maxx, maxy;
      // convert the window MBR to cell coordinates
      cell_coord = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(window, level).getMBR();
     
      // Casting truncates toward zero, so an MBR of (150.7, 260.2, 300.9, 400.0) becomes (150,
      // 260, 300, 400).
      minx = (long)(cell_coord[0]);
      miny = (long)(cell_coord[1]);
      maxx = (long)(cell_coord[2]);
      maxy = (long)(cell_coord[3]);

      // translate the MBR by the upper-left coordinates
      if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
      {
        minx = minx - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
        maxx = maxx - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      }
      if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
      {
        miny = miny - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
        maxy = maxy - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      }

      // dimension_size_x, blocksize and the output arrays pass through unchanged.
      b = getReprojectedRasterSubset(level, minx, miny,  maxx,  maxy, interpolation, srsname,
                                     dimension_size_x, bitDepth, compr, interleave, quality,
                                     blocksize, out_window, geot);
    }

    return b;
  }

  /**
   * Returns the reprojected subset as bytes for a cell window given relative to the upper-left
   * corner, or null on a failure inside the try block. A call is made only when m_dbMajorVersion
   * is at least 11; below that the window fields are still updated and null is returned.
   * out_window receives the window sdo_geor.reproject reports, and m_outArea its area.
   */
  public byte[] getReprojectedRasterSubset(int level, 
                                           long start_x, long start_y, long end_x, long end_y, 
                                   String interpolation, String srsname,
                                   int dimension_size_x, String bitDepth, String compr, 
                                   String interleave, int quality, 
                                   int blocksize, long[] out_window, double[] geot)
  {
    long ulY = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
    {
      ulY = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }
    long ulX = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
    {
      ulX = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }
    // Re-adds the offsets removed by the geometry overload; the absolute values go both into oWin
    // and into the window array of the call.
    start_x += ulX;
    end_x += ulX;
    start_y += ulY;
    end_y += ulY;

    InputStream is = null;
    ByteArrayOutputStream bos = null;

    CallableStatement cs = null;
    Blob lb = null;
    byte[] rasterByteStream = null;
    Connection conn = m_georaster.getConnection();
    String schemaName = m_georaster.getSchemaName();
    String tabName = m_georaster.getGeoRasterTable();
    String colName = m_georaster.getGeoRasterColumn();
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();

    int bits_per_pixel = 1;

    long total_bytes_to_read = 0;
    long tmp_start_x = 0;        
    long tmp_start_y = 0;
    long tmp_end_x = 0;
    long tmp_end_y = 0;
    
    String bit_depth = bitDepth;
    
    // Bits per cell for the named depth; names not listed keep 1. A null bitDepth throws
    // NullPointerException here, outside the try block, so it reaches the caller.
    if (bit_depth.equals("1BIT"))
    {
      bits_per_pixel = 1;
    }
    else if (bit_depth.equals("2BIT"))
    {
      bits_per_pixel = 2;
    }
    else if (bit_depth.equals("4BIT"))
    {
      bits_per_pixel = 4;
    }
    else if (bit_depth.equals("8BIT_U"))
    {
      bits_per_pixel = 8;
    }
    else if (bit_depth.equals("8BIT_S"))
    {
      bits_per_pixel = 8;
    }
    else if (bit_depth.equals("16BIT_U"))
    {
      bits_per_pixel = 16;
    }
    else if (bit_depth.equals("16BIT_S"))
    {
      bits_per_pixel = 16;
    }
    else if (bit_depth.equals("32BIT_U"))
    {
      bits_per_pixel = 32;
    }
    else if (bit_depth.equals("32BIT_S"))
    {
      bits_per_pixel = 32;
    }
    else if (bit_depth.equals("32BIT_REAL"))
    {
      bits_per_pixel = 32;
    }
    else if (bit_depth.equals("64BIT_REAL"))
    {
      bits_per_pixel = 64;
    }
    else if (bit_depth.equals("64BIT_COMPLEX"))
    {
      bits_per_pixel = 64;
    }
    else if (bit_depth.equals("128BIT_COMPLEX"))
    {
      bits_per_pixel = 128;
    }

    String options = "";

    // cellDepth is added only when bitDepth differs, ignoring case, from the raster's stored cell
    // depth. With compr JPEG-F, interleave BIP, quality 75 and a matching 8BIT_U depth the result
    // is compression=JPEG-F,interleaving=BIP,quality=75. A null compr prints as compression=null
    // and adds no quality.
    if(bit_depth.equalsIgnoreCase(m_georaster.getMetadataObject().getRasterInfo().getCellDepth()))
    {
       options = "compression="+compr+",interleaving="+interleave;
    }
    else
    {
       options = "compression="+compr+",cellDepth="+bit_depth+",interleaving="+interleave;
    }

    if (compr != null)
    {
       if (compr.equals("JPEG-B") || compr.equals("JPEG-F"))
        options += ",quality=" + quality;
    }

    // Records the request before the database call; the stored window already includes the
    // offsets, and m_startRow holds the x value.
    synchronized (this) {
      m_pyramidLevel = level;
      m_startRow = start_x;
      m_startColumn = start_y;
      m_endRow = end_x;
      m_endColumn = end_y;
    }
   
    try {
      // Below 11 no statement is prepared; cs stays null and the finally block ends in return
      // null.
      if (m_georaster.m_dbMajorVersion >= 11)
      {
        // geot becomes the last argument of sdo_geor.reproject: null gives ,null and {1.0, 0.5}
        // gives ,sdo_number_array(1.0,0.5). An empty geot throws at geot[0], which the catch turns
        // into a null result.
        String varrayStr = ",null";
        if(geot!= null)
        {
           varrayStr=",sdo_number_array("+geot[0];
           for(int i=1;i<geot.length;i++) varrayStr=varrayStr+","+geot[i];
           varrayStr=varrayStr+")";
        }

        // The block creates a temporary LOB and loads the GeoRaster whose rasterid equals bind 1
        // and whose upper-cased raster data table equals bind 2. rdt is bound unchanged, so it
        // matches only when already upper case. It runs sdo_geor.reproject into the LOB and copies
        // the LOB, the four values of oWin and oArea into out binds. The window and blocksize are
        // written into the text. The binds follow text order: rid, rdt, level, srsname,
        // resampling, options, then outputs 7 to 12.
        cs = conn.prepareCall(
                      "declare\n"+
                      "  gr sdo_georaster;\n"+
                      "  lb blob;\n"+
                      "  oArea sdo_geometry;\n" +
                      "  oWin sdo_number_array;\n"+
                      "begin\n"+
                      "oWin:=sdo_number_array("+start_x+","+
                                               start_y+","+
                                               end_x+","+
                                               end_y+");\n"+
                      "dbms_lob.createtemporary(lb,true);\n"+
                      "select a." + colName + " into gr from " + schemaName+ "." + tabName + " a where a." + colName + ".rasterid = ? and UPPER(a." + colName + ".rasterdatatable) = ?;\n" +  
                      "sdo_geor.reproject(gr,?, sdo_number_array(" + start_x + "," + start_y + "," + end_x + "," + end_y + "),?,?,?,"+blocksize+",lb," +
                      "oArea,oWin"+
                      varrayStr+");\n" +
                      "?:=lb;\n"+
                      "?:=oWin(1);\n"+
                      "?:=oWin(2);\n"+
                      "?:=oWin(3);\n"+
                      "?:=oWin(4);\n"+
                      "?:=oArea;\n"+
                      "end;\n");

        ((OracleCallableStatement) cs).setNUMBER(1, rid);
        cs.setString(2, rdt);
        cs.setLong(3, level);
        cs.setString(4, srsname);
        // The interpolation name is wrapped as a parameter string, so NN becomes resampling=NN.
        cs.setString(5, "resampling="+interpolation);
        cs.setString(6, options);
        cs.registerOutParameter(7, Types.BLOB);
        cs.registerOutParameter(8, Types.NUMERIC);
        cs.registerOutParameter(9, Types.NUMERIC);
        cs.registerOutParameter(10, Types.NUMERIC);
        cs.registerOutParameter(11, Types.NUMERIC);
        cs.registerOutParameter(12, Types.STRUCT,"MDSYS.SDO_GEOMETRY");

        cs.execute();

        // Outputs are read in registered order: the LOB, the four window values as longs, then the
        // area geometry.
        lb = cs.getBlob(7);
        tmp_start_x = cs.getLong(8);
        tmp_start_y = cs.getLong(9);
        tmp_end_x = cs.getLong(10);
        tmp_end_y = cs.getLong(11);
        // m_outArea is replaced here even when the caller later gets null because reading or
        // closing fails.
        m_outArea = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cs.getObject(12)));

        // The caller's array is filled only when it has at least four entries; a null or shorter
        // array is left untouched without error.
        if(out_window!=null && out_window.length>=4)
        {
           out_window[0]=tmp_start_x;
           out_window[1]=tmp_start_y;
           out_window[2]=tmp_end_x;
           out_window[3]=tmp_end_y;
        }

        // A null LOB leaves rasterByteStream null, and that null is returned.
        if(lb!=null)
        {
          is = lb.getBinaryStream();

          // expected size in bytes, rounding partial bytes up
          total_bytes_to_read =
                    (((1 + tmp_end_x - tmp_start_x) *
                      (1 + tmp_end_y - tmp_start_y) * dimension_size_x * bits_per_pixel) + 7 ) / 8;

          bos = new ByteArrayOutputStream();
          int nRead = CHUNKSIZE;
          byte[] b = new byte[CHUNKSIZE];

          // nRead starts at CHUNKSIZE only so that the loop is entered; read returns -1 at end of
          // stream, which ends the loop, and each positive count appends exactly the bytes read.
          while(nRead > 0)
          {
            nRead = is.read(b, 0, b.length);
            if(nRead > 0)
                bos.write(b, 0, nRead);
          }

          rasterByteStream = bos.toByteArray();
        }
      }
    }
    catch (Exception e) {
        // Any exception from preparing the call to reading the stream becomes a null result
        // without logging.
        rasterByteStream = null;
    }
    finally {
        // When the stream or buffer was never created, close throws NullPointerException, which is
        // absorbed and printed only when JGeoRaster.m_debug is set; the same holds for lb and cs
        // below.
        try {
            is.close();
            bos.close();
        }
        catch (Exception e) { if (JGeoRaster.m_debug) e.printStackTrace(); }
        try {
            // The temporary LOB is freed once its bytes were copied, so the returned array does
            // not depend on it.
            lb.free();
        }
        catch (Exception e) { if (JGeoRaster.m_debug) e.printStackTrace(); }
        try {
            // A failure to close the statement, including a null cs when no call was prepared,
            // returns null from finally and replaces any bytes already read.
            cs.close();
        }
        catch (Exception e) { return null; }
    }

    return rasterByteStream;
  }

  /**
   * Creates a reprojected raster subset for the given window geometry and
   * returns it as an oracle.sql.BLOB.
   *
   * @param level pyramid level (zero based)
   * @param window window geometry
   * @param interpolation resampling method
   * @param srsname value passed as the fourth parameter of sdo_geor.reproject
   * @param bitDepth cell depth (1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S, etc)
   * @param compr compression method
   * @param interleave interleaving method
   * @param quality JPEG quality
   * @param blocksize numeric value passed to sdo_geor.reproject
   * @param out_window receives the output window
   * @param geot geotransformation parameters
   * @return subset as a BLOB.
  */
  @Deprecated
  public BLOB getReprojectedRasterSubsetBlob(int level, JGeometry window, String interpolation, String srsname,
                                   String bitDepth, String compr, 
                                   String interleave,  
                                   int quality, int blocksize,
                                   long[] out_window, double[] geot)
  {
    // Casts the result of the java.sql.Blob variant; null passes through, and a Blob of another
    // class throws ClassCastException.
    return (BLOB) getReprojectedRasterSubsetBlobJS(level, window, interpolation, srsname,
                                          bitDepth, compr, 
                                          interleave,  
                                          quality, blocksize,
                                          out_window, geot);
  }


  /**
   * Creates a reprojected raster subset for the given window geometry and
   * returns it as a java.sql.Blob.
   *
   * @param level pyramid level (zero based)
   * @param window window geometry
   * @param interpolation resampling method
   * @param srsname value passed as the fourth parameter of sdo_geor.reproject
   * @param bitDepth cell depth (1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S, etc)
   * @param compr compression method
   * @param interleave interleaving method
   * @param quality JPEG quality
   * @param blocksize numeric value passed to sdo_geor.reproject
   * @param out_window receives the output window
   * @param geot geotransformation parameters
   * @return subset as a Blob.
  */
  public Blob getReprojectedRasterSubsetBlobJS(int level, JGeometry window, String interpolation, String srsname,
                                   String bitDepth, String compr, String interleave,  
                                   int quality, int blocksize,
                                   long[] out_window, double[] geot)
  {
    // Same conversion as the byte-array geometry overload: only 2-D windows, truncated MBR, and
    // offsets subtracted before the cell overload adds them back; any other window gives null.
    Blob b = null;

    if ((window != null) && (window.getDimensions() == 2))  
    {
      double[] cell_coord;
      long minx, miny;
      long maxx, maxy;

      cell_coord = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(window, level).getMBR();
      minx = (long)(cell_coord[0]);
      miny = (long)(cell_coord[1]);
      maxx = (long)(cell_coord[2]);
      maxy = (long)(cell_coord[3]);

      if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
      {
        minx = minx - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
        maxx = maxx - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      }
      if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
      {
        miny = miny - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
        maxy = maxy - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      }
   
      b = getReprojectedRasterSubsetBlob(level, minx, miny,  maxx,  maxy, interpolation, srsname,
                                     bitDepth, compr, interleave, quality, blocksize, out_window, geot);
    }

    return b;
  }

  /**
   * Creates a reprojected raster subset for the given cell window and
   * returns it as an oracle.sql.BLOB.
   *
   * @param level Pyramid level (zero based)
   * @param start_x Upper-left x coord.
   * @param start_y Upper-left y coord.
   * @param end_x Bottom x coord.
   * @param end_y Bottom y coord.
   * @param interpolation resampling method
   * @param srsname value passed as the fourth parameter of sdo_geor.reproject
   * @param bitDepth cell depth (1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S, etc)
   * @param compr compression method
   * @param interleave interleaving method
   * @param quality JPEG quality
   * @param blocksize numeric value passed to sdo_geor.reproject
   * @param out_window receives the output window
   * @param geot geotransformation parameters
   * @return subset as a BLOB.
   */
  @Deprecated
  public BLOB getReprojectedRasterSubsetBlob(int level, long start_x, long start_y, long end_x, long end_y,
                                   String interpolation, String srsname,
                                   String bitDepth, String compr,
                                   String interleave,  
                                   int quality, int blocksize, long[] out_window, double[] geot)
  {
    // Thin cast over getReprojectedRasterSubsetBlobJS; a Blob of another class throws
    // ClassCastException.
    return (BLOB)getReprojectedRasterSubsetBlobJS(level, start_x, start_y, end_x, end_y,
                                             interpolation,srsname,
                                             bitDepth, compr,interleave,
                                             quality,blocksize, out_window,geot);
  }

  /**
   * Creates a reprojected raster subset for the given cell window and
   * returns it as a java.sql.Blob.
   *
   * @param level Pyramid level (zero based)
   * @param start_x Upper-left x coord.
   * @param start_y Upper-left y coord.
   * @param end_x Bottom x coord.
   * @param end_y Bottom y coord.
   * @param interpolation resampling method
   * @param srsname value passed as the fourth parameter of sdo_geor.reproject
   * @param bitDepth cell depth (1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S, etc)
   * @param compr compression method
   * @param interleave interleaving method
   * @param quality JPEG quality
   * @param blocksize numeric value passed to sdo_geor.reproject
   * @param out_window receives the output window
   * @param geot geotransformation parameters
   * @return subset as a Blob.
   */
  public Blob getReprojectedRasterSubsetBlobJS(int level, long start_x, long start_y, long end_x, long end_y,
                                   String interpolation, String srsname,
                                   String bitDepth, String compr,
                                   String interleave,  
                                   int quality, int blocksize, long[] out_window,
                                   double[] geot)
  {
    // Runs the same PL/SQL as the byte-array reprojection but returns the temporary LOB itself,
    // which the caller must read and free. The LOB is freed here only when the call fails after
    // the LOB was obtained. With m_dbMajorVersion below 11 no call is made and null is returned.
    long ulY = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
    {
      ulY = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }
    long ulX = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
    {
      ulX = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }
    start_x += ulX;
    end_x += ulX;
    start_y += ulY;
    end_y += ulY;

    InputStream is = null;
    ByteArrayOutputStream bos = null;

    CallableStatement cs = null;
    Blob lb = null;
    Blob raster_blob = null;
        
    Connection conn = m_georaster.getConnection();
    String schemaName = m_georaster.getSchemaName();
    String tabName = m_georaster.getGeoRasterTable();
    String colName = m_georaster.getGeoRasterColumn();
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();

    int bits_per_pixel = 1;

    long tmp_start_x = 0;        
    long tmp_start_y = 0;
    long tmp_end_x = 0;
    long tmp_end_y = 0;

    // A null bitDepth throws NullPointerException to the caller here, before the try block.
    String bit_depth = bitDepth;

    if (bit_depth.equals("1BIT"))
    {
      bits_per_pixel = 1;
    }
    else if (bit_depth.equals("2BIT"))
    {
      bits_per_pixel = 2;
    }
    else if (bit_depth.equals("4BIT"))
    {
      bits_per_pixel = 4;
    }
    else if (bit_depth.equals("8BIT_U"))
    {
      bits_per_pixel = 8;
    }
    else if (bit_depth.equals("8BIT_S"))
    {
      bits_per_pixel = 8;
    }
    else if (bit_depth.equals("16BIT_U"))
    {
      bits_per_pixel = 16;
    }
    else if (bit_depth.equals("16BIT_S"))
    {
      bits_per_pixel = 16;
    }
    else if (bit_depth.equals("32BIT_U"))
    {
      bits_per_pixel = 32;
    }
    else if (bit_depth.equals("32BIT_S"))
    {
      bits_per_pixel = 32;
    }
    else if (bit_depth.equals("32BIT_REAL"))
    {
      bits_per_pixel = 32;
    }
    else if (bit_depth.equals("64BIT_REAL"))
    {
      bits_per_pixel = 64;
    }
    else if (bit_depth.equals("64BIT_COMPLEX"))
    {
      bits_per_pixel = 64;
    }
    else if (bit_depth.equals("128BIT_COMPLEX"))
    {
      bits_per_pixel = 128;
    }

    String options = "";

    // As in the byte-array variant, cellDepth is left out when it matches the stored cell depth
    // ignoring case, and quality is added only for JPEG-B and JPEG-F.
    if(bit_depth.equalsIgnoreCase(m_georaster.getMetadataObject().getRasterInfo().getCellDepth()))
    {
       options = "compression="+compr+",interleaving="+interleave;
    }
    else
    {
       options = "compression="+compr+",cellDepth="+bit_depth+",interleaving="+interleave;
    }

    if (compr != null)
    {
       if (compr.equals("JPEG-B") || compr.equals("JPEG-F"))
        options += ",quality=" + quality;
    }

    // This method does not read the window fields back, but writing them can make a concurrent
    // cell-window getRasterSubset on the same object return null.
    synchronized (this) {
      m_pyramidLevel = level;
      m_startRow = start_x;
      m_startColumn = start_y;
      m_endRow = end_x;
      m_endColumn = end_y;
    }

    try {

      if (m_georaster.m_dbMajorVersion >= 11)
      {
        // Same geot rule as above: null gives ,null, otherwise every value is listed in order.
        String varrayStr = ",null";
        if(geot!= null)
        {
           varrayStr=",sdo_number_array("+geot[0];
           for(int i=1;i<geot.length;i++) varrayStr=varrayStr+","+geot[i];
           varrayStr=varrayStr+")";
        }

        cs = conn.prepareCall(
                      "declare\n"+
                      "  gr sdo_georaster;\n"+
                      "  lb blob;\n"+
                      "  oArea sdo_geometry;\n" +
                      "  oWin sdo_number_array;\n"+
                      "begin\n"+
                      "oWin:=sdo_number_array("+start_x+","+
                                               start_y+","+
                                               end_x+","+
                                               end_y+");\n"+
                      "dbms_lob.createtemporary(lb,true);\n"+
                      "select a." + colName + " into gr from " + schemaName+ "." + tabName + " a where a." + colName + ".rasterid = ? and UPPER(a." + colName + ".rasterdatatable) = ?;\n" + 
                      "sdo_geor.reproject(gr,?, sdo_number_array(" + start_x + "," + start_y + "," + end_x + "," + end_y + "),?,?,?," + blocksize + ",lb," +
                      "oArea,oWin"+
                      varrayStr+");\n" +
                      "?:=lb;\n"+
                      "?:=oWin(1);\n"+
                      "?:=oWin(2);\n"+
                      "?:=oWin(3);\n"+
                      "?:=oWin(4);\n"+
                      "?:=oArea;\n"+
                      "end;\n");

        ((OracleCallableStatement) cs).setNUMBER(1, rid);
        cs.setString(2, rdt);
        cs.setLong(3, level);
        cs.setString(4, srsname);
        cs.setString(5, "resampling="+interpolation);
        cs.setString(6, options);
        cs.registerOutParameter(7, Types.BLOB);
        cs.registerOutParameter(8, Types.NUMERIC);
        cs.registerOutParameter(9, Types.NUMERIC);
        cs.registerOutParameter(10, Types.NUMERIC);
        cs.registerOutParameter(11, Types.NUMERIC);
        cs.registerOutParameter(12, Types.STRUCT,"MDSYS.SDO_GEOMETRY");

        cs.execute();

        lb = cs.getBlob(7);
        tmp_start_x = cs.getLong(8);
        tmp_start_y = cs.getLong(9);
        tmp_end_x = cs.getLong(10);
        tmp_end_y = cs.getLong(11);
        m_outArea = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cs.getObject(12)));

        if(out_window!=null && out_window.length>=4)
        {
           out_window[0]=tmp_start_x;
           out_window[1]=tmp_start_y;
           out_window[2]=tmp_end_x;
           out_window[3]=tmp_end_y;
        }

        // raster_blob is assigned last, so a non-null value in finally means every step succeeded
        // and the LOB must stay alive for the caller.
        raster_blob = lb;
      }
    }
    catch (Exception ex1)
    {
        raster_blob = null;
    }
    finally {
        try {
            is.close();
            bos.close();
        }
        catch (Exception e) 
        { 
            if (JGeoRaster.m_debug) e.printStackTrace(); 
        }

        // the blob is only released when it is not handed back to the caller
        try {
            if (raster_blob == null) lb.free();
        }
        catch (Exception e) {}

        try {
            // If closing the statement throws, including when cs is null below version 11, finally
            // returns null in place of raster_blob.
            cs.close();
        }
        catch (Exception e) { return null; }
    }

    return raster_blob;
  }

  /**
   * Returns null for a null or non-2-D window; otherwise the truncated, offset-adjusted MBR is
   * passed on with dimension_size_x and the other arguments.
   */
  public byte[] getRasterSubset(int level, JGeometry window, String interpolation,
                                int dimension_size_x, String bitDepth, String compr, String interleave,
                                int quality, long[] out_window, double[] geot)
  {
    byte[] b = null;

    if ((window != null) && (window.getDimensions() == 2))  
    {
      double[] cell_coord;
      long minx, miny;
      long maxx, maxy;
      // convert the window MBR to cell coordinates
      cell_coord = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(window, level).getMBR();
     
      minx = (long)(cell_coord[0]);
      miny = (long)(cell_coord[1]);
      maxx = (long)(cell_coord[2]);
      maxy = (long)(cell_coord[3]);

      // translate the MBR by the upper-left coordinates
      if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
      {
        minx = minx - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
        maxx = maxx - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      }
      if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
      {
        miny = miny - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
        maxy = maxy - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      }

      b = getRasterSubset(level, minx, miny, maxx, maxy, interpolation,
                          dimension_size_x, bitDepth, compr, interleave, quality,
                          out_window, geot);
    }

    return b;
  }

  /**
   * Fetches subset bytes through sdo_geor.getRasterSubset in one of three PL/SQL forms chosen by
   * m_dbMajorVersion and m_dbMinorVersion. It then fills out_window and copies the LOB while
   * checking that no newer request has replaced this one. Failures inside the try block give null.
   * A null bitDepth or compr throws NullPointerException to the caller, since both are used before
   * the try block.
   */
  public byte[] getRasterSubset(int level, 
                                long start_x, long start_y, long end_x, long end_y, 
                                String interpolation, int dimension_size_x,
                                String bitDepth, String compr, String interleave,
                                int quality, long[] out_window, double[] geot)
  {
    long ulY = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
    {
      ulY = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }
    long ulX = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
    {
      ulX = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }
    start_x += ulX;
    end_x += ulX;
    start_y += ulY;
    end_y += ulY;

    InputStream is = null;
    ByteArrayOutputStream bos = null;

    CallableStatement cs = null;
    Blob lb = null;
    byte[] rasterByteStream = null;
    Connection conn = m_georaster.getConnection();
    String schemaName = m_georaster.getSchemaName();
    String tabName = m_georaster.getGeoRasterTable();
    String colName = m_georaster.getGeoRasterColumn();
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();

    int bits_per_pixel = 1;
    long total_bytes_to_read = 0;

    String bit_depth = bitDepth;

    if (bit_depth.equals("1BIT"))
    {
      bits_per_pixel = 1;
    }
    else if (bit_depth.equals("2BIT"))
    {
      bits_per_pixel = 2;
    }
    else if (bit_depth.equals("4BIT"))
    {
      bits_per_pixel = 4;
    }
    else if (bit_depth.equals("8BIT_U"))
    {
      bits_per_pixel = 8;
    }
    else if (bit_depth.equals("8BIT_S"))
    {
      bits_per_pixel = 8;
    }
    else if (bit_depth.equals("16BIT_U"))
    {
      bits_per_pixel = 16;
    }
    else if (bit_depth.equals("16BIT_S"))
    {
      bits_per_pixel = 16;
    }
    else if (bit_depth.equals("32BIT_U"))
    {
      bits_per_pixel = 32;
    }
    else if (bit_depth.equals("32BIT_S"))
    {
      bits_per_pixel = 32;
    }
    else if (bit_depth.equals("32BIT_REAL"))
    {
      bits_per_pixel = 32;
    }
    else if (bit_depth.equals("64BIT_REAL"))
    {
      bits_per_pixel = 64;
    }
    else if (bit_depth.equals("64BIT_COMPLEX"))
    {
      bits_per_pixel = 64;
    }
    else if (bit_depth.equals("128BIT_COMPLEX"))
    {
      bits_per_pixel = 128;
    }

    String options = "";

    if(bit_depth.equalsIgnoreCase(m_georaster.getMetadataObject().getRasterInfo().getCellDepth()))
    {
       options = "compression="+compr+",interleaving="+interleave;
    }
    else
    {
       options = "compression="+compr+",cellDepth="+bit_depth+",interleaving="+interleave;
    }

    if (compr.equals("JPEG-B") || compr.equals("JPEG-F"))
      options += ",quality=" + quality;

    options.replaceAll("'","");

    synchronized (this) {
      m_pyramidLevel = level;
      m_startRow = start_x;
      m_startColumn = start_y;
      m_endRow = end_x;
      m_endColumn = end_y;
    }
    // The request is kept because start_x and its peers are overwritten by the database's window
    // below, while the cancellation check must compare with the values stored in the shared
    // fields.
    long sent_start_x = start_x, sent_start_y = start_y, sent_end_x = end_x, sent_end_y = end_y;
   
    try {
      String callStr;
      if (m_georaster.m_dbMajorVersion >= 11)
      {
        // geot handling matches the reprojection methods: null gives ,null and {2.0, 3.0} gives
        // ,sdo_number_array(2.0,3.0).
        String varrayStr = ",null";
        if(geot!= null)
        {
           varrayStr=",sdo_number_array("+geot[0];
           for(int i=1;i<geot.length;i++) varrayStr=varrayStr+","+geot[i];
           varrayStr=varrayStr+")";
        }

        // Newest form: oWin starts as the requested window, and getRasterSubset fills lb and oWin
        // using options and geot. Binds: 1 rid, 2 rdt (equal to the UPPER() side only when already
        // upper case), 3 level, 4 interpolation, 5 options, 6 LOB, 7 to 10 the returned window.
        callStr = "declare\n"+
                  "  gr sdo_georaster;\n"+
                  "  lb blob;\n"+
                  "  oWin sdo_number_array;\n"+
                  "begin\n"+
                  "oWin:=sdo_number_array("+start_x+","+
                                           start_y+","+
                                           end_x+","+
                                           end_y+");\n"+
                  "dbms_lob.createtemporary(lb,true);\n"+
                  "select a." + colName + " into gr from " + schemaName+ "." + tabName + " a where a." + colName + ".rasterid = ? and UPPER(a." + colName + ".rasterdatatable) = ?;\n" +  
                  "sdo_geor.getRasterSubset(gr,?, sdo_number_array(" + start_x + "," + start_y + "," + end_x + "," + end_y + "),?," +
                  "lb,oWin,?"+
                  varrayStr+");\n" +
                  "?:=lb;\n"+
                  "?:=oWin(1);\n"+
                  "?:=oWin(2);\n"+
                  "?:=oWin(3);\n"+
                  "?:=oWin(4);\n"+
                  "end;\n";
      }
      else if (m_georaster.m_dbMinorVersion >= 2)
      {
        // Middle form for m_dbMajorVersion below 11 and m_dbMinorVersion at least 2: options are
        // passed but no window comes back and geot is not used; the LOB is bind 6.
        callStr = "declare\n"+
                  "gr sdo_georaster;\n"+
                  "lb blob;\n"+
                  "begin\n"+
                  "dbms_lob.createtemporary(lb,true);\n"+
                  "select a." + colName + " into gr from " + schemaName+ "." + tabName + " a where a." + colName + ".rasterid = ? and UPPER(a." + colName + ".rasterdatatable) = ?;\n" +  
                  "sdo_geor.getRasterSubset(gr,?, sdo_number_array(" + start_x + "," + start_y + "," + end_x + "," + end_y + "),?, lb ,?);\n"+
                  "?:=lb;\n"+
                  "end;\n";
      }
      else
      {
        // Oldest form: neither options nor geot, so bind 5 is the LOB and no window is returned.
        callStr = "declare\n"+
                  "gr sdo_georaster;\n"+
                  "lb blob;\n"+
                  "begin\n"+
                  "dbms_lob.createtemporary(lb,true);\n"+
                  "select a." + colName + " into gr from " + schemaName+ "." + tabName + " a where a." + colName + ".rasterid = ? and UPPER(a." + colName + ".rasterdatatable) = ?;\n" +  
                  "sdo_geor.getRasterSubset(gr,?, sdo_number_array(" + start_x + "," + start_y + "," + end_x + "," + end_y + "),?, lb);\n"+
                  "?:=lb;\n"+
                  "end;\n";
      }

      cs = conn.prepareCall(callStr);
      ((OracleCallableStatement) cs).setNUMBER(1, rid);
      cs.setString(2, rdt);
      cs.setLong(3, level);
      // interpolation is passed as given, unlike the reprojection methods, which prefix it with
      // resampling=.
      cs.setString(4, interpolation);
      // This test matches exactly the oldest form, so bind 5 is the LOB there and the options
      // string in the other two forms.
      if (m_georaster.m_dbMajorVersion < 11 && m_georaster.m_dbMinorVersion < 2)
      {
        cs.registerOutParameter(5, Types.BLOB);
      }
      else
      {
        cs.setString(5, options);
        cs.registerOutParameter(6, Types.BLOB);
      }
      if (m_georaster.m_dbMajorVersion >= 11)
      {
        cs.registerOutParameter(7, Types.NUMERIC);
        cs.registerOutParameter(8, Types.NUMERIC);
        cs.registerOutParameter(9, Types.NUMERIC);
        cs.registerOutParameter(10, Types.NUMERIC);
      }

      cs.execute();

      // Same split as the binds: the LOB sits at position 5 only in the oldest form.
      if (m_georaster.m_dbMajorVersion < 11 && m_georaster.m_dbMinorVersion < 2)
        lb = cs.getBlob(5);
      else
        lb = cs.getBlob(6);

      if(m_georaster.m_dbMajorVersion >= 11)
      {
        // The database's window replaces the request in start_x and its peers.
        start_x = cs.getLong(7);
        start_y = cs.getLong(8);
        end_x = cs.getLong(9);
        end_y = cs.getLong(10);
      }

      // Newer databases with an array of at least four entries get the returned window as it is.
      // Every other case computes the window here: offsets are removed and the ends clamped to the
      // level's size. This includes m_dbMajorVersion 11 or later with a null or short out_window,
      // where the writes below then throw and the catch makes the result null.
      if(m_georaster.m_dbMajorVersion >= 11 && out_window!=null && out_window.length>=4)
      {
        out_window[0]=start_x;
        out_window[1]=start_y;
        out_window[2]=end_x;
        out_window[3]=end_y;
      }
      else {
        start_x -= ulX;
        end_x -= ulX;
        start_y -= ulY;
        end_y -= ulY;

        long dhMaxX=0;
        long dhMaxY=0;
        if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0) != null)
        {
           dhMaxX = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
        }
        if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1) != null)
        {
           dhMaxY = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
        }

        // Level n divides each dimension by 2^n: a dimension size of 1000 at level 2 gives 1000/4
        // = 250 cells, so an end of 300 is clamped to 249, and starts below zero become zero.
        // Dimension 0 bounds x and dimension 1 bounds y; a missing size counts as 0 and clamps the
        // end to -1.
        int decimationFactor = (int)Math.pow(2.0,level);
         
        if(start_x<0)              start_x=0;
        if(end_x>dhMaxX/decimationFactor-1)  end_x=dhMaxX/decimationFactor-1;
        if(start_y<0)              start_y=0;
        if(end_y>dhMaxY/decimationFactor-1)  end_y=dhMaxY/decimationFactor-1;

        out_window[0]=start_x;
        out_window[1]=start_y;
        out_window[2]=end_x;
        out_window[3]=end_y;
      }

      // A null LOB skips the copy and the method returns null.
      if(lb!=null)
      {
        is = lb.getBinaryStream();

        // expected size in bytes, rounding partial bytes up
        total_bytes_to_read =
                  (((1 + end_x - start_x) *
                    (1 + end_y - start_y) * dimension_size_x * bits_per_pixel) + 7 ) / 8;

        bos = new ByteArrayOutputStream();
        int nRead = CHUNKSIZE;
        byte[] b = new byte[CHUNKSIZE];

        while(nRead > 0)
        {
          // give up when another request has replaced this one meanwhile
          if(level != m_pyramidLevel ||
             sent_start_x != m_startRow ||
             sent_start_y != m_startColumn ||
             sent_end_x != m_endRow ||
             sent_end_y != m_endColumn)
          {
            // Returning here still runs finally, which closes the stream, frees the temporary LOB
            // and closes the statement.
            return null;
          }

          // Each pass reads up to CHUNKSIZE bytes, and the check above runs before every pass, so
          // a newer request stops this one within one chunk.
          nRead = is.read(b, 0, b.length);
          if(nRead > 0)
            bos.write(b, 0, nRead);
        }
        rasterByteStream = bos.toByteArray();
      }
    }
    catch (Exception e) {
        // Any failure, from a rejected window to a SQL error, becomes null without logging.
        rasterByteStream = null;
    }	
    finally {
        try {
            is.close();
            bos.close();
        }
        catch (Exception e) { if (JGeoRaster.m_debug) e.printStackTrace(); }
        try {
            // The temporary LOB is freed in every outcome that obtained it; the copied bytes stay
            // in rasterByteStream.
            lb.free();
        }
        catch (Exception e) { if (JGeoRaster.m_debug) e.printStackTrace(); }
        try {
            cs.close();
        }
        catch (Exception e) {
            // A close failure, including the NullPointerException when no statement was prepared,
            // replaces the result with null.
            return null; 
        }
    }
    
    return rasterByteStream;
  }

  /**
   * Creates a raster subset for the given cell window and returns it as an
   * oracle.sql.BLOB.
   *
   * @param pyramid pyramid level of interest (zero based)
   * @param x1 upper-left x coordinate.
   * @param y1 upper-left y coordinate.
   * @param x2 bottom-right x coordinate.
   * @param y2 bottom-right y coordinate.
   * @param interpolation value passed as the fourth parameter of sdo_geor.getRasterSubset
   * @param bitDepth cell depth (1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S, etc)
   * @param compr compression method
   * @param interleaving interleaving method (BIP, BSQ, BIL)
   * @param quality used by JPEG compression method (1~100)
   * @param outWindow receives the output window
   * @param geot geotransformation parameters
   * @return subset as a BLOB.
  */
  @Deprecated
  public BLOB getRasterSubsetBlob(int pyramid, long x1, long y1,
                                  long x2, long y2, String interpolation,
                                  String bitDepth, String compr,
                                  String interleaving, int quality,
                                  long[] outWindow, double[] geot)
  {
     // Casts the result of getRasterSubsetBlobJS; a Blob of another class throws
     // ClassCastException.
     return (BLOB)getRasterSubsetBlobJS(pyramid, x1, y1, x2, y2,
                                       interpolation, bitDepth, compr,
                                       interleaving, quality,
                                       outWindow, geot);
  }

  /**
   * Creates a raster subset for the given cell window and returns it as a
   * java.sql.Blob.
   *
   * @param pyramid pyramid level of interest (zero based)
   * @param x1 upper-left x coordinate.
   * @param y1 upper-left y coordinate.
   * @param x2 bottom-right x coordinate.
   * @param y2 bottom-right y coordinate.
   * @param interpolation value passed as the fourth parameter of sdo_geor.getRasterSubset
   * @param bitDepth cell depth (1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S, etc)
   * @param compr compression method
   * @param interleaving interleaving method (BIP, BSQ, BIL)
   * @param quality used by JPEG compression method (1~100)
   * @param outWindow receives the output window
   * @param geot geotransformation parameters
   * @return subset as a Blob.
  */
  public Blob getRasterSubsetBlobJS(int pyramid, long x1, long y1,
                                  long x2, long y2, String interpolation,
                                  String bitDepth, String compr,
                                  String interleaving, int quality,
                                  long[] outWindow, double[] geot)
  {
    // Returns the temporary LOB filled by sdo_geor.getRasterSubset, which the caller must read and
    // free, or null after freeing it on failure. Unlike the byte-array variant it does not record
    // the window in the shared fields and always names cellDepth in options. It has two PL/SQL
    // forms, both passing options, chosen by m_dbMajorVersion alone.
    long ulY = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
    {
      ulY = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }
    long ulX = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
    {
      ulX = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }
    x1 += ulX;
    x2 += ulX;
    y1 += ulY;
    y2 += ulY;

    CallableStatement cs = null;
    Blob lb = null;
    Connection conn = m_georaster.getConnection();
    String schemaName = m_georaster.getSchemaName();
    String tabName = m_georaster.getGeoRasterTable();
    String colName = m_georaster.getGeoRasterColumn();
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();

    // compr, bitDepth and interleaving go in verbatim, and a null compr prints as compression=null
    // and adds no quality. Example: JPEG-B, 8BIT_U, BSQ and quality 90 give
    // compression=JPEG-B,cellDepth=8BIT_U,interleaving=BSQ,quality=90.
    String options = "compression="+compr + 
          ",cellDepth="+bitDepth + 
          ",interleaving="+interleaving;

    if (compr != null && (compr.equals("JPEG-B") || compr.equals("JPEG-F")))
      options += ",quality=" + quality;

    try {
      String callStr;
      if (m_georaster.m_dbMajorVersion >= 11)
      {
        // Here an absent geot adds no argument at all rather than ,null, so the call ends after
        // the options bind.
        String varrayStr = "";
        if(geot!= null)
        {
           varrayStr=",sdo_number_array("+geot[0];
           for(int i=1;i<geot.length;i++) varrayStr=varrayStr+","+geot[i];
           varrayStr=varrayStr+")";
        }

        callStr = "declare\n"+
                  "  gr sdo_georaster;\n"+
                  "  lb blob;\n"+
                  "  oWin sdo_number_array;\n"+
                  "begin\n"+
                  "oWin:=sdo_number_array("+x1+","+
                                           y1+","+
                                           x2+","+
                                           y2+");\n"+
                  "dbms_lob.createtemporary(lb,true);\n"+
                  "select a." + colName + " into gr from " + schemaName+ "." + tabName + " a where a." + colName + ".rasterid = ? and UPPER(a." + colName + ".rasterdatatable) = ?;\n" +  
                  "sdo_geor.getRasterSubset(gr,?, sdo_number_array(" + x1 + "," + y1 + "," + x2 + "," + y2 + "),?," +
                  "lb,oWin,?"+
                  varrayStr+");\n" +
                  "?:=lb;\n"+
                  "?:=oWin(1);\n"+
                  "?:=oWin(2);\n"+
                  "?:=oWin(3);\n"+
                  "?:=oWin(4);\n"+
                  "end;\n";
      }
      else
      {
        callStr = "declare\n"+
                  "gr sdo_georaster;\n"+
                  "lb blob;\n"+
                  "begin\n"+
                  "dbms_lob.createtemporary(lb,true);\n"+
                  "select a." + colName + " into gr from " + schemaName+ "." + tabName + " a where a." + colName + ".rasterid = ? and UPPER(a." + colName + ".rasterdatatable) = ?;\n" +  
                  "sdo_geor.getRasterSubset(gr,?,sdo_number_array(" + x1 + "," + y1 + "," + x2 + "," + y2 + "),?,lb,?);\n"+
                  "?:=lb;\n"+
                  "end;\n";
      }

      // Both forms share the bind order 1 rid, 2 rdt, 3 pyramid, 4 interpolation, 5 options, 6
      // LOB; the newer form adds the window at 7 to 10.
      cs = conn.prepareCall(callStr);
      ((OracleCallableStatement) cs).setNUMBER(1, rid);
      cs.setString(2, rdt);
      cs.setLong(3, pyramid);
      cs.setString(4, interpolation);
      cs.setString(5, options);
      cs.registerOutParameter(6, Types.BLOB);
      if (m_georaster.m_dbMajorVersion >= 11)
      {
        cs.registerOutParameter(7, Types.NUMERIC);
        cs.registerOutParameter(8, Types.NUMERIC);
        cs.registerOutParameter(9, Types.NUMERIC);
        cs.registerOutParameter(10, Types.NUMERIC);
      }

      cs.execute();

      lb = cs.getBlob(6);

      // Only the newer form with an array of at least four entries reports the database's window
      // directly. Otherwise the request minus the offsets is clamped to the level's size as in
      // getRasterSubset; a null outWindow then throws and the result becomes null after the LOB is
      // freed.
      if(m_georaster.m_dbMajorVersion >= 11 && outWindow!=null && outWindow.length>=4)
      {
        outWindow[0]=cs.getLong(7);
        outWindow[1]=cs.getLong(8);
        outWindow[2]=cs.getLong(9);
        outWindow[3]=cs.getLong(10);
      }
      else {
        long start_x = x1 - ulX;
        long end_x = x2 - ulX;
        long start_y = y1 - ulY;
        long end_y = y2 - ulY;

        long dhMaxX=0;
        long dhMaxY=0;
        if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0) != null)
        {
           dhMaxX = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
        }
        if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1) != null)
        {
           dhMaxY = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
        }

        // 2^pyramid divides the full dimension sizes: with 4096 columns at pyramid 3, x ends are
        // clamped to 4096/8 - 1 = 511.
        int decimationFactor = (int)Math.pow(2.0,pyramid);

        if(start_x<0)              start_x=0;
        if(end_x>dhMaxX/decimationFactor-1)  end_x=dhMaxX/decimationFactor-1;
        if(start_y<0)              start_y=0;
        if(end_y>dhMaxY/decimationFactor-1)  end_y=dhMaxY/decimationFactor-1;

        outWindow[0]=start_x;
        outWindow[1]=start_y;
        outWindow[2]=end_x;
        outWindow[3]=end_y;
      }
    }
    catch (Exception ex1)
    {
        // Any failure returns null without reporting the exception, and frees the temporary LOB.
        try { if (lb != null) lb.free(); } catch (Exception e) {}
        lb = null;
    }
    finally {
        // A null cs, left by a failed prepareCall, throws here and is ignored.
        try {
            cs.close();
        }
        catch (Exception e) {}
    }
    
    return lb;
  }

  /**
   * Creates a raster subset for the given window geometry and returns it as
   * an oracle.sql.BLOB.
   *
   * @param level pyramid level of interest (zero based)
   * @param window window geometry
   * @param interpolation value passed as the fourth parameter of sdo_geor.getRasterSubset
   * @param bitDepth cell depth (1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S, etc)
   * @param compr compression method
   * @param interleaving interleaving method (BIP, BSQ, BIL)
   * @param quality used by JPEG compression method (1~100)
   * @param outWindow receives the output window
   * @param geot geotransformation parameters
   * @return subset as a BLOB.
  */
  @Deprecated
  BLOB getRasterSubsetBlob(int level, JGeometry window, String interpolation, 
                            String bitDepth, String compr,
                            String interleaving, int quality, 
                            long[] outWindow, double[] geot)
  {
    // Casts the result of the geometry getRasterSubsetBlobJS; null passes through.
    return (BLOB)getRasterSubsetBlobJS(level, window, interpolation, 
                            bitDepth, compr,
                            interleaving, quality, 
                            outWindow, geot);
  }

  /**
   * 2-D windows become a truncated, offset-adjusted cell MBR for the cell-window overload; a null
   * or other window gives null.
   */
  public Blob getRasterSubsetBlobJS(int level, JGeometry window, String interpolation, 
                            String bitDepth, String compr,
                            String interleaving, int quality, 
                            long[] outWindow, double[] geot)
  {
    if ((window != null) && (window.getDimensions() == 2))
    {
      double[] cell_coord;
      long minx, miny;
      long maxx, maxy;
      cell_coord = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(window, level).getMBR();
      minx = (long)(cell_coord[0]);
      miny = (long)(cell_coord[1]);
      maxx = (long)(cell_coord[2]);
      maxy = (long)(cell_coord[3]);

      if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
      {
        minx = minx - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
        maxx = maxx - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      }
      if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
      {
        miny = miny - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
        maxy = maxy - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      }

      return getRasterSubsetBlobJS(level, minx, miny, maxx, maxy, interpolation, bitDepth, compr,
                                   interleaving, quality, outWindow, geot);
    }
    return null;
  }

  /**
   * Passes the window geometry itself to sdo_geor.getRasterSubset instead of a cell MBR, so no
   * offsets or truncation apply; the result is the caller's temporary LOB, or null on failure. A
   * null strict throws NullPointerException before the try block. Binds: 1 rid, 2 rdt, 3 geometry,
   * 4 level, 5 interpolation, 6 options, 7 strict, 8 LOB; geot is written into the text, as null
   * when absent.
   */
  public Blob getRasterSubset(int level, JGeometry window, String interpolation,
                              String options, double[] geot, String strict) 
  {
    if ((window != null) && (window.getDimensions() == 2))
    {
      CallableStatement cs = null;
      Blob returnRaster = null;
      Connection conn = m_georaster.getConnection();
      String schemaName = m_georaster.getSchemaName();
      String tabName = m_georaster.getGeoRasterTable();
      String colName = m_georaster.getGeoRasterColumn();
      NUMBER rid = m_georaster.getRasterID();
      String rdt = m_georaster.getRasterDataTable();

      // Only FALSE in any letter case passes FALSE; any other text, such as no or 0, passes TRUE.
      String strictTemp = "TRUE";
      if(strict.equalsIgnoreCase("FALSE")) strictTemp = "FALSE";

      try {
        String geotArr="null";
        if(geot!=null) {
          geotArr="sdo_number_array("+geot[0];
          for(int i=1;i<geot.length;i++) geotArr=geotArr+","+geot[i];
          geotArr=geotArr+")";
        }

        cs = conn.prepareCall(
                         "declare\n"+
                         "  gr sdo_georaster;\n"+
                         "  lb blob;\n"+
                         "  oWin sdo_geometry;\n"+
                         "begin\n"+
                         "dbms_lob.createtemporary(lb,true);\n"+
                         "select a." + colName + " into gr from " + schemaName + "." + tabName + " a where a." + colName + ".rasterid = ? and UPPER(a." + colName + ".rasterdatatable) = ?;\n" +  
                         "oWin:=?;\n"+
                         "sdo_geor.getRasterSubset(gr,?,oWin,?,lb,?," + geotArr + ",?);\n"+
                         "?:=lb;\n"+
                         "end;\n");

        ((OracleCallableStatement) cs).setNUMBER(1, rid);
        cs.setString(2, rdt);
        // JGeometry.store converts the window into a database object on this connection for the
        // oWin:=? assignment.
        cs.setObject(3, JGeometry.store(window, conn));
        cs.setLong(4, level);
        cs.setString(5, interpolation);
        cs.setString(6, options);
        cs.setString(7, strictTemp);
        cs.registerOutParameter(8, Types.BLOB);

        cs.execute();

        returnRaster = cs.getBlob(8);
      }
      catch (Exception ex1)
      {
         // Any failure gives null without logging.
         returnRaster = null;
      }
      finally {
        try {
            cs.close();
        }
        catch (Exception e) {}
      }

      return returnRaster;
    }
    return null;
  }

  /**
   * Creates a raster subset for the given window geometry and returns it as
   * a java.sql.Blob.
   *
   * @param level pyramid level of interest (zero based)
   * @param window window geometry
   * @param interpolation value passed as the fourth parameter of sdo_geor.getRasterSubset
   * @param outWindow receives the output window
   * @param options storage options
   * @param geot geotransformation parameters
   * @param strict "FALSE" to pass FALSE, anything else passes TRUE
   * @return subset as a Blob.
  */
  public Blob getRasterSubset(int level, JGeometry window, String interpolation,
                              long[] outWindow, String options, double[] geot, String strict)
  {
    // Same call as the overload above with an extra outWin collection, whose four values come back
    // in binds 9 to 12 and are copied only when outWindow has at least four entries.
    if ((window != null) && (window.getDimensions() == 2))
    {
      CallableStatement cs = null;
      Blob returnRaster = null;
      Connection conn = m_georaster.getConnection();
      String schemaName = m_georaster.getSchemaName();
      String tabName = m_georaster.getGeoRasterTable();
      String colName = m_georaster.getGeoRasterColumn();
      NUMBER rid = m_georaster.getRasterID();
      String rdt = m_georaster.getRasterDataTable();

      String strictTemp = "TRUE";
      // Same strict rule: only FALSE in any letter case maps to FALSE.
      if(strict.equalsIgnoreCase("FALSE")) strictTemp = "FALSE";

      try {
        String geotArr="null";
        if(geot!=null) {
          geotArr="sdo_number_array("+geot[0];
          for(int i=1;i<geot.length;i++) geotArr=geotArr+","+geot[i];
          geotArr=geotArr+")";
        }

        cs = conn.prepareCall(
                      "declare\n"+
                      "  gr sdo_georaster;\n"+
                      "  lb blob;\n"+
                      "  oWin sdo_geometry;\n"+
                      "  outWin sdo_number_array;\n"+
                      "begin\n"+
                      "dbms_lob.createtemporary(lb,true);\n"+
                      "select a." + colName + " into gr from " + schemaName + "." + tabName + " a where a." + colName + ".rasterid = ? and UPPER(a." + colName + ".rasterdatatable) = ?;\n" +  
                      "oWin:=?;\n"+
                      "sdo_geor.getRasterSubset(gr,?,oWin,?,lb,outWin,?," + geotArr + ",?);\n"+
                      "?:=lb;\n"+
                      "?:=outWin(1);\n"+
                      "?:=outWin(2);\n"+
                      "?:=outWin(3);\n"+
                      "?:=outWin(4);\n"+
                      "end;\n");

        ((OracleCallableStatement) cs).setNUMBER(1, rid);
        cs.setString(2, rdt);
        cs.setObject(3, JGeometry.store(window, conn));
        cs.setLong(4, level);
        cs.setString(5, interpolation);
        cs.setString(6, options);
        cs.setString(7, strictTemp);
        cs.registerOutParameter(8, Types.BLOB);
        cs.registerOutParameter(9, Types.NUMERIC);
        cs.registerOutParameter(10, Types.NUMERIC);
        cs.registerOutParameter(11, Types.NUMERIC);
        cs.registerOutParameter(12, Types.NUMERIC);
        cs.execute();

        returnRaster = cs.getBlob(8);
        long start_x = cs.getLong(9);
        long start_y = cs.getLong(10);
        long end_x = cs.getLong(11);
        long end_y = cs.getLong(12);
        if(outWindow!=null && outWindow.length>=4)
        {
          outWindow[0]=start_x;
          outWindow[1]=start_y;
          outWindow[2]=end_x;
          outWindow[3]=end_y;
        }
      }
      catch (Exception ex1) { 
        returnRaster = null;
      }
      finally 
      {
        try
        {
            cs.close();
        }
        catch (Exception e) {}
      }

      return returnRaster;
    }
    return null;
  }

  /**
   * Creates a bitmap mask subset for the given window geometry and returns it
   * as an oracle.sql.BLOB.
   *
   * @param level pyramid level of interest (zero based)
   * @param window window geometry
   * @param maskNumber bitmap mask band number
   * @param bitDepth cell depth (1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S, etc)
   * @param compr compression method
   * @param out_window receives the output window
   * @return subset as a BLOB.
   */
  @Deprecated
  BLOB getBitmapMaskSubsetBlob(int level, JGeometry window, int maskNumber,
                            String bitDepth, String compr, long[] out_window)
  {
      // Casts the result of the geometry getBitmapMaskSubsetBlobJS; null passes through.
      return (BLOB)getBitmapMaskSubsetBlobJS(level, window, maskNumber, bitDepth, compr, out_window);
  }

  /**
   * Creates a bitmap mask subset for the given window geometry and returns it
   * as a java.sql.Blob.
   *
   * @param level pyramid level of interest (zero based)
   * @param window window geometry
   * @param maskNumber bitmap mask band number
   * @param bitDepth cell depth (1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S, etc)
   * @param compr compression method
   * @param out_window receives the output window
   * @return subset as a Blob.
   */
  public Blob getBitmapMaskSubsetBlobJS(int level, JGeometry window, int maskNumber,
                            String bitDepth, String compr, long[] out_window)
  {
    // Returns null for a null or non-2-D window; otherwise the truncated, offset-adjusted MBR goes
    // to the cell-window overload, with maskNumber, bitDepth and compr passed through.
    if ((window != null) && (window.getDimensions() == 2))
    {
      double[] cell_coord;
      long minx, miny;
      long maxx, maxy;
      // convert the window MBR to cell coordinates
      cell_coord = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(window, level).getMBR();
      minx = (long)(cell_coord[0]);
      miny = (long)(cell_coord[1]);
      maxx = (long)(cell_coord[2]);
      maxy = (long)(cell_coord[3]);

      if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
      {
        minx = minx - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
        maxx = maxx - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      }
      if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
      {
        miny = miny - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
        maxy = maxy - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      }

      return getBitmapMaskSubsetBlobJS(level, minx, miny, maxx, maxy, maskNumber, bitDepth, compr, out_window);
    }
    return null;
  }

  /**
   * Creates a bitmap mask subset for the given cell window and returns it as
   * an oracle.sql.BLOB.
   *
   * @param level pyramid level of interest (zero based)
   * @param start_x the upper-left x coordinate.
   * @param start_y the upper-left y coordinate.
   * @param end_x the bottom-right x coordinate.
   * @param end_y the bottom-right y coordinate.
   * @param maskNumber bitmap mask band number
   * @param bitDepth cell depth (1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S, etc)
   * @param compr compression method
   * @param out_window receives the output window
   * @return subset as a BLOB.
   */
  @Deprecated
  public BLOB getBitmapMaskSubsetBlob(int level, long start_x, long start_y, long end_x, long end_y, int maskNumber,
                            String bitDepth, String compr, long[] out_window)
  {
      // Casts the result of the cell-window getBitmapMaskSubsetBlobJS; a Blob of another class
      // throws ClassCastException.
      return (BLOB)getBitmapMaskSubsetBlobJS(level, start_x, start_y, end_x, end_y, maskNumber, bitDepth, compr, out_window);
  }

  /**
   * Creates a bitmap mask subset for the given cell window and returns it as
   * a java.sql.Blob.
   *
   * @param level pyramid level of interest (zero based)
   * @param start_x the upper-left x coordinate.
   * @param start_y the upper-left y coordinate.
   * @param end_x the bottom-right x coordinate.
   * @param end_y the bottom-right y coordinate.
   * @param maskNumber bitmap mask band number
   * @param bitDepth cell depth (1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S, etc)
   * @param compr compression method
   * @param out_window receives the output window
   * @return subset as a Blob.
   */
  public Blob getBitmapMaskSubsetBlobJS(int level, long start_x, long start_y, long end_x, long end_y, int maskNumber,
                            String bitDepth, String compr, long[] out_window)
  {
    // Fetches a bitmap mask subset as a temporary LOB that becomes the caller's, or null after
    // freeing it on failure. options carry compression and cellDepth only, with no interleaving or
    // quality. Binds: 1 rid, 2 trimmed rdt, 3 maskNumber, 4 level, 5 options, 6 LOB, and with
    // m_dbMajorVersion 11 or later 7 to 10 the returned window.
    long ulY = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
    {
      ulY = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }
    long ulX = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
    {
      ulX = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }
    start_x += ulX;
    end_x += ulX;
    start_y += ulY;
    end_y += ulY;

    CallableStatement cs = null;
    Blob returnRaster = null;
    Connection conn = m_georaster.getConnection();
    String schemaName = m_georaster.getSchemaName();
    String tabName = m_georaster.getGeoRasterTable();
    String colName = m_georaster.getGeoRasterColumn();
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();

    String options = "compression="+compr + 
          ",cellDepth="+bitDepth; 

    options.replaceAll("'","");

    try {
      if (m_georaster.m_dbMajorVersion >= 11)
      {
        cs = conn.prepareCall(
                      "declare\n"+
                      "  gr sdo_georaster;\n"+
                      "  lb blob;\n"+
                      "  oWin sdo_number_array;\n"+
                      "begin\n"+
                      "dbms_lob.createtemporary(lb,true);\n"+
                      "select a." + colName + " into gr from " + schemaName+ "." + tabName + " a where a." + colName + ".rasterid = ? and UPPER(a." + colName + ".rasterdatatable) = ?;\n" +  
                      "sdo_geor.getBitmapMaskSubset(gr,?, ?, sdo_number_array(" + start_x + "," + start_y + "," + end_x + "," + end_y + "),lb,oWin, ?);\n" +
                      "?:=lb;\n"+
                      "?:=oWin(1);\n"+
                      "?:=oWin(2);\n"+
                      "?:=oWin(3);\n"+
                      "?:=oWin(4);\n"+
                      "end;\n");
      }
      else
      {
        cs = conn.prepareCall(
                      "declare\n"+
                      "gr sdo_georaster;\n"+
                      "lb blob;\n"+
                      "begin\n"+
                      "dbms_lob.createtemporary(lb,true);\n"+
                      "select a." + colName + " into gr from " + schemaName+ "." + tabName + " a where a." + colName + ".rasterid = ? and UPPER(a." + colName + ".rasterdatatable) = ?;\n" +  
                      "sdo_geor.getBitmapMaskSubset(gr,?, ?, sdo_number_array(" + start_x + "," + start_y + "," + end_x + "," + end_y + "),lb , ?);\n"+
                      "?:=lb;\n"+
                      "end;\n");
      }

      ((OracleCallableStatement) cs).setNUMBER(1, rid);
      // rdt is trimmed of surrounding spaces but not upper-cased, so the UPPER() comparison
      // matches only an upper-case name.
      cs.setString(2, rdt.trim());  // raster data table
      cs.setInt(3, maskNumber);     // bitmap mask band number
      cs.setInt(4, level);          // pyramid level
      cs.setString(5, options);     // options
      cs.registerOutParameter(6, Types.BLOB);
      if (m_georaster.m_dbMajorVersion >= 11)
      {
        cs.registerOutParameter(7, Types.NUMERIC);
        cs.registerOutParameter(8, Types.NUMERIC);
        cs.registerOutParameter(9, Types.NUMERIC);
        cs.registerOutParameter(10, Types.NUMERIC);
      }

      cs.execute();

      returnRaster = cs.getBlob(6);
      if (m_georaster.m_dbMajorVersion >= 11)
      {
        start_x = cs.getLong(7);
        start_y = cs.getLong(8);
        end_x = cs.getLong(9);
        end_y = cs.getLong(10);
      }

      // Window reporting follows the raster subset methods: newer databases copy the returned
      // window, otherwise the request minus the offsets is clamped to the level size in separate
      // temporaries, leaving start_x and its peers unchanged.
      if(m_georaster.m_dbMajorVersion >= 11 && out_window!=null && out_window.length>=4)
      {
        out_window[0]=start_x;
        out_window[1]=start_y;
        out_window[2]=end_x;
        out_window[3]=end_y;
      }
      else {
        long tmp_start_x = start_x - ulX;
        long tmp_end_x = end_x - ulX;
        long tmp_start_y = start_y - ulY;
        long tmp_end_y = end_y - ulY;

        long dhMaxX=0;
        long dhMaxY=0;
        if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0) != null)
        {
          dhMaxX = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
        }
        if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1) != null)
        {
          dhMaxY = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
        }

        int decimationFactor = (int)Math.pow(2.0,level);

        if(tmp_start_x<0)              tmp_start_x=0;
        if(tmp_end_x>dhMaxX/decimationFactor-1)  tmp_end_x=dhMaxX/decimationFactor-1;
        if(tmp_start_y<0)              tmp_start_y=0;
        if(tmp_end_y>dhMaxY/decimationFactor-1)  tmp_end_y=dhMaxY/decimationFactor-1;

        out_window[0]=tmp_start_x;
        out_window[1]=tmp_start_y;
        out_window[2]=tmp_end_x;
        out_window[3]=tmp_end_y;
      }
    }
    catch (Exception ex)
    {
        // The temporary LOB is freed before null is returned, so a failed call leaves the caller
        // no LOB to release.
        try { if (returnRaster != null) returnRaster.free(); } catch (Exception e) {}
        returnRaster = null; 
    }
    finally {
        try {
            cs.close();
        }
        catch (Exception e) {}
    }
    
    return returnRaster;
  }

  /**
   * Creates a bitmap mask subset for the given window geometry and returns it
   * as a byte[].
   *
   * @param level pyramid level of interest (zero based)
   * @param window window geometry
   * @param maskNumber bitmap mask band number
   * @param bitDepth cell depth (1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S, etc)
   * @param compr compression method
   * @param quality not used
   * @param out_window receives the output window
   * @return subset as a byte[].
   */
  public byte[] getBitmapMaskSubset(int level, JGeometry window, int maskNumber,
                            String bitDepth, String compr, int quality, long[] out_window)
  {
    // Returns null for a null or non-2-D window; quality is not passed on.
    if ((window != null) && (window.getDimensions() == 2)) 
    {
      double[] cell_coord;
      long minx, miny;
      long maxx, maxy;
      // convert the window MBR to cell coordinates
      cell_coord = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(window, level).getMBR();
      minx = (long)(cell_coord[0]);
      miny = (long)(cell_coord[1]);
      maxx = (long)(cell_coord[2]);
      maxy = (long)(cell_coord[3]);
      if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
      {
        minx = minx - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
        maxx = maxx - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      }
      if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
      {
        miny = miny - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
        maxy = maxy - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      }

      return getBitmapMaskSubset(level, minx, miny, maxx, maxy, maskNumber, bitDepth, compr, out_window);
    }
    return null;
  }

  /**
   * Creates a bitmap mask subset for the given cell window and returns it as
   * a byte[].
   *
   * @param level pyramid level of interest (zero based)
   * @param start_x upper-left x coord.
   * @param start_y upper-left y coord.
   * @param end_x bottom-right x coord.
   * @param end_y bottom-right y coord.
   * @param maskNumber bitmap mask band number
   * @param bitDepth cell depth (1BIT, 2BIT, 4BIT, 8BIT_U, 8BIT_S, etc)
   * @param compr compression method
   * @param out_window receives the output window
   * @return subset as a byte[].
  */
  public byte[] getBitmapMaskSubset(int level, long start_x, long start_y, long end_x, long end_y, int maskNumber,
                            String bitDepth, String compr, long[] out_window)
  {
    // Copies a bitmap mask subset into a byte array sized from the final window and frees the
    // temporary LOB. maskNumber is written into the PL/SQL text, so binds are 1 rid, 2 trimmed
    // rdt, 3 level, 4 options, 5 LOB and, for m_dbMajorVersion 11 or later, 6 to 9 the window. A
    // null bitDepth throws NullPointerException before the try block; failures inside it give
    // null.
    long ulY = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
    {
      ulY = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }
    long ulX = 0;
    if(m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
    {
      ulX = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }
    start_x += ulX;
    end_x += ulX;
    start_y += ulY;
    end_y += ulY;

    InputStream is = null;

    CallableStatement cs = null;
    Blob lb = null;
    byte[] rasterByteStream = null;
    Connection conn = m_georaster.getConnection();
    String schemaName = m_georaster.getSchemaName();
    String tabName = m_georaster.getGeoRasterTable();
    String colName = m_georaster.getGeoRasterColumn();
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();

    int bits_per_pixel = 1;

    String options = "compression="+compr + 
          ",cellDepth="+bitDepth; 

    options.replaceAll("'","");

    String bit_depth = bitDepth;

    if (bit_depth.equals("1BIT"))
    {
      bits_per_pixel = 1;
    }
    else if (bit_depth.equals("2BIT"))
    {
      bits_per_pixel = 2;
    }
    else if (bit_depth.equals("4BIT"))
    {
      bits_per_pixel = 4;
    }
    else if (bit_depth.equals("8BIT_U"))
    {
      bits_per_pixel = 8;
    }
    else if (bit_depth.equals("8BIT_S"))
    {
      bits_per_pixel = 8;
    }
    else if (bit_depth.equals("16BIT_U"))
    {
      bits_per_pixel = 16;
    }
    else if (bit_depth.equals("16BIT_S"))
    {
      bits_per_pixel = 16;
    }
    else if (bit_depth.equals("32BIT_U"))
    {
      bits_per_pixel = 32;
    }
    else if (bit_depth.equals("32BIT_S"))
    {
      bits_per_pixel = 32;
    }
    else if (bit_depth.equals("32BIT_REAL"))
    {
      bits_per_pixel = 32;
    }
    else if (bit_depth.equals("64BIT_REAL"))
    {
      bits_per_pixel = 64;
    }
    else if (bit_depth.equals("64BIT_COMPLEX"))
    {
      bits_per_pixel = 64;
    }
    else if (bit_depth.equals("128BIT_COMPLEX"))
    {
      bits_per_pixel = 128;
    }

    try {
      if (m_georaster.m_dbMajorVersion >= 11)
      {
        cs = conn.prepareCall(
                      "declare\n"+
                      "  gr sdo_georaster;\n"+
                      "  lb blob;\n"+
                      "  oWin sdo_number_array;\n"+
                      "begin\n"+
                      "dbms_lob.createtemporary(lb,true);\n"+
                      "select a." + colName + " into gr from " + schemaName+ "." + tabName + " a where a." + colName + ".rasterid = ? and UPPER(a." + colName + ".rasterdatatable) = ?;\n" +
                      "sdo_geor.getBitmapMaskSubset(gr," + maskNumber + ", ?, sdo_number_array(" + start_x + "," + start_y + "," + end_x + "," + end_y + "),lb,oWin, ?);\n" +
                      "?:=lb;\n"+
                      "?:=oWin(1);\n"+
                      "?:=oWin(2);\n"+
                      "?:=oWin(3);\n"+
                      "?:=oWin(4);\n"+
                      "end;\n");
      }
      else
      {
        cs = conn.prepareCall(
                      "declare\n"+
                      "gr sdo_georaster;\n"+
                      "lb blob;\n"+
                      "begin\n"+
                      "dbms_lob.createtemporary(lb,true);\n"+
                      "select a." + colName + " into gr from " + schemaName+ "." + tabName + " a where a." + colName + ".rasterid = ? and UPPER(a." + colName + ".rasterdatatable) = ?;\n" +
                      "sdo_geor.getBitmapMaskSubset(gr," + maskNumber + ", ?, sdo_number_array(" + start_x + "," + start_y + "," + end_x + "," + end_y + "),lb ,?);\n"+
                      "?:=lb;\n"+
                      "end;\n");
      }

      ((OracleCallableStatement) cs).setNUMBER(1, rid);
      cs.setString(2, rdt.trim());  // raster data table
      cs.setInt(3, level);          // pyramid level
      cs.setString(4, options);     // options
      cs.registerOutParameter(5, Types.BLOB);
      if (m_georaster.m_dbMajorVersion >= 11)
      {
        cs.registerOutParameter(6, Types.NUMERIC);
        cs.registerOutParameter(7, Types.NUMERIC);
        cs.registerOutParameter(8, Types.NUMERIC);
        cs.registerOutParameter(9, Types.NUMERIC);
      }

      cs.execute();

      lb = cs.getBlob(5);
      if(m_georaster.m_dbMajorVersion >= 11)
      {
        start_x = cs.getLong(6);
        start_y = cs.getLong(7);
        end_x = cs.getLong(8);
        end_y = cs.getLong(9);
      }

      // Newer databases with a usable array report the returned window; otherwise the request
      // minus the offsets is clamped to the level size, and the clamped values also size the array
      // below.
      if(m_georaster.m_dbMajorVersion >= 11 && out_window!=null && out_window.length>=4)
      {
        out_window[0]=start_x;
        out_window[1]=start_y;
        out_window[2]=end_x;
        out_window[3]=end_y;
      }
      else {
        start_x -= ulX;
        end_x -= ulX;
        start_y -= ulY;
        end_y -= ulY;

        long dhMaxX=0;
        long dhMaxY=0;
        if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0) != null)
        {
          dhMaxX = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
        }
        if(m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1) != null)
        {
          dhMaxY = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
        }

        int decimationFactor = (int)Math.pow(2.0,level);

        if(start_x<0)              start_x=0;
        if(end_x>dhMaxX/decimationFactor-1)  end_x=(dhMaxX/decimationFactor)-1;
        if(start_y<0)              start_y=0;
        if(end_y>dhMaxY/decimationFactor-1)  end_y=(dhMaxY/decimationFactor)-1;

        out_window[0]=start_x;
        out_window[1]=start_y;
        out_window[2]=end_x;
        out_window[3]=end_y;
      }

      // The size has no band factor: 100 by 50 cells at 1BIT give (5000 + 7) / 8 = 625 bytes. The
      // window used comes from the database on the newer path and from the clamped request
      // otherwise.
      if(lb!=null)
      {
        is = lb.getBinaryStream();

        // size in bytes, rounding partial bytes up
        rasterByteStream = new byte[(int) ((((1 + end_x - start_x) *
                          (1 + end_y - start_y) * bits_per_pixel) + 7 ) / 8 )];

        int nRead = CHUNKSIZE;

        // Runs length / CHUNKSIZE + 1 passes, the last taking the remainder. For 8192 bytes this
        // means 4096 at 0, 4096 at 4096, then 0 at 8192, which readNBytes accepts and returns at
        // once. readNBytes stops at end of stream, so a shorter LOB leaves trailing zero bytes
        // rather than failing.
        for (int chunkIndex = 0; chunkIndex < (rasterByteStream.length / CHUNKSIZE + 1); chunkIndex++) {

          if (rasterByteStream.length <= CHUNKSIZE * (chunkIndex+1))
             nRead = rasterByteStream.length - (CHUNKSIZE*chunkIndex);
          else
             nRead = CHUNKSIZE;

          is.readNBytes(rasterByteStream, chunkIndex*CHUNKSIZE, nRead);
        }
      }
    }
    catch (Exception e) {
      // Unlike the raster subset readers, this catch prints the stack trace when
      // JGeoRaster.m_debug is set.
      if (JGeoRaster.m_debug) e.printStackTrace();
      rasterByteStream = null;
    }
    finally {
        try {
            is.close();
        }
        catch (Exception e) { if (JGeoRaster.m_debug) e.printStackTrace(); }
        try {
            lb.free();
        }
        catch (Exception e) { if (JGeoRaster.m_debug) e.printStackTrace(); }
        try {
            cs.close();
        }
        catch (Exception e) 
        { if (JGeoRaster.m_debug) e.printStackTrace();
           // A close failure makes the method return null in place of the bytes.
           return null; }
    }
    return rasterByteStream;
  }

/** Returns the cell values within a given window.
 *
 *  @param pyramidLevel pyramid level at which to extract the cell values.
 *  @param myWindow window as [min_x,min_y,max_x,max_y].
 *  @param resampling value passed as the third parameter of sdo_geor.getRasterSubset
 *  @param out_window receives the output window
 *  @param options storage options
 *  @param geotransform geotransformation parameters
 *  @return the cell values.
 */
  public BigDecimal[] getRasterSubsetDataArray(int pyramidLevel,long[] myWindow, String resampling, BigDecimal[] out_window, 
                                 String options, double[] geotransform )throws Exception
  { 
    // Returns cell values as numbers from sdo_geor.getRasterSubset, loading the GeoRaster through
    // validate, so a wrong raster data table or ID surfaces as an exception with the Invalid
    // RDT:RID text. The block holds the validate declarations, the validate call without a row
    // lock, the subset call with seven binds and the handler whose bind 8 carries any error.
    // Failures propagate as exceptions rather than null.
    Connection conn = m_georaster.getConnection();
    try (CallableStatement cs = conn.prepareCall("declare\n"+
                                            "  gr  sdo_georaster;\n"+
                                  getValidateProcStr()+
                                            "begin\n"+
                                  getValidateStmtStr(conn, new SdoGeoRaster(m_georaster), "gr", false, false) +
                                            "   sdo_geor.getRasterSubset(gr,?,?,?,?,?,?,?);\n"+
                                  getExceptionStmtStr()+
                                            "end;"))
    { 
      cs.setInt(1,pyramidLevel);
      // Null arguments are bound as typed nulls: the window and geotransform as
      // MDSYS.SDO_NUMBER_ARRAY, resampling and options as VARCHAR.
      if (myWindow != null)
        cs.setArray(2, new ARRAY( ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", conn), conn, myWindow));
      else
        cs.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (resampling != null)
        cs.setString(3, resampling);
      else
        cs.setNull(3, Types.VARCHAR);
      cs.registerOutParameter(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      cs.registerOutParameter(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (options != null)
        cs.setString(6, options);
      else
        cs.setNull(6, Types.VARCHAR);
      if (geotransform != null)
        cs.setArray(7, new ARRAY( ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", conn), conn, geotransform));
      else
        cs.setNull(7, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      cs.registerOutParameter(8, Types.VARCHAR);

      cs.execute();
 
      String errorMessage = cs.getString(8);
 
      // A message is an error unless it is null or the literal text null. The statement is closed
      // here and again by try-with-resources; closing a closed statement has no effect.
      if(errorMessage!=null && !errorMessage.equals("null"))
      {
        cs.close();
        throw new Exception(errorMessage);
      }

      // The cast takes the SDO_NUMBER_ARRAY elements as BigDecimal. Up to four window values are
      // copied, bounded by out_window's length; out_window must not be null whenever a window
      // comes back.
      BigDecimal[] out_values = (BigDecimal[]) cs.getArray(4).getArray();
      java.sql.Array outArray = cs.getArray(5);
      if (outArray != null)
      {
        BigDecimal[] out_mbr = (BigDecimal[]) outArray.getArray();
        for (int k = 0; k < 4 && k < out_window.length; k++)
          out_window[k] = out_mbr[k];
      }
      cs.close();
      return out_values;
    }
  }

 /** Returns the cell values within a given window geometry.
 *
 *  @param pyramidLevel pyramid level at which to extract the cell values.
 *  @param geom window geometry
 *  @param resampling value passed as the third parameter of sdo_geor.getRasterSubset
 *  @param out_window receives the output window
 *  @param options storage options
 *  @param geotransform geotransformation parameters
 *  @param fullcoverage passed as "True" or "False"
 *  @return the cell values.
 */
  public BigDecimal[] getRasterSubsetDataArray(int pyramidLevel, JGeometry geom, String resampling, BigDecimal[] out_window, 
                                 String options, double[] geotransform, boolean fullcoverage )throws Exception
  { 
    // Same block as the window-array overload but with the geometry stored through
    // JGeometry.storeJS and a coverage flag, so the error message is bind 9.
    Connection conn = m_georaster.getConnection();
    try (CallableStatement cs = conn.prepareCall("declare\n"+
                                            "  gr  sdo_georaster;\n"+
                                  getValidateProcStr()+
                                            "begin\n"+
                                  getValidateStmtStr(conn, new SdoGeoRaster(m_georaster), "gr", false, false) +
                                            "   sdo_geor.getRasterSubset(gr,?,?,?,?,?,?,?,?);\n"+
                                  getExceptionStmtStr()+
                                            "end;"))
    { 
      cs.setInt(1,pyramidLevel);
      if (geom != null)
        cs.setObject(2, JGeometry.storeJS(geom, conn));
      else
        cs.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (resampling != null)
        cs.setString(3, resampling);
      else
        cs.setNull(3, Types.VARCHAR);
      cs.registerOutParameter(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      cs.registerOutParameter(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (options != null)
        cs.setString(6, options);
      else
        cs.setNull(6, Types.VARCHAR);
      if (geotransform != null)
        cs.setArray(7, new ARRAY( ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", conn), conn, geotransform));
      else
        cs.setNull(7, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // The flag goes in as the text True or False rather than a boolean bind.
      if(fullcoverage)
        cs.setString(8, "True");
      else
        cs.setString(8, "False");
      cs.registerOutParameter(9, Types.VARCHAR);

      cs.execute();
 
      String errorMessage = cs.getString(9);
 
      if(errorMessage!=null && !errorMessage.equals("null"))
      {
        cs.close();
        throw new Exception(errorMessage);
      }

      BigDecimal[] out_values = (BigDecimal[]) cs.getArray(4).getArray();
      java.sql.Array outArray = cs.getArray(5);
      if (outArray != null)
      {
        BigDecimal[] out_mbr = (BigDecimal[]) outArray.getArray();
        for (int k = 0; k < 4 && k < out_window.length; k++)
          out_window[k] = out_mbr[k];
      }
      cs.close();
      return out_values;
    }
  }

  /**
   * Calls sdo_geor.setBitmapMask for this GeoRaster with the given mask
   * GeoRaster and stores the updated GeoRaster object.
   *
   * @param pyramid value passed after the target GeoRaster
   * @param maskGeoRaster mask GeoRaster
   * @param token value passed as the last parameter
   */
  public void setBitmapMask(int pyramid, JGeoRaster maskGeoRaster, String token)
      throws Exception
  {
    // Loads and locks the target GeoRaster row with for update, loads the mask GeoRaster, lets
    // sdo_geor.setBitmapMask change the target object and writes it back with UPDATE, all in one
    // block. Raster data table names are upper-cased for binds 1, 2 and 4, and the token is bind
    // 3. The raster IDs and pyramid are written into the text, the IDs as doubles such as 7.0.
    // Exceptions propagate after the statement is closed.
    Connection conn = m_georaster.getConnection();
    String schemaName = m_georaster.getSchemaName();
    String tabName = m_georaster.getGeoRasterTable();
    String colName = m_georaster.getGeoRasterColumn();
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();

    String maskSchemaName = maskGeoRaster.getSchemaName();
    String maskTabName = maskGeoRaster.getGeoRasterTable();
    String maskColName = maskGeoRaster.getGeoRasterColumn();
    NUMBER maskRid = maskGeoRaster.getRasterID();
    String maskRdt = maskGeoRaster.getRasterDataTable();

    PreparedStatement cs = conn.prepareStatement(
                "declare\n"+
                "  gr sdo_georaster;\n"+
                "  gr1 sdo_georaster;\n"+
                "begin\n"+
                   "   SELECT a." + colName + " into gr  FROM " + schemaName + "." + tabName + " a WHERE " +
                   "a." + colName + ".rasterid=" + rid.doubleValue() +
                    " and a." + colName + ".RASTERDATATABLE=? for update;\n" +
                   "   SELECT a." + maskColName + " into gr1  FROM " + maskSchemaName + "." + maskTabName + " a WHERE " +
                   "a." + maskColName + ".rasterid=" + maskRid.doubleValue() +
                    " and a." + maskColName + ".RASTERDATATABLE=?;\n" +
                "   sdo_geor.setBitmapMask(gr,"+pyramid+",gr1,?);\n" +
                "   UPDATE " + schemaName + "." + tabName + " a SET a." + colName + "=gr WHERE a." + colName + ".rasterid=" + rid.doubleValue() + 
                " and a." + colName + ".RASTERDATATABLE=?;\n" +
              "end;");
    try {
      cs.setString(1,rdt.toUpperCase());
      cs.setString(2,maskRdt.toUpperCase());
      cs.setString(3,token);
      cs.setString(4,rdt.toUpperCase());
      cs.execute();
    }
    finally {
      cs.close();
    }
  }

  /**
   * Checks the block MBRs of this GeoRaster.
   *
   * @return true if sdo_geor.validateBlockMBR returns TRUE
  */
  public boolean validateBlockMBR()
      throws Exception
  {
    // Returns true only when the result, upper-cased, is TRUE; a null result throws
    // NullPointerException after the statement is closed.
    Connection conn = m_georaster.getConnection();
    String schemaName = m_georaster.getSchemaName();
    String tabName = m_georaster.getGeoRasterTable();
    String colName = m_georaster.getGeoRasterColumn();
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();

    CallableStatement cs = conn.prepareCall(
                "declare\n"+
                "  gr sdo_georaster;\n"+
                "begin\n"+
                   "   SELECT a." + colName + " into gr  FROM " + schemaName + "." + tabName + " a WHERE " +
                   "a." + colName + ".rasterid=" + rid.doubleValue() +
                    " and a." + colName + ".RASTERDATATABLE=? ;\n" +
                "   ?:=sdo_geor.validateBlockMBR(gr);\n" +
              "end;");
    try {
      cs.setString(1,rdt.toUpperCase());
      cs.registerOutParameter(2,Types.VARCHAR);
      cs.execute();
      return cs.getString(2).toUpperCase().equals("TRUE");
    }
    finally {
      cs.close();
    }
  }
 
 /**
  * Generates the block MBRs of this GeoRaster and stores the updated
  * GeoRaster object.
  */
  public void generateBlockMBR()
      throws Exception
  {
    // Loads the GeoRaster without locking, lets sdo_geor.generateBlockMBR change it and writes it
    // back with UPDATE in the same block; both binds are the upper-cased raster data table.
    Connection conn = m_georaster.getConnection();
    String schemaName = m_georaster.getSchemaName();
    String tabName = m_georaster.getGeoRasterTable();
    String colName = m_georaster.getGeoRasterColumn();
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();

    PreparedStatement cs = conn.prepareStatement(
                "declare\n"+
                "  gr sdo_georaster;\n"+
                "begin\n"+
                   "   SELECT a." + colName + " into gr  FROM " + schemaName + "." + tabName + " a WHERE " +
                   "a." + colName + ".rasterid=" + rid.doubleValue() +
                    " and a." + colName + ".RASTERDATATABLE=?;\n" +
                "   sdo_geor.generateBlockMBR(gr);\n" +
                "   UPDATE " + schemaName + "." + tabName + " a SET a." + colName + "=gr WHERE a." + colName + ".rasterid=" + rid.doubleValue() + 
                " and a." + colName + ".RASTERDATATABLE=?;\n" +
              "end;");
    try {
      cs.setString(1,rdt.toUpperCase());
      cs.setString(2,rdt.toUpperCase());
      cs.execute();
    }
    finally {
      cs.close();
    }
  }
 
 /**
  * Changes the value of a single cell.
  *
  * @param x row of the cell
  * @param y column of the cell
  * @param interleave value passed to sdo_geor.changeCellValue after the window
  * @param value new cell value
  * @param geotransformation optional numbers appended as an sdo_number_array
  */
  public void changeCellValue(long x, long y, String interleave, double value, double[] geotransformation)
      throws Exception
  {
    // A single cell is the window whose corners coincide: (5, 7) becomes
    // sdo_number_array(5,7,5,7).
    changeCellValue(x,y,x,y,interleave, value, geotransformation);
  }

 /**
  * Changes the cell values within a window.
  *
  * @param xUL upper-left row
  * @param yUL upper-left column
  * @param xDR lower-right row
  * @param yDR lower-right column
  * @param interleave value passed to sdo_geor.changeCellValue after the window
  * @param value new cell value
  * @param geotransformation optional numbers appended as an sdo_number_array
  */
  public void changeCellValue(long xUL, long yUL, long xDR, long yDR, String interleave, double value, double[] geotransformation)
      throws Exception
  {
    // The window and value are written into the text, the value in Java's double format, so 3
    // becomes 3.0. A null or empty geotransformation adds nothing, while {0.0, 1.5} adds
    // ,sdo_number_array(0.0,1.5) as the last argument.
    String window= "sdo_number_array("+xUL+","+yUL+","+xDR+","+yDR+")";
    String geotTemp="";

    if((geotransformation!=null)&&(geotransformation.length>0))
    {
      geotTemp=",sdo_number_array(";
      for(int i=0;i<geotransformation.length;i++)
      {
         geotTemp+=geotransformation[i];
         if(i!=(geotransformation.length-1)) geotTemp+=",";
      }
      geotTemp+=")";
    }

    // The row is locked with for update; bind 1 is the upper-cased raster data table and bind 2
    // the interleave string.
    PreparedStatement cs = m_georaster.getConnection().prepareStatement(
                "declare\n"+
                "  gr sdo_georaster;\n"+
                "begin\n"+
                   "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr   FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE " +
                   "a." + m_georaster.getGeoRasterColumn() + ".rasterid=" + m_georaster.getRasterID().doubleValue() +
                    " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE=?  for update;\n" +
                "   sdo_geor.changeCellValue(gr,"+window+",?,"+value+geotTemp+");\n" +
                "end;");
    try {
      cs.setString(1,m_georaster.getRasterDataTable().toUpperCase());
      cs.setString(2,interleave);
      cs.execute();
    }
    finally {
      cs.close();
    }
  }

 /**
  * Changes the cell values within a window geometry.
  *
  * @param geom window geometry
  * @param interleave value passed to sdo_geor.changeCellValue after the window
  * @param value new cell value
  * @param geotransformation optional numbers appended as an sdo_number_array
  */
  public void changeCellValue(JGeometry geom, String interleave, double value, double[] geotransformation)
      throws Exception
  {
    // Same as the window overload but the window is the geometry, bound at 2 through
    // JGeometry.storeJS, with interleave at 3.
    String geotTemp="";

    if((geotransformation!=null)&&(geotransformation.length>0))
    {
      geotTemp=",sdo_number_array(";
      for(int i=0;i<geotransformation.length;i++)
      {
         geotTemp+=geotransformation[i];
         if(i!=(geotransformation.length-1)) geotTemp+=",";
      }
      geotTemp+=")";
    }

    PreparedStatement cs = m_georaster.getConnection().prepareStatement(
                "declare\n"+
                "gr sdo_georaster;\n"+
                "begin\n"+
                   "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr   FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE " +
                   "a." + m_georaster.getGeoRasterColumn() + ".rasterid=" + m_georaster.getRasterID().doubleValue() +
                    " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE=?  for update;\n" +
                "  sdo_geor.changeCellValue(gr,?,?,"+value+geotTemp+");\n" +
                "end;");
    try {
      cs.setString(1,m_georaster.getRasterDataTable().toUpperCase());
      cs.setObject(2,JGeometry.storeJS(geom,m_georaster.getConnection()));
      cs.setString(3,interleave);
      cs.execute();
    }
    finally {
      cs.close();
    }
  }

 /**
  * Returns the cell value at a point geometry.
  *
  * @param myWindow point geometry
  * @param level pyramid level
  * @param band band number
  * @return the cell value. 
  */
  public double getCellValue(JGeometry myWindow, int level, int band)
      throws Exception
  {
    // Binds follow the order of ? in the text, so the returned value is bind 2 and the point
    // geometry bind 3; level and band are written into the text.
    CallableStatement cs = m_georaster.getConnection().prepareCall(
                "declare\n"+
                "  gr sdo_georaster;\n"+
                "begin\n"+
                   "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE " +
                   "a." + m_georaster.getGeoRasterColumn() + ".rasterid=" + m_georaster.getRasterID().doubleValue() +
                    " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE=?;\n" +
                "   ?:=sdo_geor.getCellValue(gr,"+level+",?,"+band+");\n" +
                "end;");
    try {
      cs.setString(1,m_georaster.getRasterDataTable().toUpperCase());
      cs.registerOutParameter(2,Types.DOUBLE);
      cs.setObject(3,JGeometry.storeJS(myWindow,m_georaster.getConnection()));
      cs.execute();
      return cs.getDouble(2);
    }
    finally {
      cs.close();
    }
  }

 /**
  * Returns a single cell value.
  *
  * @param pyramidLevel pyramid level (0 for full resolution)
  * @param x row of the cell
  * @param y column of the cell
  * @param band band number
  * @return the cell value. 
  */
  public double getCellValue(int pyramidLevel,int x,int y,int band)
      throws Exception
  {
    // pyramidLevel, x, y and band are written into the text; only the raster data table is bound.
    CallableStatement cs = m_georaster.getConnection().prepareCall(
                "declare\n"+
                "  gr sdo_georaster;\n"+
                "begin\n"+
                   "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE " +
                   "a." + m_georaster.getGeoRasterColumn() + ".rasterid=" + m_georaster.getRasterID().doubleValue() +
                    " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE=? ;\n" +
                "   ?:=sdo_geor.getCellValue(gr,"+pyramidLevel+","+x+","+y+","+band+");\n" +
                "end;");
    try {
      cs.setString(1,m_georaster.getRasterDataTable().toUpperCase());
      cs.registerOutParameter(2,Types.DOUBLE);
      cs.execute();
      return cs.getDouble(2);
    }
    finally {
      cs.close();
    }
  }

 /**
  * Returns the values of a cell for several bands.
  *
  * @param pyramidLevel pyramid level (0 for full resolution)
  * @param x row of the cell
  * @param y column of the cell
  * @param interleave value passed as the last parameter of sdo_geor.getCellValue
  * @return the cell values. 
  */
  public BigDecimal[] getCellValues(int pyramidLevel, int x, int y, String interleave)
      throws Exception
  {
    // Returns one value per band as BigDecimal; interleave is bind 3, after the array out
    // parameter at 2.
    CallableStatement cs = m_georaster.getConnection().prepareCall(
                "declare\n"+
                "  gr sdo_georaster;\n"+
                "begin\n"+
                   "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE " +
                   "a." + m_georaster.getGeoRasterColumn() + ".rasterid=" + m_georaster.getRasterID().doubleValue() +
                    " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE=?;\n" +
                "   ?:=sdo_geor.getCellValue(gr,"+pyramidLevel+","+x+","+y+",?);\n" +
                "end;");
    try {
      cs.setString(1,m_georaster.getRasterDataTable().toUpperCase());
      cs.registerOutParameter(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      cs.setString(3,interleave);
      cs.execute();
      return (BigDecimal[]) cs.getArray(2).getArray();
    }
    finally {
      cs.close();
    }
  }

 /**
  * Returns the cell values at a point geometry.
  *
  * @param myWindow point geometry
  * @param pyramidLevel pyramid level (0 for full resolution)
  * @param interleave value passed as the last parameter of sdo_geor.getCellValue
  * @return the cell values. 
  */
  public BigDecimal[] getCellValues(JGeometry myWindow, int pyramidLevel, String interleave)
      throws Exception
  {
    // Geometry variant: the point is bind 3 and interleave bind 4.
    CallableStatement cs = m_georaster.getConnection().prepareCall(
                "declare\n"+
                "  gr sdo_georaster;\n"+
                "begin\n"+
                   "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE " +
                   "a." + m_georaster.getGeoRasterColumn() + ".rasterid=" + m_georaster.getRasterID().doubleValue() +
                    " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE=? ;\n" +
                "   ?:=sdo_geor.getCellValue(gr,"+pyramidLevel+",?,?);\n" +
                "end;");
    try {
      cs.setString(1,m_georaster.getRasterDataTable().toUpperCase());
      cs.registerOutParameter(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      cs.setObject(3,JGeometry.storeJS(myWindow,m_georaster.getConnection()));
      cs.setString(4,interleave);
      cs.execute();
      return (BigDecimal[]) cs.getArray(2).getArray();
    }
    finally {
      cs.close();
    }
  }

 /**
  * Returns a bitmap mask value.
  *
  * @param level pyramid level
  * @param x second parameter of sdo_geor.getBitmapMaskValue after the level
  * @param y third parameter after the level
  * @param bandblockNumber fourth parameter after the level
  * @return the mask value. 
  */
  public byte getBitmapMaskValue(int level, int x, int y, int bandblockNumber)
      throws Exception
  {
    // Locks the row with for update while reading; the numeric result is registered as DOUBLE and
    // read with getByte, so the driver converts it to a byte.
    CallableStatement cs = m_georaster.getConnection().prepareCall(
                "declare\n"+
                "  gr sdo_georaster;\n"+
                "begin\n"+
                   "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE " +
                   "a." + m_georaster.getGeoRasterColumn() + ".rasterid=" + m_georaster.getRasterID().doubleValue() +
                    " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE=? for update;\n" +
                "   ?:=sdo_geor.getBitmapMaskValue(gr,"+level+","+x+","+y+","+bandblockNumber+");\n" +
                "end;");
    try {
      cs.setString(1,m_georaster.getRasterDataTable().toUpperCase());
      cs.registerOutParameter(2,Types.DOUBLE);
      cs.execute();
      return cs.getByte(2);
    }
    finally {
      cs.close();
    }
  }

 /**
  * Returns a bitmap mask value at a point geometry.
  *
  * @param level pyramid level
  * @param bandblockNumber value passed after the level
  * @param geom point geometry
  * @return the mask value. 
  */
  public byte getBitmapMaskValue(int level, int bandblockNumber, JGeometry geom) 
      throws Exception
  {
    // Same as above with the point geometry bound at 3, after the out parameter.
    CallableStatement cs = m_georaster.getConnection().prepareCall(
                "declare\n"+
                "  gr sdo_georaster;\n"+
                "begin\n"+
                   "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr  FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE " +
                   "a." + m_georaster.getGeoRasterColumn() + ".rasterid=" + m_georaster.getRasterID().doubleValue() +
                    " and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE=? for update;\n" +
                "   ?:=sdo_geor.getBitmapMaskValue(gr,"+level+","+bandblockNumber+",?);\n" +
                "end;");
    try {
      cs.setString(1,m_georaster.getRasterDataTable().toUpperCase());
      cs.registerOutParameter(2,Types.DOUBLE);
      cs.setObject(3,JGeometry.storeJS(geom,m_georaster.getConnection()));
      cs.execute();
      return cs.getByte(2);
    }
    finally {
      cs.close();
    }
  }

 @Deprecated
 BLOB getRasterBlockLocator(int level, long x, long y, long bandblockNumber, boolean code, boolean validate)
     throws Exception
 {
    // Casts the result of getRasterBlockLocatorJS; a Blob of another class throws
    // ClassCastException.
    return (BLOB) getRasterBlockLocatorJS(level, x, y, bandblockNumber, code, validate);
 }

 /**
  * Locks the GeoRaster row with for update and returns the locator filled by
  * sdo_geor.getRasterBlockLocator. In the text the arguments are level, bandblockNumber, x and y,
  * then the locator, then code and validate as the strings TRUE or FALSE. The lock lasts until the
  * caller's transaction ends.
  */
 public Blob getRasterBlockLocatorJS(int level, long x, long y, long bandblockNumber, boolean code, boolean validate)
      throws Exception
  {
    CallableStatement cs = m_georaster.getConnection().prepareCall(
                "declare\n"+
                "  gr sdo_georaster;\n"+
                "begin\n"+
                "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr   FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE " +
                "a." + m_georaster.getGeoRasterColumn() + ".rasterid=" + m_georaster.getRasterID().doubleValue() +
                 "   and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE=? for update;\n" +
                "   sdo_geor.getRasterBlockLocator(gr,"+level+","+bandblockNumber+","+x+","+y+",?,"+
                (code ? "'TRUE'": "'FALSE'")+","+(validate ? "'TRUE'" :"'FALSE'")+");\n" +
                "end;");
    try {
      cs.setString(1,m_georaster.getRasterDataTable().toUpperCase());
      cs.registerOutParameter(2,Types.BLOB);
      cs.execute();
      return cs.getBlob(2);
    }
    finally {
      cs.close();
    }
  }

 /**
  * Same call as getRasterBlockLocatorJS, then copies the whole block from position 1 with its
  * length cast to int; a null locator throws NullPointerException after the statement is closed.
  */
 public byte[] getRasterBlock(int level, long x, long y, long bandblockNumber, boolean code, boolean validate)
      throws Exception
  {
    CallableStatement cs = m_georaster.getConnection().prepareCall(
                "declare\n"+
                "  gr sdo_georaster;\n"+
                "begin\n"+
                   "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr   FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE " +
                   "a." + m_georaster.getGeoRasterColumn() + ".rasterid=" + m_georaster.getRasterID().doubleValue() +
                    "   and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE=? for update;\n" +
                "   sdo_geor.getRasterBlockLocator(gr,"+level+","+bandblockNumber+","+x+","+y+",?,"+
                (code ? "'TRUE'": "'FALSE'")+","+(validate ? "'TRUE'" :"'FALSE'")+");\n" +
                "end;");
    try {
      cs.setString(1,m_georaster.getRasterDataTable().toUpperCase());
      cs.registerOutParameter(2,Types.BLOB);
      cs.execute();
      Blob block = cs.getBlob(2);
      return block.getBytes(1, (int)block.length());
    }
    finally {
      cs.close();
    }
  }

 /**
  * Returns the raster data of a pyramid level as an oracle.sql.BLOB.
  *
  * @param level pyramid level (0 for full resolution)
  * @param interleave value passed as the storage parameter of sdo_geor.getRasterData
  * @param geotransform optional numbers appended as an sdo_number_array
  * @return the raster data.
  */
 @Deprecated
 public BLOB getRasterData(int level, String interleave, double[] geotransform)
      throws Exception
 {
    // Casts the result of getRasterDataJS; null passes through.
    return (BLOB)getRasterDataJS(level, interleave, geotransform);
 }

 /**
  * Returns the raster data of a level as a LOB with the row locked for update; interleave is bind
  * 3, after the LOB out parameter at 2. geotransform is appended as in changeCellValue: {1.0, 2.0}
  * becomes ,sdo_number_array(1.0,2.0).
  */
 public Blob getRasterDataJS(int level, String interleave, double[] geotransform)
      throws Exception
  {
    String geotTemp="";

    if((geotransform!=null)&&(geotransform.length>0))
    {
      geotTemp=",sdo_number_array("+geotransform[0];
      for(int i=1;i<geotransform.length;i++) geotTemp=geotTemp+","+geotransform[i];
      geotTemp=geotTemp+")";
    }

    CallableStatement cs = m_georaster.getConnection().prepareCall(
                "declare\n"+
                "  gr sdo_georaster;\n"+
                "begin\n"+
                   "   SELECT a." + m_georaster.getGeoRasterColumn() + " into gr   FROM " + m_georaster.getSchemaName() + "." + m_georaster.getGeoRasterTable() + " a WHERE " +
                   "a." + m_georaster.getGeoRasterColumn() + ".rasterid=" + m_georaster.getRasterID().doubleValue() +
                    "   and a." + m_georaster.getGeoRasterColumn() + ".RASTERDATATABLE=? for update;\n" +
                "   sdo_geor.getRasterData(gr,"+level+",?,?"+geotTemp+");\n" +
                "end;");
    try {
      cs.setString(1,m_georaster.getRasterDataTable().toUpperCase());
      cs.registerOutParameter(2,Types.BLOB);
      cs.setString(3,interleave);
      cs.execute();
      return cs.getBlob(2);
    }
    finally {
      cs.close();
    }
  }

 /**
  * Replaces every block row of this raster in the raster data table with empty ones, for levels 0
  * to getPyramidMaxLevel(). An unblocked raster gets one row per level; a blocked one gets one
  * row per band, row and column block.
  */
 public void initRDT() throws Exception
 {
     long xSize, ySize, zSize;
     long blkRows = 0;
     long blkColumns = 0;
     long blkBands = 0;
     boolean createBlock;
     long numPyramids;
   
     try
     {
        // xSize comes from dimension 1 and ySize from dimension 0; they feed the column and row
        // block counts below. Any failure reading the metadata, including a null size, becomes a
        // GeoRasterException without detail.
        xSize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
        ySize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
        zSize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(2);

        // blocks are only created for blocked rasters
        createBlock = !m_georaster.getMetadataObject().getRasterInfo().getBlockingType().equalsIgnoreCase("NONE");
        numPyramids = m_georaster.getMetadataObject().getRasterInfo().getPyramidMaxLevel();
         
        if(createBlock)
        {
           blkColumns = m_georaster.getMetadataObject().getRasterInfo().getBlockSize(1);
           blkRows = m_georaster.getMetadataObject().getRasterInfo().getBlockSize(0);
           // Without a band block size one block holds every band, so bandBlocks becomes 1.
           if( m_georaster.getMetadataObject().getRasterInfo().getBlockSize(2) == null )
           {
              blkBands = zSize;
           }
           else
           {
              blkBands = m_georaster.getMetadataObject().getRasterInfo().getBlockSize(2);
           }
        }
     }
     catch(Exception e)
     {
        throw new GeoRasterException("");
     }

     NUMBER rasterid = m_georaster.getRasterID();
     // The schema is prefixed as it stands while the raster data table is enquoted; the same
     // qualified name serves the delete and every insert.
     String tab = m_georaster.getSchemaName() + "." + Util.enquoteTableName(m_georaster.getConnection(), m_georaster.getRasterDataTable());
     // All statements go into one anonymous block, so the delete and the inserts run in a single
     // call; the text grows by one insert per block row.
     String createStr="begin\n"+
                      "delete from "+tab+" where rasterID="+rasterid.doubleValue()+";\n";

     for(int pyramidLevel=0;pyramidLevel<=numPyramids;pyramidLevel++)
     {
        if(!createBlock)
        {
           // An unblocked raster gets one row per level with band, row and column 0, a null MBR
           // and an empty LOB; levels run from 0 to getPyramidMaxLevel() inclusive.
           createStr=createStr+"insert into "+tab+" values("+rasterid.doubleValue()+","+pyramidLevel+",0,0,0,null, EMPTY_BLOB()); \n";
        }
        else
        {
           // factor is 2^pyramidLevel. Example: 1000 columns, 600 rows, 3 bands, 256 by 256 blocks
           // and no band block size give at level 0 4 column, 3 row and 1 band block, 12 rows.
           // Level 1 halves to 500 by 300 for 2 by 2 blocks, 4 rows.
           long factor = 1;
           for(int k=0;k<pyramidLevel;k++)
           {
              factor *= 2;
           }
           long columns = (long)Math.ceil((double)xSize / factor);
           // Rows are rounded up to whole cells at this level before dividing by the block height:
           // 601 rows at level 1 give 301 cells, then 2 blocks of 256.
           long rowBlocks = (long)Math.ceil((double)(long)Math.ceil((double)ySize / factor) / blkRows);
           long columnBlocks = (long)Math.ceil((double)columns / blkColumns);
           long bandBlocks = (long)Math.ceil((double)zSize / blkBands);

           for (int row = 0; row < rowBlocks; row++)
           {
              for (int column = 0; column < columnBlocks; column++)
              {
                 // Bands vary fastest, then columns, then rows; each insert lists rasterid, level,
                 // band, row, column, a null MBR and an empty LOB in the table's column order.
                 for (int band = 0; band < bandBlocks; band++)
                 {
                    createStr=createStr+"insert into "+tab+" values("+rasterid.doubleValue()+","+pyramidLevel+","+band+","+row+","+column+",null, EMPTY_BLOB()); \n";
                 }
              }
           }
        }
     }

     createStr=createStr+"end;\n";
        
     // The whole block runs in one round trip; nothing is committed here.
     CallableStatement cs = m_georaster.getConnection().prepareCall(createStr);
     try {
       cs.execute();
     }
     finally {
       cs.close();
     }
 }

    /**
     * Deletes all raster blocks of this raster from the raster data table.
     */
    public void dropAllRasterBlocks() throws Exception
    {
      // Removes every row of this raster ID from the raster data table, whatever its level; the ID
      // is bound as a NUMBER.
      String stmtString = "delete from " + m_georaster.getSchemaName() + "." + Util.enquoteTableName(m_georaster.getConnection(), m_georaster.getRasterDataTable()) +
          " where rasterID=?";
      PreparedStatement pStmt = m_georaster.getConnection().prepareStatement(stmtString);
      try {
        ((OraclePreparedStatement) pStmt).setNUMBER(1, m_georaster.getRasterID());
        pStmt.execute();
      }
      finally {
        pStmt.close();
      }
    }

    /**
     * Casts the Blob returned by initRasterBlockJS.
     */
    public BLOB initRasterBlock(int level, int band, int row,int column,JGeometry mbr)
    throws Exception
    {
      return (BLOB) initRasterBlockJS(level,  band,  row, column,mbr);
    }

    /**
     * Inserts one block row with an empty LOB and returns that LOB through RETURNING, ready for
     * storeRasterBlock or appendRasterBlock. Binds 1 to 6 are raster ID, level, band, row, column
     * and the MBR stored through JGeometry.storeJS; bind 7 receives the SDO_RASTER object.
     */
    public Blob initRasterBlockJS(int level, int band, int row,int column,JGeometry mbr)
    throws Exception
    {
      CallableStatement cs = m_georaster.getConnection().prepareCall("begin\n"+
                                                                "  insert into "+m_georaster.getSchemaName()+"."+
                                                                           Util.enquoteTableName(m_georaster.getConnection(), m_georaster.getRasterDataTable())+
                                                                " values (?,?,?,?,?,?, EMPTY_BLOB())"+
                                                                "    RETURNING MDSYS.SDO_RASTER(rasterid, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber, blockmbr, rasterblock) INTO ?; \n"+
                                                                "end;\n");
      try {
        ((OracleCallableStatement)cs).setNUMBER(1,m_georaster.getRasterID());
        cs.setInt(2,level);
        cs.setInt(3,band);
        cs.setInt(4,row);
        cs.setInt(5,column);
        cs.setObject(6, JGeometry.storeJS(mbr,m_georaster.getConnection()));
        cs.registerOutParameter(7, Types.STRUCT, "MDSYS.SDO_RASTER");
        cs.execute();

        // the raster block is the seventh attribute of SDO_RASTER
        return (Blob) JGeoRaster.getOracleSTRUCTJS(cs.getObject(7)).getAttributes()[6];
      }
      finally {
        cs.close();
      }
    }

    public void storeRasterBlock(ImageInputStream is, Blob b)
    throws Exception
    {
      // Writing starts at the first byte and overwrites; a longer existing LOB keeps its bytes
      // beyond those written.
      OutputStream os = b.setBinaryStream(1);
      byte[] buf=new byte[CHUNKSIZE];

      // reset returns to the caller's most recent mark. Without a mark the position is left
      // unchanged, so copying starts wherever the stream stands. Both streams are closed at the
      // end, the input included, also after an error.
      try (is; os) {
        is.reset();
        // Copies in CHUNKSIZE pieces until read reports end of stream.
        int nRead = is.read(buf, 0, CHUNKSIZE);
        while (nRead > 0) {
           os.write(buf, 0, nRead);
           nRead = is.read(buf, 0, CHUNKSIZE);
        }
        // flush pushes any bytes the LOB stream still holds before the close.
        os.flush();
      }
    }

    /**
     * Writes buf from the LOB's first byte in CHUNKSIZE pieces, so 10000 bytes go as 4096, 4096
     * and 1808. An empty buf writes nothing, and a null buf throws NullPointerException before any
     * write.
     */
    public void storeRasterBlock(byte[] buf, Blob b)
    throws Exception
    {
      OutputStream os = b.setBinaryStream(1);

      try (os) {
        for(int i=0;i<buf.length;i+=CHUNKSIZE)
        {
          if(i+CHUNKSIZE>buf.length) os.write(buf,i,buf.length-i);
          else os.write(buf,i,CHUNKSIZE);
        }
        os.flush();
      }
    }

    public void appendRasterBlock(byte[] buf, Blob b)
    throws Exception
    {
      // Positions the stream just past the current end, so a LOB of 5000 bytes receives buf from
      // byte 5001; the chunking matches storeRasterBlock.
      OutputStream os = b.setBinaryStream(b.length()+1);

      try (os) {
        for(int i=0;i<buf.length;i+=CHUNKSIZE)
        { 
          if(i+CHUNKSIZE>buf.length) os.write(buf,i,buf.length-i);
          else os.write(buf,i,CHUNKSIZE);
        }
        os.flush();
      }
    }
}
