/*
 * Serves a small site from an in-process HttpServer, crawls it with USCWrapper in a child JVM into
 * an H2 database in Oracle mode, and compares the stored URL and content-type rows. setUp
 * registers the pages and creates two tables with the same columns, CRAWLER and OTHER_TBL. rows
 * reads a table back with the site prefix cut off, sorted through a TreeSet. The site holds a
 * duplicate page, a robots.txt disallow, a link to an excluded host name, a fragment link, an
 * image and a chain of pages each one link deeper, so depth, the MIME filter and the exclusions
 * each drop a known page.
 */
package de.galmerio.tsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import de.galmerio.testutil.ChildJvm;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Set;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class USCWrapperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String site;
    private String db;

    private void page(String path, String type, String body) {
        // HttpServer matches contexts by path prefix, so the "/" context would catch every unknown
        // path. The equality check answers 404 for anything but the exact path.
        server.createContext(path, ex -> {
            if (!ex.getRequestURI().getPath().equals(path)) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
    }

    @Before
    public void setUp() throws Exception {
        // Binding port 0 gives a free port, and site is built from it before any page is
        // registered, because the root page links to the same port under the name localhost.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = server.getAddress().getPort();
        site = "http://127.0.0.1:" + port;
        // The root page links with double, single and no quotes, to a robots-disallowed path, to
        // the same server under the excluded name localhost, with a fragment, and to an image.
        page("/", "text/html", "<a href=\"a.html\">a</a> <a href='copy.html'>copy</a> <a href=doc.pdf>pdf</a>"
                + " <a href=\"/private/secret.html\">no</a> <a href=\"http://localhost:" + port + "/other.html\">x</a>"
                + " <a href=\"d1.html#top\">deep</a> <img src=\"pic.png\">");
        // a.html and copy.html have identical bodies, and only one of the two is expected as a
        // row.
        page("/a.html", "text/html", "<p>Gr\u00fc\u00dfe</p> <a href=\"/\">home</a>");
        page("/copy.html", "text/html", "<p>Gr\u00fc\u00dfe</p> <a href=\"/\">home</a>");
        page("/doc.pdf", "application/pdf", "%PDF-1.4\n%%EOF\n");
        page("/pic.png", "image/png", "\u0089PNG");
        page("/private/secret.html", "text/html", "secret");
        page("/other.html", "text/html", "other host");
        page("/d1.html", "text/html", "<a href=\"d2.html\">2</a>");
        // This page is also expected back as plain text/html, even though its header carries a
        // charset parameter.
        page("/d2.html", "text/html; charset=UTF-8", "<a href=\"d3.html\">3</a>");
        page("/d3.html", "text/html", "too deep");
        page("/robots.txt", "text/plain", "User-agent: *\nDisallow: /private/\n");
        server.start();

        // A file database in Oracle mode under the temporary folder is used, and the same URL is
        // passed to the child as -datasource.
        db = "jdbc:h2:" + new File(tmp.getRoot(), "ts").getAbsolutePath() + ";MODE=Oracle";
        try (Connection c = DriverManager.getConnection(db, "ts", "ts"); Statement st = c.createStatement()) {
            for (String table : new String[] {"CRAWLER", "OTHER_TBL"}) {
                st.execute("CREATE TABLE " + table + " (ID NUMBER PRIMARY KEY, URL_PATH VARCHAR2(4000),"
                        + " CONTENT_TYPE VARCHAR2(100), LAST_MODIFIED DATE)");
            }
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Set<String> rows(String table) throws Exception {
        Set<String> rows = new TreeSet<>();
        try (Connection c = DriverManager.getConnection(db, "ts", "ts"); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT ID, URL_PATH, CONTENT_TYPE, LAST_MODIFIED FROM " + table)) {
            while (rs.next()) {
                // Every row must have a positive ID and a LAST_MODIFIED value, even though only
                // URL and type are compared.
                assertTrue(rs.getLong(1) > 0 && rs.getTimestamp(4) != null);
                rows.add(rs.getString(2).substring(site.length()) + " " + rs.getString(3));
            }
        }
        return rows;
    }

    private ChildJvm crawl(String... args) throws Exception {
        return ChildJvm.run(tmp.getRoot(), USCWrapper.class.getName(), args);
    }

    @Test
    public void crawlsTheSiteIntoTheTable() throws Exception {
        // With depth 2 the seed counts as depth 0, d1 as 1 and d2 as 2, so d3 at depth 3 is left
        // out. The MIME filter drops pic.png, and -excluded localhost drops other.html.
        ChildJvm run = crawl("-url", site + "/", "-datasource", db, "-user", "ts", "-password", "ts",
                "-depth", "2", "-mimetypes", "text/html,application/pdf", "-excluded", "localhost", "-log", "crawl.log");
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("-DEPTH: 2") && run.output.matches("(?s).*Crawler finished for \\d+ s\\..*"));

        Set<String> rows = rows("CRAWLER");
        // one of the two pages with the same content, no robots.txt path, no excluded host, no d3
        assertTrue(rows.toString(), rows.remove("/a.html text/html") ^ rows.remove("/copy.html text/html"));
        assertEquals("[/ text/html, /d1.html text/html, /d2.html text/html, /doc.pdf application/pdf]",
                rows.toString());

        String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "crawl.log").toPath()));
        assertTrue(log, log.contains("START: ") && log.contains("END: ") && log.contains("Excluded: " + site + "/private/"));

        // -table writes into another table; depth 0 stores the seed only
        run = crawl("-url", site + "/", "-datasource", db, "-user", "ts", "-password", "ts",
                "-depth", "0", "-table", "OTHER_TBL", "-log", "other.log");
        assertEquals(run.output, 0, run.exitCode);
        assertEquals("[/ text/html]", rows("OTHER_TBL").toString());
        // The 5 rows are the four fixed ones plus one of the duplicate pair, so the second run
        // wrote nothing into CRAWLER.
        assertEquals(5, rows("CRAWLER").size());
    }

    @Test
    public void missingRequiredOptionOrDatabaseErrorExits255() throws Exception {
        // Without -password the wrapper prints its usage, exits 255 and writes nothing.
        ChildJvm run = crawl("-url", site + "/", "-datasource", db, "-user", "ts");
        assertEquals(255, run.exitCode);
        assertTrue(run.output, run.output.contains("Usage:"));
        assertEquals(0, rows("CRAWLER").size());

        // An unknown table also exits 255, and the table name shows up in the output.
        run = crawl("-url", site + "/", "-datasource", db, "-user", "ts", "-password", "ts", "-table", "NO_SUCH_TBL");
        assertEquals(255, run.exitCode);
        assertTrue(run.output, run.output.contains("NO_SUCH_TBL"));
    }
}
