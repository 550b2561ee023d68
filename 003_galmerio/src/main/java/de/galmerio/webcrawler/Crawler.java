/*
 * Runs a web crawl from the command line: main parses the arguments into a CrawlerSettings object,
 * sets up log4j from those settings, builds a WebRobot with either a database-backed or a
 * file-backed document manager, runs the crawl and exits with the robot's crawl status. Parsing
 * also writes a few values straight into static setters of DBLogger, so that shared state is fixed
 * before the robot starts. Each stage before the crawl either succeeds or ends the process.
 * Argument errors exit with -2. Logging or robot setup failures exit with -1.
 */
package de.galmerio.webcrawler;

import de.galmerio.document.DBDocManager;
import de.galmerio.document.DBLogger;
import de.galmerio.document.DocManagerImpl;
import de.galmerio.utils.RegExpRule;

import java.io.IOException;
import java.sql.DriverManager;
import java.util.Iterator;

import net.matuschek.http.HttpDocToFile;
import net.matuschek.http.SystemOutHttpToolCallback;
import net.matuschek.spider.WebRobot;

import oracle.jdbc.OracleDriver;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.URIException;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Holds only static methods, which main calls in a fixed order: parseCommandLineArgs, then
 * initializeLogging, then robot setup and run.
 */
public class Crawler {

  /**
   * Default logger for the Crawler.
   */
  protected static Logger log = Logger.getLogger("");

  /**
   * Prints usage information
   */
  public static void printUsage() {
    // Each option named here has a matching branch in parseCommandLineArgs, which compares names
    // case-insensitively, so a new option needs an entry in both places.
    String usageInfo = "Usage: jobo [options] url\n" +
                       "\n" +
                       "command line options: \n" +
                       " [-userAgent name]          set user agent name (i.e. the crawler name)\n" +
                       "                            (default \"Acme DirectInfo (http://www.crawler-vendor.example)\")\n" +
                       " [-from email]              set the email address that webmasters should use\n" +
                       "                            to contact the crawler owner to report problems\n" +
                       "                            caused by the crawler (e.g. flooding a site, etc.)\n" +
                       "                            (default: crawler@crawler-vendor.example)\n" +
                       " [-referrer http://...]     set start referrer (default: '-')\n" +
                       " [-proxy settings]          Set an HTTP proxy.\n" +
                       "                            (format: host:port)\n" +
                       " [-proxyCredentials data]   Proxy credentials.\n" +
                       "                            (format: host:[port]:[realm]:username:password)\n" +
                       "                            More than one proxyCredentials option can be specified\n" +
                       " [-noProxyDom domains]      Domains to be accessed directly, not via proxy.\n" +
                       "                            (delimited by ;)\n" +
                       " [-hostCredentials info]    credentials for a given host.\n" +
                       "                            (format: host:[port]:[realm]:username:password)\n" +
                       "                            More than one hostCredentials option can be specified\n" +
                       " [-timeoutConn timeout]     The timeout (in milliseconds) for HTTP connections\n" +
                       "                            (default: 10 seconds)\n" +
                       " [-timeoutReq timeout]      The timeout (in milliseconds) for HTTP requests\n" +
                       "                            (default: 10 seconds)\n" +
                       " [-maxDepth depth]          set maximal search depth (default 1)\n" +
                       " [-i]                       ignore robots.txt (this file usually resides in the\n" +
                       "                            root folder of web hosts and provides instructions\n" +
                       "                            for web crawlers)\n" +
                       " [-wait seconds]            wait n seconds after retrieving a file, thus limiting\n" +
                       "                            the load on the remote server (default 10)\n" +
                       " [-otherHosts y|n]          allow walk to other hosts (default y)\n" +
                       "                            this option takes precedence over the 'crawlDom'\n" +
                       "                            options described below\n" +
                       " [-crawlDom domains]        list of domains to be scanned (delimited by ;)\n" +
                       "                            if this list is empty, all domains will be scanned\n" +
                       "                            except those specified with the -noCrawlDom option\n" +
                       "                            (see below)\n" +
                       " [-noCrawlDom domains]      list of domains to be excluded from scanning\n" +
                       "                            (delimited by ;)\n" +
                       " [-crawlExt extensions]     list of file extensions to be crawled\n" +
                       "                            (delimited by ;)\n" +
                       "                            if this list is empty, all extensions will be crawled\n" +
                       "                            except those specified with the -noCrawlExt option\n" +
                       "                            (see below)\n" +
                       " [-noCrawlExt extensions]   list of file extensions to be excluded from crawling\n" +
                       "                            (delimited by ;)\n" +
                       " [-storeDest db|file]       results storage destination. Possible values are:\n" +
                       "                            db:   (default) store the results into a database\n" +
                       "                                  (see the various 'db...' options below)\n" +
                       "                            file: store the results into the file system (see\n" +
                       "                                  the 'storeDir' option below)\n" +
                       " [-db login_info]           connect information for the database\n" +
                       "                            (format: username/password@jdbcConnectString)\n" +
                       " [-dbTableNo num]           The DirectInfo TS_TBL_x number\n" +
                       " [-dbInitialPathId num]     The DirectInfo Initial Path ID\n" +
                       "                            (table TS_TBL_x, column ITEM_DETAIL_ID)\n" +
                       " [-dbStoreContent y|n]      if 'y', the content of each document found by the\n" +
                       "                            crawler will be written into the database\n" +
                       "                            (default: y)\n" +
                       " [-storageDir directory]    directory to store retrieved documents\n" +
                       "                            (default \".\")\n" +
                       " [-minStoreSize size]       store only files larger than this size in bytes\n" +
                       "                            (default: 0)\n" +
                       " [-maxStoreSize size]       store only files smaller than this size in bytes\n" +
                       "                            (default: no restriction)\n" +
                       " [-processExt extensions]   list of file extensions to be processed, i.e. stored\n" +
                       "                            into the database\n" +
                       "                            (delimited by ;)\n" +
                       "                            if this list is empty, all extensions will be processed\n" +
                       "                            except those specified with the -noProcessExt option\n" +
                       "                            (see below)\n" +
                       " [-noProcessExt extensions] list of file extensions to be excluded from processing\n" +
                       "                            (delimited by ;)\n" +
                       " [-contentExt extensions]   store only the content of documents with such\n" +
                       "                            extensions  (delimited by ;)\n" +
                       "                            (by default, all extensions will be stored)\n" +
                       " [-noContentExt extensions] do not store the content of documents with such\n" +
                       "                            extensions  (delimited by ;)\n" +
                       " [-logLevel level]          possible levels: OFF, FATAL, ERROR, WARN, INFO,\n" +
                       "                            DEBUG and ALL\n" +
                       "                            (default value: WARN)\n" +
                       "                            Each subsequent logging level includes all levels\n" +
                       "                            listed before it, thus increasing the amount of\n" +
                       "                            log data that will be generated\n" +
                       " [-logPattern pattern]      for advanced users only\n" +
                       "                            (default value: %d: %5p [%c] %m%n)\n" +
                       " [-logDest file|console]    specifies whether the logging will be directed\n" +
                       "                            to a file or to the system console\n" +
                       "                            (default value: file)\n" +
                       "                            see also the 'logFile' option\n" +
                       " [-logFile filename]        the name of the file where the log data will be\n" +
                       "                            written. This option will be ignored, if the\n" +
                       "                            logDest option's value is 'console'\n" +
                       "                            (default value: crawl.log)\n" +
                       " [-logFileMaxSize size]     backup the log files when they reach the\n" +
                       "                            specified size. You can specify the value with\n" +
                       "                            the suffixes 'KB', 'MB' or 'GB' so that the\n" +
                       "                            number is interpreted being expressed respectively\n" +
                       "                            in kilobytes, megabytes or gigabytes. For example,\n" +
                       "                            the value '10KB' will be interpreted as 10240.\n" +
                       "                            (default value: 1MB)\n" +
                       " [-logFileBackupNum num]    determines how many backup log files are kept\n" +
                       "                            before the oldest is erased. If set to zero, then\n" +
                       "                            there will be no backup files and the log file will\n" +
                       "                            be truncated when it reaches the value of option\n" +
                       "                            logFileMaxSize\n" +
                       "                            (default value: 1)\n" +
                       " [-maxDocs num]             max number of crawled web pages. default is 0 (unlimited) \n" +
                       "  [-notIndexableContentTypes list] do not download content \n" +
                       "  url                        start URL\n" +
                       "\n";

    System.out.println(usageInfo);
  }

  /**
   * Parses the crawler command line arguments.
   *
   * @return the crawler settings
   *
   * @throws CrawlerSettingsException if a problem occurs
   */
  private static CrawlerSettings parseCommandLineArgs(String[] args) throws Exception {
    // Each option below overwrites or extends one settings field, so a repeated single-value
    // option such as -wait keeps only its last value.
    CrawlerSettings cs = new CrawlerSettings();

    // Declared outside the loop because its value after the loop decides whether a start URL is
    // left and which argument is parsed as one.
    int i = 0;

    // the last argument is reserved
    // for the start URL
    int lastOptionIndex = args.length - 2;

    for (i = 0; i <= lastOptionIndex; i++) {

      String option = args[i];

      // equalsIgnoreCase means "-USERAGENT" or "-useragent" also match.
      if (option.equalsIgnoreCase("-userAgent")) {
        i++;
        cs.userAgent = args[i];
      }

      else if (option.equalsIgnoreCase("-from")) {
        i++;
        cs.fromAddress = args[i];
      }

      else if (option.equalsIgnoreCase("-referrer")) {
        i++;
        cs.startReferrer = args[i];
      }

      else if (option.equalsIgnoreCase("-proxy")) {
        i++;
        cs.setProxy(args[i]);
      }

      else if (option.equalsIgnoreCase("-proxyCredentials")) {
        i++;
        cs.addProxyCredentials(args[i]);
      }

      else if (option.equalsIgnoreCase("-noProxyDom")) {
        i++;
        // The rule-adding calls all take a RegExpRule kind, the raw option value, an include flag
        // (true for the positive options, false for the "no..." variants) and the option name.
        cs.addProxyRules(RegExpRule.URL_DOMAIN, args[i], false, "noProxyDom");
      }

      else if (option.equalsIgnoreCase("-hostCredentials")) {
        i++;
        cs.addHostCredentials(args[i]);
      }

      else if (option.equalsIgnoreCase("-timeoutConn")) {
        i++;
        // Numeric options go through str2Int together with the option name. The usage text gives
        // both timeouts in milliseconds.
        cs.httpConnectionTimeout = cs.str2Int(args[i], "timeoutConn");
      }

      else if (option.equalsIgnoreCase("-timeoutReq")) {
        i++;
        cs.httpRequestTimeout = cs.str2Int(args[i], "timeoutReq");
      }

      else if (option.equalsIgnoreCase("-maxDepth")) {
        i++;
        cs.maxDepth = cs.str2Int(args[i], "maxDepth");
      }

      else if (option.equalsIgnoreCase("-i")) {
        // The only option without a value, so i is not advanced a second time here.
        cs.ignoreRobotsTxt = true;
      }

      else if (option.equalsIgnoreCase("-wait")) {
        i++;
        cs.waitTime = cs.str2Int(args[i], "wait");
      }

      else if (option.equalsIgnoreCase("-otherHosts")) {
        i++;
        String val = args[i];
        // Only "y" or "yes" in any letter case enables walking; "n", "no" and any other text all
        // give false.
        cs.walkToOtherHosts = val.equalsIgnoreCase("y") || val.equalsIgnoreCase("yes");
      }

      else if (option.equalsIgnoreCase("-crawlDom")) {
        i++;
        cs.addCrawlRules(RegExpRule.URL_DOMAIN, args[i], true, "crawlDom");
      }

      else if (option.equalsIgnoreCase("-noCrawlDom")) {
        i++;
        cs.addCrawlRules(RegExpRule.URL_DOMAIN, args[i], false, "noCrawlDom");
      }

      else if (option.equalsIgnoreCase("-crawlExt")) {
        i++;
        cs.addCrawlRules(RegExpRule.URL_EXTENSION, args[i], true, "crawlExt");
      }

      else if (option.equalsIgnoreCase("-noCrawlExt")) {
        i++;
        cs.addCrawlRules(RegExpRule.URL_EXTENSION, args[i], false, "noCrawlExt");
      }

      else if (option.equalsIgnoreCase("-storeDest")) {
        i++;
        cs.setStorageDestination(args[i]);
      }

      else if (option.equalsIgnoreCase("-db")) {
        i++;
        cs.setDBCredentials(args[i]);
      }

      else if (option.equalsIgnoreCase("-dbTableNo")) {
        i++;
        cs.dbTableNo = cs.str2Int(args[i], "dbTableNo");
      }

      else if (option.equalsIgnoreCase("-dbInitialPathId")) {
        i++;
        cs.dbInitialPathId = cs.str2Int(args[i], "dbInitialPathId");
      }

      else if (option.equalsIgnoreCase("-dbStoreContent")) {
        i++;
        String val = args[i];
        // Same y/yes test as -otherHosts, so any other value turns content storage off.
        cs.dbStoreContent = val.equalsIgnoreCase("y") || val.equalsIgnoreCase("yes");
      }

      else if (option.equalsIgnoreCase("-storageDir")) {
        i++;
        cs.storageDirectory = args[i];
      }

      else if (option.equalsIgnoreCase("-minStoreSize")) {
        i++;
        cs.minStoreSize = cs.str2Int(args[i], "minStoreSize");
      }

      else if (option.equalsIgnoreCase("-maxStoreSize")) {
        i++;
        cs.maxStoreSize = cs.str2Int(args[i], "maxStoreSize");
      }

      else if (option.equalsIgnoreCase("-processExt")) {
        i++;
        cs.addProcessingRules(RegExpRule.URL_EXTENSION, args[i], true, "processExt");
      }

      else if (option.equalsIgnoreCase("-noProcessExt")) {
        i++;
        cs.addProcessingRules(RegExpRule.URL_EXTENSION, args[i], false, "noProcessExt");
      }

      else if (option.equalsIgnoreCase("-contentExt")) {
        i++;
        cs.addStoreContentRules(RegExpRule.URL_EXTENSION, args[i], true, "contentExt");
      }

      else if (option.equalsIgnoreCase("-noContentExt")) {
        i++;
        cs.addStoreContentRules(RegExpRule.URL_EXTENSION, args[i], false, "noContentExt");
        // The raw value goes both into the settings rules and into DBLogger's static state, so it
        // also affects DBLogger independently of the robot configuration.
        DBLogger.setNoContentExtension(args[i]);
      }else if (option.equalsIgnoreCase("-notIndexableContentTypes")) {
        i++;
        // Unlike the other options, this one touches only DBLogger's static state and leaves the
        // settings object unchanged.
        DBLogger.setNoContentContentTypes(args[i]);
      }

      else if (option.equalsIgnoreCase("-logDest")) {
        i++;
        cs.setLogDest(args[i]);
      }

      else if (option.equalsIgnoreCase("-logLevel")) {
        i++;
        cs.setLogLevel(args[i]);
      }

      else if (option.equalsIgnoreCase("-logPattern")) {
        i++;
        cs.logPattern = args[i];
      }

      else if (option.equalsIgnoreCase("-logFile")) {
        i++;
        cs.logFileName = args[i];
      }

      else if (option.equalsIgnoreCase("-logFileMaxSize")) {
        i++;
        // Kept as text; initializeLogging passes it to the log4j appender, which parses the size
        // suffix itself.
        cs.logFileMaxSize = args[i];
      }

      else if (option.equalsIgnoreCase("-logFileBackupNum")) {
        i++;
        cs.logFileBackupNum = cs.str2Int(args[i], "logFileBackupNum");
      } else if (option.equalsIgnoreCase("-maxDocs")) {
        i++;
        // Stored here and later handed to DBLogger.setDocumentsLimit in main.
        cs.maxCrawledDocuments = cs.str2Int(args[i], "maxDocs");
      }

      else {
        // Any unrecognised argument before the last position is rejected, including a stray value
        // or a URL placed before the options.
        throw new CrawlerSettingsException("Invalid option specified: " + option);
      }
    }

    // check that the last parameter is
    // not an option
    if (i > args.length - 1) {
      // i passes args.length - 1 only when a value-taking option at index args.length - 2 consumed
      // the final argument. Example: "-wait 5" (length 2) gives lastOptionIndex 0; "-wait" reads
      // "5" at index 1, the loop increments i to 2, and 2 > 1 raises this error.
      throw new CrawlerSettingsException("Invalid command line parameters specified. Start URL missing.");
    }

    // check for a valid URL after all the other parameters
    for (; i < args.length; i++){
      // On reaching this loop, i equals args.length - 1, so the body runs exactly once and parses
      // the last argument, echoing it to standard output first.
      try {
        System.out.println (args[args.length - 1]);
        cs.startURL = new HttpURL(args[args.length - 1]);
      } catch (Exception e) {
        // The HttpURL exception is dropped here, so main reports only this fixed message.
        throw new CrawlerSettingsException("Invalid start URL specified." );
      }
    }

    return cs;
  }

  /**
   * Initializes the crawler logging system.
   *
   * @throws IOException if an IO problem occurs
   */
  public static void initializeLogging(CrawlerSettings cs) throws IOException {

    // Level and appender are set on the root logger, so every log4j logger without its own level
    // or appenders, including those in the crawler libraries, writes through them.
    Logger rootLogger = Logger.getRootLogger();
    rootLogger.setLevel(cs.logLevel);

    // 0 means logging into a file
    if (cs.logDest == CrawlerSettings.LOG_DEST_FILE) {
      // The appender opens cs.logFileName when it is constructed, so an unwritable path throws
      // IOException here, and main then retries with reset log settings.
      RollingFileAppender appender = new RollingFileAppender(new PatternLayout(cs.logPattern),cs.logFileName);
      // log4j reads an optional KB, MB or GB suffix, so "10KB" becomes 10240 bytes.
      appender.setMaxFileSize(cs.logFileMaxSize);
      // With 0, no backup file is kept and the log file is truncated once it reaches the maximum
      // size.
      appender.setMaxBackupIndex(cs.logFileBackupNum);
      // Each call adds one more appender to the root logger, and nothing here removes appenders
      // added by earlier calls.
      rootLogger.addAppender(appender);
    } else {
      ConsoleAppender appender = new ConsoleAppender(new PatternLayout(cs.logPattern));
      rootLogger.addAppender(appender);
    }

  }

  /**
   * Each setup stage either completes or calls System.exit, so later stages can rely on cs and
   * robot being set.
   */
  public static void main(String[] args) throws URIException {

    // print the usage and exit
    // if no arguments are specified
    if (args.length < 1) {
      // A call with no arguments prints usage and exits. A single argument is parsed as the start
      // URL, with no options.
      printUsage();
      System.exit(-2);
    }

    // initialize the crawler settings
    CrawlerSettings cs = null;
    try {
      // Any Throwable from parsing lands here, including invalid numbers or rules reported by the
      // settings methods.
      cs = parseCommandLineArgs(args);
    } catch (Throwable e) {
      // Fresh settings with reset log settings let the parse error still reach a log. Failures in
      // this fallback are swallowed so the stderr report and exit below always run.
      try {
        // Assistance to find out the reason for further analysis
        cs = new CrawlerSettings();
        cs.resetLogSettings();
        initializeLogging(cs);
        log.error("Invalid command line parameters specified", e);
      } catch (Throwable e1) {
        // Ignore internal crash
      }
      // Printed and followed by exit -2 whether or not the fallback logging worked.
      System.err.println("Invalid command line parameters specified. The error was: " + e.getMessage());
      e.printStackTrace(System.err);
      System.exit(-2);
    }

    // initialize the logging
    try {
      // Runs only after parsing succeeded, so log options such as -logFile, -logDest and -logLevel
      // take effect.
      initializeLogging(cs);
    } catch (Throwable e) {
      try {
        // Assistance to find out the reason for further analysis
        cs.resetLogSettings();
        // Retries on the same cs after resetLogSettings, so only the log fields change, not the
        // other parsed values.
        initializeLogging(cs);
        log.error("Failed to initialize the logging system. The error was: " + e.getMessage(), e);
      } catch (Throwable e1) {
        // Ignore internal crash
      }
      System.err.println("Failed to initialize the logging system. The error was: " + e.getMessage());
      e.printStackTrace(System.err);
      // Exit code -1 separates setup failures from the -2 used for argument errors.
      System.exit(-1);
    }

    WebRobot robot = null;
    try {

      // Any Throwable in this block, including driver registration or a failing database document
      // manager constructor, is caught below and ends the process with -1.
      robot = new WebRobot();

      // register the Oracle JDBC driver with the DriverManager
      DriverManager.registerDriver(new OracleDriver());

      // The Oracle JDBC driver above is registered before the storage mode is checked, so its
      // classes are needed on the classpath in both modes.
      DocManagerImpl docManager = null;
      // 0 means storing into the database
      if (cs.storageDestination == CrawlerSettings.DEST_DB) {
        // Database storage uses the connect string, user and password that setDBCredentials
        // extracted from -db, plus the table number, initial path id and content flag.
        docManager = new DBDocManager(
          cs.jdbcConnectString,
          cs.dbUserName,
          cs.dbPassword,
          cs.dbTableNo,
          cs.dbInitialPathId,
          cs.dbStoreContent
        );
      } else {
        // File storage writes under cs.storageDirectory; HttpDocToFile is used here as a
        // DocManagerImpl.
        docManager = new HttpDocToFile(cs.storageDirectory);
      }

      // The size limits are set through the common DocManagerImpl type, so they apply in both
      // storage modes.
      docManager.setMinDocSize(cs.minStoreSize);
      docManager.setMaxDocSize(cs.maxStoreSize);

      // The -contentExt and -noContentExt rules reach the document manager only through this call,
      // and only when the rule set is non-null.
      if (cs.storeContentRestrictions != null) {
        docManager.setDocUrlRules(cs.storeContentRestrictions);
      }

      robot.setDocManager(docManager);

      SystemOutHttpToolCallback statusInfo = new SystemOutHttpToolCallback();
      robot.setHttpToolCallback(statusInfo);
      robot.setUserAgent(cs.userAgent);
      robot.setFromAddress(cs.fromAddress);
      robot.setStartReferrer(cs.startReferrer);
      // startURL is non-null here because parseCommandLineArgs either set it or threw.
      robot.setStartURI(cs.startURL);
      robot.setIgnoreRobotsTxt(cs.ignoreRobotsTxt);
      // waitTime comes from -wait, which the usage text gives in seconds.
      robot.setSleepTime(cs.waitTime);
      robot.setMaxDepth(cs.maxDepth);
      robot.setWalkToOtherHosts(cs.walkToOtherHosts);
      // A static limit on DBLogger rather than a robot setting; the usage text treats 0 as
      // unlimited.
      DBLogger.setDocumentsLimit(cs.maxCrawledDocuments);

      // The proxy is set only when -proxy supplied a host.
      if (cs.proxyHost != null) {
        robot.setProxy(cs.proxyHost, cs.proxyPort);
      }

      if (cs.proxyCredentials != null) {
        // Each -proxyCredentials entry is registered separately. The raw Iterator needs the cast
        // to CredentialsContainer.
        Iterator iter = cs.proxyCredentials.iterator();
        while (iter.hasNext()) {
          CredentialsContainer cc = (CredentialsContainer) iter.next();
          robot.setProxyCredentials(cc.host, cc.port, cc.realm, cc.userName, cc.password);
        }
      }

      if (cs.proxyRestrictions != null) {
        robot.setProxyRules(cs.proxyRestrictions);
      }

      robot.setHttpConnectionTimeout(cs.httpConnectionTimeout);
      robot.setHttpRequestTimeout(cs.httpRequestTimeout);

      if (cs.hostCredentials != null) {
        // Host credentials follow the same pattern as proxy credentials, one
        // setHttpHostCredentials call per -hostCredentials entry.
        Iterator iter = cs.hostCredentials.iterator();
        while (iter.hasNext()) {
          CredentialsContainer cc = (CredentialsContainer) iter.next();
          robot.setHttpHostCredentials(cc.host, cc.port, cc.realm, cc.userName, cc.password);
        }
      }

      // Crawl rules come from the -crawlDom, -noCrawlDom, -crawlExt and -noCrawlExt options.
      // Processing rules come from -processExt and -noProcessExt.
      if (cs.crawlRestrictions != null) {
        robot.setRulesForURIsToCrawl(cs.crawlRestrictions);
      }

      if (cs.processingRestrictions != null) {
        robot.setRulesForURIsToProcess(cs.processingRestrictions);
      }

      // From here on only the robot carries the configuration, and cs is not read again.
      cs = null;

    } catch (Throwable e) {
      log.error("Failed to initialize the crawler", e);
      System.err.println("Failed to initialize the crawler. The error was: " + e.getMessage());
      e.printStackTrace(System.err);
      System.exit(-1);
    }

    try {
      log.warn("********* CRAWLING STARTED...");
      // run is called directly, so the crawl executes on the main thread and main continues only
      // after it returns or throws.
      robot.run();
      log.warn("********* CRAWLING FINISHED...");
    } catch (Throwable e) {
      // A crawl failure is only logged. The process still exits through the finally block below.
      log.error("Error occurred while crawling!", e);
    } finally {
      // robot is non-null here because every setup failure already exited. The exit code is the
      // robot's crawl status, even after a Throwable from run.
      System.exit(robot.getCrawlStatus());
    }
  }

}
