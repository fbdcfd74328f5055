/* Stand-in for the maker's platform timer service (not served by any registry). */
package com.zalnoren.util.timer;

/** Calls a listener back once, after a delay, on a daemon thread. */
public class Timer {
  private final java.util.Timer timer = new java.util.Timer("timer", true);

  public void notifyAfter(TimerListener listener, int seconds, int event) {
    schedule(listener, seconds * 1000L, event);
  }

  public void addNotifyListener(TimerListener listener, int priority, int type, long millis, int event) {
    schedule(listener, millis, event);
  }

  private void schedule(final TimerListener listener, long millis, final int event) {
    timer.schedule(new java.util.TimerTask() {
      public void run() {
        listener.timer(event);
      }
    }, millis);
  }

  public void close() {
    timer.cancel();
  }
}
