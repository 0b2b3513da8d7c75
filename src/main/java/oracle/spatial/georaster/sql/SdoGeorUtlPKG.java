/*
 * Wraps routines of the database package sdo_geor_utl so Java code can call them over the single
 * JDBC connection held in m_connection, which every method uses and setConnection can replace.
 * Each method builds an anonymous PL/SQL block, binds its Java arguments by position, with null
 * objects sent as typed SQL NULLs, executes it, reads any out parameters and closes the statement
 * in a finally block. Methods taking an SdoGeoRaster splice in text produced by JRaster, which
 * receives the raster and the name of the local gr variable. Those methods read back a VARCHAR out
 * parameter and rethrow any text in it, other than the string "null", as a plain Exception.
 * Collection and object arguments go through oracle.sql ARRAY and STRUCT descriptors for
 * MDSYS.SDO_NUMBER_ARRAY, SDO_GEOR_COLORMAP and SDO_GEOR_GRAYSCALE.
 */
package oracle.spatial.georaster.sql;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Struct;
import java.sql.Types;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorColormapEntry;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.GeorGrayscaleEntry;
import oracle.spatial.georaster.JRaster;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public class SdoGeorUtlPKG {
  /**
   * The only state. Every call prepares its statement on this connection, so it must be set and
   * open before any method runs; nothing in this class closes it.
   */
  private java.sql.Connection m_connection;

  public SdoGeorUtlPKG(java.sql.Connection conn) {
    m_connection = conn;
  }

  /**
   * Later calls use the new connection. Statements are created and closed within each call, so
   * nothing prepared earlier is tied to the old one.
   */
  public void setConnection(java.sql.Connection conn) {
    m_connection = conn;
  }

  public java.sql.Connection getConnection() {
    return m_connection;
  }


  /**
     * @param   dimensionSize  parameter: type SDO_NUMBER_ARRAY
     * @param   blockSize  parameter: type SDO_NUMBER_ARRAY
     * @param   blockLimit  parameter: type long.
     * @return type SDO_NUMBER_ARRAY
     */
  public java.math.BigDecimal[] calcOptimizedBlockSize( long[] dimensionSize, long[] blockSize, long blockLimit)
  throws Exception{

// Prepared outside the try, so if this throws there is nothing to close. The block copies the
// first placeholder into the local blockSize and returns that same variable after the call, so
// whatever the procedure leaves in it comes back through position 4.
CallableStatement cstmt =  m_connection.prepareCall(
"declare\n"+
"   dimensionSize    sdo_number_array;\n"+
"   blockSize        sdo_number_array;\n"+
"BEGIN\n"+
"   blockSize:=?;\n"+
"   sdo_geor_utl.calcOptimizedBlockSize(?,blockSize,?);\n"+
"   ?:=blockSize;\n"+
"end;");
try{
	// Position 1 is blockSize, not dimensionSize, because blockSize:=? is the first placeholder in
	// the block; a null array is bound as a typed NULL of MDSYS.SDO_NUMBER_ARRAY.
	if( blockSize != null ){
		ARRAY blockSize_array;
		ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection );
		blockSize_array = new ARRAY( descriptor, m_connection, blockSize );

		cstmt.setArray( 1, blockSize_array );
	}
	else{
		cstmt.setNull( 1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY" );
	}if( dimensionSize != null ){
		ARRAY dimensionSize_array;
		ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection );
		dimensionSize_array = new ARRAY( descriptor, m_connection, dimensionSize );

		// dimensionSize is the first argument of the procedure call but the second placeholder
		// overall, hence position 2; blockLimit follows at 3.
		cstmt.setArray( 2, dimensionSize_array );
	}
	else{
		cstmt.setNull( 2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY" );
	}
	cstmt.setLong( 3, blockLimit );
	cstmt.registerOutParameter( 4, java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY" );
	cstmt.execute();

	// NUMBER collection elements arrive as BigDecimal, hence the cast. If the out collection is
	// NULL, getArray(4) returns null and this line throws NullPointerException.
	return (java.math.BigDecimal[])cstmt.getArray( 4 ).getArray();
}
finally{
	if( cstmt != null ) cstmt.close();
}

}


  /**
     * @param   georRaster  parameter: type SDO_GEORASTER
     * @param   nominalFlag  parameter: type boolean.
     * @param   unitFlag  parameter: type boolean.
     * @param   areaFlag  parameter: type boolean.
     * @return type double
     */
  public double calcRasterNominalSize( SdoGeoRaster georRaster, boolean nominalFlag, boolean unitFlag, boolean areaFlag)
  throws Exception{
    double rc;
	// Only four placeholders appear in the text written here. The fifth, read back as error text,
	// comes from the JRaster fragments spliced in between declare and end.
	String procStr="declare\n"+
	"  gr sdo_georaster;\n"+
	JRaster.getValidateProcStr()+
	"begin\n"+
	JRaster.getValidateStmtStr(m_connection, georRaster, "gr", false, false)+
	"   ?:=sdo_geor_utl.calcRasterNominalSize(gr,?,?,?);\n"+
	JRaster.getExceptionStmtStr()+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		cstmt.registerOutParameter(1, java.sql.Types.DOUBLE);
		// The three flags are sent as the strings True and False rather than SQL booleans, so the
		// PL/SQL function receives text.
		if( nominalFlag == true ) cstmt.setString(2, "True");
		else cstmt.setString(2, "False");
		if( unitFlag == true ) cstmt.setString(3, "True");
		else cstmt.setString(3, "False");
		if( areaFlag == true ) cstmt.setString(4, "True");
		else cstmt.setString(4, "False");
		cstmt.registerOutParameter(5, java.sql.Types.VARCHAR);		cstmt.execute();
		String excstr=cstmt.getString(5);
		// Either a null text or the literal string null means success. Any other text becomes the
		// message of a plain Exception, thrown before the result is read, and the finally block
		// still closes the statement.
		if( excstr != null && !excstr.equals("null") )
			throw new Exception(excstr);
		// getDouble returns 0 when the function result is NULL, so a zero size cannot be told
		// apart from no value.
		rc = cstmt.getDouble(1);
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}
  return rc;

}


  /**
     * @param   georRaster  parameter: type SDO_GEORASTER
     * @return type double
     */
  public double calcRasterStorageSize( SdoGeoRaster georRaster)
  throws Exception{
    double rc;
	// Follows the same pattern as calcRasterNominalSize without the flags: position 1 is the size
	// and position 2 the error text supplied through the JRaster fragments.
	String procStr="declare\n"+	"  gr sdo_georaster;\n"+
	JRaster.getValidateProcStr()+
	"begin\n"+
	JRaster.getValidateStmtStr(m_connection, georRaster, "gr", false, false)+
	"   ?:=sdo_geor_utl.calcRasterStorageSize(gr);\n"+
	JRaster.getExceptionStmtStr()+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		cstmt.registerOutParameter(1, java.sql.Types.DOUBLE);
		cstmt.registerOutParameter(2, java.sql.Types.VARCHAR);		cstmt.execute();
		String excstr=cstmt.getString(2);
		if( excstr != null && !excstr.equals("null") )
			throw new Exception(excstr);
		rc = cstmt.getDouble(1);
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}
  return rc;

}


  /**
     * @param   tableName  parameter: type String.
     * @param   columnName  parameter: type String.
     */
  public void createDMLTrigger( String tableName, String columnName)
  throws Exception{
	// No raster is involved, so there is no error-text parameter; any database error surfaces as
	// the SQLException from execute.
	String procStr="declare\n"+
	"begin\n"+
	"   sdo_geor_utl.createDMLTrigger(?,?);\n"+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		// A null name is bound as a VARCHAR NULL instead of failing on the Java side, which leaves
		// accepting or rejecting it to the package.
		if( tableName != null )
			cstmt.setString(1, tableName);
		else
			cstmt.setNull( 1, java.sql.Types.VARCHAR );		if( columnName != null )
			cstmt.setString(2, columnName);
		else
			cstmt.setNull( 2, java.sql.Types.VARCHAR );		cstmt.execute();
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}

}


  /**
     * @param   georRaster  parameter: type SDO_GEORASTER
     * @param   pixelData  parameter: type double[]
     */
  public void fillEmptyBlocks( SdoGeoRaster georRaster, double[] pixelData)
  throws Exception{
	String pixelArrayStr="null";
	if( pixelData != null && pixelData.length>0 ){
		pixelArrayStr="sdo_number_array(";
		for( int i=0; i<pixelData.length; i++ ) pixelArrayStr+=pixelData[i];
		pixelArrayStr+=")";
	}
	// The last argument to getValidateStmtStr is true here, whereas the calculations above pass
	// false.
	String procStr="declare\n"+	"  gr sdo_georaster;\n"+
	JRaster.getValidateProcStr()+
	"begin\n"+
	JRaster.getValidateStmtStr(m_connection, georRaster, "gr", false, true)+
	"  sdo_geor_utl.fillEmptyBlocks(gr,?);\n"+
	JRaster.getExceptionStmtStr()+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		// Position 1 is the pixel values. A null array is sent as a typed NULL, while an empty
		// Java array becomes an empty collection.
		if( pixelData != null ){
		ARRAY pixelData_array;
		ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection );
		pixelData_array = new ARRAY( descriptor, m_connection, pixelData );

		cstmt.setArray( 1, pixelData_array );
		}
		else{
		cstmt.setNull( 1, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY" );
		}cstmt.registerOutParameter(2, java.sql.Types.VARCHAR);		cstmt.execute();
		// Position 2 carries the error text, judged by the same success rule as
		// calcRasterNominalSize.
		String excstr=cstmt.getString(2);
		if( excstr != null && !excstr.equals("null") )
			throw new Exception(excstr);
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}

}


  public void makeRDTNamesUnique( )
  throws Exception{
	// This takes no binds and returns no result, so a failure appears only as the SQLException
	// thrown by execute.
	String procStr="declare\n"+
	"begin\n"+
	"   sdo_geor_utl.makeRDTNamesUnique;\n"+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		cstmt.execute();
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}

}


  /**
     * @param   oldRdtName  parameter: type String.
     * @param   newRdtName  parameter: type String.
     */
  public void renameRDT( String oldRdtName, String newRdtName)
  throws Exception{
	// Position 1 is the old name and 2 the new one, so swapping the arguments renames in the
	// opposite direction.
	String procStr="declare\n"+
	"begin\n"+
	"   sdo_geor_utl.renameRDT(?,?);\n"+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		if( oldRdtName != null )
			cstmt.setString(1, oldRdtName);
		else
			cstmt.setNull( 1, java.sql.Types.VARCHAR );		if( newRdtName != null )
			cstmt.setString(2, newRdtName);
		else
			cstmt.setNull( 2, java.sql.Types.VARCHAR );		cstmt.execute();
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}

}


  /**
     * @param   georRaster  parameter: type SDO_GEORASTER
     * @param   pixelData  parameter: type double[]
     */
  public void emptyBlocks( SdoGeoRaster georRaster, double[] pixelData)
  throws Exception{
	// This is built and bound exactly like fillEmptyBlocks and differs only in the package
	// procedure it calls.
	String procStr="declare\n"+	"  gr sdo_georaster;\n"+
	JRaster.getValidateProcStr()+
	"begin\n"+
	JRaster.getValidateStmtStr(m_connection, georRaster, "gr", false, true)+
	"  sdo_geor_utl.emptyBlocks(gr,?);\n"+
	JRaster.getExceptionStmtStr()+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		if( pixelData != null ){
		ARRAY pixelData_array;
		ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection );
		pixelData_array = new ARRAY( descriptor, m_connection, pixelData );

		cstmt.setArray( 1, pixelData_array );
		}
		else{
		cstmt.setNull( 1, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY" );
		}cstmt.registerOutParameter(2, java.sql.Types.VARCHAR);		cstmt.execute();
		String excstr=cstmt.getString(2);
		if( excstr != null && !excstr.equals("null") )
			throw new Exception(excstr);
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}

}


  public void recreateDMLTriggers( )
  throws Exception{
	// Takes no arguments; any failure comes back as the SQLException from execute.
	String procStr="declare\n"+
	"begin\n"+
	"   sdo_geor_utl.recreateDMLTriggers;\n"+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		cstmt.execute();
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}

}


  public void enableReport( )
  throws Exception{
	// Like the other parameterless wrappers, this returns nothing and reports failure only through
	// execute.
	String procStr="declare\n"+
	"begin\n"+
	"   sdo_geor_utl.enableReport;\n"+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		cstmt.execute();
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}

}


  /**
     * @param   clientID  parameter: type Long.
     */
  public void clearReportTable( Long clientID)
  throws Exception{
	// The id is optional on the Java side.
	String procStr="declare\n"+
	"begin\n"+
	"   sdo_geor_utl.clearReportTable(?);\n"+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		// A non-null clientID is unboxed to long; null is bound as an INTEGER NULL.
		if( clientID != null )
			cstmt.setLong(1, clientID);
		else
			cstmt.setNull( 1, java.sql.Types.INTEGER );		cstmt.execute();
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}

}


  public void createReportTable( )
  throws Exception{
	// No binds; errors propagate from execute.
	String procStr="declare\n"+
	"begin\n"+
	"   sdo_geor_utl.createReportTable;\n"+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		cstmt.execute();
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}

}


  public void disableReport( )
  throws Exception{
	// No binds; errors propagate from execute.
	String procStr="declare\n"+
	"begin\n"+
	"   sdo_geor_utl.disableReport;\n"+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		cstmt.execute();
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}

}


  public void dropReportTable( )
  throws Exception{
	// No binds; errors propagate from execute.
	String procStr="declare\n"+
	"begin\n"+
	"   sdo_geor_utl.dropReportTable;\n"+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		cstmt.execute();
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}

}


  /**
     * @return type String
     */
  public String getAllStatusReport( )
  throws Exception{
    String rc;
	// Flattens the SDO_STRING2_ARRAYSET into one string on the server. Each element gets a leading
	// space and each inner array ends with a newline, so rows (a,b) and (c) give " a b\n c\n".
	// Assigning '' makes result NULL in Oracle and concatenation treats NULL as empty, so an empty
	// set yields null. The total must fit in varchar2(10240).
	String procStr="declare\n"+
	"  ii number;\n"+
	"  jj number;\n"+
	"  result varchar2(10240);\n"+
	"  result1 SDO_STRING2_ARRAYSET;\n"+
	"begin\n"+
	"   result1:=sdo_geor_utl.getAllStatusReport;\n"+
	"   result:='';"+
	"   for ii in 1..result1.count loop\n"+
	"       for jj in 1..result1(ii).count loop\n"+
	"           result:=result||' '||result1(ii)(jj);"+
	"       end loop;\n"+
	"       result:=result||'\n';"+
	"   end loop;\n"+
	"   ?:=result;"+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);		cstmt.execute();
		// rc is null when the report holds no elements.
		rc = cstmt.getString(1);
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}
  return rc;

}


  /**
     * @param   clientID  parameter: type long.
     * @param   seqID  parameter: type long.
     * @return type double
     */
  public double getProgress( long clientID, long seqID)
  throws Exception{
    double rc;
	// Positions 1 and 2 are the client and sequence ids, and 3 is the NUMBER result read as a
	// double.
	String procStr="declare\n"+
	"  result number;\n"+
	"begin\n"+
	"   result:=sdo_geor_utl.getProgress(?,?);\n"+
	"   ?:=result;"+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		cstmt.setLong(1, clientID);
		cstmt.setLong(2, seqID);
		cstmt.registerOutParameter(3, java.sql.Types.DOUBLE);		cstmt.execute();
		// A NULL progress value reads as 0.
		rc = cstmt.getDouble(3);
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}
  return rc;

}


  /**
     * @param   clientID  parameter: type long.
     * @param   seqID  parameter: type long.
     * @return type String
     */
  public String getStatusReport( long clientID, long seqID)
  throws Exception{
    String rc;
	// Uses the same flattening as getAllStatusReport for a single SDO_STRING2_ARRAY: elements x
	// and y give " x y" with no trailing newline, and an empty array gives null.
	String procStr="declare\n"+
	"  ii number;\n"+
	"  result varchar2(10240);\n"+
	"  result1 SDO_STRING2_ARRAY;\n"+
	"begin\n"+
	"   result1:=sdo_geor_utl.getStatusReport(?,?);\n"+
	"   result:='';"+
	"   for ii in 1..result1.count loop\n"+
	"       result:=result||' '||result1(ii);"+
	"   end loop;\n"+
	"   ?:=result;"+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		cstmt.setLong(1, clientID);
		cstmt.setLong(2, seqID);
		cstmt.registerOutParameter(3, java.sql.Types.VARCHAR);		cstmt.execute();
		rc = cstmt.getString(3);
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}
  return rc;

}


  /**
     * @return type int
     */
  public int isReporting( )
  throws Exception{
    int rc;
	// The NUMBER result is fetched as an INTEGER.
	String procStr="declare\n"+
	"  result number;\n"+
	"begin\n"+
	"   result:=sdo_geor_utl.isReporting;\n"+
	"   ?:=result;"+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		cstmt.registerOutParameter(1,java.sql.Types.INTEGER);
		cstmt.execute();
		// A NULL result reads as 0.
		rc = cstmt.getInt(1);
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}
  return rc;

}


  /**
     * @param   id  parameter: type long.
     */
  public void setClientID( long id)
  throws Exception{
	String procStr="declare\n"+
	"begin\n"+
	"   sdo_geor_utl.setClientID(?);\n"+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		// The id is bound as a primitive long, so this method cannot send NULL.
		cstmt.setLong(1, id);
		cstmt.execute();
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}

}


  /**
     * @param   id  parameter: type long.
     */
  public void setSeqID( long id)
  throws Exception{
	String procStr="declare\n"+
	"begin\n"+
	"   sdo_geor_utl.setSeqID(?);\n"+
	"end;";

	CallableStatement cstmt = null;
	try
	{
		cstmt =  m_connection.prepareCall(procStr);
		// Bound as a primitive long like setClientID, so NULL cannot be sent.
		cstmt.setLong(1, id);
		cstmt.execute();
	}
	finally
	{
		if( cstmt != null ) cstmt.close();

	}

}


  /**
     * @param   georRaster  parameter: type SDO_GEORASTER
     * @param   geometry  parameter: type JGeometry
     * @param   degree  parameter: type int
     * @return type double
     */
  public double calcSurfaceArea( SdoGeoRaster georRaster, JGeometry geometry, int degree)
  throws Exception{
	String str = null;
	if( degree > 1) str="parallel="+degree;
	// Positions are 1 for the area, 2 for the geometry, 3 for degree as an int, and 4 for the
	// error text from the JRaster fragments.
	String procStr="declare\n"+	"  gr  sdo_georaster;\n"+
	JRaster.getValidateProcStr()+
	"begin\n"+
	JRaster.getValidateStmtStr(m_connection, georRaster, "gr", false, false)+
	"   ?:=sdo_geor_utl.calcSurfaceArea(gr,?,?);\n"+
	JRaster.getExceptionStmtStr()+
	"end;";

	CallableStatement cstmt =  m_connection.prepareCall(procStr);
	try{
	cstmt.registerOutParameter( 1, java.sql.Types.DOUBLE );
	// JGeometry.storeJS turns the geometry into a database object on this connection; null becomes
	// a typed MDSYS.SDO_GEOMETRY NULL.
	if( geometry != null )
	  cstmt.setObject( 2, JGeometry.storeJS( geometry, m_connection ) );
	else cstmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
	cstmt.setInt(3, degree);
	cstmt.registerOutParameter(4, java.sql.Types.VARCHAR);	cstmt.execute();
	String excStr=cstmt.getString(4);
	if( excStr != null && !excStr.equals("null") ){
	  // Closing and clearing cstmt before throwing or returning keeps the finally block from
	  // closing it a second time.
	  cstmt.close();cstmt=null;
	  throw new Exception(excStr);
	}
	double dd=cstmt.getDouble( 1 );
	cstmt.close();cstmt=null;
	return dd;}
	finally{
	  if( cstmt != null ) cstmt.close();
	}
}


  /**
     * @param   colorMap  parameter: type GeorColormap
     * @param   pixelValues  parameter: type java.math.BigDecimal[]
     * @param   mergePart  parameter: type String
     * @param   stretchPart  parameter: type String
     * @return type GeorColormap
     */
  public GeorColormap generateColorRamp( GeorColormap colorMap, java.math.BigDecimal[] pixelValues, String mergePart, String stretchPart)
  throws Exception{
    GeorColormap rc;
	// A null colorMap gives no entries here and is sent as NULL below.
	GeorColormapEntry[] colorList=colorMap == null ? new GeorColormapEntry[0] : colorMap.getColormapEntries();
	int ii, ni=colorList.length;
	// Splits the entries into five parallel arrays, one for each SDO_GEOR_COLORMAP attribute, in
	// the order cell value, red, green, blue, alpha. Alpha is kept as Double so that a missing
	// value can travel as NULL.
	double[] cv=new double[ni];
	int[] cr=new int[ni];
	int[] cg=new int[ni];
	int[] cb=new int[ni];
	Double[] ca=new Double[ni];
	for( ii=0; ii<ni; ii++ ){
	cv[ii]=colorList[ii].getCellValue();
	cr[ii]=colorList[ii].getRed();
	cg[ii]=colorList[ii].getGreen();
	cb[ii]=colorList[ii].getBlue();
	ca[ii]=colorList[ii].getAlpha();
	}

	// The order in varray must match the attribute order of SDO_GEOR_COLORMAP, because STRUCT maps
	// the array positionally. The struct is built even when colorMap is null but is bound only
	// when it is not.
	Object[] varray=new Object[5];
	ARRAY xcv, xcr, xcg, xcb, xca;
	ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection );

	xcv = new ARRAY( descriptor, m_connection, cv );
	varray[0]=xcv;

	descriptor = ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection );
	xcr = new ARRAY( descriptor, m_connection, cr );
	varray[1]=xcr;

	descriptor = ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection );
	xcg = new ARRAY( descriptor, m_connection, cg );
	varray[2]=xcg;

	descriptor = ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection );
	xcb = new ARRAY( descriptor, m_connection, cb );
	varray[3]=xcb;

	descriptor = ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection );
	xca = new ARRAY( descriptor, m_connection, ca );
	varray[4]=xca;

	StructDescriptor sd;
	STRUCT obj;

	sd = StructDescriptor.createDescriptor("MDSYS.SDO_GEOR_COLORMAP", m_connection);
	obj=new STRUCT(sd, m_connection, varray);

	// colorMap:=? is the first placeholder, so the input struct is position 1 and the returned
	// colormap position 2, followed by pixel values at 3, the merge part at 4 and the stretch part
	// at 5.
	String procStr=
	"declare\n"+	"   colorMap sdo_geor_colormap;\n"+	"begin\n"+	"   colorMap:=?;\n"+	"   ?:=sdo_geor_utl.generateColorRamp(colorMap,?,?,?);\n"+	"end;";

	CallableStatement cstmt =  m_connection.prepareCall(procStr);
	try{
	if( colorMap != null )
		cstmt.setObject( 1, obj );
	else
		cstmt.setNull( 1, java.sql.Types.STRUCT, "MDSYS.SDO_GEOR_COLORMAP" );	if( pixelValues != null ){
	ARRAY pixelValues_array;
	descriptor = ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection );
	pixelValues_array = new ARRAY( descriptor, m_connection, pixelValues );

	cstmt.setArray( 3, pixelValues_array );
	}
	else{
	cstmt.setNull( 3, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY" );
	}if( mergePart != null )	  cstmt.setString( 4, mergePart );
	else        cstmt.setNull( 4, java.sql.Types.VARCHAR );	if( stretchPart != null )
	  cstmt.setString( 5, stretchPart );
	else
	  cstmt.setNull( 5, java.sql.Types.VARCHAR );	cstmt.registerOutParameter( 2, java.sql.Types.STRUCT, "SDO_GEOR_COLORMAP" );	cstmt.execute();

	Struct st;
	// The returned struct is read back positionally: attribute 0 holds the cell values, 1 to 3
	// red, green and blue, and 4 alpha.
	st=(Struct)cstmt.getObject(2);
	Object[] colorStruct=st.getAttributes();

	java.math.BigDecimal[] bcv=(java.math.BigDecimal[]) ((Array)colorStruct[0]).getArray();
	java.math.BigDecimal[] bcr=(java.math.BigDecimal[]) ((Array)colorStruct[1]).getArray();
	java.math.BigDecimal[] bcg=(java.math.BigDecimal[]) ((Array)colorStruct[2]).getArray();
	java.math.BigDecimal[] bcb=(java.math.BigDecimal[]) ((Array)colorStruct[3]).getArray();
	java.math.BigDecimal[] bca=(java.math.BigDecimal[]) ((Array)colorStruct[4]).getArray();

	// All lengths are taken from the cell value array, so the colour and alpha arrays are indexed
	// up to that count.
	cv=new double[bcv.length];
	cr=new int[bcv.length];
	cg=new int[bcv.length];
	cb=new int[bcv.length];
	ca=new Double[bcv.length];
	// Colour components are truncated with intValue, so 12.7 becomes 12. A null alpha element
	// stays null, and any other is boxed, for example 0.5 becomes Double 0.5.
	for( int i=0; i<cr.length; i++ ){
	cv[i]=bcv[i].doubleValue();
	cr[i]=bcr[i].intValue();
	cg[i]=bcg[i].intValue();
	cb[i]=bcb[i].intValue();
	if( bca[i] == null ) ca[i]=null;
	else        ca[i]=new Double( bca[i].doubleValue() );
	}
	// A new GeorColormap is returned, and the object passed in is only read.
	colorMap=new GeorColormap();
	colorMap.setColormapEntries(cv, cr, cg, cb, ca);

	rc=colorMap;
	cstmt.close();
	}
	finally{
	  if( cstmt != null ) cstmt.close();
	}
  return rc;

}


  /**
     * @param   nbytes  parameter: type Long.
     */
  public void setMaxMemSize( Long nbytes)
  throws Exception{
	String procStr="declare\n"+
	"begin\n"+
	"   sdo_geor_utl.setMaxMemSize(?);\n"+
	"end;";

	CallableStatement cstmt =  m_connection.prepareCall(procStr);
	try{
	// A null nbytes is sent as an INTEGER NULL instead of throwing; otherwise its long value is
	// bound.
	if( nbytes != null ) cstmt.setLong(1, nbytes.longValue());
	else cstmt.setNull( 1, java.sql.Types.INTEGER );
	cstmt.execute();
	// Closing here and again in finally has no extra effect, because JDBC ignores close on a
	// statement that is already closed.
	cstmt.close();
	}
	finally{
	  if( cstmt != null ) cstmt.close();
	}
}


  /**
     * @return type long
     */
  public long getMaxMemSize( )
  throws Exception{
	String procStr="declare\n"+
	"begin\n"+
	"   ?:=sdo_geor_utl.getMaxMemSize;\n"+
	"end;";

	CallableStatement cstmt =  m_connection.prepareCall(procStr);
	try{
	// The result is read as BIGINT into a long, and a NULL result gives 0.
	cstmt.registerOutParameter(1, java.sql.Types.BIGINT);
	cstmt.execute();
	long dd=cstmt.getLong(1);
	cstmt.close();
	return dd;
	}
	finally{
	  if( cstmt != null ) cstmt.close();
	}
}


  /**
     * @param   nbytes  parameter: type Long.
     */
  public void setReadBlockMemSize( Long nbytes)
  throws Exception{
	String procStr="declare\n"+
	"begin\n"+
	"   sdo_geor_utl.setReadBlockMemSize(?);\n"+
	"end;";

	CallableStatement cstmt =  m_connection.prepareCall(procStr);
	try{
	// Uses the same binding as setMaxMemSize: null is sent as an INTEGER NULL.
	if( nbytes != null ) cstmt.setLong(1, nbytes.longValue());
	else cstmt.setNull( 1, java.sql.Types.INTEGER );
	cstmt.execute();
	cstmt.close();
	}
	finally{
	  if( cstmt != null ) cstmt.close();
	}
}


  /**
     * @param   nbytes  parameter: type Long.
     */
  public void setWriteBlockMemSize( Long nbytes)
  throws Exception{
	String procStr="declare\n"+
	"begin\n"+
	"   sdo_geor_utl.setWriteBlockMemSize(?);\n"+
	"end;";

	CallableStatement cstmt =  m_connection.prepareCall(procStr);
	try{
	// Uses the same binding as setMaxMemSize: null is sent as an INTEGER NULL.
	if( nbytes != null ) cstmt.setLong(1, nbytes.longValue());
	else cstmt.setNull( 1, java.sql.Types.INTEGER );
	cstmt.execute();
	cstmt.close();
	}
	finally{
	  if( cstmt != null ) cstmt.close();
	}
}


  /**
     * @return type long
     */
  public long getReadBlockMemSize( )
  throws Exception{
	String procStr="declare\n"+
	"begin\n"+
	"   ?:=sdo_geor_utl.getReadBlockMemSize;\n"+
	"end;";

	CallableStatement cstmt =  m_connection.prepareCall(procStr);
	try{
	// The result is read as BIGINT, and NULL gives 0.
	cstmt.registerOutParameter(1, java.sql.Types.BIGINT);
	cstmt.execute();
	long dd=cstmt.getLong(1);
	cstmt.close();
	return dd;
	}
	finally{
	  if( cstmt != null ) cstmt.close();
	}
}


  /**
     * @return type long
     */
  public long getWriteBlockMemSize( )
  throws Exception{
	String procStr="declare\n"+
	"begin\n"+
	"   ?:=sdo_geor_utl.getWriteBlockMemSize;\n"+
	"end;";

	CallableStatement cstmt =  m_connection.prepareCall(procStr);
	try{
	// The result is read as BIGINT, and NULL gives 0.
	cstmt.registerOutParameter(1, java.sql.Types.BIGINT);
	cstmt.execute();
	long dd=cstmt.getLong(1);
	cstmt.close();
	return dd;
	}
	finally{
	  if( cstmt != null ) cstmt.close();
	}
}


  /**
     * @param   grayscale  parameter: type GeorGrayscale
     * @param   pixelValues  parameter: type java.math.BigDecimal[]
     * @param   mergePart  parameter: type String
     * @param   stretchPart  parameter: type String
     * @return type GeorGrayscale
     */
  public GeorGrayscale generateGrayRamp( GeorGrayscale grayscale, java.math.BigDecimal[] pixelValues, String mergePart, String stretchPart)
  throws Exception{
    GeorGrayscale rc;
	// Here too a null grayscale gives no entries and is sent as NULL below.
	GeorGrayscaleEntry[] grayList=grayscale == null ? new GeorGrayscaleEntry[0] : grayscale.getGrayscale();
	int ii, ni=grayList.length;
	// A grayscale maps to two parallel arrays, cell value and gray level, matching the two
	// attributes of SDO_GEOR_GRAYSCALE in that order.
	double[] cv=new double[ni];
	int[] cg=new int[ni];

	for( ii=0; ii<ni; ii++ ){
	cv[ii]=grayList[ii].getCellValue();
	cg[ii]=grayList[ii].getGray();
	}

	Object[] varray=new Object[2];
	ARRAY xcv, xcg;
	ArrayDescriptor descriptor = ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection );

	xcv = new ARRAY( descriptor, m_connection, cv );
	varray[0]=xcv;

	descriptor = ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection );
	xcg = new ARRAY( descriptor, m_connection, cg );
	varray[1]=xcg;

	StructDescriptor sd;
	STRUCT obj;

	sd = StructDescriptor.createDescriptor("MDSYS.SDO_GEOR_GRAYSCALE", m_connection);
	// As in generateColorRamp, the struct is built even for a null grayscale but is bound only
	// when one was given.
	obj=new STRUCT(sd, m_connection, varray);

	// The input struct goes straight into the call, so position 1 is the returned grayscale and
	// the input is position 2. In generateColorRamp the input comes first instead.
	String procStr=
	"declare\n"+	"begin\n"+	"   ?:=sdo_geor_utl.generateGrayRamp(?,?,?,?);\n"+	"end;";

	CallableStatement cstmt =  m_connection.prepareCall(procStr);
	try{
	if( grayscale != null )
		cstmt.setObject( 2, obj );
	else
		cstmt.setNull( 2, java.sql.Types.STRUCT, "MDSYS.SDO_GEOR_GRAYSCALE" );	if( pixelValues != null ){
	ARRAY pixelValues_array;
	descriptor = ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection );
	pixelValues_array = new ARRAY( descriptor, m_connection, pixelValues );

	cstmt.setArray( 3, pixelValues_array );
	}
	else{
	cstmt.setNull( 3, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY" );
	}if( mergePart != null )	  cstmt.setString( 4, mergePart );
	else        cstmt.setNull( 4, java.sql.Types.VARCHAR );	if( stretchPart != null )
	  cstmt.setString( 5, stretchPart );
	else
	  cstmt.setNull( 5, java.sql.Types.VARCHAR );	cstmt.registerOutParameter( 1, java.sql.Types.STRUCT, "SDO_GEOR_GRAYSCALE" );	cstmt.execute();

	Struct st;
	st=(Struct)cstmt.getObject(1);
	Object[] colorStruct=st.getAttributes();

	// Attribute 0 holds the cell values and attribute 1 the gray levels. Lengths follow the cell
	// value array, and gray levels are truncated to int.
	java.math.BigDecimal[] bcv=(java.math.BigDecimal[]) ((Array)colorStruct[0]).getArray();
	java.math.BigDecimal[] bcg=(java.math.BigDecimal[]) ((Array)colorStruct[1]).getArray();

	cv=new double[bcv.length];
	cg=new int[bcv.length];
	for( int i=0; i<cg.length; i++ ){
	cv[i]=bcv[i].doubleValue();
	cg[i]=bcg[i].intValue();
	}
	// A new GeorGrayscale is returned, and the one passed in is only read.
	grayscale=new GeorGrayscale();
	grayscale.setGrayscale(cv, cg);

	rc=grayscale;
	cstmt.close();
	}
	finally{
	  if( cstmt != null ) cstmt.close();
	}
  return rc;

}
}
