package com.zalnoren.mprm.gateway.agent;

import com.zalnoren.mprm.net.message.Connection;

/**
 * Service that adds its own state to the agent's sync with the backend.
 */
public interface ManagementAgentExtSyncPlugin
{
  /** Called after each sync reply, or at registration when already synced, to send the plugin state. */
  public void syncState(Connection connection);

  /** Called after each executed job to send the state changes buffered during it. */
  public void flushPendingStateChanges();
}
