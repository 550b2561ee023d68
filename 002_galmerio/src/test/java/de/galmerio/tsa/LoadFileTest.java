/*
 * Runs LoadFile in child JVMs to load a file into the BLOB of a TS_TMP_FILES row, and checks the
 * exit codes and the RESCODE message written to each row. Rows 5, 6 and 8 are inserted first;
 * after all runs the rows are read back in ID order, so the checks go 5, 6, 8.
 */
package de.galmerio.tsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class LoadFileTest
{
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:TS";
  private final File dir = new File("target/test-loadfile").getAbsoluteFile();

  @Test
  public void loadsFileIntoRow() throws Exception
  {
    ZipCrawlerTest.deleteTree(dir);
    new File(dir, "db").mkdirs();
    File file = new File(dir, "data.bin");
    byte[] data = new byte[20000];
    new Random(1).nextBytes(data);
    Files.write(file.toPath(), data);
    try (Connection c = connect(); Statement st = c.createStatement())
    {
      st.execute("INSERT INTO TS_TMP_FILES (ID) VALUES (5)");
      st.execute("INSERT INTO TS_TMP_FILES (ID) VALUES (6)");
      st.execute("INSERT INTO TS_TMP_FILES (ID) VALUES (8)");
    }

    // Arguments: file, database URL, user, password, row id, 60 and the check flag.
    assertEquals(0, run(URL, file.getPath(), "5", "0"));
    // On POSIX systems an exit status keeps only its low eight bits, so -2 is read back as 254.
    assertEquals(254, run(URL, new File(dir, "none.bin").getPath(), "6", "0"));
    // With the check flag 1 the row keeps an empty BLOB and its message reports 0 bytes.
    assertEquals(0, run(URL, file.getPath(), "8", "1"));
    // no database reached: -2 and the error on the console
    assertEquals(254, run("jdbc:oracle:thin:@localhost:1521:", file.getPath(), "9", "0"));

    try (Connection c = connect();
         ResultSet rs = c.createStatement().executeQuery("SELECT BMESSAGE, RESCODE FROM TS_TMP_FILES ORDER BY ID"))
    {
      rs.next();
      assertArrayEquals(data, rs.getBytes(1));
      // startsWith, because the message may go on after the byte count.
      assertTrue(rs.getString(2), rs.getString(2).startsWith("OK.File:'" + file + "' has been successfully loaded (20000 bytes)"));
      rs.next();
      assertTrue(rs.getString(2), rs.getString(2).startsWith("Error:'" + new File(dir, "none.bin") + "' java.io.FileNotFoundException"));
      rs.next();
      assertEquals(0, rs.getBytes(1).length);
      assertTrue(rs.getString(2), rs.getString(2).contains("(0 bytes)"));
    }
  }

  private Connection connect() throws Exception
  {
    // The test's own connections use the same folder that the child JVMs get through -D, so both
    // see the same rows.
    System.setProperty("oracle.standin.dir", new File(dir, "db").getPath());
    return DriverManager.getConnection(URL, "ts", "ts");
  }

  private int run(String url, String file, String id, String checkOnly) throws Exception
  {
    Process p = new ProcessBuilder(List.of(System.getProperty("java.home") + "/bin/java",
        "-Doracle.standin.dir=" + new File(dir, "db"), "-cp", System.getProperty("java.class.path"),
        LoadFile.class.getName(), file, url, "ts", "ts", id, "60", checkOnly))
        .redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
    return p.waitFor();
  }
}
