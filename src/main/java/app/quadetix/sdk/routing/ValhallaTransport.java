/*
 * Sends a routing request as an HTTPS POST on a small background pool and exposes it as a Request
 * that callers poll. start submits run to the NETWORK pool, and run records its outcome once
 * through finish. The caller repeats await until the status is nonzero, then reads getBody. Status
 * 1 means a body arrived, 2 cancelled, 3 timed out, 4 server busy and 5 any other failure. cancel
 * can race with run, so run rechecks the volatile flag between steps, and finish keeps only the
 * first outcome.
 */
package app.quadetix.sdk.routing;

import androidx.annotation.Keep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/// HTTPS transport for optional Valhalla routing.
@Keep
public final class ValhallaTransport
{
  private static final String THREAD_NAME = "Valhalla HTTP";
  private static final ThreadPoolExecutor NETWORK = pool(THREAD_NAME);
  private static final ThreadPoolExecutor DISCONNECT = pool("Valhalla cancel");

  private static ThreadPoolExecutor pool(final String name)
  {
    // Each pool has two threads and a queue of two, so AbortPolicy rejects a fifth concurrent
    // task, which start turns into status 5. Daemon threads keep the pools from holding the
    // process open.
    return new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2), runnable -> {
      final var thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    }, new ThreadPoolExecutor.AbortPolicy());
  }

  public interface ConnectionFactory
  {
    HttpURLConnection open(URI uri) throws IOException;
  }

  @Keep
  public static final class Request
  {
    private int status;
    private String body = "";
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private volatile Future<?> task;

    /**
     * Only the first call takes effect, so a late network result cannot overwrite a cancel or a
     * timeout.
     */
    private synchronized void finish(int status, String body)
    {
      if (this.status != 0)
        return;
      this.body = body;
      this.status = status;
      notifyAll();
    }

    public synchronized int await(int milliseconds)
    {
      if (status == 0)
        try
        {
          // Waits between 1 ms and 50 ms; for example, await(5000) returns 0 after about 50 ms if
          // nothing has finished, so callers must loop.
          wait(Math.max(1, Math.min(50, milliseconds)));
        }
        catch (InterruptedException unused)
        {
          Thread.currentThread().interrupt();
        }
      return status;
    }

    public synchronized String getBody()
    {
      return body;
    }

    public void cancel()
    {
      cancelled = true;
      // Finishing here first means await returns 2 at once, even while the worker thread is still
      // unwinding.
      finish(2, "");
      final Future<?> task = this.task;
      if (task != null)
        task.cancel(true);
      final var active = this.connection;
      if (active != null)
      {
        try
        {
          // Disconnect on a separate pool so the caller does not block.
          DISCONNECT.execute(active::disconnect);
        }
        catch (RuntimeException unused)
        {
          // The pool rejected the task; the request is already finished.
        }
      }
      // If the cancelled task had not started yet, this removes it from the queue and frees a
      // slot.
      NETWORK.purge();
    }

    private void run(String endpoint, String body, ConnectionFactory factory)
    {
      HttpURLConnection active = null;
      try
      {
        URI uri = new URI(endpoint);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
            || uri.getRawQuery() != null || uri.getRawFragment() != null || body.length() > 256_000)
          throw new IllegalArgumentException("Invalid routing request");
        if (cancelled)
          return;
        // The 15-second deadline starts before the connection opens, so it bounds connecting,
        // sending and reading together.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        active = factory.open(uri);
        connection = active;
        if (cancelled)
          return;
        active.setInstanceFollowRedirects(false);
        active.setUseCaches(false);
        active.setConnectTimeout(5000);
        // A read may wait as long as the time left before the deadline, so a route that the server
        // takes a while to compute still arrives; the loop below checks the deadline between reads.
        active.setReadTimeout((int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())));
        active.setRequestMethod("POST");
        active.setRequestProperty("Content-Type", "application/json");
        active.setRequestProperty("Accept", "application/json");
        active.setRequestProperty("X-Client-Id", "YOUR_CLIENT_ID");
        active.setRequestProperty("Cache-Control", "no-store");
        active.setRequestProperty("Cookie", "");

        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        active.setDoOutput(true);
        // Fixed-length mode sends the exact UTF-8 byte count, while the 256 000 bound above counts
        // characters, not bytes.
        active.setFixedLengthStreamingMode(data.length);
        try (OutputStream output = active.getOutputStream())
        {
          if (!cancelled)
            output.write(data);
        }
        if (cancelled)
          return;
        int code = active.getResponseCode();
        if (code == 429 || code == HttpURLConnection.HTTP_UNAVAILABLE)
        {
          finish(4, "");
          return;
        }
        // A declared length over 16 MB is rejected before reading; an unknown length of -1 passes
        // here and is capped inside the loop.
        if (code != HttpURLConnection.HTTP_OK || active.getContentLength() > 16_000_000)
        {
          finish(5, "");
          return;
        }
        try (InputStream input = active.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream())
        {
          byte[] buffer = new byte[16 * 1024];
          int read;
          // The read timeout covers each read. This second bound
          // caps the complete response while preserving immediate cancel().
          while (!cancelled)
          {
            if (System.nanoTime() >= deadline)
            {
              finish(3, "");
              return;
            }
            if ((read = input.read(buffer)) < 0)
              break;
            if (output.size() + read > 16_000_000)
            {
              finish(5, "");
              return;
            }
            output.write(buffer, 0, read);
          }
          if (!cancelled)
            finish(1, output.toString(StandardCharsets.UTF_8.name()));
        }
      }
      catch (SocketTimeoutException unused)
      {
        // Connect and read timeouts give status 3, the same result as passing the deadline.
        finish(3, "");
      }
      catch (Exception unused)
      {
        finish(5, "");
      }
      finally
      {
        if (active != null)
          active.disconnect();
        // Cleared so that a later cancel does not schedule a disconnect for a connection that is
        // already closed.
        connection = null;
      }
    }
  }

  public static Request start(String endpoint, String body)
  {
    return start(endpoint, body, uri -> (HttpURLConnection) uri.toURL().openConnection());
  }

  public static Request start(String endpoint, String body, ConnectionFactory factory)
  {
    final var request = new Request();
    try
    {
      // task is assigned after submission, so a cancel that comes earlier only sets the flag,
      // which run checks before doing any work.
      request.task = NETWORK.submit(() -> request.run(endpoint, body, factory));
    }
    catch (RuntimeException unused)
    {
      request.finish(5, "");
    }
    return request;
  }
}
