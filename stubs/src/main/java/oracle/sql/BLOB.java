package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

/**
 * Stand-in for the Oracle BLOB locator, part of the database stand-in (see
 * oracle.jdbc.driver.OracleDriver). It holds the bytes read from the row; bytes written through
 * getBinaryOutputStream() overwrite the value from its start and are stored into the row when the
 * stream is closed. That works only for a row selected FOR UPDATE, as with Oracle.
 */
public class BLOB implements Blob
{
  /** Stores a new value into the row of the BLOB. */
  public interface Store
  {
    void store(byte[] data) throws SQLException;
  }

  private byte[] data;
  private final Store store;

  /** @param store where written bytes go; null when the row is not locked */
  public BLOB(byte[] data, Store store)
  {
    this.data = data;
    this.store = store;
  }

  public InputStream getBinaryStream()
  {
    return new ByteArrayInputStream(data);
  }

  public OutputStream getBinaryOutputStream() throws SQLException
  {
    if (store == null)
      throw new SQLException("ORA-22920: row containing the LOB value is not locked");
    return new ByteArrayOutputStream()
    {
      private boolean closed;

      public void close() throws IOException
      {
        if (closed || count == 0)
          return;
        closed = true;
        byte[] value = Arrays.copyOf(data, Math.max(data.length, count));
        System.arraycopy(buf, 0, value, 0, count);
        try
        {
          store.store(value);
          data = value;
        }
        catch (SQLException e)
        {
          throw new IOException(e);
        }
      }
    };
  }

  public long length()
  {
    return data.length;
  }

  public byte[] getBytes(long pos, int length)
  {
    int from = (int) pos - 1;
    return Arrays.copyOfRange(data, from, Math.min(data.length, from + length));
  }

  public InputStream getBinaryStream(long pos, long length)
  {
    return new ByteArrayInputStream(getBytes(pos, (int) length));
  }

  public OutputStream setBinaryStream(long pos) throws SQLException
  {
    if (pos != 1)
      throw new SQLFeatureNotSupportedException("setBinaryStream from position " + pos);
    return getBinaryOutputStream();
  }

  public long position(byte[] pattern, long start) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("position");
  }

  public long position(Blob pattern, long start) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("position");
  }

  public int setBytes(long pos, byte[] bytes) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("setBytes");
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("setBytes");
  }

  public void truncate(long len) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("truncate");
  }

  public void free()
  {
  }
}
