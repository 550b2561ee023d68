/*
 * Reads option/value pairs from the command line into local settings that start with defaults, and
 * stops with the usage text and exit code -1 unless the URL, datasource, user and password are all
 * non-empty. It then configures the crawler object returned by WebCrawler.getInstance: log writer,
 * JDBC access, proxy and bypass list, seed URLs, host inclusions and exclusions, MIME types,
 * depth, results table, thread count and charset. Finally it calls init, begin and stop in that
 * order and exits with Constants.EXIT_OK, or prints the stack trace and exits with -1 if any step
 * throws.
 */
package de.galmerio.tsa;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;

import oracle.ultrasearch.crawler.WebCrawler;

/**
 * This is a wrapper program that will be used to invoke the crawler. This
 * program gets its parameters from the command line as pairs of option and
 * value (see USAGE).
 */
public class USCWrapper
{
    /**
     * Each option constant is compared with exact, case-sensitive equals against the arguments at
     * even positions, and is also spliced into USAGE so the help text shows the spelling that is
     * accepted.
     */
    private static String DATASOURCE  = "-datasource";

    private static String USER        = "-user";

    private static String PASSWORD    = "-password";

    private static String PROXY       = "-proxy";

    private static String PORT        = "-port";

    private static String BYPASS      = "-bypass";

    private static String URL         = "-url";

    private static String DEPTH       = "-depth";

    private static String INCLUDED    = "-included";

    private static String EXCLUDED    = "-excluded";

    private static String MIMETYPES   = "-mimetypes";

    private static String TABLE       = "-table";

    private static String LOG         = "-log";

    private static String CHARSET     = "-charset";

    /**
     * Printed only when a required option is missing or empty; options shown in brackets may be
     * left out and then keep the default from the locals in main.
     */
    private static String USAGE       = "Usage: \n" + "java USCWrapper \n" + "  " + URL + " "
            + "root URL(s) to crawl (example: http://www.portal.example)\n" + "  " + DATASOURCE + " "
            + "JDBC datasource (example: jdbc:oracle:thin:@host:1521:SID)\n" + "  " + USER
            + " " + "schema user name (example: SCOTT)\n" + "  " + PASSWORD + " "
            + "schema password (example: TIGER)\n" + "  "
            + PROXY + " " + "proxy server host name (example: proxy.office.example)\n" + "  ["
            + PORT + "] " + "proxy server port (default: 8080)\n" + "  ["
            + BYPASS + "]"
            + "proxy bypassing domains(example: office.example;portal.example)\n"
            + "  ["
            + DEPTH + "] " + "crawling depth (default: -1 \"unlimited\")\n"
            + "  ["
            + INCLUDED + "] " + "included hosts(domains) (example: www.portal.example)\n"
            + "  ["
            + EXCLUDED + "] "
            + "excluded hosts(domains) " + "(example: org,net)\n"
            + "  [" + MIMETYPES + "] "
            + "mime types to retrieve (example: text/plain,application/pdf)\n"
            + "  ["
            + TABLE + "] " + "results table name (default: CRAWLER)\n"
            + "  ["
            + LOG + "] " + "log file name (default: crawler.log)\n"
            + "  ["
            + CHARSET + "] " + "default charset of the documents (default: iso-8859-1)\n"
            + "\n";

    /**
     * The main function.
     * 
     * @param args --
     *            commandline Parameters
     */
    public static void main(String[] args)
    {
        String startUrl = null;
        String jdbcDatasource = null;
        String jdbcUser = null;
        String jdbcPassword = null;
        String proxyHost = null;
        // Port and depth stay strings here and are parsed only while the crawler is configured, so
        // a non-numeric value is written to the log file as an error instead of stopping the
        // program at this point.
        String proxyPort = "8080";
        String bypassDomains = null;
        String maxDepth = "-1";
        String includedHosts = null;
        String excludedHosts = null;
        String mimeTypes = null;
        String resultsTable = "crawler";
        String logFile = "crawler.log";
        String charSet = "iso-8859-1";
        String param = null;
        String value = null;
        // Read the program parameters.
        System.out.println();
        System.out.println("Crawler started with the following parameters:");
        System.out.println("===============================================================================");
        // Arguments are read as option/value pairs, so the value always sits right after its
        // option. An unknown option is echoed but has no effect. If an option repeats, the last
        // value wins. An option given last without a value is ignored.
        for (int i = 0; i + 1 < args.length; i = i + 2)
        {
            param = args[i];
            value = args[i + 1];
            // The name is upper-cased only for this echo; matching below uses the original text,
            // so "-URL" is printed but not recognised.
            System.out.println(param.toUpperCase() + ": " + value);
            // Set the correspondig variable.
            if (param.equals(URL))
            {
                // The checks are separate ifs, not an else-if chain, but the option strings are
                // all distinct, so at most one of them matches a given param.
                startUrl = value;
            }
            if (param.equals(DATASOURCE))
            {
                jdbcDatasource = value;
            }
            if (param.equals(USER))
            {
                jdbcUser = value;
            }
            if (param.equals(PASSWORD))
            {
                jdbcPassword = value;
            }
            if (param.equals(PROXY))
            {
                proxyHost = value;
            }
            if (param.equals(PORT))
            {
                proxyPort = value;
            }
            if (param.equals(BYPASS))
            {
                bypassDomains = value;
            }
            if (param.equals(DEPTH))
            {
                maxDepth = value;
            }
            if (param.equals(INCLUDED))
            {
                includedHosts = value;
            }
            if (param.equals(EXCLUDED))
            {
                excludedHosts = value;
            }
            if (param.equals(MIMETYPES))
            {
                mimeTypes = value;
            }
            if (param.equals(TABLE))
            {
                resultsTable = value;
            }
            if (param.equals(LOG))
            {
                logFile = value;
            }
            if (param.equals(CHARSET))
            {
                charSet = value;
            }
        }
        // Check strating parameters!
        if (startUrl == null || startUrl.equals("") || jdbcDatasource == null || jdbcDatasource.equals("") || jdbcUser == null ||
                jdbcUser.equals("") || jdbcPassword == null || jdbcPassword.equals(""))
        {
            // An empty string counts as missing, the same as an option that was never given.
            System.out.println(USAGE);
            System.exit(-1);
            return;
        }

        // Starting the crawler
        WebCrawler crawler = WebCrawler.getInstance();
        PrintWriter logWriter;
        String[] bypass;
        String[] seeds;
        try
        {
            // establishing the log file.
            logWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, false)), true);
            // The writer above was opened with append set to false, so the file is truncated, and
            // with autoflush on, so each println is flushed; the crawler gets both the writer and
            // the file name.
            crawler.setLogWriter(logWriter, logFile);
            Date start = new Date();
            logWriter.println("\n################################################################################\n  START: " +
                    start.toString() + "\n################################################################################\n");
            // Set the JDBC data source.
            crawler.setJdbcDataSource(jdbcDatasource);
            crawler.setJdbcUserName(jdbcUser);
            crawler.setJdbcPassword(jdbcPassword);
            // setting proxy(ses).
            crawler.setProxyAddress(proxyHost);
            // Every run sends this fixed user-agent string; no option changes it.
            crawler
                    .setUserAgentName("Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.0.3705; .NET CLR 1.1.4322)");
            try
            {
                // If the port is not a number, setProxyPort is not called at all; the 8080 default
                // applies only when -port is absent.
                crawler.setProxyPort(Integer.parseInt(proxyPort));
            } catch (NumberFormatException ex)
            {
                logWriter.println("ERROR: Invalid number for proxy port!");
            }
            if (bypassDomains != null)
            {
                // Bypass domains may be separated by ';' or ','. StringTokenizer skips empty
                // tokens, so "a.example;;b.example" gives two entries.
                StringTokenizer st = new StringTokenizer(bypassDomains, ";,");
                int n = st.countTokens();
                // A value made only of separators yields no tokens, and then
                // setProxyAddressExclusions is not called.
                if (n > 0)
                {
                    bypass = new String[n];
                    for (int i = 0; i < n; i++)
                    {
                        bypass[i] = st.nextToken();
                    }
                    crawler.setProxyAddressExclusions(bypass);
                }
            }
            // Set starting URL(s)
            StringTokenizer st = new StringTokenizer(startUrl, ",");
            // Seeds are split on ',' only. startUrl is known to be non-empty, but a value such as
            // "," still yields a zero-length array.
            seeds = new String[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens())
            {
                seeds[i] = st.nextToken();
                i++;
            }
            crawler.setSeedURLs(seeds);
            // Included hosts(domains).
            if (includedHosts != null && !includedHosts.equals(""))
            {
                // The seeds variable is reused for the included hosts. Only ',' separates entries
                // here, so unlike the bypass list a ';' stays inside a host name.
                st = new StringTokenizer(includedHosts, ",");
                seeds = new String[st.countTokens()];
                i = 0;
                while (st.hasMoreTokens())
                {
                    seeds[i] = st.nextToken();
                    i++;
                }
                crawler.addHostInclusions(seeds);
            }
            // Excluded hosts(domains).
            if (excludedHosts != null && !excludedHosts.equals(""))
            {
                // Excluded hosts are split exactly like the included ones, on ',' alone.
                st = new StringTokenizer(excludedHosts, ",");
                seeds = new String[st.countTokens()];
                i = 0;
                while (st.hasMoreTokens())
                {
                    seeds[i] = st.nextToken();
                    i++;
                }
                crawler.addHostExclusions(seeds);
            }
            // Set mime types to retrieve.
            String[] thisMimeType = { "text/html" };
            // text/html is used only when -mimetypes is absent or empty.
            if (mimeTypes != null && !mimeTypes.equals(""))
            {
                st = new StringTokenizer(mimeTypes, ",");
                // A given list replaces the default completely: "text/plain,application/pdf"
                // yields those two types and not text/html.
                thisMimeType = new String[st.countTokens()];
                i = 0;
                while (st.hasMoreTokens())
                {
                    thisMimeType[i] = st.nextToken();
                    i++;
                }
            }
            crawler.setMimeTypesToRetrieve(thisMimeType);
            // Set the crawling depth.
            try
            {
                // A non-numeric depth is handled like a bad port: the error is logged and
                // setLevelToFollowLinks is skipped.
                crawler.setLevelToFollowLinks(Integer.parseInt(maxDepth));
            } catch (NumberFormatException ex)
            {
                logWriter.println("ERROR: Invalid number for depth!");
            }
            // Set target table name for the data dumps.
            crawler.setBaseTableName(resultsTable);
            // Maximum number of crawler threads.
            crawler.setMaxThreads(50);
            // Set the default char set to assume if the documents lack specified
            // charset.
            crawler.setDefaultCharSet(charSet);
            // Shall we try to automatically detect the right language for the
            // documents.
            crawler.setAutoLanguageDetection(true);
            // Initialize and start the crawling.
            crawler.init(false, 0, -1);
            // begin and stop run in sequence on this thread, so stop(true) is reached only after
            // begin returns.
            crawler.begin();
            // Stop the crawler.
            crawler.stop(true);
            Date end = new Date();
            logWriter.println("\n################################################################################\n  END: " +
                    end.toString() + "\n################################################################################\n");
            System.out.println("===============================================================================");
            // The elapsed time is truncated to whole seconds by integer division, so 61500 ms is
            // printed as 61 s.
            System.out.println("Crawler finished for " + ((end.getTime() - start.getTime()) / 1000) + " s.");
            System.out.println();
            System.exit(Constants.EXIT_OK);
        } catch (Exception e)
        {
            // errors are printed and end the program with -1
            e.printStackTrace();
            // This path covers a failure in any step from opening the log file onward; the END
            // banner and the duration line are not written.
            System.exit(-1);
        }
    }
}
