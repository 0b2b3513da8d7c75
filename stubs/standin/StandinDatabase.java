/*
 * Stand-in for the database server (not part of the library): a plain in-memory database that runs
 * the blocks the library sends (see shared/standin-database.md). It holds raster objects, sysdata
 * entries, RDT tables, DML-trigger flags, the progress report and the memory sizes; connect() gives
 * a java.sql.Connection on it.
 */
package standin;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.sql.BLOB;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public class StandinDatabase
{
  /** A raster object, or (cells null) a sysdata entry naming one. */
  static final class Obj
  {
    String owner, table, column, rdt;
    double rid;
    String meta;
    double[][][] cells;
    boolean[][] mask;

    Obj(String owner, String table, String column, String rdt, double rid)
    {
      this.owner = owner; this.table = table; this.column = column; this.rdt = rdt; this.rid = rid;
    }

    boolean sameKey(Obj o)
    {
      return owner.equals(o.owner) && table.equals(o.table) && column.equals(o.column) && rdt.equals(o.rdt) && rid == o.rid;
    }

    String name()
    {
      return owner + "." + table + "." + column + ":" + rdt + ":" + Block.fmt(rid);
    }
  }

  /** One RDT row. */
  static final class Row
  {
    double rid;
    int level, band, row, col;
    Object mbr;
    BLOB blob;
  }

  /** A raster column and whether it has a DML trigger. */
  static final class Col
  {
    String owner, table, column;
    boolean trigger;
  }

  static final long MAX_MEM = 64L << 20, BLOCK_MEM = 32L << 20;

  final List<Obj> objects = new ArrayList<>();
  final List<Obj> sysdata = new ArrayList<>();
  final Map<String, List<Row>> rdts = new LinkedHashMap<>();
  final List<Col> columns = new ArrayList<>();
  boolean reportTable, reporting;
  long clientId, seqId;
  final Map<String, Object[]> report = new LinkedHashMap<>();
  long maxMem = MAX_MEM, readMem = BLOCK_MEM, writeMem = BLOCK_MEM;
  private int m_major = 19, m_minor = 0;

  public StandinDatabase()
  {
  }

  /** A name as stored: double quotes stripped, upper case. */
  static String norm(String s)
  {
    return s == null ? null : s.replace("\"", "").trim().toUpperCase(Locale.ROOT);
  }

  public synchronized void createRaster(String owner, String table, String column, String rdt, long rasterId,
                                        String metadataXml, double[][][] cells, boolean registered)
  {
    if (cells == null || cells.length == 0 || cells[0].length == 0 || cells[0][0].length == 0)
      throw new IllegalArgumentException("cells must hold at least one band, row and column");
    Obj o = new Obj(norm(owner), norm(table), norm(column), norm(rdt), rasterId);
    if (find(o.rdt, o.rid) != null)
      throw new IllegalArgumentException("an object " + o.rdt + ":" + rasterId + " exists");
    o.meta = metadataXml;
    o.cells = new double[cells.length][][];
    for (int b = 0; b < cells.length; b++)
    {
      o.cells[b] = new double[cells[b].length][];
      for (int r = 0; r < cells[b].length; r++)
        o.cells[b][r] = cells[b][r].clone();
    }
    objects.add(o);
    rdts.putIfAbsent(o.rdt, new ArrayList<>());
    if (column(o.owner, o.table, o.column) == null)
    {
      Col c = new Col();
      c.owner = o.owner; c.table = o.table; c.column = o.column;
      columns.add(c);
    }
    if (registered)
      sysdata.add(new Obj(o.owner, o.table, o.column, o.rdt, o.rid));
  }

  public synchronized void removeRaster(String rdt, long rasterId)
  {
    Obj o = find(norm(rdt), rasterId);
    if (o == null)
      throw new IllegalArgumentException("no object " + rdt + ":" + rasterId);
    objects.remove(o);
  }

  public synchronized void setVersion(int major, int minor)
  {
    m_major = major;
    m_minor = minor;
  }

  Obj find(String rdt, double rid)
  {
    for (Obj o : objects)
      if (o.rdt.equals(rdt) && o.rid == rid)
        return o;
    return null;
  }

  Col column(String owner, String table, String column)
  {
    for (Col c : columns)
      if (c.owner.equals(owner) && c.table.equals(table) && (column == null || c.column.equals(column)))
        return c;
    return null;
  }

  boolean hasEntry(Obj o)
  {
    return sysdata.stream().anyMatch(e -> e.sameKey(o));
  }

  boolean hasObject(Obj e)
  {
    return objects.stream().anyMatch(o -> o.sameKey(e));
  }

  /** The RDT rows of an object. */
  List<Row> rows(Obj o) throws SQLException
  {
    List<Row> all = rdts.get(o.rdt), rows = new ArrayList<>();
    if (all == null)
      throw new SQLException("ORA-00942: table or view does not exist", "42000", 942);
    for (Row r : all)
      if (r.rid == o.rid)
        rows.add(r);
    return rows;
  }

  /** Moves the objects, sysdata entries and RDT rows of the given owner (all when null). */
  void moveRDT(String from, String to, String owner)
  {
    List<Double> ids = new ArrayList<>();
    for (Obj o : objects)
      if (o.rdt.equals(from) && (owner == null || o.owner.equals(owner)))
      {
        o.rdt = to;
        ids.add(o.rid);
      }
    for (Obj e : sysdata)
      if (e.rdt.equals(from) && (owner == null || e.owner.equals(owner)))
        e.rdt = to;
    List<Row> src = rdts.get(from), dst = rdts.computeIfAbsent(to, k -> new ArrayList<>());
    if (src != null)
      for (Row r : new ArrayList<>(src))
        if (owner == null || ids.contains(r.rid))
        {
          src.remove(r);
          dst.add(r);
        }
    if (owner == null)
      rdts.remove(from);
  }

  void renameRDT(String from, String to) throws SQLException
  {
    from = norm(from);
    if (from == null || !rdts.containsKey(from))
      throw new SQLException("ORA-00942: table or view does not exist", "42000", 942);
    if (to == null)
      for (int i = 1; to == null || rdts.containsKey(to) || used(to); i++)
        to = "RDT_" + i;
    to = norm(to);
    if (to.equals(from))
      return;
    if (rdts.containsKey(to) || used(to))
      throw new SQLException("ORA-00955: name is already used by an existing object", "42000", 955);
    moveRDT(from, to, null);
  }

  boolean used(String rdt)
  {
    return objects.stream().anyMatch(o -> o.rdt.equals(rdt)) || sysdata.stream().anyMatch(o -> o.rdt.equals(rdt));
  }

  /** The owners (in order of creation) whose objects use an RDT name. */
  List<String> owners(String rdt)
  {
    List<String> owners = new ArrayList<>();
    for (Obj o : objects)
      if (o.rdt.equals(norm(rdt)) && !owners.contains(o.owner))
        owners.add(o.owner);
    return owners;
  }

  public Connection connect()
  {
    Connection[] self = new Connection[1];
    boolean[] closed = { false };
    // Only the methods named below work on this connection, and any other Connection method throws
    // SQLFeatureNotSupportedException, unlike a JDBC driver's connection. After close, only
    // prepareCall and prepareStatement throw. createStruct and getMetaData still answer, whereas
    // JDBC has most methods on a closed connection throw SQLException.
    self[0] = (Connection) Proxy.newProxyInstance(StandinDatabase.class.getClassLoader(), new Class<?>[] { Connection.class },
      (proxy, m, a) -> {
        switch (m.getName())
        {
          case "prepareCall":
          case "prepareStatement":
            if (closed[0])
              throw new SQLException("connection is closed");
            return new Block(this, self[0], (String) a[0]).proxy();
          case "createStruct":
            return new STRUCT(StructDescriptor.createDescriptor((String) a[0], self[0]), self[0], (Object[]) a[1]);
          case "getMetaData":
            return metaData(self[0]);
          case "close":
            closed[0] = true;
            return null;
          case "isClosed":
            return closed[0];
          case "toString":
            return "stand-in connection";
          case "hashCode":
            return System.identityHashCode(proxy);
          case "equals":
            return proxy == a[0];
          default:
            throw new SQLFeatureNotSupportedException(m.getName() + " is not in the stand-in");
        }
      });
    return self[0];
  }

  private DatabaseMetaData metaData(Connection conn)
  {
    // The metadata answers only the database version, which is 19.0 unless setVersion changes it,
    // and the owning connection. Any other DatabaseMetaData method throws
    // SQLFeatureNotSupportedException, unlike a driver's metadata, which implements them.
    return (DatabaseMetaData) Proxy.newProxyInstance(StandinDatabase.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
      (proxy, m, a) -> {
        switch (m.getName())
        {
          case "getDatabaseMajorVersion": return m_major;
          case "getDatabaseMinorVersion": return m_minor;
          case "getConnection": return conn;
          case "toString": return "stand-in metadata " + m_major + "." + m_minor;
          case "hashCode": return System.identityHashCode(proxy);
          case "equals": return proxy == a[0];
          default: throw new SQLFeatureNotSupportedException(m.getName() + " is not in the stand-in");
        }
      });
  }
}
