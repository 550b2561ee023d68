package oracle.ultrasearch.crawler;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Crawls the web from the seed URLs. Worker threads fetch the documents over HTTP and follow the
 * links of HTML pages down to the level to follow links. Each URL must pass the host inclusions
 * and exclusions and the robots.txt rules; each document of a MIME type to retrieve whose content
 * was not seen before is stored as a row (ID, URL_PATH, CONTENT_TYPE, LAST_MODIFIED) of the base
 * table.
 *
 * Use: getInstance(), the setters, init(), begin() (returns when the crawl is done), stop().
 */
public class WebCrawler
{

  private static WebCrawler s_instance = null;

  // the default timeout in milliseconds when init is given 0
  private static final int DEFAULT_TIMEOUT = 30000;

  // href="..." and src="..." attributes of a HTML page
  private static final Pattern LINK = Pattern.compile(
      "(?i)\\b(?:href|src)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

  // the charset parameter of a content type
  private static final Pattern CHARSET = Pattern.compile("(?i)charset\\s*=\\s*\"?([^\\s;\"]+)");

  // settings
  private PrintWriter   m_log = new PrintWriter(System.out, true);
  private String        m_logFileName = null;
  private String        m_jdbcDataSource = null;
  private String        m_jdbcUserName = null;
  private String        m_jdbcPassword = null;
  private String        m_proxyAddress = null;
  private int           m_proxyPort = 80;
  private String        m_proxyAddressExclusions[] = null;
  private String        m_userAgentName = null;
  private String        m_seedURLs[] = null;
  private String        m_hostInclusions[] = null;
  private String        m_hostExclusions[] = null;
  private String        m_mimeTypes[] = { "text/html" };
  private int           m_levelToFollowLinks = -1;
  private String        m_baseTableName = "CRAWLER";
  private int           m_maxThreads = 1;
  private String        m_defaultCharSet = "ISO-8859-1";
  private boolean       m_autoLanguageDetection = false;

  // state of one crawl, set up by init
  private RobotsTxt         m_robots = null;
  private Proxy             m_proxy = null;
  private int               m_timeout = DEFAULT_TIMEOUT;
  private String            m_includedDomains[] = null;
  private String            m_excludedDomains[] = null;
  private Set<String>       m_seenURLs = null;
  private Set<Long>         m_seenChecksums = null;
  private Connection        m_conn = null;
  private PreparedStatement m_insert = null;
  private long              m_nextId = 1;
  private int               m_stored = 0;
  private ExecutorService   m_pool = null;
  private boolean           m_stopped = false;
  // URLs handed to the workers and not yet done; begin() waits for 0
  private int               m_pending = 0;
  private final Object      m_lock = new Object();

  private WebCrawler()
  {
  }

  /**
   * Gets the crawler.
   * @return WebCrawler the one crawler of this program
   */
  public static synchronized WebCrawler getInstance()
  {
    if (s_instance == null)
      s_instance = new WebCrawler();
    return s_instance;
  }

  public void setLogWriter(PrintWriter log, String logFileName)
  {
    m_log = log;
    m_logFileName = logFileName;
  }

  public void setJdbcDataSource(String dataSource)
  {
    m_jdbcDataSource = dataSource;
  }

  public void setJdbcUserName(String user)
  {
    m_jdbcUserName = user;
  }

  public void setJdbcPassword(String password)
  {
    m_jdbcPassword = password;
  }

  /**
   * @param host the proxy server's host name, null for none
   */
  public void setProxyAddress(String host)
  {
    m_proxyAddress = host;
  }

  public void setProxyPort(int port)
  {
    m_proxyPort = port;
  }

  /**
   * @param domains the domains reached without the proxy (see URLAccess.useProxyServer)
   */
  public void setProxyAddressExclusions(String[] domains)
  {
    m_proxyAddressExclusions = domains;
  }

  public void setUserAgentName(String name)
  {
    m_userAgentName = name;
  }

  public void setSeedURLs(String[] urls)
  {
    m_seedURLs = urls;
  }

  /**
   * Only hosts in these domains are crawled. An entry may name a host and port and a path
   * ("host:port/dir/"): then only that path of the host is crawled.
   */
  public void addHostInclusions(String[] hosts)
  {
    m_hostInclusions = append(m_hostInclusions, hosts);
  }

  /**
   * Hosts in these domains are not crawled. An entry with a path ("host:port/dir/") excludes only
   * that path of the host.
   */
  public void addHostExclusions(String[] hosts)
  {
    m_hostExclusions = append(m_hostExclusions, hosts);
  }

  public void setMimeTypesToRetrieve(String[] mimeTypes)
  {
    m_mimeTypes = mimeTypes;
  }

  /**
   * @param level how many links deep to go from a seed; 0 fetches the seeds only, -1 has no limit
   */
  public void setLevelToFollowLinks(int level)
  {
    m_levelToFollowLinks = level;
  }

  /**
   * @param table the table the documents are stored into
   */
  public void setBaseTableName(String table)
  {
    m_baseTableName = table;
  }

  public void setMaxThreads(int threads)
  {
    m_maxThreads = threads;
  }

  /**
   * @param charSet the character set of documents whose content type names none
   */
  public void setDefaultCharSet(String charSet)
  {
    m_defaultCharSet = charSet;
  }

  public void setAutoLanguageDetection(boolean detect)
  {
    m_autoLanguageDetection = detect;
  }

  /**
   * Prepares a crawl: connects to the database, sets up the rules and the worker threads.
   * @param ignoreRobotsExclusion true to apply only the host inclusions and exclusions and never
   *                              read robots.txt
   * @param timeout connect and read timeout in seconds, 0 for the default of 30 s
   * @param startId the ID of the first stored document, -1 to continue after the largest ID of
   *                the base table
   */
  public void init(boolean ignoreRobotsExclusion, int timeout, int startId)
    throws IOException, SQLException
  {
    m_timeout = timeout > 0 ? timeout * 1000 : DEFAULT_TIMEOUT;
    m_stopped = false;
    m_stored = 0;
    m_pending = 0;
    m_seenURLs = ConcurrentHashMap.newKeySet();
    m_seenChecksums = ConcurrentHashMap.newKeySet();

    InetAddress ia = null;
    m_proxy = null;
    if (m_proxyAddress != null && m_proxyAddress.length() > 0)
    {
      ia = InetAddress.getByName(m_proxyAddress);
      m_proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ia, m_proxyPort));
    }

    m_robots = new RobotsTxt(m_userAgentName, m_log, ia, m_timeout, m_proxyAddressExclusions,
                             m_proxyPort, ignoreRobotsExclusion);
    m_robots.addRule(m_hostInclusions, true);
    m_robots.addRule(m_hostExclusions, false);
    m_includedDomains = domains(m_hostInclusions, true);
    m_excludedDomains = domains(m_hostExclusions, false);

    try
    {
      m_conn = DriverManager.getConnection(m_jdbcDataSource, m_jdbcUserName, m_jdbcPassword);
      m_nextId = startId;
      if (startId < 0)
      {
        try (Statement st = m_conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(ID) FROM " + m_baseTableName))
        {
          m_nextId = rs.next() ? rs.getLong(1) + 1 : 1;
        }
      }
      m_insert = m_conn.prepareStatement("INSERT INTO " + m_baseTableName
          + " (ID, URL_PATH, CONTENT_TYPE, LAST_MODIFIED) VALUES (?,?,?,?)");
    }
    catch (SQLException ex)
    {
      m_log.println("ERROR: database " + m_jdbcDataSource + ", table " + m_baseTableName + ": " + ex);
      throw ex;
    }

    m_pool = Executors.newFixedThreadPool(Math.max(1, m_maxThreads), r -> {
      Thread t = new Thread(r, "CrawlingThread");
      t.setDaemon(true);
      return t;
    });
    m_log.println("Crawler initialized: table " + m_baseTableName + ", level "
                  + m_levelToFollowLinks + ", threads " + m_maxThreads + ", log " + m_logFileName);
  }

  /**
   * Crawls from the seed URLs and returns when no URL is left to fetch.
   */
  public void begin() throws InterruptedException
  {
    if (m_seedURLs != null)
    {
      for (int i = 0; i < m_seedURLs.length; i++)
      {
        try
        {
          enqueue(normalize(new URL(m_seedURLs[i].trim())), 0);
        }
        catch (MalformedURLException ex)
        {
          m_log.println("ERROR: invalid seed URL " + m_seedURLs[i] + ": " + ex.getMessage());
        }
      }
    }
    synchronized (m_lock)
    {
      while (m_pending > 0)
        m_lock.wait();
    }
    m_log.println("Crawl done: " + m_seenURLs.size() + " URLs seen, " + m_stored + " documents stored.");
  }

  /**
   * Ends the crawl and closes the database connection.
   * @param waitForThreads true to let running fetches end, false to interrupt them
   */
  public void stop(boolean waitForThreads) throws InterruptedException, SQLException
  {
    synchronized (m_lock)
    {
      m_stopped = true;
      m_pending = 0;
      m_lock.notifyAll();
    }
    if (m_pool != null)
    {
      if (waitForThreads)
      {
        m_pool.shutdown();
        m_pool.awaitTermination(m_timeout, TimeUnit.MILLISECONDS);
      }
      else
      {
        m_pool.shutdownNow();
      }
      m_pool = null;
    }
    if (m_conn != null)
    {
      synchronized (m_conn)
      {
        if (m_insert != null)
          m_insert.close();
        m_conn.close();
      }
      m_conn = null;
    }
    m_log.println("Crawler stopped.");
  }

  /**
   * Hands a URL to the workers unless it was seen before or is excluded.
   */
  private void enqueue(URL url, int level)
  {
    if (!m_seenURLs.add(url.toExternalForm()))
      return;
    if (isExcluded(url))
    {
      m_log.println("Excluded: " + url);
      return;
    }
    synchronized (m_lock)
    {
      if (m_stopped)
        return;
      m_pending++;
    }
    try
    {
      m_pool.execute(() -> {
        try
        {
          fetch(url, level);
        }
        finally
        {
          done();
        }
      });
    }
    catch (RejectedExecutionException ex)
    {
      done();
    }
  }

  private void done()
  {
    synchronized (m_lock)
    {
      if (m_pending > 0)
        m_pending--;
      m_lock.notifyAll();
    }
  }

  private boolean isExcluded(URL url)
  {
    String protocol = url.getProtocol();
    if (!protocol.equals("http") && !protocol.equals("https"))
      return true;

    String host = url.getHost();
    String hostPort = host + ":" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
    if (m_excludedDomains != null
        && (inDomains(host, m_excludedDomains) || inDomains(hostPort, m_excludedDomains)))
      return true;
    if (m_includedDomains != null
        && !inDomains(host, m_includedDomains) && !inDomains(hostPort, m_includedDomains))
      return true;

    // the rules of a host are read and filled in by one thread at a time
    synchronized (m_robots)
    {
      return m_robots.isExcludedByRobotsTxt(url);
    }
  }

  private void fetch(URL url, int level)
  {
    HttpURLConnection conn = null;
    try
    {
      conn = (HttpURLConnection) url.openConnection(proxyFor(url.getHost()));
      conn.setInstanceFollowRedirects(false);
      conn.setConnectTimeout(m_timeout);
      conn.setReadTimeout(m_timeout);
      if (m_userAgentName != null)
        conn.setRequestProperty("User-Agent", m_userAgentName);

      int code = conn.getResponseCode();
      String location = conn.getHeaderField("Location");
      if (code >= 300 && code < 400 && location != null)
      {
        // the target of a redirect is checked like a link on the same level
        m_log.println("Redirect: " + url + " -> " + location);
        enqueue(normalize(new URL(url, location)), level);
        return;
      }
      if (code != HttpURLConnection.HTTP_OK)
      {
        m_log.println("HTTP " + code + ": " + url);
        return;
      }

      String contentType = conn.getContentType();
      String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
      boolean html = mimeType.equals("text/html");
      boolean retrieve = isMimeTypeToRetrieve(mimeType);
      if (!html && !retrieve)
      {
        m_log.println("Not retrieved (" + mimeType + "): " + url);
        return;
      }

      byte[] content;
      try (InputStream in = conn.getInputStream())
      {
        content = in.readAllBytes();
      }
      String text = null;
      CrawlerChecksum checksum = new CrawlerChecksum();
      checksum.reset();
      if (html)
      {
        String charSet = m_defaultCharSet;
        Matcher m = contentType == null ? null : CHARSET.matcher(contentType);
        if (m != null && m.find())
          charSet = m.group(1);
        text = new String(content, charSet);
        checksum.update(text);
      }
      else
      {
        checksum.update(content, 0, content.length);
      }

      if (!m_seenChecksums.add(checksum.getValue()))
      {
        m_log.println("Same content as a document seen before: " + url);
        return;
      }

      if (retrieve)
      {
        long lastModified = conn.getLastModified();
        store(url, mimeType, lastModified != 0 ? lastModified : System.currentTimeMillis());
      }

      if (html && (m_levelToFollowLinks < 0 || level < m_levelToFollowLinks))
      {
        Matcher m = LINK.matcher(text);
        while (m.find())
        {
          String link = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
          try
          {
            enqueue(normalize(new URL(url, link.trim().replace("&amp;", "&"))), level + 1);
          }
          catch (MalformedURLException ex)
          {
            // e.g. a javascript: link
          }
        }
      }
    }
    catch (Exception ex)
    {
      m_log.println("ERROR: " + url + ": " + ex);
    }
    finally
    {
      if (conn != null)
        conn.disconnect();
    }
  }

  private void store(URL url, String mimeType, long lastModified) throws SQLException
  {
    long id;
    synchronized (m_conn)
    {
      id = m_nextId;
      m_insert.setLong(1, id);
      m_insert.setString(2, url.toExternalForm());
      m_insert.setString(3, mimeType);
      m_insert.setTimestamp(4, new Timestamp(lastModified));
      m_insert.executeUpdate();
      m_nextId++;
      m_stored++;
    }
    m_log.println("Stored " + id + ": " + url + " (" + mimeType + ")");
  }

  private boolean isMimeTypeToRetrieve(String mimeType)
  {
    if (m_mimeTypes == null)
      return false;
    for (int i = 0; i < m_mimeTypes.length; i++)
    {
      if (m_mimeTypes[i].trim().equalsIgnoreCase(mimeType))
        return true;
    }
    return false;
  }

  private Proxy proxyFor(String host)
  {
    if (m_proxy == null
        || (m_proxyAddressExclusions != null && !URLAccess.useProxyServer(host, m_proxyAddressExclusions)))
      return Proxy.NO_PROXY;
    return m_proxy;
  }

  /**
   * A host lies in one of the domains when the proxy would be passed by for it.
   */
  private static boolean inDomains(String host, String[] domains)
  {
    return !URLAccess.useProxyServer(host, domains);
  }

  /**
   * The hosts (domains) of inclusion or exclusion entries. An exclusion with a path leaves the host
   * to its robots rule.
   */
  private static String[] domains(String[] entries, boolean inclusion)
  {
    if (entries == null)
      return null;
    String result[] = new String[entries.length];
    for (int i = 0; i < entries.length; i++)
    {
      String entry = entries[i].trim();
      int start = entry.indexOf("://");
      entry = start == -1 ? entry : entry.substring(start + 3);
      int slash = entry.indexOf('/');
      if (slash != -1 && (!inclusion || slash == 0))
        entry = null;
      else if (slash != -1)
        entry = entry.substring(0, slash);
      result[i] = entry;
    }
    return result;
  }

  /**
   * The URL without its fragment and with "/" for an empty path.
   */
  private static URL normalize(URL url) throws MalformedURLException
  {
    String file = url.getFile().length() == 0 ? "/" : url.getFile();
    return new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
  }

  private static String[] append(String[] list, String[] more)
  {
    if (list == null || more == null)
      return list == null ? more : list;
    String result[] = new String[list.length + more.length];
    System.arraycopy(list, 0, result, 0, list.length);
    System.arraycopy(more, 0, result, list.length, more.length);
    return result;
  }

}
