package oracle.ultrasearch.crawler;

/**
 * Decides how a host is reached.
 */
public class URLAccess
{

  /**
   * Checks if requests to a host go through the proxy server.
   * @param host the host name
   * @param exclusions the domains reached without the proxy, e.g. "example.com",
   *                   ".example.com" or "*.example.com"
   * @return boolean false if the host lies in one of the excluded domains, otherwise true
   */
  public static boolean useProxyServer(String host, String[] exclusions)
  {
    if (host == null || exclusions == null)
      return true;

    String h = host.toLowerCase();
    for (int i = 0; i < exclusions.length; i++)
    {
      if (exclusions[i] == null)
        continue;
      String domain = exclusions[i].trim().toLowerCase();
      if (domain.startsWith("*"))
        domain = domain.substring(1);
      if (domain.startsWith("."))
        domain = domain.substring(1);
      if (domain.length() > 0 && (h.equals(domain) || h.endsWith("." + domain)))
        return false;
    }
    return true;
  }

}
