package oracle.ultrasearch.crawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class RobotsTxtTest {

    private final StringWriter log = new StringWriter();

    private RobotsTxt robots(String agent, boolean ignoreRobotsExclusion) {
        return new RobotsTxt(agent, new PrintWriter(log, true), null, 5000, null, 80, ignoreRobotsExclusion);
    }

    /** "+" for a URL that passes, "-" for one that is excluded. */
    private static String check(RobotsTxt r, String... urls) throws Exception {
        StringBuilder s = new StringBuilder();
        for (String u : urls) {
            s.append(r.isExcludedByRobotsTxt(new URL(u)) ? '-' : '+');
        }
        return s.toString();
    }

    @Test
    public void configuredRules() throws Exception {
        RobotsTxt r = robots("TestBot", true);
        // inclusions only: other paths of that host are excluded; "/docs/" also lets "/docs" through
        r.addRule(new String[] {"http://inc.test/docs/", "inc.test/pub"}, true);
        assertEquals("+++-", check(r, "http://inc.test/docs/a.html", "http://inc.test/docs",
                "http://inc.test/pub/x?y=1", "http://inc.test/other"));
        // exclusions only, per host and port; "/private/" excludes "/private" but not "/privateer"
        r.addRule(new String[] {"exc.test:8080/private/"}, false);
        assertEquals("--++", check(r, "http://exc.test:8080/private/a", "http://exc.test:8080/private",
                "http://exc.test:8080/privateer", "http://exc.test/private/a"));
        // both: an included path can still be excluded
        r.addRule(new String[] {"both.test/a/"}, true);
        r.addRule(new String[] {"both.test/a/secret"}, false);
        assertEquals("+--", check(r, "http://both.test/a/x", "http://both.test/a/secret/y", "http://both.test/b"));
        // a host alone excludes everything of it, and an added inclusion changes nothing
        r.addRule(new String[] {"all.test"}, false);
        r.addRule(new String[] {"all.test/in/"}, true);
        assertEquals("--+", check(r, "http://all.test/", "http://all.test/in/x", "http://free.test/"));
        // a rule without a host is refused with message 30094
        r.addRule(new String[] {"/nohost"}, false);
        assertTrue(log.toString(), log.toString().contains("Crawler error 30094: Invalid rule /nohost"));
    }

    @Test
    public void rootExclusionAfterSlashEndedExclusionExcludesAll() throws Exception {
        assertEquals(1, new RobotsRule(new String[] {"/a/", "/"}, false).status);
        RobotsTxt r = robots("TestBot", true);
        r.initLocalhostRobotsTxt(new String[] {"/docs/"}, new String[] {"/a/", "/"});
        assertEquals("--", check(r, "http://localhost/docs/x", "http://localhost/a"));
    }

    @Test
    public void servedRobotsTxtForAllAgentsAndForOwnAgent() throws Exception {
        String robotsTxt = "User-agent: *\nDisallow: /private/\nDisallow: /tmp\n\n"
                + "User-agent: TestBot\nDisallow: /bot-only/\n\n"
                + "User-agent: OtherBot\nDisallow: /\n";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/robots.txt", ex -> {
            byte[] b = robotsTxt.getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            // the rules are kept per host:port, so the two agents reach the server under two names
            String all = "http://127.0.0.1:" + port;
            assertEquals("--++", check(robots("AnyBot", false), all + "/private/x", all + "/tmp1.html",
                    all + "/bot-only/x", all + "/public"));
            // the agent's own section replaces the "*" section
            String own = "http://localhost:" + port;
            assertEquals("-+++", check(robots("TestBot", false), own + "/bot-only/x", own + "/private/x",
                    own + "/tmp1.html", own + "/"));
        } finally {
            server.stop(0);
        }
    }
}
