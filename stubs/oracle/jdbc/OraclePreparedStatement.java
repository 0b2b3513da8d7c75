/*
 * Stand-in for the database driver's oracle.jdbc.OraclePreparedStatement (not the vendor's code):
 * a PreparedStatement that also binds oracle.sql.NUMBER values.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;

public interface OraclePreparedStatement extends PreparedStatement
{
  void setNUMBER(int parameterIndex, NUMBER value) throws SQLException;
}
