/*
 * Builds one ZIP archive under target/test-zipcrawler before all tests, then drives ZipCrawler in
 * two ways: through main in a child JVM, where the exit code is the result, and in process through
 * retrieveFileFromZIP. The crawl test runs "crawl" twice on the archive and once on a missing
 * archive, then reads the shared database with query. The get test extracts single entries into an
 * out folder. run and query must agree on the database folder dir/db: run passes it to the child
 * as a system property, and query sets it in this JVM.
 */
package de.galmerio.tsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ZipCrawlerTest
{
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:TS";
  private static File dir;
  private static File zip;

  @BeforeClass
  public static void makeZip() throws Exception
  {
    // Absolute, so zip.getPath() is an absolute path, and that path forms the DOCUMENTPATH prefix
    // checked in the crawl test.
    dir = new File("target/test-zipcrawler").getAbsoluteFile();
    // Removes whatever an earlier run left, including dir/db, so the rows and log entries start
    // from empty.
    deleteTree(dir);
    dir.mkdirs();
    zip = new File(dir, "test.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
    {
      // Two plain files, a directory entry, a .tmp file and a name starting with "..". Entries
      // ending in "/" are directories and get no data.
      for (String name : new String[] {"a.txt", "docs/", "docs/b.txt", "old.tmp", "../evil.txt"})
      {
        out.putNextEntry(new ZipEntry(name));
        if (!name.endsWith("/"))
          out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
  }

  @Test
  public void crawlStoresEachEntryOnce() throws Exception
  {
    String log = new File(dir, "crawl.log").getPath();
    assertEquals(0, run("crawl", URL, "ts", "ts", "1", "7", zip.getPath(), log, "2"));
    assertEquals(0, run("crawl", URL, "ts", "ts", "1", "7", zip.getPath(), log, "2"));
    // A missing archive ends the process with exit code 41.
    assertEquals(41, run("crawl", URL, "ts", "ts", "1", "7", new File(dir, "none.zip").getPath(), log, "2"));

    List<String> rows = query("SELECT DOCUMENTPATH, DOCUMENTSIZE, FILETYPE, DOCUMENTTYPE FROM TS_TBL_1"
                              + " WHERE ITEM_DETAIL_ID = 7 ORDER BY ID");
    // DOCUMENTPATH is the archive path, a ';', then the entry name.
    String p = zip.getPath() + ";";
    // Two crawls give four rows, not eight, so each entry is stored once, and old.tmp gets no row.
    // A size is the UTF-8 byte count of "content of " (11) plus the name, e.g. 11 + 5 = 16 for
    // a.txt and 11 + 10 = 21 for docs/b.txt. The directory entry has size 0 and file type 0.
    assertEquals(List.of(p + "a.txt|16|1|Z", p + "docs/|0|0|Z", p + "docs/b.txt|21|1|Z", p + "../evil.txt|22|1|Z"), rows);
    // Five log rows over the three runs, in ID order, all from crawler ZCR.
    assertEquals(List.of("ZCR|99", "ZCR|98", "ZCR|99", "ZCR|98", "ZCR|99"),
                 query("SELECT CRAWLER, ERROR_CODE FROM TS_INDEXER_LOG ORDER BY ID"));
    assertTrue(new String(Files.readAllBytes(new File(log).toPath())).contains("...Crawling Finished..."));
  }

  @Test
  public void getCopiesOneEntry() throws Exception
  {
    File out = new File(dir, "out");
    String log = new File(dir, "get.log").getPath();
    assertEquals(0, run("get", zip.getPath() + ";docs/b.txt", out.getPath(), log, "2"));
    assertEquals("content of docs/b.txt", new String(Files.readAllBytes(new File(out, "docs/b.txt").toPath())));

    // The in-process call returns the code instead of exiting. A name not in the archive gives 42,
    // a directory entry 43, and a path without ";entry" 31.
    assertEquals(42, ZipCrawler.retrieveFileFromZIP(new String[] {"get", zip + ";c.txt", out.getPath(), log, "2"}));
    assertEquals(43, ZipCrawler.retrieveFileFromZIP(new String[] {"get", zip + ";docs/", out.getPath(), log, "2"}));
    assertEquals(31, ZipCrawler.retrieveFileFromZIP(new String[] {"get", zip.getPath(), out.getPath(), log, "2"}));
    // An entry whose name climbs out of out with ".." gives 40, and nothing is written next to
    // out.
    assertEquals(40, ZipCrawler.retrieveFileFromZIP(new String[] {"get", zip + ";../evil.txt", out.getPath(), log, "2"}));
    assertFalse(new File(dir, "evil.txt").exists());
  }

  /** Runs ZipCrawler.main in a child JVM with the database under dir and returns its exit code. */
  private static int run(String... args) throws Exception
  {
    // Uses java from the running JDK and the same class path, so the child loads the same classes
    // and JDBC driver as the test.
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-Doracle.standin.dir=" + new File(dir, "db"), "-cp", System.getProperty("java.class.path"),
        ZipCrawler.class.getName()));
    cmd.addAll(List.of(args));
    // The child's stdout and stderr go to dir/out.txt, and each run overwrites that file.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
    return p.waitFor();
  }

  private static List<String> query(String sql) throws Exception
  {
    // Points this JVM at the dir/db the child used before the connection opens.
    System.setProperty("oracle.standin.dir", new File(dir, "db").getPath());
    List<String> rows = new ArrayList<>();
    try (Connection c = DriverManager.getConnection(URL, "ts", "ts"); ResultSet rs = c.createStatement().executeQuery(sql))
    {
      while (rs.next())
      {
        StringBuilder row = new StringBuilder(rs.getString(1));
        for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
          row.append('|').append(rs.getString(i));
        rows.add(row.toString());
      }
    }
    return rows;
  }

  static void deleteTree(File f)
  {
    // listFiles returns null for a plain or missing file, so the recursion stops there and only
    // delete runs.
    File[] children = f.listFiles();
    if (children != null)
      for (File c : children)
        deleteTree(c);
    f.delete();
  }
}
