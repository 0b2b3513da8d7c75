/*
 * Stand-in for the database server (not part of the library): the routines of the raster packages
 * (sdo_geor, sdo_geor_utl, sdo_geor_admin), each doing the plain work shared/standin-database.md
 * gives it on the stand-in's state. No georeferencing, reprojection, compression or resampling.
 */
package standin;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.geometry.JGeometry;
import standin.StandinDatabase.Col;
import standin.StandinDatabase.Obj;
import standin.StandinDatabase.Row;

final class Routines
{
  private Routines()
  {
  }

  static Object call(Block b, String pkg, String name, List<String> a) throws SQLException
  {
    String n = name.toLowerCase(Locale.ROOT);
    StandinDatabase db = b.db;
    switch (pkg.toLowerCase(Locale.ROOT))
    {
      case "sdo_geor":
        Object r = geor(b, name, n, a);
        if (db.reporting && db.reportTable)
          db.report.put(db.clientId + "/" + db.seqId, new Object[] { db.clientId, db.seqId, name + " done", 1.0 });
        return r;
      case "sdo_geor_utl":
        return utl(b, name, n, a);
      default:
        return admin(b, name, n, a);
    }
  }

  static SQLException wrong(String what)
  {
    return new SQLException("ORA-20000: wrong argument: " + what, "72000", 20000);
  }

  static SQLException unknown(String name)
  {
    return new SQLException("ORA-06550: PLS-00302: component '" + name.toUpperCase(Locale.ROOT) + "' must be declared", "65000", 6550);
  }

  // ---- metadata numbers, read from the text

  static String section(String xml, String name)
  {
    Matcher m = Pattern.compile("(?is)<(?:\\w+:)?" + name + "\\b[^>]*>(.*?)</(?:\\w+:)?" + name + "\\s*>").matcher(xml == null ? "" : xml);
    return m.find() ? m.group(1) : "";
  }

  /** The text of the first element named tag, or null. */
  static String text(String xml, String tag)
  {
    Matcher m = Pattern.compile("(?is)<(?:\\w+:)?" + tag + "\\b[^>]*>\\s*([^<]*?)\\s*<").matcher(xml);
    return m.find() ? m.group(1) : null;
  }

  static long meta(String xml, String section, String tag, long dflt)
  {
    String t = text(section(xml, section), tag);
    try
    {
      return t == null ? dflt : Math.round(Double.parseDouble(t));
    }
    catch (NumberFormatException e)
    {
      return dflt;
    }
  }

  static long dim(Obj g, String type, long dflt)
  {
    Matcher m = Pattern.compile("(?is)<(?:\\w+:)?dimensionSize\\b[^>]*type\\s*=\\s*[\"']" + type + "[\"'][^>]*>(.*?)</(?:\\w+:)?dimensionSize\\s*>")
        .matcher(g.meta == null ? "" : g.meta);
    return m.find() ? meta("<x>" + m.group(1) + "</x>", "x", "size", dflt) : dflt;
  }

  static long ult(Obj g, String tag)
  {
    return meta(g.meta, "ULTCoordinate", tag, 0);
  }

  /** rowBlockSize and columnBlockSize, or 0 each when unblocked. */
  static long[] blockSize(Obj g)
  {
    Matcher t = Pattern.compile("(?is)<(?:\\w+:)?type\\b[^>]*>\\s*NONE\\s*<").matcher(section(g.meta, "blocking"));
    return t.find() ? new long[2] : new long[] { meta(g.meta, "blocking", "rowBlockSize", 0), meta(g.meta, "blocking", "columnBlockSize", 0) };
  }

  // ---- cells, windows, bands

  static int rows(Obj g, int level)
  {
    return g.cells[0].length >> level;
  }

  static int cols(Obj g, int level)
  {
    return g.cells[0][0].length >> level;
  }

  static int level(Obj g, Object o) throws SQLException
  {
    int level = (int) Block.num(o);
    if (level < 0 || level > meta(g.meta, "pyramid", "maxLevel", 0) || rows(g, level) == 0 || cols(g, level) == 0)
      throw wrong("pyramid level " + level + " does not exist");
    return level;
  }

  /** The clamped window [startRow, startColumn, endRow, endColumn] as level indexes (null if empty). */
  static int[] window(Obj g, int level, Object w) throws SQLException
  {
    double[] d = w instanceof Struct ? Block.geom(w).getMBR() : Block.nums(w);
    if (d == null || d.length < 4)
      throw wrong("window " + Arrays.toString(d));
    int h = d.length / 2;
    long ur = ult(g, "row"), uc = ult(g, "column");
    int[] c = { (int) Math.max(0, Math.floor(d[0]) - ur), (int) Math.max(0, Math.floor(d[1]) - uc),
                (int) Math.min(rows(g, level) - 1, Math.floor(d[h]) - ur), (int) Math.min(cols(g, level) - 1, Math.floor(d[h + 1]) - uc) };
    return c[0] > c[2] || c[1] > c[3] ? null : c;
  }

  static int[] win(Obj g, int level, Object w) throws SQLException
  {
    int[] c = window(g, level, w);
    if (c == null)
      throw wrong("the window is outside the raster");
    return c;
  }

  /** The window in the object's cell space. */
  static double[] outWin(Obj g, int[] w)
  {
    long ur = ult(g, "row"), uc = ult(g, "column");
    return new double[] { w[0] + ur, w[1] + uc, w[2] + ur, w[3] + uc };
  }

  static int[] cell(Obj g, int level, double row, double col) throws SQLException
  {
    int r = (int) (Math.floor(row) - ult(g, "row")), c = (int) (Math.floor(col) - ult(g, "column"));
    if (r < 0 || c < 0 || r >= rows(g, level) || c >= cols(g, level))
      throw wrong("cell (" + Block.fmt(row) + ", " + Block.fmt(col) + ") is outside the raster");
    return new int[] { r, c };
  }

  static int[] point(Obj g, int level, Object p) throws SQLException
  {
    double[] d = Block.geom(p).getMBR();
    return cell(g, level, d[0], d[1]);
  }

  static int[] bands(Obj g, Object o) throws SQLException
  {
    List<Integer> l = new ArrayList<>();
    String s = Block.isNum(o) ? null : Block.str(o);
    try
    {
      if (Block.isNum(o))
        l.add((int) Block.num(o));
      else if (s == null || s.isBlank())
        for (int i = 0; i < g.cells.length; i++)
          l.add(i);
      else
        for (String part : s.split(","))
        {
          int dash = part.indexOf('-', 1);
          int from = Integer.parseInt((dash < 0 ? part : part.substring(0, dash)).trim());
          int to = dash < 0 ? from : Integer.parseInt(part.substring(dash + 1).trim());
          for (int i = from; i <= to; i++)
            l.add(i);
        }
    }
    catch (NumberFormatException e)
    {
      throw wrong("band list '" + s + "'");
    }
    for (int i : l)
      if (i < 0 || i >= g.cells.length)
        throw wrong("band " + i + " does not exist");
    return l.stream().mapToInt(Integer::intValue).toArray();
  }

  static double[] values(Obj g, int level, int[] w, int[] bands)
  {
    double[] v = new double[bands.length * (w[2] - w[0] + 1) * (w[3] - w[1] + 1)];
    int k = 0;
    for (int b : bands)
      for (int r = w[0]; r <= w[2]; r++)
        for (int c = w[1]; c <= w[3]; c++)
          v[k++] = g.cells[b][r << level][c << level];
    return v;
  }

  /**
   * Each value keeps only its low 8 bits, whatever cellDepth the metadata names, whereas GeoRaster
   * stores cell data at the raster's declared cell depth.
   */
  static byte[] bytes(double[] v)
  {
    byte[] b = new byte[v.length];
    for (int i = 0; i < v.length; i++)
      b[i] = (byte) ((int) v[i] & 0xFF);
    return b;
  }

  static boolean masked(Obj g, int level, int r, int c)
  {
    return g.mask != null && g.mask[r << level][c << level];
  }

  // ---- SDO_GEOR

  private static final Set<String> GEOR = Set.of("getrastersubset", "reproject", "getrasterdata", "getbitmapmasksubset",
      "setbitmapmask", "getbitmapmaskvalue", "getcellvalue", "changecellvalue", "getrasterblocklocator", "generateblockmbr", "validateblockmbr");

  private static Object geor(Block b, String name, String n, List<String> a) throws SQLException
  {
    if (!GEOR.contains(n))
      throw unknown(name);
    Obj g = Block.obj(b.val(a, 0));
    switch (n)
    {
      case "getrastersubset":
      case "reproject":
      {
        if (a.size() < (n.equals("reproject") ? 10 : 5))
          throw wrong("too few arguments to " + name);
        int level = level(g, b.val(a, 1));
        int[] w = win(g, level, b.val(a, 2));
        double[] v = values(g, level, w, bands(g, b.val(a, 3))), ow = outWin(g, w);
        if (n.equals("reproject"))
        {
          b.blob(a, 7, bytes(v));
          b.assign(a.get(8), JGeometry.storeJS(new JGeometry(ow[0], ow[1], ow[2], ow[3], 0), b.conn));
          b.assign(a.get(9), ow);
        }
        else if (a.get(4).startsWith("?"))
        {
          // the data-array form: the values, then the window
          b.assign(a.get(4), v);
          if (a.size() > 5)
            b.assign(a.get(5), ow);
        }
        else
        {
          b.blob(a, 4, bytes(v));
          if (a.size() > 5 && b.isVar(a.get(5)))
            b.assign(a.get(5), ow);
        }
        return null;
      }
      case "getrasterdata":
      {
        int level = level(g, b.val(a, 1));
        int[] w = { 0, 0, rows(g, level) - 1, cols(g, level) - 1 };
        b.blob(a, 2, bytes(values(g, level, w, bands(g, null))));
        return null;
      }
      case "getbitmapmasksubset":
      {
        int level = level(g, b.val(a, 2));
        int[] w = win(g, level, b.val(a, 3));
        byte[] bits = new byte[((w[2] - w[0] + 1) * (w[3] - w[1] + 1) + 7) / 8];
        int k = 0;
        for (int r = w[0]; r <= w[2]; r++)
          for (int c = w[1]; c <= w[3]; c++, k++)
            if (masked(g, level, r, c))
              bits[k >> 3] |= 0x80 >> (k & 7);
        b.blob(a, 4, bits);
        if (a.size() > 5 && b.isVar(a.get(5)))
          b.assign(a.get(5), outWin(g, w));
        return null;
      }
      case "setbitmapmask":
      {
        Object m = b.val(a, 2);
        if (m == null)
          g.mask = null;
        else
        {
          Obj src = Block.obj(m);
          int rows = rows(g, 0), cols = cols(g, 0);
          if (rows(src, 0) != rows || cols(src, 0) != cols)
            throw wrong("the mask object is " + rows(src, 0) + " x " + cols(src, 0) + ", not " + rows + " x " + cols);
          g.mask = new boolean[rows][cols];
          for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
              g.mask[r][c] = src.cells[0][r][c] != 0;
        }
        return null;
      }
      case "getbitmapmaskvalue":
      {
        int level = level(g, b.val(a, 1));
        int[] rc = a.size() >= 5 ? cell(g, level, Block.num(b.val(a, 2)), Block.num(b.val(a, 3))) : point(g, level, b.val(a, 3));
        return masked(g, level, rc[0], rc[1]) ? 1.0 : 0.0;
      }
      case "getcellvalue":
      {
        int level = level(g, b.val(a, 1));
        boolean byPoint = a.size() < 5;
        int[] rc = byPoint ? point(g, level, b.val(a, 2)) : cell(g, level, Block.num(b.val(a, 2)), Block.num(b.val(a, 3)));
        Object band = b.val(a, byPoint ? 3 : 4);
        int[] bs = bands(g, band);
        double[] v = values(g, level, new int[] { rc[0], rc[1], rc[0], rc[1] }, bs);
        return Block.isNum(band) ? (Object) v[0] : v;
      }
      case "changecellvalue":
      {
        int[] w = win(g, 0, b.val(a, 1));
        double v = Block.num(b.val(a, 3));
        for (int band : bands(g, b.val(a, 2)))
          for (int r = w[0]; r <= w[2]; r++)
            for (int c = w[1]; c <= w[3]; c++)
              g.cells[band][r][c] = v;
        return null;
      }
      case "getrasterblocklocator":
      {
        int level = level(g, b.val(a, 1));
        int band = (int) Block.num(b.val(a, 2)), row = (int) Block.num(b.val(a, 3)), col = (int) Block.num(b.val(a, 4));
        for (Row r : b.db.rows(g))
          if (r.level == level && r.band == band && r.row == row && r.col == col)
          {
            b.assign(a.get(5), r.blob);
            return null;
          }
        throw new SQLException("ORA-01403: no data found", "02000", 1403);
      }
      case "generateblockmbr":
      {
        long[] bs = blockSize(g);
        long ur = ult(g, "row"), uc = ult(g, "column");
        for (Row r : b.db.rows(g))
        {
          int rl = rows(g, r.level), cl = cols(g, r.level);
          long rb = bs[0] > 0 ? bs[0] : rl, cb = bs[1] > 0 ? bs[1] : cl;
          long r0 = r.row * rb, c0 = r.col * cb, r1 = Math.min(r0 + rb, rl) - 1, c1 = Math.min(c0 + cb, cl) - 1;
          r.mbr = JGeometry.storeJS(new JGeometry(r0 + ur, c0 + uc, r1 + ur, c1 + uc, 0), b.conn);
        }
        return null;
      }
      case "validateblockmbr":
        return b.db.rows(g).stream().allMatch(r -> r.mbr != null) ? "TRUE" : "FALSE";
      default:
        throw unknown(name);
    }
  }

  // ---- SDO_GEOR_UTL

  private static Object utl(Block b, String name, String n, List<String> a) throws SQLException
  {
    StandinDatabase db = b.db;
    switch (n)
    {
      case "calcoptimizedblocksize":
      {
        double[] dims = Block.nums(b.val(a, 0)), size = Block.nums(b.val(a, 1));
        Object limitArg = b.val(a, 2);
        double limit = limitArg == null ? 0 : Block.num(limitArg);
        if (dims == null || size == null || dims.length != size.length)
          throw wrong("dimension and block sizes differ in length");
        for (int i = 0; i < dims.length; i++)
          if (dims[i] < 1 || size[i] < 1)
            throw wrong("sizes must be positive");
        while (limit > 0 && Arrays.stream(size).reduce(1, (x, y) -> x * y) > limit)
        {
          int max = 0;
          for (int i = 1; i < size.length; i++)
            if (size[i] > size[max])
              max = i;
          if (size[max] <= 1)
            break;
          size[max] = Math.ceil(size[max] / 2);
        }
        for (int i = 0; i < size.length; i++)
          size[i] = Math.ceil(dims[i] / Math.ceil(dims[i] / size[i]));
        b.assign(a.get(1), size);
        return null;
      }
      case "calcrasternominalsize":
      {
        Obj g = Block.obj(b.val(a, 0));
        long rows = dim(g, "ROW", rows(g, 0)), cols = dim(g, "COLUMN", cols(g, 0)), bands = dim(g, "BAND", g.cells.length);
        Matcher m = Pattern.compile("^(\\d+)").matcher(String.valueOf(text(String.valueOf(g.meta), "cellDepth")));
        double bits = m.find() ? Double.parseDouble(m.group(1)) : 8;
        double size = 0;
        int levels = "false".equalsIgnoreCase(Block.str(b.val(a, 1))) ? (int) meta(g.meta, "pyramid", "maxLevel", 0) : 0;
        for (int level = 0; level <= levels; level++)
          size += (double) (rows >> level) * (cols >> level) * bands * bits / 8;
        return size;
      }
      case "calcrasterstoragesize":
      {
        double size = 0;
        for (Row r : db.rows(Block.obj(b.val(a, 0))))
          size += r.blob.length();
        return size;
      }
      case "calcsurfacearea":
      {
        Obj g = Block.obj(b.val(a, 0));
        // The result is the number of cells in the geometry's MBR clipped to the raster, not the
        // three-dimensional surface area of the elevation model inside the polygon that the
        // package computes.
        Block.geom(b.val(a, 1));
        int[] w = window(g, 0, b.val(a, 1));
        return w == null ? 0.0 : (double) (w[2] - w[0] + 1) * (w[3] - w[1] + 1);
      }
      case "emptyblocks":
      case "fillemptyblocks":
      {
        Obj g = Block.obj(b.val(a, 0));
        double[] v = Block.nums(b.val(a, 1));
        byte x = (byte) (v == null || v.length == 0 ? 0 : (int) v[0]);
        long[] bs = blockSize(g);
        for (Row r : db.rows(g))
        {
          byte[] data = r.blob.getBytes(1, (int) r.blob.length());
          int same = 0;
          while (same < data.length && data[same] == x)
            same++;
          if (n.equals("emptyblocks") && data.length > 0 && same == data.length)
            r.blob.truncate(0);
          else if (n.equals("fillemptyblocks") && data.length == 0)
          {
            byte[] fill = new byte[(int) (bs[0] > 0 ? bs[0] * bs[1] : (long) rows(g, r.level) * cols(g, r.level))];
            Arrays.fill(fill, x);
            r.blob.setBytes(1, fill);
          }
        }
        return null;
      }
      case "renamerdt":
        db.renameRDT(Block.str(b.val(a, 0)), Block.str(b.val(a, 1)));
        return null;
      case "makerdtnamesunique":
        for (String rdt : new ArrayList<>(db.rdts.keySet()))
        {
          List<String> owners = db.owners(rdt);
          for (int i = 1; i < owners.size(); i++)
            db.moveRDT(rdt, rdt + "_" + owners.get(i), owners.get(i));
        }
        return null;
      case "createdmltrigger":
      {
        String[] t = Block.qualified(String.valueOf(Block.str(b.val(a, 0))));
        String owner = StandinDatabase.norm(t[0]), table = StandinDatabase.norm(t[1]), column = StandinDatabase.norm(Block.str(b.val(a, 1)));
        boolean found = false;
        for (Col c : db.columns)
          if (c.table.equals(table) && c.column.equals(column) && (owner == null || c.owner.equals(owner)))
            found = c.trigger = true;
        if (!found)
          throw new SQLException("ORA-00942: table or view does not exist", "42000", 942);
        return null;
      }
      case "recreatedmltriggers":
        db.columns.forEach(c -> c.trigger = true);
        return null;
      case "createreporttable":
      case "dropreporttable":
        db.reportTable = n.startsWith("create");
        if (!db.reportTable)
          db.report.clear();
        return null;
      case "clearreporttable":
      {
        Object client = b.val(a, 0);
        if (client == null)
          db.report.clear();
        else
        {
          long id = Block.lnum(client);
          db.report.values().removeIf(r -> (long) r[0] == id);
        }
        return null;
      }
      case "enablereport":
      case "disablereport":
        db.reporting = n.startsWith("enable");
        return null;
      case "isreporting":
        return db.reporting ? 1.0 : 0.0;
      case "setclientid":
        db.clientId = Block.lnum(b.val(a, 0));
        return null;
      case "setseqid":
        db.seqId = Block.lnum(b.val(a, 0));
        return null;
      case "getprogress":
      case "getstatusreport":
      {
        Object[] r = db.report.get(Block.lnum(b.val(a, 0)) + "/" + Block.lnum(b.val(a, 1)));
        if (n.equals("getprogress"))
          return r == null ? 0.0 : r[3];
        return r == null ? List.of() : texts(r);
      }
      case "getallstatusreport":
      {
        List<Object> rows = new ArrayList<>();
        for (Object[] r : db.report.values())
          rows.add(texts(r));
        return rows;
      }
      case "setmaxmemsize":
      case "setreadblockmemsize":
      case "setwriteblockmemsize":
      {
        Object v = b.val(a, 0);
        if (n.equals("setmaxmemsize"))
          db.maxMem = v == null ? StandinDatabase.MAX_MEM : Block.lnum(v);
        else if (n.equals("setreadblockmemsize"))
          db.readMem = v == null ? StandinDatabase.BLOCK_MEM : Block.lnum(v);
        else
          db.writeMem = v == null ? StandinDatabase.BLOCK_MEM : Block.lnum(v);
        return null;
      }
      case "getmaxmemsize":
        return db.maxMem;
      case "getreadblockmemsize":
        return db.readMem;
      case "getwriteblockmemsize":
        return db.writeMem;
      case "generatecolorramp":
      case "generategrayramp":
        return ramp(b, b.val(a, 0), b.val(a, 1));
      default:
        throw unknown(name);
    }
  }

  private static List<String> texts(Object[] r)
  {
    List<String> l = new ArrayList<>();
    for (Object x : r)
      l.add(Block.str(x));
    return l;
  }

  /** One entry per value, each channel interpolated between the map's entries around it. */
  private static Object ramp(Block b, Object map, Object values) throws SQLException
  {
    if (!(map instanceof Struct))
      throw wrong("the color map is null");
    if (values == null)
      return map;
    Object[] at = ((Struct) map).getAttributes();
    double[] cv = Block.nums(at[0]), v = Block.nums(values);
    if (cv == null || cv.length == 0)
      throw wrong("the color map has no entries");
    Object[] out = new Object[at.length];
    out[0] = b.array(v);
    for (int k = 1; k < at.length; k++)
    {
      double[] ch = Block.nums(at[k]);
      Double[] o = new Double[v.length];
      for (int i = 0; i < v.length; i++)
      {
        int j = 0;
        while (j < cv.length - 1 && v[i] >= cv[j + 1])
          j++;
        double x;
        if (v[i] <= cv[0] || j == cv.length - 1 || v[i] == cv[j])
          x = ch[v[i] <= cv[0] ? 0 : j];
        else
        {
          double t = cv[j + 1] == cv[j] ? 0 : (v[i] - cv[j]) / (cv[j + 1] - cv[j]);
          x = ch[j] + t * (ch[j + 1] - ch[j]);
        }
        o[i] = Double.isNaN(x) ? null : (double) Math.round(x);
      }
      out[k] = b.array(o);
    }
    return b.struct(((Struct) map).getSQLTypeName(), out);
  }

  // ---- SDO_GEOR_ADMIN

  private static Object admin(Block b, String name, String n, List<String> a) throws SQLException
  {
    StandinDatabase db = b.db;
    Set<List<String>> rows = new LinkedHashSet<>();
    List<String> texts = new ArrayList<>();
    switch (n)
    {
      case "listgeorastertables":
        db.columns.forEach(c -> rows.add(List.of(c.table)));
        return new ArrayList<>(rows);
      case "listgeorastercolumns":
        db.columns.forEach(c -> rows.add(List.of(c.table, c.column)));
        return new ArrayList<>(rows);
      case "listgeorasterobjects":
        db.objects.forEach(o -> rows.add(List.of(o.table, o.column, o.rdt, Block.fmt(o.rid))));
        return new ArrayList<>(rows);
      case "listrdt":
        db.rdts.keySet().forEach(rdt -> rows.add(List.of(rdt)));
        return new ArrayList<>(rows);
      case "listregisteredrdt":
        db.sysdata.forEach(e -> rows.add(List.of(e.rdt)));
        return new ArrayList<>(rows);
      case "listunregisteredrdt":
        for (String rdt : db.rdts.keySet())
          if (db.sysdata.stream().noneMatch(e -> e.rdt.equals(rdt)))
            rows.add(List.of(rdt));
        return new ArrayList<>(rows);
      case "listdanglingrasterdata":
        db.rdts.forEach((rdt, l) -> l.stream().filter(r -> db.find(rdt, r.rid) == null).forEach(r -> rows.add(List.of(rdt, Block.fmt(r.rid)))));
        return new ArrayList<>(rows);
      case "isrdtnameunique":
        return db.owners(Block.str(b.val(a, 0))).size() <= 1 ? "TRUE" : "FALSE";
      case "checksysdataentries":
      case "maintainsysdataentries":
      case "registergeorasterobjects":
      {
        boolean check = n.startsWith("check");
        for (Obj o : new ArrayList<>(db.objects))
          if (!db.hasEntry(o))
          {
            texts.add((check ? "NO_ENTRY:" : "ADDED_ENTRY:") + o.name());
            if (!check)
              db.sysdata.add(new Obj(o.owner, o.table, o.column, o.rdt, o.rid));
          }
        if (n.startsWith("register"))
          return null;
        for (Obj e : new ArrayList<>(db.sysdata))
          if (!db.hasObject(e))
          {
            texts.add((check ? "NO_OBJECT:" : "REMOVED_ENTRY:") + e.name());
            if (!check)
              db.sysdata.remove(e);
          }
        return texts;
      }
      case "registergeorastercolumns":
        db.columns.forEach(c -> c.trigger = true);
        return null;
      case "isupgradeneeded":
      case "upgradegeoraster":
        for (Col c : db.columns)
          if (!c.trigger)
          {
            texts.add(c.owner + "." + c.table + "." + c.column);
            c.trigger = n.startsWith("upgrade");
          }
        return texts;
      default:
        throw unknown(name);
    }
  }
}
