package de.galmerio.webcrawler;

import de.galmerio.utils.RegExpURIRuleSet;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.log4j.Level;

/**
 * Not every crawler setting is stored as data member in this class but used only temporarily
 * inside the setter methods.
 * 
 * 
 *   Danger:
 *   ------
 * You're stepping on thin ice here. If you change things in this file, be careful that command line
 * parsing, initialization mechanisms, (shell) scripts, batch files, documentation, help text that is 
 * produced by WebCrawler.java still match!
 *
 */
public class CrawlerSettings {

    /**
     * Codes for storageDestination. setStorageDestination(int) accepts only these two values.
     */
    static final int DEST_DB = 0;
    static final int DEST_FILE = 1;

    /**
     * Codes for logDest. setLogDest(int) accepts only these two values.
     */
    static final int LOG_DEST_FILE = 0;
    static final int LOG_DEST_CONSOLE = 1;

    String userAgent = "ExampleCrawler (http://www.crawler.example)";   // CONSIDER: Own class (string with prechecks) 
    String fromAddress = "crawler@crawler.example";   // CONSIDER: Own class ("From" mail address)
    String startReferrer = "-";

    /**
     * ANY_HOST together with port -1 means no proxy host or port has been set.
     */
    String proxyHost = AuthScope.ANY_HOST;
    int proxyPort = -1;
    /**
     * Lists of CredentialsContainer, created on the first add. Null means the option was never
     * given.
     */
    ArrayList proxyCredentials;

    ArrayList hostCredentials;

    int httpConnectionTimeout = 10000;  // CONSIDER: Put defaults as constants in class HttpClientDefaults
    int httpRequestTimeout = 10000;

    int maxDepth = 1;
    boolean ignoreRobotsTxt = false;
    int waitTime = 10;   // seconds, as the usage says; CONSIDER: Find good default values, check min/max
    boolean walkToOtherHosts = true;
    
    int storageDestination = DEST_DB;   // DEST_DB or DEST_FILE

    String dbUserName;
    String dbPassword;
    String jdbcConnectString;
    int dbTableNo;

    int dbInitialPathId;

    boolean dbStoreContent = true;  // TODO: remove or implement
    
    String storageDirectory = ".";
    
    int minStoreSize = 0;
    int maxStoreSize = -1;   // Negative number: no checks

    HttpURL startURL;   // The start URL for crawling
    
    RegExpURIRuleSet proxyRestrictions;
    RegExpURIRuleSet crawlRestrictions;
    RegExpURIRuleSet processingRestrictions;
    RegExpURIRuleSet storeContentRestrictions;
    
    Level logLevel;
    String logPattern;
    int logDest;
    String logFileName;   // String and not File object because we not just want to create File, but FileAppender
    String logFileMaxSize;  // Size with unit, e.g. "1MB"
    int logFileBackupNum;
    
    int maxCrawledDocuments;
    
    /**
     * Log fields and maxCrawledDocuments get their defaults here. All other fields start from
     * their initializers.
     */
    CrawlerSettings ()
    {
        resetLogSettings();
    }


    /**
     * Parses a numeric command line value. A non-numeric value, including null, becomes a settings
     * error that names the parameter.
     */
    protected int str2Int(String paramValue, String paramName)
                     throws CrawlerSettingsException
    {
        try
        {
            return Integer.parseInt(paramValue);
        }
        catch (NumberFormatException nfe)
        {
            throw new CrawlerSettingsException(new StringBuffer("Command line parameter \"")
                                                                    .append(paramName)
                                                                    .append("\" is invalid. Number expected.")
                                                                    .toString());
        }
    }
    
    
    // CONSIDER: Create separate Proxy class but for now, it's fine
    // CONSIDER: Hostnames can contain colons
    protected void setProxy(String proxyStr)
                     throws CrawlerSettingsException
    {
        // Expects "host:port". The tokenizer skips empty tokens, so "host::80" passes as two
        // tokens, while "host" alone or a host containing a colon fails the count check.
        StringTokenizer st = new StringTokenizer(proxyStr, ":");

        int countTokens = st.countTokens();    // returns remaining/unprocessed tokens
        if (countTokens != 2)
            throw new CrawlerSettingsException(
                new StringBuffer("Invalid proxy settings: ").append(proxyStr).toString());

        proxyHost = st.nextToken();
        try
        {
            proxyPort = Integer.parseInt(st.nextToken());
        }
        catch (NumberFormatException e)
        {
            // Both fields are cleared before throwing, so a bad port never leaves a half-set
            // proxy.
            proxyHost = null;
            proxyPort = -1;
            
            throw new CrawlerSettingsException(
                "Invalid proxy port specified. Must be a number.");
        }
    }
    
    
    /**
     * Parses a credentials string. Port and realm may be left empty.
     * TODO: Regular expression for credentialsStr would be more elegant. No I don't want to do this now.
     * 
     * @param credentialsStr  string of form "host:port:realm:username:password"
     * @return the parsed credentials
     */
    protected CredentialsContainer makeCredentialsContainer(String credentialsStr) 
                     throws CrawlerSettingsException
    {
        // Each field is cut out at the next colon, searching from just after the previous one.
        // Example: "h.example:8080::bob:pw:x" gives host "h.example", port 8080, realm ANY_REALM,
        // user "bob" and password "pw:x".
        int start = 0;
        int end = credentialsStr.indexOf(':');
        
        // A missing colon or an empty host is rejected.
        if (end <= start)
                   throw new CrawlerSettingsException(
                       new StringBuffer("Invalid credentials: ").append(credentialsStr).toString());

        String host = credentialsStr.substring(start, end);
        int port = -1;
        
        start = end+1;
        end = credentialsStr.indexOf(':', start);
 
        // The port may be empty, but its closing colon is required.
        if (end < 0)
                  throw new CrawlerSettingsException(
                      new StringBuffer("Invalid credentials: ").append(credentialsStr).toString());
        

        // An empty port keeps -1.
        if (end > start)
        {
                
            try
            {
                port = Integer.parseInt(credentialsStr.substring(start, end));
            }
            catch (NumberFormatException e)
            {
                throw new CrawlerSettingsException(
                    "Invalid proxy credentials port specified. Must be a number.");
            }
        }

        String realm = AuthScope.ANY_REALM;
        
        start = end+1;
        end = credentialsStr.indexOf(':', start);
 
        if (end < 0)
            throw new CrawlerSettingsException(
                new StringBuffer("Invalid credentials: ").append(credentialsStr).toString());

        // An empty realm keeps ANY_REALM.
        if (end > start)
                realm = credentialsStr.substring(start, end);


        start = end+1;
        end = credentialsStr.indexOf(':', start);
     
        // Rejects a missing colon, an empty user name and an empty password.
        if (end <= start || end == credentialsStr.length()-1)
                  throw new CrawlerSettingsException(
                      new StringBuffer("Invalid credentials: ").append(credentialsStr).toString());

        String userName = credentialsStr.substring(start, end);
        // The password is the whole remainder, so it may contain colons. The user name may not.
        String password = credentialsStr.substring(end+1);
        
        return new CredentialsContainer(host, port, realm, userName, password);
    }
    
    
    /**
     * Use with "proxyuser" command line option.
     * 
     * @param credentialsStr  string of form "host:port:realm:username:password"
     */
    protected void addProxyCredentials(String credentialsStr)
                   throws CrawlerSettingsException
    {
        // The list is created before parsing, so a rejected string still leaves an empty, non-null
        // list.
        if (proxyCredentials == null)
         proxyCredentials = new ArrayList(5);

        proxyCredentials.add(makeCredentialsContainer(credentialsStr));
    }

    
    /**
     * Use with "hostuser" command line option.
     * 
     * @param credentialsStr  string of form "host:port:realm:username:password"
     * 
     * @see #addProxyCredentials
     */
    protected void addHostCredentials(String credentialsStr)
                   throws CrawlerSettingsException
    {
        if (hostCredentials == null)
            hostCredentials = new ArrayList(5);
        
        hostCredentials.add(makeCredentialsContainer(credentialsStr));
    }

    
    
    /**
     * Adds one rule per ';'-separated entry. Empty entries are skipped, and an empty list adds
     * nothing without error. Any exception from addRule becomes a settings error naming paramName.
     * Rules added before the failing entry stay in the set.
     */
    private void addRules(RegExpURIRuleSet ruleSet, String paramName,
                              int urlComponentsType,
                              String listOfUrlComponents, boolean allow)
                   throws CrawlerSettingsException
   {
        try
        {
            boolean addedARule = false;
            
            StringTokenizer st = new StringTokenizer(listOfUrlComponents, ";");
            while (st.hasMoreTokens())
            {
                String urlComponent = st.nextToken();
                ruleSet.addRule(urlComponent, allow, urlComponentsType);
                addedARule = true;
            }
            
        }
        catch (Exception e)   // CONSIDER: ANY RegExpURIRuleSet.addRule() exception is a syntax error. (But use other exception...)
        {
            throw new CrawlerSettingsException(
            new StringBuffer("Invalid \"").append(paramName)
                                           .append("\" command line parameter specified: ")
                                           .append(e.getMessage())  // CONSIDER: Or class name.
                                           .toString());
        }
    }
    
    
    // TODO: Create RegExpURIRuleSet right in CrawlerSettings constructor!
    // Exception also if no rules a added
    
    protected void addProxyRules(int urlComponentsType,
                                 String listOfUrlComponents, boolean allow, String paramName)
            throws CrawlerSettingsException
    {
        // Created on first use, so null means no rules of this kind were given. The set exists
        // even if addRules then fails.
        if (proxyRestrictions == null)
            proxyRestrictions = new RegExpURIRuleSet();

        addRules(proxyRestrictions, paramName, urlComponentsType, listOfUrlComponents, allow);
    }   
    

    protected void addCrawlRules(int urlComponentsType,
                                 String listOfUrlComponents, boolean allow, String paramName)
                throws CrawlerSettingsException
    {
        if (crawlRestrictions == null)
            crawlRestrictions = new RegExpURIRuleSet();

        addRules(crawlRestrictions, paramName, urlComponentsType, listOfUrlComponents, allow);
    }
    

    protected void addProcessingRules(int urlComponentsType,
                                 String listOfUrlComponents, boolean allow, String paramName)
            throws CrawlerSettingsException
    {
        if (processingRestrictions == null)
            processingRestrictions = new RegExpURIRuleSet();

        addRules(processingRestrictions, paramName, urlComponentsType, listOfUrlComponents, allow);
    }
  
    
    protected void addStoreContentRules(int urlComponentsType,
                                 String listOfUrlComponents, boolean allow, String paramName)
            throws CrawlerSettingsException
    {
        if (storeContentRestrictions == null)
            storeContentRestrictions = new RegExpURIRuleSet();

        addRules(storeContentRestrictions, paramName, urlComponentsType, listOfUrlComponents, allow);
    }

    
    
    protected void setStorageDestination(int dest)
            throws CrawlerSettingsException
    {
        if (dest != DEST_DB && dest != DEST_FILE)
            throw new CrawlerSettingsException(
                new StringBuffer("Invalid storage destination specified: ").append(dest).toString());
        
        storageDestination = dest;
    }

    /**
     * Matched case-insensitively. Any other text throws and leaves the destination unchanged.
     */
    protected void setStorageDestination(String dest)
            throws CrawlerSettingsException
    {
       if (dest.equalsIgnoreCase("db"))
           storageDestination = DEST_DB;
       else if (dest.equalsIgnoreCase("file"))
           storageDestination = DEST_FILE;
       else
           throw new CrawlerSettingsException(
               new StringBuffer("Invalid storage destination specified: ").append(dest).toString());
    }

    
    /**
     * Separates user name and password in setDBCredentials.
     */
    static final String SEP = "/";

    
    /**
     * 
     * @param credentialsStr  format: "username/password@jdbc connect string"
     */
     protected void setDBCredentials(String credentialsStr)
                    throws CrawlerSettingsException
     {
         // username/password
         int pos = credentialsStr.indexOf(SEP);
         // Rejects a missing '/' and an empty user name. The user name ends at the first '/', so
         // it cannot contain one.
         if (pos <= 0)
             throw new CrawlerSettingsException("Invalid database credentials specified.");
         
         dbUserName = credentialsStr.substring(0, pos);
         int start = pos+1;
         
         // The first '@' anywhere ends the password, so the password cannot contain '@', while the
         // connect string may. Example: "user/pw@jdbc:sub:db" gives user "user", password "pw" and
         // connect string "jdbc:sub:db".
         pos = credentialsStr.indexOf("@");
         // An '@' before the password start, which includes a missing one, an empty password and
         // an empty connect string all throw. dbUserName is already set by then.
         if (pos <= start || pos >= credentialsStr.length()-1)
             throw new CrawlerSettingsException("Invalid database credentials specified.");

         dbPassword = credentialsStr.substring(start, pos);
         jdbcConnectString = credentialsStr.substring(pos+1);

     }
     
     
     /**
      * Level names are matched case-insensitively. An unknown name throws and leaves logLevel
      * unchanged.
      */
     protected void setLogLevel(String level) throws CrawlerSettingsException
     {
         if (level.equalsIgnoreCase("OFF"))
             logLevel = Level.OFF;
         else if (level.equalsIgnoreCase("FATAL"))
             logLevel = Level.FATAL;
         else if (level.equalsIgnoreCase("ERROR"))
             logLevel = Level.ERROR;
         else if (level.equalsIgnoreCase("WARN"))
             logLevel = Level.WARN;
         else if (level.equalsIgnoreCase("INFO"))
             logLevel = Level.INFO;
         else if (level.equalsIgnoreCase("DEBUG"))
             logLevel = Level.DEBUG;  // CONSIDER: TRACE if exists (Java?)
         else if (level.equalsIgnoreCase("ALL"))
             logLevel = Level.ALL;
         else
             throw new CrawlerSettingsException(new StringBuffer("Invalid logging level specified: ")
                     .append(level)
                     .toString());
     }
     
     protected void setLogDest(int dest)
             throws CrawlerSettingsException
     {
         if (dest != LOG_DEST_FILE && dest != LOG_DEST_CONSOLE)
             throw new CrawlerSettingsException(
                 new StringBuffer("Invalid logging destination specified: ").append(dest).toString());
         
         logDest = dest;
     }

     protected void setLogDest(String dest)
             throws CrawlerSettingsException
     {
        if (dest.equalsIgnoreCase("file"))
            logDest = LOG_DEST_FILE;
        else if (dest.equalsIgnoreCase("console"))
            logDest = LOG_DEST_CONSOLE;
        else
            throw new CrawlerSettingsException(
                new StringBuffer("Invalid logging destination specified: ").append(dest).toString());
     }

     /**
      * This also resets maxCrawledDocuments, so calling it after parsing removes any document
      * limit.
      */
     protected void resetLogSettings()
     {
         logLevel = Level.WARN;
         // log4j layout: date, level padded to five characters, logger category, message and line
         // break.
         logPattern = "%d: %5p [%c] %m%n";
         logDest = LOG_DEST_FILE;
         logFileName = "crawl.log";
         logFileMaxSize = "1MB";
         logFileBackupNum = 1;
         maxCrawledDocuments = 0;   // 0 or negative number for unlimited crawling
         
         // TODO: set log level before anything else!

     } 
     
}
