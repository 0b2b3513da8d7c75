/*
 * Stand-in for the database server (not part of the library): one prepared statement. execute()
 * runs the block's statements in order with a small regex interpreter that knows only the forms the
 * library sends; routine calls go to Routines.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.spatial.geometry.JGeometry;

final class Block implements InvocationHandler
{
  private static final String P = "(\\?\\d+|\\w+)";
  private static final Pattern VALIDATE_FN = Pattern.compile("(?is)Function\\s+validate\\b.*?return\\s+null\\s*;\\s*end\\s*;");
  private static final Pattern HANDLER = Pattern.compile("(?is)\\bException\\s+when\\s+others\\b");
  private static final Pattern BEGIN = Pattern.compile("(?is)\\bbegin\\b");
  private static final Pattern IFNULL = Pattern.compile("(?is)if\\s*\\(\\s*(\\w+)\\s+is\\s+null\\s*\\)\\s*then\\s*\\w+\\s*:=\\s*('.*')");
  private static final Pattern SELECT = Pattern.compile("(?is)select\\s+a\\.(\\S+)\\s+into\\s+(\\w+)\\s+from\\s+(\\S+)\\s+a\\s+where\\s+"
      + "a\\.\\S+?\\.rasterid\\s*=\\s*(\\S+?)\\s+and\\s+(upper\\s*\\(\\s*)?a\\.\\S+?\\.rasterdatatable\\s*\\)?\\s*=\\s*(\\S+?)(\\s+for\\s+update)?");
  private static final Pattern DELETE = Pattern.compile("(?is)delete\\s+from\\s+(\\S+)\\s+where\\s+rasterid\\s*=\\s*(\\S+)");
  private static final Pattern INSERT = Pattern.compile("(?is)insert\\s+into\\s+(\\S+)\\s+values\\s*\\((.*)\\)\\s*(?:returning\\s+.*?\\s+into\\s+(\\?\\d+))?");
  private static final Pattern TEMP = Pattern.compile("(?is)dbms_lob\\.createtemporary\\s*\\(\\s*(\\w+)\\s*,.*\\)");
  private static final Pattern CALL = Pattern.compile("(?is)(?:" + P + "\\s*:=\\s*)?(sdo_geor(?:_utl|_admin)?)\\s*\\.\\s*(\\w+)\\s*(?:\\((.*)\\))?");
  private static final Pattern ASSIGN = Pattern.compile("(?s)" + P + "\\s*:=\\s*(.*)");
  private static final Pattern FUNC = Pattern.compile("(?s)([\\w.]+)\\s*\\((.*)\\)");
  private static final Pattern NUM = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

  final StandinDatabase db;
  final Connection conn;
  private final String m_sql;
  private final Map<Integer, Object> m_params = new HashMap<>();
  private Map<String, Object> m_vars;
  private String m_error;
  private boolean m_skip, m_closed, m_wasNull;

  Block(StandinDatabase db, Connection conn, String sql)
  {
    this.db = db;
    this.conn = conn;
    m_sql = sql;
  }

  Object proxy()
  {
    return Proxy.newProxyInstance(Block.class.getClassLoader(), new Class<?>[] { OracleCallableStatement.class }, this);
  }

  public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
  {
    String n = m.getName();
    switch (n)
    {
      case "execute": run(); return false;
      case "executeUpdate": run(); return 0;
      case "close": m_closed = true; return null;
      case "isClosed": return m_closed;
      case "getConnection": return conn;
      case "wasNull": return m_wasNull;
      case "clearParameters": m_params.clear(); return null;
      case "registerOutParameter":
        // as the driver: an object or collection out parameter needs its SQL type name
        if (a.length == 2 && (a[1].equals(Types.ARRAY) || a[1].equals(Types.STRUCT)))
          throw new SQLException("Invalid column type: an ARRAY or STRUCT out parameter needs its SQL type name");
        return null;
      case "toString": return "stand-in statement: " + m_sql;
      case "hashCode": return System.identityHashCode(proxy);
      case "equals": return proxy == a[0];
      default:
    }
    if (a != null && a.length >= 1 && a[0] instanceof Integer)
    {
      int i = (Integer) a[0];
      if (n.startsWith("set") && a.length >= 2)
      {
        m_params.put(i, n.equals("setNull") ? null : a[1]);
        return null;
      }
      if (n.startsWith("get") && a.length == 1)
      {
        Object v = m_params.get(i);
        m_wasNull = v == null;
        return get(n, v);
      }
    }
    throw new SQLFeatureNotSupportedException(n + " is not in the stand-in");
  }

  private Object get(String n, Object v) throws SQLException
  {
    switch (n)
    {
      case "getString": return str(v);
      case "getDouble": return v == null ? 0.0 : num(v);
      case "getLong": return v == null ? 0L : lnum(v);
      case "getInt": return v == null ? 0 : (int) lnum(v);
      case "getByte": return v == null ? (byte) 0 : (byte) lnum(v);
      // The value goes through a double here, so a number with more significant digits than a
      // double holds comes back rounded, whereas the driver returns the NUMBER's exact decimal
      // value.
      case "getBigDecimal": return v == null ? null : BigDecimal.valueOf(num(v));
      case "getBlob": return (Blob) v;
      case "getArray": return v == null || v instanceof Array ? v : array(v);
      case "getObject": return v instanceof double[] ? array(v) : v;
      default: throw new SQLFeatureNotSupportedException(n + " is not in the stand-in");
    }
  }

  ARRAY array(Object v) throws SQLException
  {
    return new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", conn), conn, v);
  }

  STRUCT struct(String type, Object... attributes) throws SQLException
  {
    return new STRUCT(StructDescriptor.createDescriptor(type, conn), conn, attributes);
  }

  // ---- running a block

  private void run() throws SQLException
  {
    // Blocks from every connection run one at a time under the database object's monitor, and a
    // matched FOR UPDATE takes no row lock. The server instead runs sessions concurrently and
    // holds row locks until the transaction ends.
    synchronized (db)
    {
      // number the placeholders outside quotes: ? becomes ?1, ?2, ...
      StringBuilder b = new StringBuilder();
      boolean quoted = false;
      int count = 0;
      for (char c : m_sql.toCharArray())
      {
        if (c == '\'')
          quoted = !quoted;
        if (c == '?' && !quoted)
          b.append('?').append(++count);
        else
          b.append(c);
      }
      String text = VALIDATE_FN.matcher(b).replaceAll("").trim();
      int handler = 0;
      Matcher h = HANDLER.matcher(text);
      if (text.contains("SdoGeorAggrPKG_error_message") && text.matches("(?s).*\\?\\d+\\s*:=\\s*SdoGeorAggrPKG_error_message.*") && h.find())
      {
        handler = count;
        text = text.substring(0, h.start());
        m_params.remove(handler);
      }
      m_vars = new HashMap<>();
      m_error = null;
      m_skip = false;
      String body = text;
      String lower = text.toLowerCase(Locale.ROOT);
      if (lower.startsWith("declare") || lower.startsWith("begin"))
      {
        Matcher bm = BEGIN.matcher(text);
        if (!bm.find())
          throw new SQLException("ORA-06550: no begin in the block", "65000", 6550);
        for (String d : split(text.substring(lower.startsWith("declare") ? 7 : 0, bm.start()), ';'))
          if (!d.isBlank())
            m_vars.put(d.trim().split("\\s+")[0].toLowerCase(Locale.ROOT), null);
        body = text.substring(bm.end());
        if (handler == 0)
          body = body.replaceFirst("(?is)\\bend\\s*;?\\s*$", "");
      }
      try
      {
        for (String s : split(body, ';'))
          if (!s.isBlank())
            exec(s.trim());
      }
      catch (SQLException | RuntimeException e)
      {
        SQLException x = e instanceof SQLException ? (SQLException) e
            : new SQLException("ORA-06502: PL/SQL: numeric or value error: " + e, "65000", 6502, e);
        if (handler == 0)
          throw x;
        m_params.put(handler, x.getErrorCode() == 6500 ? m_error : x.getMessage());
      }
    }
  }

  private void exec(String s) throws SQLException
  {
    String l = s.toLowerCase(Locale.ROOT);
    if (m_skip)
    {
      m_skip = !l.startsWith("end if");
      return;
    }
    Matcher m;
    if ((m = IFNULL.matcher(s)).matches())
    {
      if (m_vars.get(m.group(1).toLowerCase(Locale.ROOT)) == null)
        m_error = str(eval(m.group(2)));
      else
        m_skip = true;
    }
    else if (l.startsWith("raise"))
      throw new SQLException(m_error, "72000", 6500);
    else if (l.startsWith("for "))
      join(l.contains("(jj)"));
    else if (l.startsWith("end") || l.matches("(?s)result\\s*:=\\s*result\\s*\\|\\|.*")
             || l.startsWith("update") || l.startsWith("execute immediate 'update"))
      return; // the rest of a join loop, the end of an if; UPDATE: objects are held by reference
    else if ((m = SELECT.matcher(s)).matches())
      select(m);
    else if ((m = DELETE.matcher(s)).matches())
    {
      double rid = num(eval(m.group(2)));
      rdt(m.group(1)).removeIf(r -> r.rid == rid);
    }
    else if ((m = INSERT.matcher(s)).matches())
      insert(m);
    else if ((m = TEMP.matcher(s)).matches())
      assign(m.group(1), new BLOB());
    else if ((m = CALL.matcher(s)).matches())
    {
      Object r = Routines.call(this, m.group(2), m.group(3), args(m.group(4)));
      if (m.group(1) != null)
        assign(m.group(1), r);
    }
    else if ((m = ASSIGN.matcher(s)).matches())
      assign(m.group(1), eval(m.group(2)));
    else
      throw new SQLException("ORA-06550: statement not known to the stand-in: " + s, "65000", 6550);
  }

  /** What the admin and report loops build from result1 into result. */
  private void join(boolean rows) throws SQLException
  {
    StringBuilder b = new StringBuilder();
    for (Object item : (List<?>) m_vars.get("result1"))
    {
      for (Object x : rows ? (List<?>) item : List.of(item))
        b.append(' ').append(x);
      if (rows)
        b.append('\n');
    }
    assign("result", b.length() == 0 ? null : b.toString());
  }

  private void select(Matcher m) throws SQLException
  {
    String[] st = qualified(m.group(3));
    String owner = StandinDatabase.norm(st[0]), table = StandinDatabase.norm(st[1]), col = StandinDatabase.norm(m.group(1));
    if (db.column(owner, table, null) == null)
      throw new SQLException("ORA-00942: table or view does not exist", "42000", 942);
    if (db.column(owner, table, col) == null)
      throw new SQLException("ORA-00904: \"" + col + "\": invalid identifier", "42000", 904);
    double rid = num(eval(m.group(4)));
    String rdt = str(eval(m.group(6)));
    boolean upper = m.group(5) != null;
    for (StandinDatabase.Obj o : db.objects)
      if (o.owner.equals(owner) && o.table.equals(table) && o.column.equals(col) && o.rid == rid
          && (upper ? o.rdt.toUpperCase(Locale.ROOT) : o.rdt).equals(rdt))
      {
        assign(m.group(2), o);
        return;
      }
    throw new SQLException("ORA-01403: no data found", "02000", 1403);
  }

  private void insert(Matcher m) throws SQLException
  {
    List<StandinDatabase.Row> rows = rdt(m.group(1));
    List<String> a = args(m.group(2));
    if (a.size() != 7)
      throw new SQLException(a.size() > 7 ? "ORA-00913: too many values" : "ORA-00947: not enough values", "42000", a.size() > 7 ? 913 : 947);
    StandinDatabase.Row r = new StandinDatabase.Row();
    r.rid = num(eval(a.get(0)));
    r.level = (int) num(eval(a.get(1)));
    r.band = (int) num(eval(a.get(2)));
    r.row = (int) num(eval(a.get(3)));
    r.col = (int) num(eval(a.get(4)));
    r.mbr = eval(a.get(5));
    if (r.mbr != null && !(r.mbr instanceof Struct && ((Struct) r.mbr).getSQLTypeName().toUpperCase(Locale.ROOT).endsWith("SDO_GEOMETRY")))
      throw new SQLException("ORA-00932: inconsistent datatypes: expected MDSYS.SDO_GEOMETRY got "
                             + (isNum(r.mbr) ? "NUMBER" : r.mbr.getClass().getSimpleName()), "42000", 932);
    Object blob = eval(a.get(6));
    r.blob = blob instanceof BLOB ? (BLOB) blob : new BLOB();
    for (StandinDatabase.Row o : rows)
      if (o.rid == r.rid && o.level == r.level && o.band == r.band && o.row == r.row && o.col == r.col)
        throw new SQLException("ORA-00001: unique constraint violated", "23000", 1);
    rows.add(r);
    if (m.group(3) != null)
      assign(m.group(3), struct("MDSYS.SDO_RASTER", BigDecimal.valueOf(r.rid), BigDecimal.valueOf(r.level),
                                BigDecimal.valueOf(r.band), BigDecimal.valueOf(r.row), BigDecimal.valueOf(r.col), r.mbr, r.blob));
  }

  /** The rows of the RDT named by a table reference such as S."RDT". */
  private List<StandinDatabase.Row> rdt(String ref) throws SQLException
  {
    List<StandinDatabase.Row> rows = db.rdts.get(StandinDatabase.norm(qualified(ref)[1]));
    if (rows == null)
      throw new SQLException("ORA-00942: table or view does not exist", "42000", 942);
    return rows;
  }

  /** [schema, name] of a reference schema.name (schema null without a dot). */
  static String[] qualified(String ref)
  {
    List<String> parts = split(ref, '.');
    return parts.size() < 2 ? new String[] { null, ref } : new String[] { parts.get(0), ref.substring(parts.get(0).length() + 1) };
  }

  private Object validate(List<String> a) throws SQLException
  {
    String rdt = StandinDatabase.norm(str(eval(a.get(0))));
    double rid = num(eval(a.get(1)));
    for (StandinDatabase.Obj e : db.sysdata)
      if (e.rdt.equals(rdt) && e.rid == rid)
      {
        assign(a.get(2), e.owner);
        assign(a.get(3), e.table);
        assign(a.get(4), e.column);
        for (StandinDatabase.Obj o : db.objects)
          if (o.sameKey(e))
            return o;
        return null;
      }
    return null;
  }

  // ---- values

  Object eval(String e) throws SQLException
  {
    e = e.trim();
    String l = e.toLowerCase(Locale.ROOT);
    if (e.matches("\\?\\d+"))
      return m_params.get(Integer.parseInt(e.substring(1)));
    if (e.startsWith("'") && e.endsWith("'") && e.length() > 1)
    {
      String s = e.substring(1, e.length() - 1).replace("''", "'");
      return s.isEmpty() ? null : s;
    }
    if (l.equals("null") || l.equals("true") || l.equals("false"))
      return l.equals("null") ? null : Boolean.valueOf(l);
    if (NUM.matcher(e).matches())
      return Double.valueOf(e);
    Matcher m = FUNC.matcher(e);
    if (m.matches())
    {
      String f = m.group(1).toLowerCase(Locale.ROOT);
      List<String> a = args(m.group(2));
      if (f.equals("sdo_number_array"))
      {
        double[] d = new double[a.size()];
        for (int i = 0; i < d.length; i++)
          d[i] = num(eval(a.get(i)));
        return d;
      }
      if (f.equals("empty_blob"))
        return new BLOB();
      if (f.equals("validate"))
        return validate(a);
      if (f.endsWith(".metadata.getclobval"))
        return obj(eval(f.substring(0, f.indexOf('.')))).meta;
      if (m_vars.containsKey(f) && a.size() == 1)
      {
        double[] d = nums(m_vars.get(f));
        int i = (int) num(eval(a.get(0)));
        if (d == null)
          throw new SQLException("ORA-06531: Reference to uninitialized collection", "65000", 6531);
        if (i < 1 || i > d.length)
          throw new SQLException("ORA-06533: Subscript beyond count", "65000", 6533);
        return d[i - 1];
      }
    }
    if (m_vars.containsKey(l))
      return m_vars.get(l);
    throw new SQLException("PLS-00201: identifier '" + e + "' must be declared", "65000", 6550);
  }

  void assign(String target, Object v) throws SQLException
  {
    String t = target.trim();
    if (t.matches("\\?\\d+"))
      m_params.put(Integer.parseInt(t.substring(1)), v);
    else if (m_vars.containsKey(t.toLowerCase(Locale.ROOT)))
      m_vars.put(t.toLowerCase(Locale.ROOT), v);
    else
      throw new SQLException("PLS-00363: expression '" + t + "' cannot be used as an assignment target", "65000", 6550);
  }

  /** Whether an argument is a block variable (not a placeholder or a literal). */
  boolean isVar(String a)
  {
    return a != null && m_vars.containsKey(a.trim().toLowerCase(Locale.ROOT));
  }

  Object val(List<String> a, int i) throws SQLException
  {
    return i < a.size() ? eval(a.get(i)) : null;
  }

  /** Writes data into the BLOB at argument i (a new one when the slot holds none). */
  void blob(List<String> a, int i, byte[] data) throws SQLException
  {
    Object v = val(a, i);
    Blob b = v instanceof Blob ? (Blob) v : new BLOB();
    b.truncate(0);
    b.setBytes(1, data);
    assign(a.get(i), b);
  }

  static List<String> args(String s)
  {
    List<String> a = new ArrayList<>();
    if (s != null && !s.isBlank())
      for (String x : split(s, ','))
        a.add(x.trim());
    return a;
  }

  /** Splits at sep outside quotes and parentheses. */
  static List<String> split(String s, char sep)
  {
    List<String> parts = new ArrayList<>();
    int depth = 0, from = 0;
    boolean squote = false, dquote = false;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\'' && !dquote)
        squote = !squote;
      else if (c == '"' && !squote)
        dquote = !dquote;
      else if (!squote && !dquote)
      {
        if (c == '(')
          depth++;
        else if (c == ')')
          depth--;
        else if (c == sep && depth == 0)
        {
          parts.add(s.substring(from, i));
          from = i + 1;
        }
      }
    }
    parts.add(s.substring(from));
    return parts;
  }

  // ---- conversions

  static boolean isNum(Object o)
  {
    return o instanceof Number || o instanceof NUMBER;
  }

  static double num(Object o) throws SQLException
  {
    if (o instanceof Number)
      return ((Number) o).doubleValue();
    if (o instanceof NUMBER)
      return ((NUMBER) o).doubleValue();
    if (o instanceof String)
      try
      {
        return Double.parseDouble(((String) o).trim());
      }
      catch (NumberFormatException e)
      {
        // falls through
      }
    throw new SQLException("ORA-06502: PL/SQL: numeric or value error: " + (o == null ? "null" : "'" + o + "'") + " is not a number", "65000", 6502);
  }

  static long lnum(Object o) throws SQLException
  {
    return o instanceof Long || o instanceof Integer ? ((Number) o).longValue() : Math.round(num(o));
  }

  /** A number list (double[], an SQL array or a Java array of numbers), NaN for null entries. */
  static double[] nums(Object o) throws SQLException
  {
    if (o == null || o instanceof double[])
      return (double[]) o;
    if (o instanceof Array)
      return nums(((Array) o).getArray());
    if (o.getClass().isArray())
    {
      double[] d = new double[java.lang.reflect.Array.getLength(o)];
      for (int i = 0; i < d.length; i++)
      {
        Object x = java.lang.reflect.Array.get(o, i);
        d[i] = x == null ? Double.NaN : num(x);
      }
      return d;
    }
    throw new SQLException("ORA-06550: wrong type of argument: a number list was expected", "65000", 6550);
  }

  static String str(Object o)
  {
    return o == null ? null : o instanceof Number ? fmt(((Number) o).doubleValue())
        : o instanceof NUMBER ? fmt(((NUMBER) o).doubleValue()) : o.toString();
  }

  static String fmt(double d)
  {
    return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
  }

  static StandinDatabase.Obj obj(Object o) throws SQLException
  {
    if (o instanceof StandinDatabase.Obj)
      return (StandinDatabase.Obj) o;
    throw new SQLException("ORA-06550: wrong type of argument: a raster object was expected, got " + o, "65000", 6550);
  }

  static JGeometry geom(Object o) throws SQLException
  {
    if (o instanceof Struct)
      return JGeometry.loadJS((Struct) o);
    throw new SQLException("ORA-06550: wrong type of argument: a geometry was expected, got " + o, "65000", 6550);
  }
}
