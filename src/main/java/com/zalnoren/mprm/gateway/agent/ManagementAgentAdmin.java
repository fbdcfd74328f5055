package com.zalnoren.mprm.gateway.agent;

import com.zalnoren.mprm.net.message.Connection;

import java.io.IOException;

/**
 * Administration service of the management agent, registered once provisioning completes. Its
 * "online.status" service property holds the current status.
 */
public interface ManagementAgentAdmin
{
  String STATUS_DISCONNECTED = "status.disconnected";
  String STATUS_CONNECTING = "status.connecting";
  String STATUS_CONNECTED = "status.connected";
  /** Service property carrying the current status. */
  String ONLINE_STATUS = "online.status";

  /** Starts an explicit connect that also syncs the device state. */
  public void connect();

  /** Starts an explicit connect; with false the next sync sends no device state. */
  public void connect(boolean syncDeviceState);

  public Connection connectSync() throws IOException;

  /** Waits until the connect attempt ends; throws with the status message when it failed. */
  public Connection connectSync(boolean syncDeviceState) throws IOException;

  public void disconnect();

  /** Disconnects and starts a new automatic connect. */
  public void reset();

  /** One of the STATUS_ constants. */
  public String getCurrentOnlineStatus();

  public String getConnectionMessage();

  /** The current backend connection, or null. */
  public Connection getConnection();
}
