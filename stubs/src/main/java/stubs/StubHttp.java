/*
 * Part of the HTTP server stand-ins in stubs/ (the NLS supplier and the SIS server): the
 * reading of HTTP Basic credentials and the plain-text reply that both of them use.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class StubHttp {

  private StubHttp() {
  }

  /** Returns "user:password" of an HTTP Basic Authorization header, or null. */
  public static String decodeBasic(String header) {
    if (header == null || !header.startsWith("Basic ")) {
      return null;
    }
    try {
      return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** Sends text in the platform charset, which the callers of both servers read it with. */
  public static void reply(HttpExchange ex, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(Charset.defaultCharset());
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=" + Charset.defaultCharset().name());
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
