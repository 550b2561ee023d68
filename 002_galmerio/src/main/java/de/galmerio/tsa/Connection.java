package de.galmerio.tsa;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Opens the HTTP connections of the tsa tools.
 */
public class Connection
{
  private Connection()
  {
  }

  public static URL getURL(String url) throws MalformedURLException
  {
    return new URL(url);
  }

  public static HttpURLConnection getConnection(String url) throws IOException
  {
    return (HttpURLConnection) getURL(url).openConnection();
  }

  /** With HTTP Basic authentication, and output enabled for a request body (POST). */
  public static HttpURLConnection getConnection(String url, String user, String pwd) throws IOException
  {
    HttpURLConnection con = getConnection(url);
    con.setDoOutput(true);
    String credentials = user + ":" + pwd;
    con.setRequestProperty("Authorization",
        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    return con;
  }
}
