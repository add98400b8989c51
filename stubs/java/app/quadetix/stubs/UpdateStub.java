/*
 * Update stub server (see README): HTTPS on 127.0.0.1:443, the address the run's hosts file gives
 * cdn.vendor.example, with the certificate server.p12 under stub.dir. It serves the catalogue
 * /api/v1/<app id>.json and the files under /apps/ from a folder (setup.py writes stub.dir/update).
 */
package app.quadetix.stubs;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpdateStub {
  private static HttpsServer server;

  public static synchronized void start(File folder) throws Exception {
    stop();
    Path root = folder.toPath().toAbsolutePath().normalize();
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(ValhallaStub.stubCertificate());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      Path file = root.resolve(path.substring(1)).normalize();
      boolean served = "GET".equals(exchange.getRequestMethod()) && file.startsWith(root)
          && (path.startsWith("/api/v1/") || path.startsWith("/apps/")) && Files.isRegularFile(file);
      if (!served) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json")
            ? "application/json" : "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream output = exchange.getResponseBody()) {
          Files.copy(file, output);
        }
      }
      exchange.close();
    });
    server.start();
  }

  public static synchronized void stop() {
    if (server != null) {
      server.stop(0);
      server = null;
    }
  }
}
