/*
 * Runs routines of the SDO_GEOR_ADMIN PL/SQL package over a JDBC connection, with one anonymous
 * PL/SQL block per method. Each method prepares its block, binds any input and registers a VARCHAR
 * output where there is a result. It then executes, reads the output and lets try-with-resources
 * release the statement. Routines that return a string array, or an array of string arrays, are
 * flattened into one string inside the database, so Java reads only a single VARCHAR. The only
 * shared state is the connection field, which must be set through the constructor or setConnection
 * before any call; no method here closes it.
 */
package oracle.spatial.georaster.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

/**
 * Class mapping for SDO_GEOR_ADMIN PLSQL package.
 */
public class SdoGeorAdminPKG
{
  /**
   * Create a new SdoGeorAdminPKG object.
   * 
   * @param conn database connection
   */
  public SdoGeorAdminPKG(Connection conn)
  {
    // The connection is stored as given, with no check; if it is null, the first call that
    // prepares a statement throws NullPointerException.
    m_connection = conn;
  }

  /**
   * Set database connection.
   * 
   * @param conn database connection
   */
  public void setConnection(Connection conn)
  {
    // Each method prepares a fresh statement from this field and keeps nothing between calls, so a
    // replacement takes effect on the very next call.
    m_connection = conn;
  }

  /**
   * Get database connection.
   * 
   * @return database connection
   */
  public Connection getConnection()
  {
    // Returns the stored reference itself, not a copy, so closing it also affects this object.
    return m_connection;
  }

  /**
   * Maps SDO_GEOR_ADMIN.checkSysdataEntries.
   * 
   * @return output array entries joined with spaces
   * @exception Exception error invoking this stored procedure/function
   */
  public String checkSysdataEntries() throws Exception
  {
    String result;
    // The block calls the function and concatenates its SDO_STRING2_ARRAY elements in index order,
    // with one space before each. It then assigns the text to the single output marker. For
    // elements 'A' and 'B' the output is ' A B', with a leading space. The text must fit the
    // VARCHAR2(10240) buffer; a longer concatenation raises an error in the block, which execute
    // reports as an SQLException.
    try (CallableStatement cs = m_connection.prepareCall(
      "declare\n"+
      "  ii number;\n"+
      "  result varchar2(10240);\n"+
      "  result1 SDO_STRING2_ARRAY;\n"+
      "begin\n" +
      "   result1:=SDO_GEOR_ADMIN.checkSysdataEntries;\n"+
      "   result:='';"+
      "   for ii in 1..result1.count loop\n"+
      "       result:=result||' '||result1(ii);"+
      "   end loop;\n"+
      "   ?:=result;"+
      "end;"))
    {
      // JDBC requires output parameters to be registered before execute; index 1 is the only
      // marker in this block.
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.execute();
      // Reads the joined text after execution; the leading space is kept, so any trimming is left
      // to the caller.
      result     = cs.getString(1);
      cs.close();
    }
    return result;
  }

  /**
   * Maps SDO_GEOR_ADMIN.isRDTNameUnique.
   * 
   * @param rdtName rdt name to test 
   * @return boolean 
   * @exception Exception error invoking this stored procedure/function
   */
  public boolean isRDTNameUnique(String rdtName) throws Exception
  {
    String result;
    // Markers are numbered in order of appearance: index 1 is the name passed to the function, and
    // index 2 receives the text it returns, held in a VARCHAR2(32) variable.
    try (CallableStatement cs = m_connection.prepareCall(
      "declare\n"+
      "  result varchar2(32);\n"+
      "begin\n" +
      "   result:=SDO_GEOR_ADMIN.isRDTNameUnique(?);\n"+
      "   ?:=result;"+
      "end;"))
    {
      cs.setString(1,rdtName);
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.execute();
      result     = cs.getString(2);
      cs.close();
      // The comparison ignores case, so 'TRUE' and 'true' both give true; any other text, such as
      // 'FALSE', gives false.
      return (result.toUpperCase().equals("TRUE"))?true:false;
    }
  }

  /**
   * Maps SDO_GEOR_ADMIN.isUpgradeNeeded.
   * 
   * @return output array entries joined with spaces
   * @exception Exception error invoking this stored procedure/function
   */
  public String isUpgradeNeeded() throws Exception
  {
    String result;
    // Same flattening as checkSysdataEntries: one space before each array element, all in one
    // VARCHAR2(10240) value.
    try (CallableStatement cs = m_connection.prepareCall(
      "declare\n"+
      "  ii number;\n"+
      "  result varchar2(10240);\n"+
      "  result1 SDO_STRING2_ARRAY;\n"+
      "begin\n" +
      "   result1:=SDO_GEOR_ADMIN.isUpgradeNeeded;\n"+
      "   result:='';"+
      "   for ii in 1..result1.count loop\n"+
      "       result:=result||' '||result1(ii);"+
      "   end loop;\n"+
      "   ?:=result;"+
      "end;"))
    {
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.execute();
      result     = cs.getString(1);
      cs.close();
    }
    return result;
  }

  /**
   * Maps SDO_GEOR_ADMIN.listGeoRasterColumns.
   * 
   * @return String 
   * @exception Exception error invoking this stored procedure/function
   */
  public String listGeoRasterColumns() throws Exception
  {
    String result;
    // For an SDO_STRING2_ARRAYSET, each inner array becomes one line. Each of its elements is
    // preceded by a space, and the line ends with a newline that the Java escape places inside the
    // PL/SQL string literal. For rows ('T','C') and ('U','D') the output is ' T C', newline, ' U
    // D', newline. The whole text is bound by the same VARCHAR2(10240) limit as the single-array
    // methods.
    try (CallableStatement cs = m_connection.prepareCall(
      "declare\n"+
      "  ii number;\n"+
      "  jj number;\n"+
      "  result varchar2(10240);\n"+
      "  result1 SDO_STRING2_ARRAYSET;\n"+
      "begin\n" +
      "   result1:=SDO_GEOR_ADMIN.listGeoRasterColumns;\n"+
      "   result:='';"+
      "   for ii in 1..result1.count loop\n"+
      "       for jj in 1..result1(ii).count loop\n"+
      "           result:=result||' '||result1(ii)(jj);"+
      "       end loop;\n"+
      "       result:=result||'\n';"+
      "   end loop;\n"+
      "   ?:=result;"+
      "end;"))
    {
      // Index 1 is the block's only marker, so the multi-line text comes back as one VARCHAR.
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.execute();
      result     = cs.getString(1);
      cs.close();
    }
    return result;
  }

  /**
   * Maps SDO_GEOR_ADMIN.listGeoRasterObjects.
   * 
   * @return String 
   * @exception Exception error invoking this stored procedure/function
   */
  public String listGeoRasterObjects() throws Exception
  {
    String result;
    // Same row-per-line flattening as listGeoRasterColumns, applied to the arrays
    // listGeoRasterObjects returns.
    try (CallableStatement cs = m_connection.prepareCall(
      "declare\n"+
      "  ii number;\n"+
      "  jj number;\n"+
      "  result varchar2(10240);\n"+
      "  result1 SDO_STRING2_ARRAYSET;\n"+
      "begin\n" +
      "   result1:=SDO_GEOR_ADMIN.listGeoRasterObjects;\n"+
      "   result:='';"+
      "   for ii in 1..result1.count loop\n"+
      "       for jj in 1..result1(ii).count loop\n"+
      "           result:=result||' '||result1(ii)(jj);"+
      "       end loop;\n"+
      "       result:=result||'\n';"+
      "   end loop;\n"+
      "   ?:=result;"+
      "end;"))
    {
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.execute();
      result     = cs.getString(1);
      cs.close();
    }
    return result;
  }

  /**
   * Maps SDO_GEOR_ADMIN.listGeoRasterTables.
   * 
   * @return String 
   * @exception Exception error invoking this stored procedure/function
   */
  public String listGeoRasterTables() throws Exception
  {
    String result;
    // Uses the row-per-line layout of listGeoRasterColumns; only the called function differs.
    try (CallableStatement cs = m_connection.prepareCall(
    "declare\n"+
    "  ii number;\n"+
    "  jj number;\n"+
    "  result varchar2(10240);\n"+
    "  result1 SDO_STRING2_ARRAYSET;\n"+
    "begin\n" +
    "   result1:=SDO_GEOR_ADMIN.listGeoRasterTables;\n"+
    "   result:='';"+
    "   for ii in 1..result1.count loop\n"+
    "       for jj in 1..result1(ii).count loop\n"+
    "           result:=result||' '||result1(ii)(jj);"+
    "       end loop;\n"+
    "       result:=result||'\n';"+
    "   end loop;\n"+
    "   ?:=result;"+
    "end;"))
    {
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.execute();
      result     = cs.getString(1);
      cs.close();
    }
    return result;
  }

  /**
   * Maps SDO_GEOR_ADMIN.listDanglingRasterData.
   * 
   * @return String 
   * @exception Exception error invoking this stored procedure/function
   */
  public String listDanglingRasterData() throws Exception
  {
    String result;
    // Each inner array from listDanglingRasterData becomes one space-prefixed, newline-terminated
    // line, as in listGeoRasterColumns.
    try (CallableStatement cs = m_connection.prepareCall(
      "declare\n"+
      "  ii number;\n"+
      "  jj number;\n"+
      "  result varchar2(10240);\n"+
      "  result1 SDO_STRING2_ARRAYSET;\n"+
      "begin\n" +
      "   result1:=SDO_GEOR_ADMIN.listDanglingRasterData;\n"+
      "   result:='';"+
      "   for ii in 1..result1.count loop\n"+
      "       for jj in 1..result1(ii).count loop\n"+
      "           result:=result||' '||result1(ii)(jj);"+
      "       end loop;\n"+
      "       result:=result||'\n';"+
      "   end loop;\n"+
      "   ?:=result;"+
      "end;"))
    {
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.execute();
      result     = cs.getString(1);
      cs.close();
    }
    return result;
  }

  /**
   * Maps SDO_GEOR_ADMIN.listRDT.
   * 
   * @return String 
   * @exception Exception error invoking this stored procedure/function
   */
  public String listRDT() throws Exception
  {
    String result;
    // Same row-per-line layout, applied to the arrays listRDT returns.
    try (CallableStatement cs = m_connection.prepareCall(
      "declare\n"+
      "  ii number;\n"+
      "  jj number;\n"+
      "  result varchar2(10240);\n"+
      "  result1 SDO_STRING2_ARRAYSET;\n"+
      "begin\n" +
      "   result1:=SDO_GEOR_ADMIN.listRDT;\n"+
      "   result:='';"+
      "   for ii in 1..result1.count loop\n"+
      "       for jj in 1..result1(ii).count loop\n"+
      "           result:=result||' '||result1(ii)(jj);"+
      "       end loop;\n"+
      "       result:=result||'\n';"+
      "   end loop;\n"+
      "   ?:=result;"+
      "end;"))
    {
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.execute();
      result     = cs.getString(1);
      cs.close();
    }
    return result;
  }

  /**
   * Maps SDO_GEOR_ADMIN.listRegisteredRDT.
   * 
   * @return String 
   * @exception Exception error invoking this stored procedure/function
   */
  public String listRegisteredRDT() throws Exception
  {
    String result;
    // Same nested loop as listRDT, run over the result of listRegisteredRDT.
    try (CallableStatement cs = m_connection.prepareCall(
      "declare\n"+
      "  ii number;\n"+
      "  jj number;\n"+
      "  result varchar2(10240);\n"+
      "  result1 SDO_STRING2_ARRAYSET;\n"+
      "begin\n" +
      "   result1:=SDO_GEOR_ADMIN.listRegisteredRDT;\n"+
      "   result:='';"+
      "   for ii in 1..result1.count loop\n"+
      "       for jj in 1..result1(ii).count loop\n"+
      "           result:=result||' '||result1(ii)(jj);"+
      "       end loop;\n"+
      "       result:=result||'\n';"+
      "   end loop;\n"+
      "   ?:=result;"+
      "end;"))
    {
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.execute();
      result     = cs.getString(1);
      cs.close();
    }
    return result;
  }

  /**
   * Maps SDO_GEOR_ADMIN.listUnregisteredRDT.
   * 
   * @return String 
   * @exception Exception error invoking this stored procedure/function
   */
  public String listUnregisteredRDT() throws Exception
  {
    String result;
    // Same nested loop, run over the result of listUnregisteredRDT; when the outer array has no
    // elements, neither loop runs.
    try (CallableStatement cs = m_connection.prepareCall(
      "declare\n"+
      "  ii number;\n"+
      "  jj number;\n"+
      "  result varchar2(10240);\n"+
      "  result1 SDO_STRING2_ARRAYSET;\n"+
      "begin\n" +
      "   result1:=SDO_GEOR_ADMIN.listUnregisteredRDT;\n"+
      "   result:='';"+
      "   for ii in 1..result1.count loop\n"+
      "       for jj in 1..result1(ii).count loop\n"+
      "           result:=result||' '||result1(ii)(jj);"+
      "       end loop;\n"+
      "       result:=result||'\n';"+
      "   end loop;\n"+
      "   ?:=result;"+
      "end;"))
    {
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.execute();
      result     = cs.getString(1);
      cs.close();
    }
    return result;
  }

  /**
   * Maps SDO_GEOR_ADMIN.maintainSysdataEntries.
   * 
   * @return output array entries joined with spaces
   * @exception Exception error invoking this stored procedure/function
   */
  public String maintainSysdataEntries() throws Exception
  {
    String result;
    // Flattens the returned SDO_STRING2_ARRAY the same way as checkSysdataEntries, with one space
    // before each element.
    try (CallableStatement cs = m_connection.prepareCall(
    "declare\n"+
    "  ii number;\n"+
    "  result varchar2(10240);\n"+
    "  result1 SDO_STRING2_ARRAY;\n"+
    "begin\n" +
    "   result1:=SDO_GEOR_ADMIN.maintainSysdataEntries;\n"+
    "   result:='';"+
    "   for ii in 1..result1.count loop\n"+
    "       result:=result||' '||result1(ii);"+
    "   end loop;\n"+
    "   ?:=result;"+
    "end;"))
    {
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.execute();
      result     = cs.getString(1);
      cs.close();
    }
    return result;
  }


  /**
   * Maps SDO_GEOR_ADMIN.registerGeoRasterColumns.
   * 
   * @exception Exception error invoking this stored procedure/function
   */
  public void registerGeoRasterColumns() throws Exception
  {
    // The block has no markers, so nothing is bound or registered; the only visible outcome is an
    // exception from execute if the procedure fails.
    try (CallableStatement cs = m_connection.prepareCall(
      "declare\n"+
      "begin\n" +
      "   SDO_GEOR_ADMIN.registerGeoRasterColumns;\n"+
      "end;"))
    {
      cs.execute();
      cs.close();
    }
  }

  /**
   * Maps SDO_GEOR_ADMIN.registerGeoRasterObjects.
   * 
   * @exception Exception error invoking this stored procedure/function
   */
  public void registerGeoRasterObjects() throws Exception
  {
    // Like registerGeoRasterColumns: no parameters and no result, and failures surface from
    // execute.
    try (CallableStatement cs = m_connection.prepareCall(
      "declare\n"+
      "begin\n" +
      "   SDO_GEOR_ADMIN.registerGeoRasterObjects;\n"+
      "end;"))
    {
      cs.execute();
      cs.close();
    }
  }

  /**
   * Maps SDO_GEOR_ADMIN.upgradeGeoRaster.
   * 
   * @return output array entries joined with spaces
   * @exception Exception error invoking this stored procedure/function
   */
  public String upgradeGeoRaster() throws Exception
  {
    String result;
    // Single-array flattening again; the joined text is all that is returned from
    // upgradeGeoRaster.
    try (CallableStatement cs = m_connection.prepareCall(
      "declare\n"+
      "  ii number;\n"+
      "  result varchar2(10240);\n"+
      "  result1 SDO_STRING2_ARRAY;\n"+
      "begin\n" +
      "   result1:=SDO_GEOR_ADMIN.upgradeGeoRaster;\n"+
      "   result:='';"+
      "   for ii in 1..result1.count loop\n"+
      "       result:=result||' '||result1(ii);"+
      "   end loop;\n"+
      "   ?:=result;"+
      "end;"))
    {
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.execute();
      result     = cs.getString(1);
      cs.close();
    }
    return result;
  }

  /**
   * Set by the constructor and setConnection and read by every call; nothing in this class closes
   * it.
   */
  private Connection m_connection; // database connection
}
