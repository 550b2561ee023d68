/*
 * Checks Utils helpers against a database in target/test-utils, opened through the
 * oracle.standin.dir property. writeBlobToFile is expected to copy a stored BLOB to a file, while
 * dbLog and fileLog write to MESSAGE_LOG and to the file set by setLogPath. Each test starts with
 * the directory cleared, so MESSAGE_LOG holds only that test's rows.
 */
package de.galmerio.tsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.sql.BLOB;

import org.junit.Before;
import org.junit.Test;

public class UtilsTest
{
  private final File dir = new File("target/test-utils").getAbsoluteFile();
  private Connection conn;

  @Before
  public void connect() throws Exception
  {
    ZipCrawlerTest.deleteTree(dir);
    dir.mkdirs();
    System.setProperty("oracle.standin.dir", dir.getPath());
    conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:UTILS", "ts", "ts");
  }

  @Test
  public void writesStoredBlobToFile() throws Exception
  {
    byte[] data = "some BLOB content".getBytes();
    // The BLOB is filled in one transaction: insert the row, select its locator FOR UPDATE, stream
    // the bytes into it, then commit.
    conn.setAutoCommit(false);
    conn.createStatement().execute("INSERT INTO TS_TMP_FILES (ID) VALUES (1)");
    PreparedStatement sel = conn.prepareStatement("SELECT BMESSAGE FROM TS_TMP_FILES WHERE ID = ? FOR UPDATE");
    sel.setInt(1, 1);
    ResultSet rs = sel.executeQuery();
    rs.next();
    try (OutputStream out = ((BLOB) rs.getBlob(1)).getBinaryOutputStream())
    {
      out.write(data);
    }
    conn.commit();

    rs = conn.createStatement().executeQuery("SELECT BMESSAGE FROM TS_TMP_FILES WHERE ID = 1");
    rs.next();
    File file = new File(dir, "blob.bin");
    Utils.writeBlobToFile((BLOB) rs.getBlob(1), file.getPath());
    assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    conn.close();
  }

  @Test
  public void logsIntoDatabaseAndFile() throws Exception
  {
    File log = new File(dir, "debug.log");
    Files.write(log.toPath(), "old\n".getBytes());
    Utils.setLogPath(log.getPath(), true);
    // Passing true is expected to delete the existing file rather than append to it, so the old
    // line is gone.
    assertFalse(log.exists());

    conn.setAutoCommit(false);
    Utils.dbLog(conn, "crawl failed", "ZCR", Constants.ERROR_MODE);
    Utils.fileLog(new Exception("broken"));
    // The dbLog row is still read later, so this rollback must not undo it.
    conn.rollback();
    // A null path stops file logging, while dbLog keeps writing to the database.
    Utils.setLogPath(null, false);
    Utils.dbLog(conn, "not in the file", "ZCR", Constants.LOG_MODE);
    conn.close();

    String text = new String(Files.readAllBytes(log.toPath()));
    // The expected file text is a date line ending in the message and CRLF, followed by the
    // exception with its stack trace.
    assertTrue(text, text.matches("(?s)\\w{3} \\w{3} .* crawl failed\r\njava.lang.Exception: broken\n\tat .*"));
    assertFalse(text.contains("not in the file"));
    try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:UTILS", "ts", "ts");
         ResultSet rs = c.createStatement().executeQuery("SELECT MSG, OWNER_CODE, MSG_TYPE FROM MESSAGE_LOG ORDER BY ID"))
    {
      assertTrue(rs.next());
      assertEquals("crawl failed|ZCR|ERROR", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
      assertTrue(rs.next());
      assertEquals("not in the file", rs.getString(1));
    }
  }
}
