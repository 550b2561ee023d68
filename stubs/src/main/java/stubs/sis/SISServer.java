/*
 * Stand-in for the SIS server: the service list of the partners that de.galmerio.tsa.SISCrawler
 * posts to. That server can't be had here; this small HTTP server on loopback answers the same
 * requests from a plain services file.
 */
package stubs.sis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.StubHttp;

/**
 * Serves the services of a file on 127.0.0.1:&lt;port&gt; (any path). The file holds one service a
 * line, fields separated by <code>;</code>: <code>partner;service id;date;URL;content type</code>
 * (a <code>;</code> inside the URL is kept); empty lines and lines starting with <code>#</code> are
 * skipped. It is read again for each request.<br>
 * A POST with the HTTP Basic Authorization of the user and password given at the start and the
 * body <code>partnerId=&lt;id&gt;</code> is answered with a first line <code>oks</code> and then, for
 * each service of that partner in file order, four lines: <code>srv:&lt;service id&gt;</code>, the
 * date, the URL and the content type. Other credentials get the first line <code>err</code> and
 * one error line; a request that is not a POST gets HTTP 405. The reply uses the platform charset,
 * which SISCrawler reads it with.
 */
public class SISServer {

  /**
   * Starts the server on 127.0.0.1.
   *
   * @param port int - the port, 0 for a free one
   * @param services File - the services file
   * @param user String - the SIS user
   * @param pwd String - the password of user
   * @return HttpServer - the running server (getAddress().getPort() gives the port)
   */
  public static HttpServer start(int port, File services, String user, String pwd) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    String auth = user + ":" + pwd;
    server.createContext("/", ex -> {
      try {
        answer(ex, services, auth);
      } catch (Exception e) {
        StubHttp.reply(ex, 500, "err\n" + e + "\n");
      }
    });
    server.start();
    return server;
  }

  private static void answer(HttpExchange ex, File services, String auth) throws Exception {
    if (!"POST".equals(ex.getRequestMethod())) {
      StubHttp.reply(ex, 405, "err\nPOST partnerId=<id> expected\n");
      return;
    }
    if (!auth.equals(StubHttp.decodeBasic(ex.getRequestHeaders().getFirst("Authorization")))) {
      StubHttp.reply(ex, 200, "err\nInvalid SIS user or password, access denied\n");
      return;
    }
    String partner = null;
    String body = new String(ex.getRequestBody().readAllBytes(), Charset.defaultCharset());
    for (String param : body.trim().split("&")) {
      if (param.startsWith("partnerId=")) {
        partner = URLDecoder.decode(param.substring("partnerId=".length()), Charset.defaultCharset());
      }
    }
    if (partner == null) {
      StubHttp.reply(ex, 200, "err\nNo partnerId given\n");
      return;
    }
    StringBuilder sb = new StringBuilder("oks\n");
    List<String> lines = Files.readAllLines(services.toPath(), StandardCharsets.UTF_8);
    for (String line : lines) {
      String[] f = line.split(";", -1);
      if (line.trim().isEmpty() || line.startsWith("#") || f.length < 5 || !f[0].trim().equals(partner.trim())) {
        continue;
      }
      String url = String.join(";", java.util.Arrays.copyOfRange(f, 3, f.length - 1));
      sb.append("srv:").append(f[1]).append('\n').append(f[2]).append('\n')
        .append(url).append('\n').append(f[f.length - 1]).append('\n');
    }
    StubHttp.reply(ex, 200, sb.toString());
  }

  /** Usage: SISServer &lt;port&gt; &lt;services file&gt; &lt;user&gt; &lt;password&gt; */
  public static void main(String[] args) throws Exception {
    if (args.length != 4) {
      System.out.println("Usage: SISServer <port> <services file> <user> <password>");
      System.exit(1);
    }
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
    System.out.println("SIS server stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                       + "/sis serving " + new File(args[1]).getAbsolutePath());
  }
}
