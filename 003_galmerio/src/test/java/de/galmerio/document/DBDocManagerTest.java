/*
 * Tests DBDocManager through processDocument, then reads TS_TBL_1 back over a second connection.
 * Each test opens an empty database in a temporary folder under target. One test covers which rows
 * get content. The other covers the size limits, storeContent false and the update of an existing
 * row.
 */
package de.galmerio.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.galmerio.http.HttpDocument;
import de.galmerio.utils.RegExpURIRuleSet;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.apache.commons.httpclient.URI;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBDocManagerTest {

    private static final String URL = "jdbc:oracle:thin:@localhost:1521:DOCS";
    private Connection conn;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target"));

    /** A new database of the stand-in, with the project's schema. */
    @Before
    public void openDatabase() throws Exception {
        // The property selects the folder that holds the database, so each test starts with an
        // empty table.
        System.setProperty("oracle.standin.dir", tmp.getRoot().getAbsolutePath());
        conn = DriverManager.getConnection(URL, "ts", "ts");
    }

    @After
    public void dropTable() throws Exception {
        // DBLogger's lists are static and shared by the whole JVM. Resetting them to empty keeps
        // one test's no-content settings out of the next.
        DBLogger.setNoContentExtension(null);
        DBLogger.setNoContentContentTypes(null);
        conn.close();
    }

    private static HttpDocument doc(String url, String contentType, String content) throws Exception {
        // ISO-8859-1 encodes one byte per character, so the size equals the text length, e.g. 17
        // for "<html>home</html>".
        byte[] bytes = content.getBytes("ISO-8859-1");
        // Original and final URI are the same, so DOCUMENTPATH is the given URL. The fixed date
        // comes back in LASTMODIFIED.
        return new HttpDocument(new URI(url, true), new URI(url, true), 200, new Date(784111777000L),
            contentType, bytes.length, bytes);
    }

    private ResultSet row(String url) throws Exception {
        ResultSet rs = conn.createStatement().executeQuery("SELECT ITEM_DETAIL_ID, DOCUMENTCONTENTTYPE, LASTMODIFIED,"
            + " DOCUMENTSIZE, BMESSAGE FROM TS_TBL_1 WHERE DOCUMENTPATH = '" + url + "'");
        // Fails the test if no row was stored for the URL.
        assertTrue("row of " + url, rs.next());
        return rs;
    }

    private int count() throws Exception {
        ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM TS_TBL_1");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void storesOneRowPerDocumentContentOnlyWhereAllowed() throws Exception {
        // The uppercase PDF still matches, because the list is lowercased when set, so manual.pdf
        // is stored without content.
        DBLogger.setNoContentExtension("doc;PDF");
        DBLogger.setNoContentContentTypes("image/gif");
        DBDocManager manager = new DBDocManager(URL, "ts", "ts", 1, 7, true);
        // URLs under /nocontent/ fail the content rules, so their rows get no BMESSAGE even though
        // the document has content.
        manager.setDocUrlRules(new RegExpURIRuleSet(new StringReader("deny path ^/nocontent/\n")));
        manager.processDocument(doc("http://h/index.html", "text/html", "<html>home</html>"));
        manager.processDocument(doc("http://h/manual.pdf", "application/pdf", "%PDF-1.4"));
        // Only the media type before ';' is compared, so "image/gif; q=1" matches image/gif.
        manager.processDocument(doc("http://h/logo", "image/gif; q=1", "GIF89a"));
        manager.processDocument(doc("http://h/nocontent/a.html", "text/html", "<html>a</html>"));
        manager.close();

        ResultSet rs = row("http://h/index.html");
        assertEquals(7, rs.getInt(1));
        assertEquals("text/html", rs.getString(2));
        assertEquals(784111777000L, rs.getTimestamp(3).getTime());
        assertEquals(17, rs.getLong(4));
        assertArrayEquals("<html>home</html>".getBytes(), rs.getBytes(5));
        rs = row("http://h/manual.pdf");
        // The size is kept even without content: "%PDF-1.4" is 8 bytes.
        assertEquals(8, rs.getLong(4));
        assertNull(rs.getBytes(5));
        assertNull(row("http://h/logo").getBytes(5));
        assertNull(row("http://h/nocontent/a.html").getBytes(5));
        assertEquals(4, count());
    }

    @Test
    public void sizeLimitsAndStoreContentOffAndUpdate() throws Exception {
        // Uses initial path id 3 with storeContent false, so no row gets content.
        DBDocManager manager = new DBDocManager(URL, "ts", "ts", 1, 3, false);
        manager.setMinDocSize(5);
        manager.setMaxDocSize(10);
        // Sizes 4 and 11 fall outside 5..10. Sizes 5 and 10 lie on the bounds and are stored,
        // because only sizes beyond the bounds are rejected.
        assertFalse(manager.processDocument(doc("http://h/small.html", "text/html", "1234")));
        assertFalse(manager.processDocument(doc("http://h/big.html", "text/html", "12345678901")));
        assertTrue(manager.processDocument(doc("http://h/a.html", "text/html", "12345")));
        // Same URL and path id, so this updates the earlier a.html row instead of adding one. That
        // leaves one row with the newer type and size.
        assertTrue(manager.processDocument(doc("http://h/a.html", "text/plain", "1234567890")));
        manager.close();

        assertEquals(1, count());
        ResultSet rs = row("http://h/a.html");
        assertEquals("text/plain", rs.getString(2));
        assertEquals(10, rs.getLong(4));
        assertNull(rs.getBytes(5));
    }
}
