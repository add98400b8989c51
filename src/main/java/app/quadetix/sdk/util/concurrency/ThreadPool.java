package app.quadetix.sdk.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPool
{
  /// One worker, so storage reads and writes run one at a time in the order they were queued.
  private static final ExecutorService STORAGE = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "Storage");
    thread.setDaemon(true);
    return thread;
  });

  private ThreadPool() {}

  public static ExecutorService getStorage()
  {
    return STORAGE;
  }
}
