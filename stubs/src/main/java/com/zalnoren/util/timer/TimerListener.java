/* Stand-in for the maker's platform timer library (not served by any registry). */
package com.zalnoren.util.timer;

public interface TimerListener {
  void timer(int event);
}
