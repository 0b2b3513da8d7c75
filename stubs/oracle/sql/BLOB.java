/*
 * Stand-in for the database driver's oracle.sql.BLOB (not the vendor's code): binary data held in
 * memory. A stream from setBinaryStream writes through into this blob, growing it as needed.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

public class BLOB implements Blob
{
  private byte[] m_data;

  public BLOB()
  {
    this(new byte[0]);
  }

  public BLOB(byte[] data)
  {
    m_data = data;
  }

  public long length()
  {
    return m_data.length;
  }

  public byte[] getBytes(long pos, int length)
  {
    int from = (int) (pos - 1);
    return Arrays.copyOfRange(m_data, from, Math.min(m_data.length, from + length));
  }

  public InputStream getBinaryStream()
  {
    return new ByteArrayInputStream(m_data);
  }

  public InputStream getBinaryStream(long pos, long length)
  {
    return new ByteArrayInputStream(m_data, (int) (pos - 1), (int) length);
  }

  public int setBytes(long pos, byte[] bytes)
  {
    return setBytes(pos, bytes, 0, bytes.length);
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len)
  {
    int from = (int) (pos - 1);
    if (from + len > m_data.length)
      m_data = Arrays.copyOf(m_data, from + len);
    System.arraycopy(bytes, offset, m_data, from, len);
    return len;
  }

  public OutputStream setBinaryStream(long pos)
  {
    return new OutputStream()
    {
      private long m_pos = pos;

      public void write(int b)
      {
        write(new byte[] { (byte) b }, 0, 1);
      }

      public void write(byte[] b, int off, int len)
      {
        m_pos += setBytes(m_pos, b, off, len);
      }
    };
  }

  public void truncate(long len)
  {
    m_data = Arrays.copyOf(m_data, (int) len);
  }

  public long position(byte[] pattern, long start) throws SQLException
  {
    // Searching for a pattern throws in this stub, unlike the driver's BLOB, which returns its
    // position.
    throw new SQLFeatureNotSupportedException("not in the stand-in");
  }

  public long position(Blob pattern, long start) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("not in the stand-in");
  }

  public void free()
  {
  }
}
