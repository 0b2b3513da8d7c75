/*
 * Stand-in for the database driver's oracle.jdbc.OracleCallableStatement (not the vendor's code):
 * a CallableStatement that also binds oracle.sql.NUMBER values.
 */
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
}
