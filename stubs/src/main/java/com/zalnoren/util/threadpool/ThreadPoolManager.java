/* Stand-in for the maker's platform thread pool service (not served by any registry). */
package com.zalnoren.util.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs tasks on pooled threads named after the task. */
public class ThreadPoolManager {
  private final ExecutorService pool = Executors.newCachedThreadPool();

  public void execute(final Runnable task, final String name) {
    pool.execute(new Runnable() {
      public void run() {
        Thread.currentThread().setName(name);
        task.run();
      }
    });
  }

  public void close() {
    pool.shutdownNow();
  }
}
