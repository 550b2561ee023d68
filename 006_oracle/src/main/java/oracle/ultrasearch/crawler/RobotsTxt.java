package oracle.ultrasearch.crawler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Reads and constructs the robots.txt rules. The rules consist of inclusions
 * and exclusions. The rule stays empty if robots.txt cannot be retrieved,
 * e.g. because the server didn't answer with a HTTP status of 200 or because
 * the socket connection failed.
 */

public class RobotsTxt
{

  // local copy of the log writer

  private PrintWriter m_log = null;

  // the user agent name used for checking if there is a entry for this agent
  // i.e. User-agent: <agent name>
  private String          m_userAgentName = null;

  // error message object
  private static CrawlerErrorMessage s_crwerr = new CrawlerErrorMessage();

  // the static hastable holds all the host entries we have seen. A host entry
  // contains the host robots.txt rules. For each host, we retrieve the robots.txt
  // only once. The hashtable key is in the form of "[host name]:[port]".
  private static Hashtable s_hostHashtable = new Hashtable();

  /**
   * Handed to Socket.setSoTimeout, so it is in milliseconds; the constructor always replaces this
   * default.
   */
  private int           m_timeout = 180;
  /**
   * A non-null address means requests go through the proxy at this address and m_proxyPort.
   */
  private InetAddress   m_ia = null;
  private String        m_proxyAddressExclusions[] = null;
  private int           m_proxyPort = 80;
  /**
   * Passed to every new RobotsRule as rule_retrieved; when true, robots.txt is never fetched and
   * only configured rules apply.
   */
  private boolean       m_ignoreRobotsExclusion = false;

  RobotsTxt (
    String        userAgentName,
    PrintWriter   log,
    InetAddress   ia,
    int           timeout,
    String        proxyAddressExclusions[],
    int           proxyPort,
    boolean       ignoreRobotsExclusion
  )
  {
    if (userAgentName != null)
      m_userAgentName = userAgentName;
    else
      m_userAgentName = "Oracle Ultra Search";
    m_log = log;
    m_timeout = timeout;
    m_ia = ia;
    m_proxyAddressExclusions = proxyAddressExclusions;
    m_proxyPort = proxyPort;
    m_ignoreRobotsExclusion = ignoreRobotsExclusion;
  }

  /**
   * Adds inclusion/exclusion rules for the hosts of the given urls.
   * @param list the inclusion/exclusion list
   * @param includeFlag true for inclusion, otherwise exclusion
   */
  public void addRule(String[] list, boolean includeFlag)
  {
    String host = null;
    String sdir = null;
    int    slash_index = 0;
    int    colon_index = 0;

    if (list == null)
    {
      return;
    }

    for (int i = 0; i < list.length; i++)
    {
      // skip protocol
      colon_index = list[i].indexOf("://");
      // Without "://" the host starts at index 0.
      if (colon_index == -1)
        colon_index = 0;
      else
        colon_index += 3;
      slash_index = list[i].indexOf("/", colon_index);
      // With no path, the rule covers the whole site. E.g. "example.com" gives host "example.com"
      // and path "/"; as an exclusion this means exclude all.
      if (slash_index == -1)
      {
        host = list[i].substring(colon_index);
        sdir = "/";
      }
      else if (slash_index == 0)
      {
        m_log.println(s_crwerr.getMsg (30094, list[i]));
        continue;
      }
      else
      {
        host = list[i].substring(colon_index, slash_index);
        sdir = list[i].substring(slash_index);
      }

      if (host.indexOf(':') == -1)
        host += ":80";

      // get the rule object for this host
      RobotsRule rr = (RobotsRule)s_hostHashtable.get(host);

      if (includeFlag)
      {
        // if this host is not found in the hastable, we put a new rule
        // holding this entry into the table.
        if (rr == null)
        {
          s_hostHashtable.put(host, new RobotsRule(sdir, null, m_ignoreRobotsExclusion));
        }
        else
        {
          rr.addInclusion(sdir);
        }
      }
      else
      {
        if (rr == null)
        {
          s_hostHashtable.put(host, new RobotsRule(null, sdir, m_ignoreRobotsExclusion));
        }
        else
        {
          rr.addExclusion(sdir);
        }
      }
    }
  }

  /**
   * Retrieves the robots.txt of a host and adds its Disallow entries to
   * the given rule, or to a new rule if none is given.
   * @param host the host name
   * @param port the port
   * @param rule the existing rule for this host, or null
   * @return RobotsRule a rule containing the inclusions/exclusions found
   */
  private RobotsRule getRobotsTxt(String host, int port, RobotsRule rule)
  {
    boolean         use_proxy = m_ia != null;
    RobotsRule      result;
    BufferedReader  theFile = null;
    PrintWriter     theWrite = null;
    Socket          socket = null;
    String          line;
    StringBuffer    currentRules;
    boolean         in_exclusions = false;
    boolean         agentMatches = false;
    StringTokenizer st_r;
    StringTokenizer st_a;
    String          token;
    int             rule_index = 0;
    int             rc = 0;
    Format          format;
    String  theHostandPort = host+":"+port;

    // start with an empty rule object if there is no rule yet
    if (rule == null)
    {
      result = new RobotsRule(m_ignoreRobotsExclusion);
    }
    else
    {
      result = rule;

      // check if rule is a exclude all
      //   i.e., a "/" by itself
      if (result.status == 1)
        return result;
    }

    // check if the rule has already been filled in by other means
    if (result.rule_retrieved == true)
    {
      // Registers the new rule so later lookups find it without calling here again.
      if (rule == null)
        s_hostHashtable.put (theHostandPort, result);
      return result;
    }

    if (use_proxy && m_proxyAddressExclusions != null)
    {
      // The exclusion list can turn the proxy off for this host.
      use_proxy = URLAccess.useProxyServer(host, m_proxyAddressExclusions);
    }


    try
    {
      if (use_proxy == false)
      {
        socket = new Socket(host, port);
      }
      else
      {
        socket = new Socket(m_ia, m_proxyPort);
      }
    }
    catch (IOException mue)
    {
      if (mue instanceof UnknownHostException)
      {
        //here it is not a SYSTEM ERROR and we just added to the log.
        format = new MessageFormat(s_crwerr.getMsg(30034));
        Object[] args = { host };
        m_log.println(format.format(args));
      }

      // put the empty rule into the hashtable, this way we avoid
      // repeat trying to retrieve this robots.txt.
      s_hostHashtable.put (theHostandPort, result);

      if (socket != null)
      {
        try
        {
          socket.close();
        }
        catch (IOException ex)
        {
          m_log.println (s_crwerr.getMsg (30100, ex.toString(), "CrawlingThread.getRobotsTxt socket.close"));
          ex.printStackTrace (m_log);
        }
        socket = null;
      }
      return result;
    }

    try
    {
      // A read timeout surfaces as InterruptedIOException, which the catch below ends quietly.
      socket.setSoTimeout (m_timeout);
    }
    catch (IOException ex)
    {
      m_log.println (s_crwerr.getMsg (30100, ex.toString(), "CrawlingThread.getRobotsTxt socket.setSoTimeout"));
      ex.printStackTrace (m_log);
    }

    try
    {
      // a proxy server needs the absolute url in the request line
      StringBuffer request = new StringBuffer(100);
      if (use_proxy)
      {
        request.append("GET http://");
        request.append(port == 80 ? host : theHostandPort);
        request.append("/robots.txt HTTP/1.0\r\n");
      }
      else
      {
        request.append("GET /robots.txt HTTP/1.0\r\n");
      }
      request.append("Host: ");
      request.append(port == 80 ? host : theHostandPort);
      request.append("\r\n\r\n");

      theWrite = new PrintWriter(socket.getOutputStream());
      theWrite.print(request);
      theWrite.flush();

      theFile = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      currentRules = new StringBuffer();

      while ((line = theFile.readLine()) != null)
      {
        // State 0 waits for the status line; state 1 reads everything after it. Header lines are
        // read in state 1 too but are ignored, since in_exclusions stays false until a User-agent
        // line.
        switch(rc)
        {

          case 0:   // return code

            // the http get response should be in the format of
            //   HTTP/1.1 200 OK
            // we only read on if the return code is 200.
            try
            {
              st_r = new StringTokenizer(line);
              // skip the protocol level
              st_r.nextToken();
              // the return code is at this next token
              if (st_r.nextToken().compareTo("200") == 0)
              {
                rc = 1;
                continue;
              }
            }
            catch (NoSuchElementException ex)
            {
              // malformed status line, stop reading
            }
            // Any status other than 200, or a malformed status line, leaves this switch and the
            // break below ends the loop, so no rules are read.
            break;

          case 1:   // reading rule lines

            if (line.toLowerCase().startsWith("user-agent:"))
            {
              st_a = new StringTokenizer(line);
              st_a.nextToken();
              // A "*" section applies only until a section naming this agent appears; after that,
              // "*" sections are skipped.
              if (st_a.hasMoreTokens() && st_a.nextToken().compareTo("*") == 0 && agentMatches == false)
              {
                in_exclusions = true;
              }
              else if (line.indexOf(m_userAgentName) > 10)
              {
                // a section for this agent replaces the rules collected so far
                in_exclusions = true;
                // A section for this agent discards what "*" sections gathered.
                if (rule_index > 0)
                {
                  currentRules = new StringBuffer();
                  rule_index = 0;
                }
                agentMatches = true;
              }
              else
              {
                in_exclusions = false;
              }
              continue;
            }

            // if we are in a section that applies to this agent,
            // then add all disallows to current rules
            if (in_exclusions)
            {
              st_a = new StringTokenizer(line);
              // The token must be exactly "Disallow:"; "Disallow:" with no value adds nothing.
              if (st_a.hasMoreTokens() && st_a.nextToken().compareTo ("Disallow:") == 0
                  && st_a.hasMoreTokens())
              {
                currentRules.append (st_a.nextToken()+" ");
                rule_index++;
              }
            }
            continue;

          default:
            m_log.println (s_crwerr.getMsg (30100, "Invalid rc code = "+rc,
                                            "CrawlingThread.getRobotsTxt reading rules"));
            continue;
        }
        break;
      }

      if (rule_index > 0)
      {

        // Fetched entries are exclusions: 0 becomes 3 and 2 becomes 4.
        if (result.status == 0)
          result.status = 3;
        else if (result.status == 2)
          result.status = 4;
        st_r = new StringTokenizer(currentRules.toString());

        // if there is already exclusions, lets allocate a bigger
        // string array, and copy the content over.
        if (result.robotsExclusion != null)
        {
          // Fetched entries take indices 0 to rule_index-1 and existing ones move after them. E.g.
          // 2 old plus 3 fetched give length 5, with the old ones at 3 and 4.
          String tempStringArray[] = result.robotsExclusion;
          result.robotsExclusion = new String[tempStringArray.length+rule_index];
          for (int i = rule_index; i < result.robotsExclusion.length; i++)
          {
            result.robotsExclusion[i] = tempStringArray[i - rule_index];
          }
          tempStringArray = null;
        }
        else
        {
          result.robotsExclusion = new String[rule_index];
        }

        for (int i = 0; i < rule_index; i++)
        {
          token = st_r.nextToken();
          // a "/" by itself excludes everything
          if (token.compareTo (SLASH_RULE) == 0)
          {
            // Status 1 never reads the exclusion list, so it is dropped.
            result.robotsExclusion = null;
            result.status = 1;
            break;
          }
          else
            result.robotsExclusion[i] = token;
        }
      }
    }
    catch (IOException ioe)
    {
      // An exception while reading skips the merge above, so any Disallow lines already collected
      // are discarded.
      if (!(ioe instanceof InterruptedIOException))
      {
        m_log.println (s_crwerr.getMsg (30100, ioe.toString(), "CrawlingThread.getRobotsTxt reading rules"));
        ioe.printStackTrace (m_log);
      }
    }
    finally
    {
      if (theWrite != null)
      {
        theWrite.close();
        theWrite = null;
      }

      if (theFile != null)
      {
        try
        {
          theFile.close();
        }
        catch (IOException ex)
        {
          m_log.println (s_crwerr.getMsg (30100, ex.toString(), "CrawlingThread.getRobotsTxt theFile.close"));
          ex.printStackTrace (m_log);
        }
        theFile = null;
      }

      if (socket != null)
      {
        try
        {
          socket.close();
        }
        catch (IOException ex)
        {
          m_log.println (s_crwerr.getMsg (30100, ex.toString(),
                                          "CrawlingThread.getRobotsTxt socket.close in finally block"));
          ex.printStackTrace (m_log);
        }
        socket = null;
      }
    }

    // Set even after a read error, so this host is not fetched again; a failed connect returns
    // earlier without setting it.
    result.rule_retrieved = true;

    // if the rule does not exist yet, set up this rule.
    if (rule == null)
      s_hostHashtable.put (theHostandPort, result);
    return result;
  }

  private static final String SLASH_RULE = "/";

  /**
   * Initializes the rules for the loopback interface.
   * @param incls inclusion rules
   * @param excls exclusion rules
   */
  public void initLocalhostRobotsTxt(String[] incls, String[] excls)
  {
    // Matches only URLs whose host is exactly "localhost" on port 80 or the default port; marked
    // retrieved so robots.txt is never fetched.
    String host = "localhost:80";
    RobotsRule newrule = new RobotsRule(incls, excls, m_ignoreRobotsExclusion);
    newrule.rule_retrieved = true;
    s_hostHashtable.put(host, newrule);
  }

  /**
   * Checks if the specified url is excluded by the robots.txt.
   *
   * The rules of the url's host are retrieved from the remote host
   * the first time they are needed.
   *
   * @param url java.net.URL to be checked
   * @return boolean true if the url is excluded by robots.txt
   */
  public boolean isExcludedByRobotsTxt(URL url)
  {
    String host = url.getHost();
    int    port = url.getPort();
    int    j;
    RobotsRule rule = null;
    boolean isExcluded = false;

    // Port 80 is assumed regardless of protocol, matching the keys made by addRule.
    if (port == -1)
      port = 80;

    rule = (RobotsRule) s_hostHashtable.get(host+":"+port);

    // the rules are not found, so we have to retrieve it.
    if (rule == null || rule.rule_retrieved == false)
      rule = getRobotsTxt (host, port, rule);

    switch(rule.status)
    {

      // no rules so everything is included
      case 0:
        isExcluded = false;
        break;

      // exclude all
      case 1:
        isExcluded = true;
        break;

      // inclusion excludes all others
      case 2:
      {
        // getFile includes any query string, e.g. "/a/b?x=1", and the prefix tests run on that.
        String srcurl = url.getFile();
        String[] incs = rule.robotsInclusion;

        // Excluded unless some inclusion is a prefix of the path.
        isExcluded = true;
        for (j = 0; j < incs.length; j++)
        {
          if (srcurl.startsWith(incs[j]) == true)
          {
            isExcluded = false;
            break;
          }
        }

        // if we are not included, check for ones that ended with slash
        if (isExcluded == true && rule.robotsEqualInc != null)
        {
          for (j = 0; j < rule.robotsEqualInc.length; j++)
          {
            // A trailing-slash inclusion such as "/docs/" also lets the bare path "/docs" through.
            if (rule.robotsEqualInc[j].equals(srcurl))
            {
              isExcluded = false;
              break;
            }
          }
        }
        break;
      }

      // exclusions only
      case 3:
      {
        String srcurl = url.getFile();
        String[] excs = rule.robotsExclusion;

        isExcluded = false;
        for (j = 0; j < excs.length; j++)
        {
          if (srcurl.startsWith(excs[j]) == true)
          {
            isExcluded = true;
            break;
          }
        }

        // if we are not excluded, check for ones that ended with slash
        if (isExcluded == false && rule.robotsEqualExc != null)
        {
          for (j = 0; j < rule.robotsEqualExc.length; j++)
          {
            if (rule.robotsEqualExc[j].equals(srcurl))
            {
              isExcluded = true;
              break;
            }
          }
        }
        break;
      }

      // both inclusions and exclusions
      case 4:
      {
        String srcurl = url.getFile();
        String[] excs = rule.robotsExclusion;
        String[] incs = rule.robotsInclusion;

        // Inclusions are checked first; a matching exclusion can still exclude an included path.
        isExcluded = true;
        for (j = 0; j < incs.length; j++)
        {
          if (srcurl.startsWith(incs[j]) == true)
          {
            isExcluded = false;
            break;
          }
        }

        if (isExcluded == true && rule.robotsEqualInc != null)
        {
          for (j = 0; j < rule.robotsEqualInc.length; j++)
          {
            if (rule.robotsEqualInc[j].equals(srcurl))
            {
              isExcluded = false;
              break;
            }
          }
        }

        // an included url can still be excluded
        if (isExcluded == false)
        {
          for (j = 0; j < excs.length; j++)
          {
            if (srcurl.startsWith(excs[j]) == true)
            {
              isExcluded = true;
              break;
            }
          }
        }

        if (isExcluded == false && rule.robotsEqualExc != null)
        {
          for (j = 0; j < rule.robotsEqualExc.length; j++)
          {
            if (rule.robotsEqualExc[j].equals(srcurl))
            {
              isExcluded = true;
              break;
            }
          }
        }
        break;
      }

      default:
        // An unknown status is treated as exclude all.
        isExcluded = true;
        break;
    }

    return isExcluded;
  }

}
