/*
 * Valhalla stub server (see README): HTTPS on 127.0.0.1 at an ephemeral port, with the stub
 * certificate (server.p12 in the stub.dir folder). POST /route takes the JSON locations and answers
 * a trip with one leg between each two locations, whose shape (a polyline of precision 6) runs
 * north or south first, then east or west. While busy is set it answers that HTTP status instead;
 * delay holds each answer back that many milliseconds, as a route that takes time to compute.
 */
package app.quadetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ValhallaStub
{
  private final HttpsServer server;
  /// HTTP status answered to every request while nonzero, such as 429 or 503.
  public volatile int busy;
  /// Milliseconds each request waits before its answer.
  public volatile int delay;

  private ValhallaStub(HttpsServer server)
  {
    this.server = server;
  }

  /// The stub certificate (server.p12 in the stub.dir folder), which the run's trust store holds;
  /// the update stub server uses it too.
  static HttpsConfigurator stubCertificate() throws IOException, GeneralSecurityException
  {
    final char[] password = "changeit".toCharArray();
    final var keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(Path.of(System.getProperty("stub.dir"), "server.p12")))
    {
      keys.load(input, password);
    }
    final var managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    final var context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), null, null);
    return new HttpsConfigurator(context);
  }

  public static ValhallaStub start() throws IOException, GeneralSecurityException
  {
    final var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(stubCertificate());
    final var stub = new ValhallaStub(server);
    server.createContext("/route", stub::answer);
    server.start();
    return stub;
  }

  public String endpoint()
  {
    return "https://127.0.0.1:" + server.getAddress().getPort() + "/route";
  }

  public void stop()
  {
    server.stop(0);
  }

  private void answer(HttpExchange exchange) throws IOException
  {
    int code = busy;
    String body = "";
    try
    {
      Thread.sleep(delay);
    }
    catch (InterruptedException stopped)
    {
      Thread.currentThread().interrupt();
    }
    if (code == 0 && !"POST".equals(exchange.getRequestMethod()))
      code = 405;
    else if (code == 0)
      try
      {
        final var locations = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                                                        StandardCharsets.UTF_8))
                                  .getJSONArray("locations");
        if (locations.length() < 2)
          throw new JSONException("Fewer than two locations");
        final var legs = new JSONArray();
        for (int i = 1; i < locations.length(); ++i)
        {
          final long fromLat = Math.round(locations.getJSONObject(i - 1).getDouble("lat") * 1e6);
          final long fromLon = Math.round(locations.getJSONObject(i - 1).getDouble("lon") * 1e6);
          final long toLat = Math.round(locations.getJSONObject(i).getDouble("lat") * 1e6);
          final long toLon = Math.round(locations.getJSONObject(i).getDouble("lon") * 1e6);
          final long[] shape = {fromLat, fromLon, toLat, fromLon, toLat, toLon};
          final var encoded = new StringBuilder();
          for (int k = 0; k < shape.length; ++k)
          {
            long value = shape[k] - (k < 2 ? 0 : shape[k - 2]);
            value = value < 0 ? ~(value << 1) : value << 1;
            for (; value >= 0x20; value >>= 5)
              encoded.append((char) ((0x20 | value & 0x1f) + 63));
            encoded.append((char) (value + 63));
          }
          legs.put(new JSONObject().put("shape", encoded.toString()));
        }
        body = new JSONObject().put("trip", new JSONObject().put("legs", legs).put("status", 0)).toString();
        code = 200;
      }
      catch (JSONException bad)
      {
        code = 400;
        body = "{\"error\":" + JSONObject.quote(bad.getMessage()) + "}";
      }
    final byte[] data = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
    exchange.getResponseBody().write(data);
    exchange.close();
  }
}
