/*
 * Runs MIMETypeChecker in a child JVM against TestSite and checks its exit codes: 100 plus the id
 * of a listed type, or an error code. The second test puts a counting proxy in between and checks
 * when it is used.
 */
package de.galmerio.tsa;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import de.galmerio.http.TestSite;
import de.galmerio.testutil.ChildJvm;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MIMETypeCheckerTest {

    private static final String TYPES = "1,text/html,2,application/pdf";
    private final File dir = new File("target").getAbsoluteFile();
    private TestSite site;

    @Before
    public void setUp() throws Exception {
        site = new TestSite();
    }

    @After
    public void tearDown() {
        site.close();
    }

    private int check(String[] jvmOptions, String... args) throws Exception {
        return ChildJvm.run(dir, jvmOptions, MIMETypeChecker.class.getName(), args).exitCode;
    }

    @Test
    public void exitCodeFollowsTheMimeTypeOfTheUrl() throws Exception {
        String[] none = new String[0];
        // text/html has id 1 and gives 101; application/pdf has id 2 and gives 102, even with
        // option name and types in other letter case.
        assertEquals(101, check(none, "-url", site.url("/index.html"), "-mimetypes", TYPES));
        assertEquals(102, check(none, "-url", site.url("/doc.pdf"), "-MIMETypes", "1,Text/HTML,2,Application/PDF"));
        // A type not in the list gives 15, the same code as a list with an odd number of entries;
        // a 404 gives 18 and no list gives 16.
        assertEquals(15, check(none, "-url", site.url("/robots.txt"), "-mimetypes", TYPES));
        assertEquals(18, check(none, "-url", site.url("/missing.html"), "-mimetypes", TYPES));
        assertEquals(16, check(none, "-url", site.url("/index.html")));
        assertEquals(15, check(none, "-url", site.url("/index.html"), "-mimetypes", "1,text/html,2"));
    }

    @Test
    public void proxyIsUsedUnlessTheDomainIsBypassed() throws Exception {
        // a proxy that answers every request as a PDF
        AtomicInteger proxied = new AtomicInteger();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            proxied.incrementAndGet();
            ex.getResponseHeaders().set("Content-Type", "application/pdf");
            // -1 sends the headers without a body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        proxy.start();
        try {
            // the JDK reaches loopback hosts without a proxy unless nonProxyHosts is emptied
            String[] opts = {"-Dhttp.nonProxyHosts="};
            String port = String.valueOf(proxy.getAddress().getPort());
            // Through the proxy the HTML page is answered as a PDF, so 102 and one proxied request
            // prove that the proxy was used.
            assertEquals(102, check(opts, "-url", site.url("/index.html"), "-mimetypes", TYPES,
                    "-proxyHost", "127.0.0.1", "-proxyPort", port));
            assertEquals(1, proxied.get());
            // The bypass list is split at ';' and holds the loopback host, so the page is read
            // directly, 101 comes back and the counter stays at 1.
            assertEquals(101, check(opts, "-url", site.url("/index.html"), "-mimetypes", TYPES,
                    "-proxyHost", "127.0.0.1", "-proxyPort", port, "-proxyBypass", "example.org;127.0.0.1"));
            assertEquals(1, proxied.get());
        } finally {
            proxy.stop(0);
        }
    }
}
