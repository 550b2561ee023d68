/*
 * Runs Crawler in a child JVM for each case, each in its own temporary folder, against one
 * TestSite shared by the class. run keeps the child's output for assertion messages. crawl stores
 * into files with fixed options, appends the case's options and the start page, and lists the
 * stored files as host/path. The other tests check exit codes, argument errors, rolling log files
 * and storing into the database, which is read back from the child's folder.
 */
package de.galmerio.webcrawler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.galmerio.http.TestSite;
import de.galmerio.testutil.ChildJvm;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the Crawler program in a child JVM against the TestSite on 127.0.0.1.
 */
public class CrawlerTest {

    /**
     * Gives each test fresh folders, deleted afterwards, so stored files and databases never carry
     * over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static TestSite site;
    private String output;
    private File store;

    @BeforeClass
    public static void start() throws Exception {
        site = new TestSite();
    }

    @AfterClass
    public static void stop() {
        site.close();
    }

    /** Runs Crawler with the arguments in the folder dir; returns the exit code. */
    private int run(File dir, String... args) throws Exception {
        ChildJvm child = ChildJvm.run(dir, Crawler.class.getName(), args);
        // Kept in a field so the asserts can show the child's output on failure.
        output = child.output;
        return child.exitCode;
    }

    /** Crawls the site into files; returns the stored files as host/path. */
    private TreeSet<String> crawl(String... options) throws Exception {
        File dir = tmp.newFolder();
        // The case's options come after these defaults. maxDepthAndMaxDocs relies on its -maxDepth
        // 1 taking effect over the 2 here.
        List<String> args = new ArrayList<>(Arrays.asList("-storeDest", "file", "-storageDir", "store",
            "-maxDepth", "2", "-wait", "0", "-logDest", "console"));
        args.addAll(Arrays.asList(options));
        args.add(site.url("/index.html"));
        assertEquals(output, 0, run(dir, args.toArray(new String[0])));
        store = new File(dir, "store");
        return Files.walk(store.toPath()).filter(Files::isRegularFile)
            .map(f -> store.toPath().relativize(f).toString()).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    public void crawlIntoFiles() throws Exception {
        TreeSet<String> files = crawl();
        // Starting from index.html at depth 0: a.html, doc.pdf and other.html come at depth 1,
        // with other.html stored under localhost and its fragment dropped. b.html comes at depth
        // 2. c.html at depth 3 lies past -maxDepth 2, robots.txt keeps out /private/, and the
        // mailto link stores nothing.
        assertEquals("[127.0.0.1/a.html, 127.0.0.1/b.html, 127.0.0.1/doc.pdf, 127.0.0.1/index.html,"
            + " localhost/other.html]", files.toString());
        // The output has one line per document giving status, size, depth and URL.
        assertTrue(output, output.contains("200 " + TestSite.PDF.length + " bytes depth 1 " + site.url("/doc.pdf")));
        assertArrayEquals(TestSite.PDF, Files.readAllBytes(new File(store, "127.0.0.1/doc.pdf").toPath()));
    }

    @Test
    public void robotsTxtIgnoredWithI() throws Exception {
        // -i fetches /private/secret.html despite the Disallow in robots.txt.
        assertTrue(crawl("-i").contains("127.0.0.1/private/secret.html"));
    }

    @Test
    public void otherHostNotCrawledWithOtherHostsN() throws Exception {
        assertEquals("[127.0.0.1/a.html, 127.0.0.1/b.html, 127.0.0.1/doc.pdf, 127.0.0.1/index.html]",
            crawl("-otherHosts", "n").toString());
    }

    @Test
    public void crawlRulesForExtensionsAndDomains() throws Exception {
        String expected = "[127.0.0.1/a.html, 127.0.0.1/b.html, 127.0.0.1/index.html]";
        // Denying pdf and localhost leaves the same three pages as allowing only html and
        // 127.0.0.1.
        assertEquals(expected, crawl("-noCrawlExt", "gif;pdf", "-noCrawlDom", "localhost").toString());
        assertEquals(expected, crawl("-crawlExt", "html", "-crawlDom", "127.0.0.1").toString());
    }

    @Test
    public void maxDepthAndMaxDocs() throws Exception {
        assertEquals("[127.0.0.1/a.html, 127.0.0.1/doc.pdf, 127.0.0.1/index.html, localhost/other.html]",
            crawl("-maxDepth", "1").toString());
        // Two documents are stored: the start page and the first link found, a.html.
        assertEquals("[127.0.0.1/a.html, 127.0.0.1/index.html]", crawl("-maxDocs", "2").toString());
    }

    @Test
    public void exitCodeIsCrawlStatus() throws Exception {
        // TestSite answers the unknown page with 404, and the crawl then exits with 1.
        assertEquals(1, run(tmp.newFolder(), "-storeDest", "file", "-wait", "0", "-logDest", "console",
            site.url("/missing.html")));
    }

    @Test
    public void invalidArgumentsExitMinus2() throws Exception {
        String url = site.url("/index.html");
        // The cases are an unknown option, a non-numeric depth, a -db value without '/', a -db
        // value with an empty user, host credentials with an empty host, host credentials with an
        // empty user, and no start URL.
        String[][] cases = {
            {"-bogus", "x", url}, {"-maxDepth", "two", url},
            {"-db", "ts@jdbc:oracle:thin:@localhost:1521:TS", url}, {"-db", "/ts@jdbc:oracle:thin:@localhost:1521:TS", url},
            {"-hostCredentials", ":80::u:pw", url}, {"-hostCredentials", "h:80:::pw", url},
            {"-storeDest", "file", "-wait", "0"}};
        for (String[] args : cases) {
            // 254 is the exit status -2 reduced to one unsigned byte.
            assertEquals(Arrays.toString(args), 254, run(tmp.newFolder(), args));
            assertTrue(output, output.startsWith("Invalid command line parameters specified. The error was: "));
        }
    }

    @Test
    public void logIntoRollingFile() throws Exception {
        File dir = tmp.newFolder();
        // With a 1KB limit and DEBUG output the log rolls over, so my.log.1 exceeds 1024 bytes and
        // my.log holds the end of the crawl. crawl.log is not created when -logFile names another
        // file.
        assertEquals(0, run(dir, "-storeDest", "file", "-wait", "0", "-logFile", "my.log", "-logFileMaxSize", "1KB",
            "-logLevel", "DEBUG", site.url("/index.html")));
        String log = new String(Files.readAllBytes(new File(dir, "my.log").toPath()));
        assertTrue(log, log.contains("********* CRAWLING FINISHED..."));
        assertTrue(new File(dir, "my.log.1").length() > 1024);
        assertFalse(new File(dir, "crawl.log").exists());
    }

    /** The database job; the stand-in keeps the database in the working folder of the child. */
    @Test
    public void crawlIntoDatabase() throws Exception {
        File dir = tmp.newFolder();
        String url = "jdbc:oracle:thin:@localhost:1521:TS";
        // one-character names are accepted
        assertEquals(output, 0, run(dir, "-storeDest", "db", "-db", "t/t@" + url, "-hostCredentials", "h:80::u:p",
            "-dbTableNo", "1",
            "-dbInitialPathId", "7", "-noContentExt", "pdf", "-otherHosts", "n", "-maxDepth", "2", "-wait", "0",
            "-logDest", "console", site.url("/index.html")));
        // The child kept its database in its working folder dir, and this JVM opens the same one.
        System.setProperty("oracle.standin.dir", dir.getAbsolutePath());
        try (Connection c = DriverManager.getConnection(url, "ts", "ts")) {
            ResultSet rs = c.createStatement().executeQuery(
                "SELECT DOCUMENTPATH, BMESSAGE FROM TS_TBL_1 WHERE ITEM_DETAIL_ID = 7 ORDER BY DOCUMENTPATH");
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1).substring(site.url("").length()));
                // -noContentExt pdf leaves BMESSAGE null for the PDF only, and every other row has
                // content.
                if (rs.getString(1).endsWith(".pdf")) {
                    assertNull(rs.getBytes(2));
                } else {
                    assertTrue(rs.getBytes(2).length > 0);
                }
            }
            // other.html is missing because of -otherHosts n, c.html because of the depth limit
            // and secret.html because of robots.txt.
            assertEquals("[/a.html, /b.html, /doc.pdf, /index.html]", rows.toString());
        }
    }
}
