/*
 * Serves a fixed map from path to content type and body through one handler on a JDK HttpServer.
 * url builds an absolute address with the chosen port, and close stops the server. Paths missing
 * from the map get 404 with "not found", and HEAD requests get headers only.
 */
package de.galmerio.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A small web site on 127.0.0.1 (ephemeral port) for the crawler tests: pages linking each
 * other down to depth 3, a PDF, a link to the other host name "localhost", a robots.txt that
 * disallows /private/, and /old.html redirecting to /a.html.
 */
public class TestSite implements AutoCloseable {

    public static final String LAST_MODIFIED = "Sun, 06 Nov 1994 08:49:37 GMT";
    public static final byte[] PDF = "%PDF-1.4\ntrailer <</Root 1 0 R>>\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);

    private final HttpServer server;
    public final int port;
    private final Map<String, String[]> pages = new HashMap<>();

    public TestSite() throws IOException {
        // Port 0 lets the system pick a free port. The port is read back before the pages are
        // built, because index.html links to it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        port = server.getAddress().getPort();
        // The links use double quotes, single quotes and no quotes, plus an absolute URL with a
        // fragment on host localhost and a mailto: address.
        page("/index.html", "<a href=\"a.html\">A</a> <a href='doc.pdf'>PDF</a> <a href=private/secret.html>S</a>"
            + " <a href=\"http://localhost:" + port + "/other.html#x\">other</a> <a href=\"mailto:a@b.c\">m</a>");
        page("/a.html", "<a href=\"b.html\">B</a> <a href=\"index.html\">home</a>");
        page("/b.html", "<a href=\"/c.html\">C</a>");
        page("/c.html", "depth 3");
        // The key holds a literal space because getPath decodes a requested %20 before the lookup.
        page("/a b.html", "space");
        page("/private/secret.html", "secret");
        page("/other.html", "other host");
        // The PDF bytes go through an ISO-8859-1 string and back with the same charset. That
        // charset maps every byte value to one character, so the served bytes equal PDF.
        pages.put("/doc.pdf", new String[] {"application/pdf", new String(PDF, StandardCharsets.ISO_8859_1)});
        pages.put("/robots.txt", new String[] {"text/plain", "User-agent: *\nDisallow: /private/\n"});
        server.createContext("/", this::handle);
        server.start();
    }

    private void page(String path, String body) {
        pages.put(path, new String[] {"text/html", "<html><body>" + body + "</body></html>"});
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/old.html")) {
            ex.getResponseHeaders().set("Location", url("/a.html"));
            // A length of -1 sends no body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        String[] page = pages.get(path);
        byte[] body = (page == null) ? "not found".getBytes() : page[1].getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", page == null ? "text/plain" : page[0]);
        // Every response, 404 included, carries the same Last-Modified.
        ex.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
        int status = (page == null) ? 404 : 200;
        if (ex.getRequestMethod().equals("HEAD")) {
            // For HEAD, -1 sends the status and headers only.
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    public void close() {
        // The 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
