/*
 * Runs HttpTool.retrieveDocument against a TestSite started once for the class. It checks status,
 * headers and content, a redirect, a HEAD request, a 404 and an encoded space. It also checks the
 * failure for an unknown host and the static getExtension on fixed URIs.
 */
package de.galmerio.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.httpclient.URI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpToolTest {

    private static TestSite site;
    private static HttpTool tool;

    @BeforeClass
    public static void start() throws Exception {
        site = new TestSite();
        tool = new HttpTool("TestAgent", "test@localhost");
    }

    @AfterClass
    public static void stop() {
        site.close();
    }

    @Test
    public void getReadsStatusHeadersAndContent() throws Exception {
        // true fetches the content. false, as in the HEAD case below, gives a document without
        // content.
        HttpDocument doc = tool.retrieveDocument(new URI(site.url("/doc.pdf"), true), "-", true);
        assertEquals(200, doc.getStatus());
        assertEquals("application/pdf", doc.getContentType());
        assertEquals(TestSite.PDF.length, doc.getContentLength());
        assertArrayEquals(TestSite.PDF, doc.getContent());
        // The pattern reads the site's Last-Modified text, so the parsed date must equal
        // getLastModified.
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        assertEquals(f.parse(TestSite.LAST_MODIFIED), doc.getLastModified());
    }

    @Test
    public void redirectGivesFinalUriAndHeadHasNoContent() throws Exception {
        // /old.html answers with 302. The document keeps the requested URI as original and the
        // redirect target as final.
        HttpDocument doc = tool.retrieveDocument(new URI(site.url("/old.html"), true), "-", true);
        assertEquals(200, doc.getStatus());
        assertEquals(site.url("/a.html"), doc.getFinalURI().toString());
        assertEquals(site.url("/old.html"), doc.getOriginalURI().toString());

        HttpDocument head = tool.retrieveDocument(new URI(site.url("/index.html"), true), "-", false);
        assertEquals(200, head.getStatus());
        assertTrue(head.isHTML());
        assertNull(head.getContent());

        HttpDocument missing = tool.retrieveDocument(new URI(site.url("/none.html"), true), "-", true, false);
        assertEquals(404, missing.getStatus());

        // %20 stays escaped in the final URI, while the site serves the page stored under "/a
        // b.html".
        HttpDocument spaced = tool.retrieveDocument(new URI(site.url("/a%20b.html"), true), "-", true);
        assertEquals(200, spaced.getStatus());
        assertEquals(site.url("/a%20b.html"), spaced.getFinalURI().toString());
    }

    @Test
    public void unknownHostGivesHttpExceptionWithStatusMinus10() throws Exception {
        try {
            // The .invalid top-level domain is reserved and never resolves, so the lookup fails.
            tool.retrieveDocument(new URI("http://no-such-host.invalid/x.html", true), "-", true);
            fail("HttpException expected");
        } catch (HttpException e) {
            assertEquals(HttpDocument.STATUS_UNKNOWN_HOST, e.getHttpDocument().getStatus());
            // The error message starts with the exception's class name.
            assertTrue(e.getHttpDocument().getErrorMsg().startsWith("java.net.UnknownHostException"));
        }
    }

    @Test
    public void getExtension() throws Exception {
        assertEquals("html", HttpTool.getExtension(new URI("http://h/a/b.html", true)));
        // A trailing dot gives an empty extension. A dot only in a directory, a query string, a
        // cgi-bin path or no dot at all each give null.
        assertEquals("", HttpTool.getExtension(new URI("http://h/file.", true)));
        assertNull(HttpTool.getExtension(new URI("http://h/dir.v2/file", true)));
        assertNull(HttpTool.getExtension(new URI("http://h/a.html?x=1", true)));
        assertNull(HttpTool.getExtension(new URI("http://h/cgi-bin/a.pl", true)));
        assertNull(HttpTool.getExtension(new URI("http://h/readme", true)));
    }
}
