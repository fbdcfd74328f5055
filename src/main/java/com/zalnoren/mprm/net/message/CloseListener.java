package com.zalnoren.mprm.net.message;

/** Hears a connection close; reason is LOCAL, REMOTE or BROKEN. */
public interface CloseListener {
  int LOCAL = 0;
  int REMOTE = 1;
  int BROKEN = 2;

  void connectionClosed(Connection connection, int reason);
}
