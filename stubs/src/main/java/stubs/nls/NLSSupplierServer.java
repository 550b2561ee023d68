/*
 * Stand-in for the remote NLS supplier: a database procedure behind an HTTP gateway that
 * de.galmerio.nls.NLSController reaches through setRemoteSupplier. That server can't be had here;
 * this small HTTP server on loopback answers the same requests from a folder of bundle files.
 */
package stubs.nls;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import stubs.StubHttp;

/**
 * Serves the texts of one properties file per language (<code>&lt;folder&gt;/&lt;lang&gt;.properties</code>,
 * UTF-8, e.g. <code>de.properties</code>) on any path of 127.0.0.1:&lt;port&gt;.<br>
 * A POST body <code>plang=&lt;lang&gt;&amp;pgkey=&lt;group&gt;&amp;pgkey=...</code> is answered with a first
 * line <code>1</code> and then, for each key whose group (the part before its last '.') was
 * requested, a key line and a value line; line breaks in values are written as <code>\n</code>,
 * as the database stores them. Any other request gets an error text. Started with a user and a
 * password, a request whose Authorization header is not HTTP Basic of those two gets HTTP 401.<br>
 * The reply uses the platform charset, which NLSController reads it with.
 */
public class NLSSupplierServer {

  /**
   * Starts the server on 127.0.0.1.
   *
   * @param port int - the port, 0 for a free one
   * @param folder File - the folder of the bundle files
   * @param user String - the user, or null for no authorization check
   * @param pwd String - the password of user
   * @return HttpServer - the running server (getAddress().getPort() gives the port)
   */
  public static HttpServer start(int port, File folder, String user, String pwd) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    String auth = user == null ? null : user + ":" + pwd;
    server.createContext("/", ex -> {
      try {
        answer(ex, folder, auth);
      } catch (Exception e) {
        StubHttp.reply(ex, 500, "Error: " + e);
      }
    });
    server.start();
    return server;
  }

  private static void answer(HttpExchange ex, File folder, String auth) throws Exception {
    if (auth != null && !auth.equals(StubHttp.decodeBasic(ex.getRequestHeaders().getFirst("Authorization")))) {
      ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"nls\"");
      StubHttp.reply(ex, 401, "Error: authorization required");
      return;
    }
    if (!"POST".equals(ex.getRequestMethod())) {
      StubHttp.reply(ex, 405, "Error: POST plang=<lang>&pgkey=<group>... expected");
      return;
    }
    String lang = null;
    Set groups = new HashSet();
    String body = new String(ex.getRequestBody().readAllBytes(), Charset.defaultCharset());
    String[] params = body.trim().split("&");
    for (int i = 0; i < params.length; i++) {
      int eq = params[i].indexOf('=');
      String name = eq < 0 ? params[i] : params[i].substring(0, eq);
      String value = eq < 0 ? "" : URLDecoder.decode(params[i].substring(eq + 1), Charset.defaultCharset());
      if (name.equals("plang")) {
        lang = value;
      } else if (name.equals("pgkey") && value.length() > 0) {
        groups.add(value);
      }
    }
    File file = new File(folder, lang + ".properties");
    if (lang == null || !lang.matches("[A-Za-z_]+") || !file.isFile()) {
      StubHttp.reply(ex, 200, "Error: no texts for language " + lang);
      return;
    }
    Properties texts = new Properties();
    try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
      texts.load(in);
    }
    StringBuilder sb = new StringBuilder("1\n");
    for (Object k : new TreeSet(texts.keySet())) {
      String key = k.toString();
      if (key.lastIndexOf('.') > 0 && groups.contains(key.substring(0, key.lastIndexOf('.')))) {
        String value = texts.getProperty(key).replace("\r\n", "\n").replace("\n", "\\n");
        sb.append(key).append('\n').append(value).append('\n');
      }
    }
    StubHttp.reply(ex, 200, sb.toString());
  }

  /** Usage: NLSSupplierServer &lt;port&gt; &lt;bundle folder&gt; [&lt;user&gt; &lt;password&gt;] */
  public static void main(String[] args) throws Exception {
    if (args.length != 2 && args.length != 4) {
      System.out.println("Usage: NLSSupplierServer <port> <bundle folder> [<user> <password>]");
      System.exit(1);
    }
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]),
                              args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
    System.out.println("NLS supplier stand-in on http://127.0.0.1:" + server.getAddress().getPort() +
                       "/ serving " + new File(args[1]).getAbsolutePath());
  }
}
