package com.zalnoren.mprm.gateway.agent;

/**
 * Service called periodically by the watchdog thread.
 */
public interface WatchdogListener
{
  /** Checks and repairs the listener's state. */
  public void checkStatus();
}
