/*
 * Tests HTMLUtils against a local HttpServer: saving URL content to a file with a log, streaming
 * it into a BLOB selected for update, finding a MIME type and its id, and URL encoding. The server
 * answers /page.html as HTML, /missing with 404, and every other path with the random body as a
 * PDF.
 */
package de.galmerio.tsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Random;
import oracle.sql.BLOB;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTMLUtilsTest {

    private final File dir = new File("target/test-htmlutils").getAbsoluteFile();
    // 5000 bytes: two full 2048-byte chunks and a remainder
    private final byte[] body = new byte[5000];
    private HttpServer server;
    private String site;

    @Before
    public void setUp() throws Exception {
        ZipCrawlerTest.deleteTree(dir);
        dir.mkdirs();
        // The fixed seed 7 gives the same body on every run.
        new Random(7).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] b = path.equals("/page.html") ? "<html>page</html>".getBytes() : body;
            ex.getResponseHeaders().set("Content-Type", path.equals("/page.html") ? "text/html" : "application/pdf");
            // /missing still sends a body, so the 404 status alone must lead to the error result.
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void savesUrlContentAsFileAndLogs() throws Exception {
        File out = new File(dir, "doc.pdf");
        File log = new File(dir, "save.log");
        assertEquals("ok", HTMLUtils.saveURLContentAsFile(site + "/doc.pdf", out.getPath(), log.getPath(), null, null, null));
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));
        assertEquals("ok", HTMLUtils.saveURLContentAsFile(site + "/doc.pdf", out.getPath(), log.getPath(), null, null, null,
                "u", "pw"));
        // The call with user and password must not leave a userPwd system property set afterwards.
        assertEquals(null, System.getProperty("userPwd"));

        String result = HTMLUtils.saveURLContentAsFile(site + "/missing", new File(dir, "x").getPath(), log.getPath(),
                null, null, null);
        // The result is built from the status code and its reason phrase.
        assertEquals("Invalid HTTP response:404 Not Found", result);
        String text = new String(Files.readAllBytes(log.toPath()));
        // Each log entry starts with a time ending in GMT; with no proxy given the read is logged
        // as bypassing the proxy, the success line names the content type, and the failure line
        // repeats the returned message. (?s) lets . match the line breaks between entries.
        assertTrue(text, text.matches("(?s).*GMT  Reading   " + site + "/doc.pdf bypassing the proxy\n"
                + ".*GMT  Done:\\(application/pdf\\)" + site + "/doc.pdf\n.*GMT  Invalid HTTP response:404 Not Found\n"));
    }

    @Test
    public void streamsUrlContentIntoBlobSelectedForUpdate() throws Exception {
        System.setProperty("oracle.standin.dir", dir.getPath());
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:HTML", "ts", "ts")) {
            // Auto-commit is off because SELECT FOR UPDATE and the BLOB writes must stay in one
            // transaction, committed below and read back on a new connection.
            conn.setAutoCommit(false);
            conn.createStatement().execute("INSERT INTO TS_TMP_FILES (ID) VALUES (3)");
            ResultSet rs = conn.createStatement().executeQuery("SELECT BMESSAGE FROM TS_TMP_FILES WHERE ID = 3 FOR UPDATE");
            rs.next();
            // The BLOB is handed over inside a one-element array.
            BLOB[] blob = {(BLOB) rs.getBlob(1)};
            assertEquals("ok", HTMLUtils.getURLContent(site + "/doc.pdf", new File(dir, "blob.log").getPath(),
                    null, null, null, blob));
            conn.commit();
        }
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:HTML", "ts", "ts")) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT BMESSAGE FROM TS_TMP_FILES WHERE ID = 3");
            rs.next();
            assertArrayEquals(body, rs.getBytes(1));
        }
    }

    @Test
    public void findsMimeTypeAndItsId() {
        // One-element array that receives the found type.
        String[] type = new String[1];
        assertEquals("ok", HTMLUtils.getMIMEType(site + "/page.html", null, null, null, type));
        assertEquals("text/html", type[0]);

        // The list alternates id and type, so application/pdf maps to id 2 and the result is
        // mtchk::mtId::2.
        String types = "1,text/html,2,application/pdf";
        assertEquals("mtchk::mtId::2", HTMLUtils.getMIMETypeId(site + "/doc.pdf", types, null, null, null));
        // A type not in the list gives one message; a list with an odd number of entries gives
        // another.
        assertEquals("Undefined MIME type!", HTMLUtils.getMIMETypeId(site + "/doc.pdf", "1,text/html", null, null, null));
        assertEquals("Invalid MIMETypes array!", HTMLUtils.getMIMETypeId(site + "/doc.pdf", "1,text/html,2", null, null, null));
        assertEquals("Invalid HTTP response:404 Not Found", HTMLUtils.getMIMETypeId(site + "/missing", types, null, null, null));
    }

    @Test
    public void encodesAndDecodesUrlParameters() {
        // Form encoding: a space becomes +, & becomes %26, = becomes %3D and / becomes %2F.
        assertEquals("a+b%26c%3D1%2Fd", HTMLUtils.urlEncode("a b&c=1/d"));
        assertEquals("a b&c=1/d", HTMLUtils.urlDecode("a+b%26c%3D1%2Fd"));
    }
}
