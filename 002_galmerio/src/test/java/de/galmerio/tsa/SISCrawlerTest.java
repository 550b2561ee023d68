/*
 * Runs SISCrawler in a child JVM against an HTTP server started by SISServer, which serves the
 * lines of a services file to one user and password, and checks the console output and the rows
 * written to TS_TBL_SIS. setUp writes 23 services for partner 42 and 2 for partner 7, and every
 * crawl here asks for partner 42, so only those 23 rows are expected. The two crawl overloads
 * build the option list and append any extra options at the end. Afterwards this JVM opens the
 * same database by pointing oracle.standin.dir at the test directory.
 */
package de.galmerio.tsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import de.galmerio.testutil.ChildJvm;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.sis.SISServer;

public class SISCrawlerTest {

    /**
     * The directory is cleared and refilled before each test, so each test starts with an empty
     * TS_TBL_SIS.
     */
    private final File dir = new File("target/test-sis").getAbsoluteFile();
    private HttpServer sis;

    @Before
    public void setUp() throws Exception {
        ZipCrawlerTest.deleteTree(dir);
        dir.mkdirs();
        // Each line is partner;service id;date;URL;content type, and the first line is a comment
        // starting with #.
        StringBuilder services = new StringBuilder("# partner;service id;date;URL;content type\n");
        for (int i = 1; i <= 23; i++) {
            // The day is zero-padded, so service S5 gets 2024-01-05 and S23 gets 2024-01-23.
            services.append("42;S").append(i).append(String.format(";2024-01-%02d", i))
                    .append(";http://127.0.0.1/doc").append(i).append(".html;text/html\n");
        }
        services.append("7;T1;2024-02-01;http://127.0.0.1/t1.pdf;application/pdf\n");
        services.append("7;T2;2024-02-02;http://127.0.0.1/t2.pdf;application/pdf\n");
        File file = new File(dir, "services.txt");
        Files.write(file.toPath(), services.toString().getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server pick a free port, which the tests read back through
        // getAddress().getPort().
        sis = SISServer.start(0, file, "sisuser", "SisSecret");
    }

    @After
    public void tearDown() {
        sis.stop(0);
    }

    private ChildJvm crawl(String sisPwd) throws Exception {
        return crawl("http://127.0.0.1:" + sis.getAddress().getPort() + "/sis", sisPwd);
    }

    private ChildJvm crawl(String url, String sisPwd, String... moreOptions) throws Exception {
        String[] args = {"-url", url, "-sisUser", "sisuser",
                "-sisUserPwd", sisPwd, "-sisPartner", "42", "-didJDBC", "jdbc:oracle:thin:@localhost:1521:TS",
                "-didUsr", "ts", "-didPwd", "DbSecret", "-didTable", "TS_TBL_SIS", "-logfile", "sis.log"};
        // Extra options come after the defaults. databaseErrorGivesGeneralFault relies on the
        // later -didTable taking effect.
        String[] all = Arrays.copyOf(args, args.length + moreOptions.length);
        System.arraycopy(moreOptions, 0, all, args.length, moreOptions.length);
        return ChildJvm.run(dir, new String[] {"-Doracle.standin.dir=" + dir}, SISCrawler.class.getName(), all);
    }

    /**
     * The first row is already selected, and the caller reads its columns directly.
     */
    private ResultSet query(Connection c, String sql) throws Exception {
        ResultSet rs = c.createStatement().executeQuery(sql);
        rs.next();
        return rs;
    }

    @Test
    public void writesTheServicesOfThePartnerInBatches() throws Exception {
        ChildJvm run = crawl("SisSecret");
        assertEquals(run.output, 0, run.exitCode);
        // Both passwords contain "Secret", so neither may appear anywhere in the output.
        assertFalse(run.output, run.output.contains("Secret"));
        // split with limit -1 keeps trailing empty pieces, so n occurrences give n+1 pieces, and
        // length - 1 counts them.
        assertEquals(2, run.output.split("Args: \\*\\*\\*\\*", -1).length - 1);
        assertEquals(2, run.output.split("Vector is full", -1).length - 1);
        assertEquals(3, run.output.split("Closing CallableStatement", -1).length - 1);

        System.setProperty("oracle.standin.dir", dir.getPath());
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:TS", "ts", "ts")) {
            assertEquals(23, query(c, "SELECT COUNT(*) FROM TS_TBL_SIS").getInt(1));
            // Every stored ID must start with srv:S, so the services T1 and T2 of partner 7 are
            // absent.
            assertEquals(0, query(c, "SELECT COUNT(*) FROM TS_TBL_SIS WHERE ID NOT LIKE 'srv:S%'").getInt(1));
            ResultSet rs = query(c, "SELECT URL_PATH, CONTENT_TYPE, LAST_MODIFIED FROM TS_TBL_SIS WHERE ID = 'srv:S23'");
            assertEquals("http://127.0.0.1/doc23.html", rs.getString(1));
            assertEquals("text/html", rs.getString(2));
            assertEquals("2024-01-23", rs.getString(3));
        }
    }

    @Test
    public void postsThroughTheProxyWhenProxySetIsTrue() throws Exception {
        // the SIS server stand-in is the proxy: the host of -url is never looked up
        ChildJvm run = crawl("http://sis.invalid/sis", "SisSecret", "-proxySet", "TRUE", "-proxyHost", "127.0.0.1",
                "-proxyPort", String.valueOf(sis.getAddress().getPort()));
        assertEquals(run.output, 0, run.exitCode);
        assertEquals(2, run.output.split("Vector is full", -1).length - 1);
    }

    @Test
    public void databaseErrorGivesGeneralFault() throws Exception {
        ChildJvm run = crawl("http://127.0.0.1:" + sis.getAddress().getPort() + "/sis", "SisSecret", "-didTable", "NO_SUCH_TABLE");
        assertEquals(run.output, SISCrawler.CODE_GENERAL_FAULT, run.exitCode);
    }

    @Test
    public void wrongPasswordOrNoUrlWritesNothing() throws Exception {
        ChildJvm run = crawl("wrong");
        // A wrong SIS password still exits 0. The error appears on the console and in sis.log, and
        // no row is written.
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("SQL Error Caught:\nInvalid SIS user or password"));
        String log = new String(Files.readAllBytes(new File(dir, "sis.log").toPath()));
        assertTrue(log, log.contains("[error]...SQL Error Caught:Invalid SIS user or password, access denied..."));
        System.setProperty("oracle.standin.dir", dir.getPath());
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:TS", "ts", "ts")) {
            assertEquals(0, query(c, "SELECT COUNT(*) FROM TS_TBL_SIS").getInt(1));
        }

        // This call lacks -url and the database options, so the crawler exits 31 and prints its
        // usage.
        run = ChildJvm.run(dir, SISCrawler.class.getName(), "-sisUser", "sisuser", "-sisPartner", "42");
        assertEquals(31, run.exitCode);
        assertTrue(run.output, run.output.startsWith("SISCrawler:Invalid parameters passed!\nUsage:"));
    }
}
