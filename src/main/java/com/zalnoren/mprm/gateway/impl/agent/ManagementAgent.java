package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.data.gwprot.BundleSyncInfo;
import com.zalnoren.mprm.data.gwprot.ChangeStatePDU;
import com.zalnoren.mprm.data.gwprot.CommandPDU;
import com.zalnoren.mprm.data.gwprot.ConfigSyncInfo;
import com.zalnoren.mprm.data.gwprot.FrameworkBundleInfo;
import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.data.gwprot.LoginPDU;
import com.zalnoren.mprm.data.gwprot.LoginReplyPDU;
import com.zalnoren.mprm.data.gwprot.MgmtJobPDU;
import com.zalnoren.mprm.data.gwprot.PermissionsPDU;
import com.zalnoren.mprm.data.gwprot.ServicesInfo;
import com.zalnoren.mprm.data.gwprot.SyncPDU;
import com.zalnoren.mprm.data.gwprot.SyncReplyPDU;
import com.zalnoren.mprm.data.gwprot.SyncRequestPDU;
import com.zalnoren.mprm.data.gwprot.SysPropPDU;
import com.zalnoren.mprm.debug.Log;
import com.zalnoren.mprm.gateway.agent.ManagementAgentAdmin;
import com.zalnoren.mprm.gateway.agent.ManagementAgentExtSyncPlugin;
import com.zalnoren.mprm.gateway.agent.WatchdogListener;
import com.zalnoren.mprm.gateway.authentication.PRMAuthentication;
import com.zalnoren.mprm.gateway.commands.CommandInterpreter;
import com.zalnoren.mprm.gateway.download.mPRMDownloadAgent;
import com.zalnoren.mprm.gateway.impl.agent.ee.ManifestClause;
import com.zalnoren.mprm.gateway.impl.agent.ee.ProvideCapability;
import com.zalnoren.mprm.gateway.impl.agent.urlhandler.ConnectionSetter;
import com.zalnoren.mprm.gateway.impl.agent.urlhandler.mbslegacy.PrmURLStreamHandler;
import com.zalnoren.mprm.gateway.impl.agent.urlhandler.mbslegacy.URLHandlerWrapper;
import com.zalnoren.mprm.gateway.platform.CapabilityProvider;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.net.message.TransportUnavailableException;
import com.zalnoren.mprm.util.checksum.DictionaryHash;
import com.zalnoren.mprm.util.commands.SerializedCommand;
import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.io.ConnectionFactory;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Besides being the bundle activator, the instance listens for service events, framework events,
 * timer events and connection closes. Once provisioning completes it is itself published as the
 * admin and watchdog-listener service.
 */
public abstract class ManagementAgent
  implements BundleActivator, ServiceListener, MessageHandler, CloseListener, TimerListener, FrameworkListener, WatchdogListener, ManagementAgentAdmin  
{
  /**
   * Prefix put in front of every log line by the debug and error helpers.
   */
  public static final String AGENT_CATEGORY = "[GM.AGENT] ";

  /**
   * Read through Boolean.getBoolean at each use, so setting this property at runtime affects the
   * next job, install, redirect or login reply without a restart.
   */
  private static final String AGENT_READ_ONLY_MODE = "prm.agent.readonly";
  /**
   * Text of the IOException thrown for rejected operations; it ends up in the job response or
   * abort message.
   */
  private static final String AGENT_READ_ONLY_ERROR_MESSAGE = "Agent is running in a READ-ONLY mode!";

  /**
   * When this property is true, isSyncOn reports every flag as off, so sync PDUs carry only the
   * start levels.
   */
  private static final String AGENT_MINIMAL_MODE = "prm.agent.minimal";
  
  /** Message Service */
  protected CommunicationService communication;
  
  /** Connection to mPRM backend */
  protected Connection connection;
  
  /** The last connection that disconnect closed; its close was handled there, so its event is ignored. */
  private Connection disconnectedConnection;
  
  /** Keeps information for device's state.*/
  protected StateChangeManager stateManager;
  
  /** Agent configurations */
  protected MAConfiguration maConfiguration;
  
  /**
   * This bundle's BundleContext
   */
  protected BundleContext bc;

  /**Service registration of the backend connection*/
  private ServiceRegistration connectionReg; 

  /**Agent administration service registration*/
  protected ServiceRegistration adminRegistration;
  
  /** Timer Service */
  protected Timer timer;
  
  /** Backend authentication service */
  protected PRMAuthentication prmAuth;
  
  /**Handler for "mprm:" URLs.*/
  protected ConnectionSetter urlHandlerSetter;   

  /**
   * Set by setDownloadAgent, which falls back to a DefaultDownloadAgent when no service is
   * available, so it is non-null from start() on.
   */
  protected mPRMDownloadAgent downloadAgent;
  
  /** Update processor */
  protected UpdateManagerExt updateManager;
  
  /**
   * Created only when the system property enable.basic.auth is true; stop() unregisters it and
   * drops the reference.
   */
  protected BasicAuthenticationDataProvider authProvider;
  
  /**
   * When true, failed connect attempts and closes not started locally schedule timer event 20
   * after reconnectInterval.
   */
  protected boolean reconnect = new Boolean(System.getProperty("gw.net.reconnect.continuous", "true")).booleanValue();
  /**
   * When false, every non-explicit doConnect returns at once and checkStatus does nothing.
   */
  protected boolean autoConnect = new Boolean(System.getProperty("gw.net.auto.connect", "true")).booleanValue();
  /**
   * Passed as the explicit flag when timer event 20 fires, so with this true a scheduled retry
   * proceeds even when autoConnect is false.
   */
  protected boolean autoReconnect = new Boolean(System.getProperty("gw.net.auto.reconnect", "true")).booleanValue();
  /**
   * Delay handed to timer.notifyAfter for retry event 20; 60 unless the gw.net.reconnect.interval
   * integer property is set.
   */
  protected int reconnectInterval = Integer.getInteger("gw.net.reconnect.interval", 60).intValue();
  /**
   * Enables the ping branch of checkStatus for connections that are still open.
   */
  private final boolean watchdogPing = Boolean.getBoolean("gw.net.watchdog.ping");
  
  // Ping timeout
  protected static final long PING_TIMEOUT = Integer.getInteger("gw.net.watchdog.ping.timeout", 10*60*1000).intValue();
  // PING answer timeout
  protected static final long PING_INTERVAL = Integer.getInteger("gw.net.watchdog.ping.interval", 90*1000).intValue();
  // Login attempt timeout
  protected static final long LOGIN_TIMEOUT = Integer.getInteger("gw.net.watchdog.login.timeout", 60*60*1000).intValue();
  // Connection attempt timeout
  protected static final long CONNECTION_TIMEOUT = Integer.getInteger("gw.net.watchdog.connect.timeout", 3*60*1000).intValue();
  // Closed connection attempt timeout
  protected static final long CLOSED_CONNECTION_TIMEOUT = Integer.getInteger("gw.net.watchdog.closed.timeout", 3*60*1000).intValue();
  
  /**
   * Reset to false before each connect attempt and set to true once a login reply is accepted.
   * While it is false, a failed primary connect or a broken connection falls through to the
   * redundant URL list.
   */
  protected boolean lastConnected;

  // last connection attempt and last successful ping
  private volatile long lastConnectionAttempt;
  /**
   * Refreshed on each accepted login reply and after each watchdog ping. checkStatus pings again
   * only when more than PING_TIMEOUT ms have passed since this time.
   */
  private volatile long lastPingTime = 0;
    
  /**
   * Sync flag set received in a sync request or carried by a SYNC job command; isSyncOn tests it.
   */
  protected int syncOptions;
  /**
   * A value of -1 means nothing is saved. A SYNC job command stores the previous options here so
   * that processSyncReply can put them back after that one-off sync.
   */
  protected int oldSyncOptions = -1;
  
  /**
   * Set by connect(false) so the next sync sends no state; every non-explicit doConnect clears it
   * again.
   */
  protected boolean syncDisabled;
  
  /**
   * Maps bundle location to the ranking sent by the backend; recreated for each connect attempt.
   * Install and update commands fill it, and makeFrameworkBundleInfo removes each entry as it
   * reports it.
   */
  protected Hashtable rankings;
 
  /**
   * Holds one of the strings status.disconnected, status.connecting or status.connected. It is
   * normally written through setConnectionStatus, but start() and one retry path in
   * connectionClosed assign it directly, without notifying anyone.
   */
  protected String connectionStatus;
  protected String connectionMessage;
  
  /**
   * Set when a connect request arrives while an attempt is still in progress. connectionClosed
   * then replays that request, and loginFinished clears it.
   */
  protected boolean connectRetried; 
  
  private LogService logService;
  
  /**
   * Created together with the admin registration and disposed first in stop().
   */
  private Watchdog watchdog;

  /**
   * Supplies the pool on which closeConnection runs close tasks; when no pool is tracked, a plain
   * thread is used.
   */
  private ServiceTracker threadPoolTracker;
  // The false flag will indicate that the agent plugins are not synced with the backend
  private boolean pluginsSynced = false;  
  /**
   * Guarded by this object's monitor. Callers copy it under the lock and call plugins outside the
   * lock, so a plugin can register or unregister during a callback.
   */
  private List/*<ManagementAgentExtSyncPlugin>*/ syncPlugins;
  /*
   * (non-Javadoc)
   * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
   */
  public synchronized void start(BundleContext bc)
  {
    // The context must be stored before anything below, because the service lookups and the
    // helpers all read this field.
    this.bc = bc;
    
    if (Boolean.getBoolean("enable.basic.auth"))
    {
      this.authProvider = new BasicAuthenticationDataProvider(this);  
    }
    
    // Assigned directly because no admin registration exists yet that would need the status
    // property updated.
    connectionStatus = "status.disconnected"; 
    
    syncPlugins = new ArrayList(5);
    
    // The listener is added before the plugin and service lookups below. A service registered in
    // between therefore still reaches serviceChanged, and the contains checks here and in
    // syncPluginRegistered stop a plugin from being added twice.
    bc.addServiceListener(this);
    
    try 
    {
      // Re-entering the monitor already held by the synchronized start() cannot block; it marks
      // the same lock that guards syncPlugins elsewhere.
      synchronized (this) {
        ServiceReference[] refs = bc.getServiceReferences(ManagementAgentExtSyncPlugin.class.getName(), null);
        if (refs != null) {
          for (int i = 0; i < refs.length; i++) {
            ManagementAgentExtSyncPlugin plugin = 
              (ManagementAgentExtSyncPlugin)bc.getService(refs[i]);
            if (plugin != null && !syncPlugins.contains(plugin)) { 
              syncPlugins.add(plugin); 
            }
          }
        }
      }
    } catch (Exception e) {
      error(AGENT_CATEGORY, e);
    }
    
    
    // setTimer stores null when no Timer service exists; every retry path checks timer before
    // using it.
    ServiceReference timerRef = bc.getServiceReference(Timer.class.getName());
    setTimer(timerRef);
    
    ServiceReference authRef = bc.getServiceReference(PRMAuthentication.class.getName());
    if(authRef != null)
    {
      prmAuth = (PRMAuthentication) bc.getService(authRef);
    }
    ServiceReference logRef = bc.getServiceReference(LogService.class.getName());
    if (logRef != null)
    {
      logService = (LogService)bc.getService(logRef);
    }
    
    // This must run before setDownloadAgent, because that method passes the agent to
    // urlHandlerSetter, which only exists after this call.
    registerPrmURLHandler();
    
    setDownloadAgent(bc.getServiceReference(mPRMDownloadAgent.class.getName()));
    
    try
    {
      // The update manager class is loaded by name and built reflectively with this agent as its
      // constructor argument. Any failure is logged and leaves updateManager null, which
      // processJob and the JOB_RESPONSE branch check before use.
      updateManager = (UpdateManagerExt)Class.forName("com.zalnoren.mprm.gateway.impl.agent.UpdateManagerImpl")
      .getConstructor(new Class[]{ManagementAgent.class}).newInstance(new Object[]{this});
    } catch (Throwable t)
    {
      error(AGENT_CATEGORY, t);
    }
    
    // Configuration is created only after the timer, authentication, URL handler and download
    // agent are in place, since a connect it starts reads all of them.
    maConfiguration = new MAConfiguration(this, bc);
    maConfiguration.start();
    
    // Opened last; closeConnection reads this tracker, so it must exist before any connection is
    // closed.
    threadPoolTracker = new ServiceTracker(bc, ThreadPoolManager.class.getName(), null);
    threadPoolTracker.open();
  }

  public synchronized void stop(BundleContext bc)
  {
    // The watchdog is disposed first so that it cannot trigger a reconnect while the agent is
    // shutting down.
    if(this.watchdog != null)
    {
      this.watchdog.dispose();
      this.watchdog = null;
    }
    
    unregisterPrmURLHandler();
    
    try
    {
      // adminRegistration is null when provisioning never completed; the resulting exception, or
      // one from an already unregistered service, is swallowed.
      adminRegistration.unregister();
    } catch(Exception e){}
    adminRegistration = null;
    
    // Sets the status to disconnected and hands the connection close to a background task, which
    // also unregisters the connection service.
    disconnect();
    bc.removeServiceListener(this);
    // The framework listener is added only by processSyncRequest; removing a listener that was
    // never added has no effect in OSGi.
    bc.removeFrameworkListener(this);
    try
    {
      // Any exception from closing the configuration is ignored so that the steps below still run.
      maConfiguration.close();
    } catch(Exception e){}
    maConfiguration = null;
    
    if(updateManager != null)
    {
      // updateManager stays null when its reflective construction in start() failed.
      updateManager.close();
    }
    
    if (threadPoolTracker != null) {
      threadPoolTracker.close();
      threadPoolTracker = null;
    }
    
    if(this.authProvider != null)
    {
      this.authProvider.unregister();
      this.authProvider = null;
    }
  }
  
  // The state of the mPRM configuration properties is changed to "Provisioned"
  protected void provisioningServiceRegistered()
  {
    // Only the first call registers the admin service and creates the watchdog; later calls only
    // start another background connect.
    if (adminRegistration == null)
    {
      Hashtable props = new Hashtable(2);
			// The initial status is published as a service property, and setConnectionStatus keeps
			// it current afterwards.
			props.put("online.status", getCurrentOnlineStatus());
      adminRegistration = bc.registerService(
        new String[] {ManagementAgentAdmin.class.getName(), WatchdogListener.class.getName()}, this, props);
      watchdog = new Watchdog(bc);
    }
    // A connect attempt is started even when the registration already existed.
    connectInBackground();
  }

  /**
   * Connects to the Gateway Manager
   * @see ManagementAgentAdmin#connect()
   */
  public void connect()
  {
    // An explicit connect that also re-enables device state sync.
    connect(true);
  } 
  
  public void connect(boolean syncDeviceState) {
    // This flag must be set before doConnect runs, because the sync info sent during the new login
    // reads it through isSyncOn.
    syncDisabled = !syncDeviceState;
    doConnect(true);
  }
  
  public synchronized Connection connectSync() throws java.io.IOException{
    return connectSync(true);
  }  
  
  /**
   * doConnect only sends the login, so this method then waits on the monitor until another
   * thread's setConnectionStatus moves the status away from connecting. wait() releases the lock
   * so that the login handlers can run. A final disconnected status becomes an IOException
   * carrying the last status message, and interrupts are ignored.
   */
  public synchronized Connection connectSync(boolean syncDeviceState) throws java.io.IOException
  {
    connect(syncDeviceState);
    while ("status.connecting".equals(getCurrentOnlineStatus())) 
    {
      try 
      {
        this.wait();
      } 
      catch (InterruptedException iex) 
      {
        // Proceed...
      }
    }
    if ("status.disconnected".equals(getCurrentOnlineStatus())) 
    {
      throw new IOException(connectionMessage);
    }
    return connection;
  }
  
  /**
   * Each call starts a new thread that calls doConnect(false), so these attempts respect
   * autoConnect and re-enable sync.
   */
  private void connectInBackground()
  {
    // create separate Thread for the connection operation
    new Thread(new Runnable()
    {
      public void run()
      {
        doConnect(false);
      }
    }, "mPRM Agent Connection"
    ).start();
  }

  /**
   * Holds the monitor for the whole attempt. An attempt that succeeds ends with the status still
   * connecting; processLoginReply and loginFinished later move it to connected.
   */
  public synchronized void doConnect(boolean explicit) {
    // Automatic attempts are dropped when autoConnect is off; explicit ones from connect(),
    // redirects and the watchdog always proceed.
    if (!explicit && !autoConnect) {
      return;
    }
    if (!explicit) {
      syncDisabled = false;
    }
    
    String currentStatus = getCurrentOnlineStatus();
    if ("status.connecting".equals(currentStatus)) {
      // While an attempt is in progress, a new request is only remembered for connectionClosed to
      // replay. For example, with the default CONNECTION_TIMEOUT of 180000 ms, a request 60 s
      // after the last attempt returns here, while one 200 s later logs a timeout and starts over.
      if (connection != null || System.currentTimeMillis() - lastConnectionAttempt < CONNECTION_TIMEOUT) { // connecting
        connectRetried = true;
        return;
      } // else in timeouted connecting attempt
      error(AGENT_CATEGORY, "Previous connection attempt timed out..... ");
    } else if ("status.connected".equals(currentStatus) && 
        connection != null && !connection.isClosed()) { 
      // Already connected on an open connection, so there is nothing to do.
      return; // already connected - this is not closed connect attempt (not timeout)
    }  
    
    // reset synced flag for plugins
    pluginsSynced = false;
    setConnectionStatus("status.connecting", "Connecting to backend.");
    
    // Any options saved by an earlier SYNC job command belong to the old session and are dropped.
    this.oldSyncOptions = -1;
    try {
      debug(AGENT_CATEGORY, "Connecting Gateway Manager...");
      String gmUrl = maConfiguration.getManagerUrl();
      // Without a manager URL no attempt is made and no retry is scheduled.
      if (gmUrl != null && gmUrl.length() != 0) {
        // The communication service is bound once; this agent is registered as its control handler
        // at the same time. serviceChanged clears the field when the service leaves, which forces
        // this branch again.
        if (communication == null) 
        {
          ServiceReference ref = bc.getServiceReference(CommunicationService.class.getName());
          // When the service is missing the attempt ends disconnected; the registration event
          // handled in serviceChanged later starts a background connect.
          if (ref == null || (communication = (CommunicationService) this.bc.getService(ref)) == null) {
            // Message Service doesn't exists. End this operations till it is registered
            // When the Message Service is registered, a new connect operation will be issued
            debug(AGENT_CATEGORY, "Waiting for Message Service to register."); 
            setConnectionStatus("status.disconnected", "Message Service is not available."); 
            return;
          }
          communication = (CommunicationService) this.bc.getService(ref);
          communication.registerControlHandler(this);
        }
        
        // Rankings from a previous connection are discarded on every attempt.
        rankings = new Hashtable(11);
        lastConnected = false;
        try {
          // Only opens the connection and sends the login. Success shows up later as a login
          // reply, so the status stays connecting here.
          connect(gmUrl);
        } catch (TransportUnavailableException tue) {
          // Transport Service doesn't exists.
          // When the Transport Service is registered, a new connect operation will be issued          
          // End this operations till it is registered..
          debug(AGENT_CATEGORY, "Waiting for transport service to register.");  
          // serviceChanged reacts to a ConnectionFactory registration with a new connect, and the
          // timer retry below covers a transport that returns later.
          setConnectionStatus("status.disconnected", "Transport Service is not available."); 
          if(reconnect && timer != null) {
            // 20 - connection retry event
            timer.notifyAfter(this, this.reconnectInterval, 20);
          }
        } catch (IOException ioe){
          debug(AGENT_CATEGORY + " Could not open connection to mPRM at " + gmUrl + ": " + ioe.toString(), ioe);
          // Walks the redundant URLs in list order, skipping an entry equal to the primary URL.
          // The first URL that opens without an IOException ends the method with the status still
          // connecting. For a list "a;b;c" with primary b, it tries a, skips b, then tries c.
          if (!lastConnected) {
            String originalGmUrl = gmUrl;
            do {
              String next = getNextUrl();
              if (next == null || "".equals(next)) {
                // getNextUrl also resets its cursor when it returns null, so the next failure
                // starts again from the head of the list.
                break;
              }
              if (next.equals(originalGmUrl)) {
                continue;
              }
              try {
                connect(next);
                return;
              } catch (IOException ioe2){
                debug(AGENT_CATEGORY + " Could not open connection to mPRM at " + originalGmUrl + ": ", ioe2);
              }
            } while(true);
          }
          // No more redundant URLs for connecting. Continue trying to connect to the primary manager
          setConnectionStatus("status.disconnected", "Could not connect to backend: " + ioe.getMessage());
          if(reconnect && timer != null) {
            timer.notifyAfter(this, this.reconnectInterval, 20);
          }
        }
      } else {
        // Only the status message is set; a later provisioning or an explicit connect must retry.
        debug(AGENT_CATEGORY, "Management Agent is not configured. Missing Remote Manager URL.");
        setConnectionStatus("status.disconnected", "Management Agent is not configured. Missing Remote Manager URL");
      }
    } catch (Throwable th) {
      // Only an attempt still marked connecting is downgraded, so a status already set inside the
      // try is kept.
      if ("status.connecting".equals(getCurrentOnlineStatus())) {
  			setConnectionStatus("status.disconnected", "Could not connect to backend: " + th.getMessage());
      }
    }
  }

  public String getCurrentOnlineStatus() 
  {
    return connectionStatus;
  }
  
  public String getConnectionMessage()
  {
    return connectionMessage;
  }
  
  public Connection getConnection()
  {
    return connection;
  }
  
  protected void connect(String url) throws IOException {
    debug(AGENT_CATEGORY, "Connecting Gateway Manager at " + url + " ...");
    
    // Recorded before the connection is opened, so doConnect's CONNECTION_TIMEOUT and the
    // watchdog's closed-connection and login timeouts measure from the start of this attempt, even
    // one that throws.
    lastConnectionAttempt = System.currentTimeMillis();
    Connection conn = communication.openConnection(url);
    
    LoginPDU login = new LoginPDU();

    login.gatewayId = maConfiguration.getGatewayId();
    login.groupPath = maConfiguration.getParentName();
    login.ownerUserName = maConfiguration.getOwner();
    // Credentials are included only when an authentication service is bound; otherwise the login
    // carries null user data.
    login.userData = (prmAuth != null ? prmAuth.getCredentials() : null);
    
    // 1 - login message
    Message message = conn.createMessage(1, false);
    login.write(message.getOutput());
    message.send();

    debug(AGENT_CATEGORY, "Connection (" + connectionHashCode(conn) + ") opened ...");
    
    // If a different connection is already current and open, the new one is closed again without
    // clearing or unregistering the current one.
    if (this.connection != null && conn != this.connection && !this.connection.isClosed()) {
      debug(AGENT_CATEGORY, "Other Connection (" + connectionHashCode(conn) + ") already opened - ID: " + this.connection.getId()
          + ". Connection (" + connectionHashCode(conn) + ") - ID: " + conn.getId() + " will be closed.");
      
      closeConnection(conn, false, false);
    }
  }
  
  /**
   * Runs under the monitor, so no other connect can slip in between the disconnect and the fresh
   * automatic attempt.
   */
  public synchronized void reset() {
    disconnect();
    doConnect(false);
  }
  
  public synchronized void disconnect() {
    setConnectionStatus("status.disconnected", "Disconnected.");
    if (connection != null) {
      // Unregisters the connection service and hands the close to the background task. The close
      // is handled here at once, so a connect right after this neither takes the old connection
      // for an open one nor is set back to disconnected by the late close event.
      closeConnection(connection, false, true);
      disconnectedConnection = connection;
      connectionClosed(connection, CloseListener.LOCAL);
    }
  }
  
  /**
   * Each case decodes its PDU from the message input and writes any reply into responsePacket. An
   * IOException from reading or writing is logged, and the message is dropped with no error reply.
   */
  public void processMessage(Connection connection, Message message, Packet responsePacket) 
  {
    try {
      switch (message.getTypeCode())
      {
        case 2:
          debug(AGENT_CATEGORY, "Processing message: LOGIN_REPLY_PDU");
          LoginReplyPDU pdu = new LoginReplyPDU();
          pdu.read(message.getInput());
          // The connection passed in may not be the current one yet; processLoginReply decides
          // whether to adopt it.
          processLoginReply(pdu, responsePacket, connection);
          break;
        case 3:
          debug(AGENT_CATEGORY, "Processing message: UNREGISTER");
          unregister(responsePacket);
          break;
        case 6:
          debug(AGENT_CATEGORY, "Processing message: GET_SYSTEM_PROPS");
          fillSystemProps(responsePacket);
          break;
        case 10:
          debug(AGENT_CATEGORY, "Processing message: SYNC_REQUEST_PDU");
          // The sync options arrive as a single int right after the type code.
          processSyncRequest(responsePacket, message.getInput().readInt());
          break;
        case 11:
          debug(AGENT_CATEGORY, "Processing message: SYNC_REPLY_PDU");
          SyncReplyPDU pdu2 = new SyncReplyPDU();
          pdu2.read(message.getInput());
          processSyncReply(pdu2, responsePacket);
          break;
        case 12:
          debug(AGENT_CATEGORY, "Processing message: COMMAND_PDU");
          CommandPDU pdu3 = new CommandPDU();
          pdu3.read(message.getInput());
          // A stand-alone install command: passing null for the job response and start list makes
          // errors go back as an abort message and starts happen immediately.
          processInstallBundle(pdu3, responsePacket, null, null);
          break;
        case 13:
          debug(AGENT_CATEGORY, "Processing message: JOB_PDU");
          MgmtJobPDU pdu4 = new MgmtJobPDU();
          pdu4.read(message.getInput());
          processJob(pdu4, responsePacket);
          break;
        case 14:
          debug(AGENT_CATEGORY, "Processing message: JOB_RESPONSE_PDU");
          JobResponsePDU pdu5 = new JobResponsePDU();
          pdu5.read(message.getInput());
          if(updateManager != null)
          {
            // The backend confirms a job response, and the update manager is told which job UID
            // has been processed.
            updateManager.updateProcessed(pdu5.getJobUID());
          }
          break;
        case 25:
          debug(AGENT_CATEGORY, "Processing message: GET_CONFIG_INFO");
          processGetConfigInfo(message, responsePacket);
          break;
        case 24:
          debug(AGENT_CATEGORY, "Processing message: GET_SERVICE_INFO");
          String location = message.getDataAsString();
          processGetService(location, responsePacket);
          break;
        case 21:
          debug(AGENT_CATEGORY, "Processing message: GET_METADATA");
          processGetMetaData(message, responsePacket);
          break;
        case 28:
          debug(AGENT_CATEGORY, "Processing message: REDIRECT");
          processRedirect(message.getDataAsString(), connection);
          break;
        case 30:
          debug(AGENT_CATEGORY, "Processing message: PING_CONNECTION");
          // An empty message with the same code answers the backend's ping.
          responsePacket.beginMessage(30);
          break;
        case 32:
          debug(AGENT_CATEGORY, "Processing message: LOGIN_FINISHED");
          loginFinished(connection, responsePacket);
          break;
        case 33:
          debug(AGENT_CATEGORY, "Processing message: GET_CAPABILITIES");
          fillCapabilities(responsePacket);
          break;
        default:
          // Unknown codes are logged and get no reply.
          error(AGENT_CATEGORY, "Unexpected PDU type: " + message.getTypeCode());
          break;
      }
    } catch(IOException ioe)
    {
      debug(AGENT_CATEGORY, ioe);
    }
  
  }

  /** (non-Javadoc)
  * @see com.zalnoren.util.timer.TimerListener#timer(int)
  */
  public void timer(int event) {
    // Logged for every event, including event 23.
    debug(AGENT_CATEGORY, "Timer event for periodic connect...");
    // 20 - connection retry event
    if (event == 20 && communication != null && 
        (connection == null || connection.isClosed())) {
      doConnect(autoReconnect);
    }
    // 23 - pending synchronization event
    if (event == 23) {
      // State is not sent before the framework reports that it has started; the event is
      // rescheduled after 3 until it has.
      if (isFrameworkStarted()) {
        Packet packet = connection.createPacket();
        // Treated as a non-job sync, so fillSyncInfo also re-registers the connection and options
        // with the state manager.
        fillSyncInfo(packet, false);
        try {
          connection.send(packet);
        } catch (Exception e) {
          debug(AGENT_CATEGORY, e);
        }
      } else {
        // Retry the synchronization later, after the framework has started
        timer.notifyAfter(this, 3, 23);      
      }
    }
  }

  /**
   * Builds one JobResponsePDU for the job and writes it as message 14 at the end, whichever branch
   * ran. Errors are collected into that response instead of aborting the job.
   */
  protected void processJob(MgmtJobPDU pdu, Packet response) 
  {
    int options = pdu.getOptions();

    JobResponsePDU jobResponse = new JobResponsePDU(pdu.getJobUID());
    Vector commandIds = pdu.getCommandIds();
    debug(AGENT_CATEGORY, "commandIds: " + commandIds);
    if (commandIds != null && commandIds.size() > 0) 
    {
      // The command IDs are echoed back so the backend can confirm each command of the job.
      String[] toConfirm = new String[commandIds.size()];
      commandIds.copyInto(toConfirm);
      jobResponse.setCommandIds(toConfirm);
    }
    // 8 - job requires user confirmation
    if ((options & 8) > 0)
    {
      try
      {
        debug(AGENT_CATEGORY, "Job reqires user confirmation");
        // Read-only mode also refuses to store jobs that need confirmation; the exception text
        // becomes the job error.
        if(Boolean.getBoolean(AGENT_READ_ONLY_MODE))
        {
          throw new IOException(AGENT_READ_ONLY_ERROR_MESSAGE);
        }
        if (updateManager == null) {
          throw new Exception("Update manager is unavailable!");
        }
        updateManager.savePendingUpdate(pdu);
        // The job is stored for later confirmation and the response is marked as offline
        // interpretation, so no command runs now.
        jobResponse.setOfflineInterpretation();
      } catch (Exception e)
      {
        debug(AGENT_CATEGORY, e);
        jobResponse.addErrorMessage(e.toString());
      }
    }
    else
    {
      // Bundles whose immediate start failed during install are retried only after every command
      // of this job has run, when later installs from the same job are in place.
      Vector toStart = new Vector();
      // Paired with stateManager.flush in the finally block, which writes the state messages
      // collected during the job into the response.
      stateManager.setRunningJob();
      try {
        Vector commands = pdu.getCommands();
        for (int i = 0; i < commands.size(); i++) {
          CommandPDU command = (CommandPDU) commands.elementAt(i);
          int type = command.getCommand();
          try {
	          // In read-only mode, every command except SYNC (27) fails with the read-only error,
	          // and that error is recorded for the command.
	          if(Boolean.getBoolean(AGENT_READ_ONLY_MODE) && type != 27)
	          {
	            throw new IOException(AGENT_READ_ONLY_ERROR_MESSAGE);
	          }
            switch (type) {
              case 27:
                debug(AGENT_CATEGORY, "Execute command: SYNC");
                // For this command the ranking field carries the sync options. The current options
                // are saved so that processSyncReply can restore them after this single sync.
                oldSyncOptions = syncOptions;
                syncOptions = command.getRanking();
                // fromJob is true, so the state manager is not re-registered with the connection
                // here.
                fillSyncInfo(response, true);
                break;
              case 5:
                debug(AGENT_CATEGORY, "Execute command: INSTALL_BUNDLE");
                processInstallBundle(command, response, jobResponse, toStart);
                break;
              case 16:
                debug(AGENT_CATEGORY, "Execute command: SET_SYSTEM_PROPERTY");
                setSysProperty(command.getPropertyName(), command.getPropertyValue(), response);
                break;
              case 26:
                debug(AGENT_CATEGORY, "Execute command: REM_SYSTEM_PROPERTY");
                removeSysProperty(command.getPropertyName(), response);
                break;
              case 17:
                debug(AGENT_CATEGORY, "Execute command: EXEC_CONSOLE_COMMAND: " + command.getConsoleCommand());
                execConCommand(command.getConsoleCommand(), response, jobResponse);
                break;
              case 14:
                debug(AGENT_CATEGORY, "Execute command: SET_PERMISSION");
                setPermissions(command, response, jobResponse);
                break;
              case 15:
                debug(AGENT_CATEGORY, "Execute command: REMOVE_PERMISSION");
                removePermissions(command, response, jobResponse);
                break;
              case 50:
                debug(AGENT_CATEGORY, "Execute command: REPLACE_PERMISSION");
                replacePermissions(command, response, jobResponse);
                break;
              case 11:
                debug(AGENT_CATEGORY, "Execute command: SET_CONFIGURATION");
                setConfiguration(command, response, jobResponse);
                break;
              case 12:
                debug(AGENT_CATEGORY, "Execute command: REMOVE_CONFIGURATION");
                removeConfiguration(command, response, jobResponse);
                break;
              case 13:
                debug(AGENT_CATEGORY, "Execute command: CREATE_CONFIGURATION");
                createConfiguration(command, response, jobResponse);
                break;
              case 34:
                debug(AGENT_CATEGORY, "Execute command: CUSTOM_COMMAND");
                execCustomCommand(command.getCustomCommand(), response, jobResponse);
                break;
              case 43:
                debug(AGENT_CATEGORY, "Execute command: SET_START_LEVEL");
                setFrameworkStartLevel(command.getStartLevel(), response, jobResponse);
                break;
              case 55:
                debug(AGENT_CATEGORY, "Execute command: REFRESH_PACKAGES");
                refreshPackages();
                break;
              case 44:
                debug(AGENT_CATEGORY, "Execute command: SET_INITIAL_START_LEVEL");
                setInitialStartLevel(command.getStartLevel(), response, jobResponse);
                break;
              default:
                // Start, stop, update, uninstall and bundle start-level commands, plus any unknown
                // codes, go to processBundleCommand.
                processBundleCommand(command, response, jobResponse);
            }
          } catch (Throwable th)
          {
            debug(AGENT_CATEGORY, th);
            jobResponse.addErrorMessage(th.toString());
          }
        } 
        for (int i = 0; i < toStart.size(); i++) 
        {
          try 
          {
            ((Bundle) toStart.elementAt(i)).start();
          } catch (Throwable th) 
          {
            debug(AGENT_CATEGORY, th);
            jobResponse.addErrorMessage(th.toString());
          }
        }
      } finally 
      {
        // The flush and the plugin flush run even when the loop throws, so state collected so far
        // still reaches the backend.
        stateManager.flush(response);
        notifySyncPluginsForOperationEnd();
        debug(AGENT_CATEGORY, "Flushed.......");
      }
    }
    try 
    {
      // Written after the flush, so the job response follows the state-change messages in the
      // packet.
      Message message = response.beginMessage(14);
      jobResponse.write(message.getOutput());
    } catch (IOException ioe) 
    {
      debug(AGENT_CATEGORY, ioe);
    }
  }
  
  /**
   * This method will process the bundle uninstall, start, stop, update and start-level commands 
   * 
   * @param commandPDU
   * @param response
   * @param jobResponse
   */
  private void processBundleCommand(CommandPDU commandPDU, Packet response, JobResponsePDU jobResponse) 
  {
    // Applies one command to each listed location in order. A location the state manager does not
    // know is skipped without an error.
    String[] locations = commandPDU.getLocations();
    int command = commandPDU.getCommand();
    for (int i = 0; i < locations.length; i++) 
    {
      debug(AGENT_CATEGORY, locations[i]);
      BundleItem bundleItem = stateManager.getBundleItem(locations[i]);
      if (bundleItem == null)
      {
    	  continue;
      }
      // Bundles that belong to the agent itself are refused with an error for each such location.
      if (bundleItem.agentBundle)
      {
        jobResponse.addErrorMessage("Management operations are not allowed to mPRM Agent bundles.");
        continue;
      }
      
      Bundle bundle = bundleItem.bundle;
      debug(AGENT_CATEGORY, bundle == null ? "null" : bundle.toString());
      try 
      {
        switch (command) 
        {
          case 8:
            debug(AGENT_CATEGORY, "Execute command: START_BUNDLE");
            bundle.start();
            break;
          case 9:
            debug(AGENT_CATEGORY, "Execute command: STOP_BUNDLE");
            bundle.stop();
            break;
          case 45:
            debug(AGENT_CATEGORY, "Execute command: SET_BUNDLE_START_LEVEL");
            setBundleStartLevel(bundle, commandPDU.getStartLevel(), response, jobResponse);
            break;
          case 10:
            debug(AGENT_CATEGORY, "Execute command: UPDATE_BUNDLE");
            String updateLocation = commandPDU.getUpdateLocation();
            
            String originalLocation = bundle.getLocation();
            
            // Stored under the original location before the update, so makeFrameworkBundleInfo can
            // report it once when the updated bundle is announced.
            rankings.put(originalLocation, new Integer(commandPDU.getRanking()));
            
            // An update location equal to the original means a plain update. A different update
            // location with several target locations is rejected, and return abandons the
            // remaining locations; for example, locations {A, B} with update location X give one
            // error and no updates.
            if(originalLocation.equals(updateLocation))
            {
              updateLocation = null;
            } else if (updateLocation != null && locations.length > 1) 
            {
              // can't use the same location for updating more than one bundle
              jobResponse.addErrorMessage("Can't use the same location for updating more than one bundle!");
              return;
            }
            
            // With no explicit source, a bundle installed from the agent's download scheme is
            // fetched again from its own location.
            if (updateLocation == null && originalLocation.startsWith("mprm://"))
            {
              updateLocation = originalLocation;
            }
            
            if (updateLocation == null)
            {
              // With no source at all, the framework updates the bundle from its own record of the
              // bundle's location.
              bundle.update();
              break;
            }
            
            InputStream is;
            // Download-scheme sources go through the download agent on the current connection. Any
            // other source is opened first as a URL and then as a local file path; when both fail,
            // the URL error is reported and the bundle is left as it was.
            if(updateLocation.startsWith("mprm:"))
            {
              is = downloadAgent.downloadBundle(connection, updateLocation);              
            } else 
            {
              try
              {
                is = new URL(updateLocation).openStream();
              } catch(IOException e)
              {
                try
                {
                  is = new FileInputStream(updateLocation);
                } catch (IOException e3)
                {
                  jobResponse.addErrorMessage(e.toString());
                  break;
                }
              }
            }              
            try 
            {
              bundle.update(is);
            } finally
            {
              // The stream is closed whether or not the update succeeds.
              is.close();
            }
            break;
          case 7:
            debug(AGENT_CATEGORY, "Execute command: UNINSTALL_BUNDLE");
            bundle.uninstall();
            break;
          default:
            debug(AGENT_CATEGORY, "Unexpected command.");
        }
      } catch (Exception e) 
      {
        debug(AGENT_CATEGORY, e);
        jobResponse.addErrorMessage(e.toString());
      } catch (Throwable th) 
      {
        debug(AGENT_CATEGORY, th);
      }
    }
  }
  
  /** (non-Javadoc)
   * @see com.zalnoren.mprm.net.message.CloseListener#connectionClosed(com.zalnoren.mprm.net.message.Connection, int)
   */
  public void connectionClosed(Connection connection, int reason)
  { 
      // The service registration is taken under the lock but unregistered outside it, so
      // service-event callbacks triggered by the unregistration run without this monitor held.
      ServiceRegistration connReg = null;
      synchronized (this) {
        // A close of a connection other than the current one is ignored. When no connection is
        // current, any close is handled, for example a login attempt that closes before its reply
        // arrives, except the late event of a connection whose close disconnect has handled.
        if (connection != this.connection && (this.connection != null || connection == disconnectedConnection)) {
          return;
        }
        
        debug(AGENT_CATEGORY, "Connection (" + connectionHashCode(connection) + ") closed!!! Close reason: " + closeReasonCodeToString(reason));
        
        this.connection = null;
        connReg = this.connectionReg;
        this.connectionReg = null;
  
        // The state manager and the URL handler are detached before any reconnect logic below
        // runs.
        this.stateManager.disconnected();
        if(urlHandlerSetter != null) {
          urlHandlerSetter.disconnect();
        }
      }  
      if(connReg != null) {
        try {
          // The registration may already be gone, for example when closeConnection unregistered
          // it; the IllegalStateException is ignored.
          connReg.unregister();
        } catch (IllegalStateException ise) {}
      }      
  
      synchronized (this) {
        // 3 - the gateway has been unregistered
        if(reason == 3) {
          // An unregistered gateway goes back to provisioning and is not reconnected.
          maConfiguration.reProvision();
          return;
        }
        
        // 2 - connection broken
        if (!lastConnected && reason == 2) {
          // A connection that broke before any login succeeded tries the redundant URLs, as
          // doConnect does; the first one that opens ends the handling with the status unchanged.
          do {
            String next = getNextUrl();
            if (next == null || "".equals(next)) {
              break;
            }
            try {
              connect(next);
              return;
            } catch (IOException ioe2){
              debug(AGENT_CATEGORY, ioe2);
            }
          } while(true);
        }
        
        // 0 - local-side close
        if(reason != 0 && reconnect && timer != null) {
          timer.notifyAfter(this, this.reconnectInterval, 20);
        }
        if(this.connectRetried) {
          connectRetried = false;
          // Set directly so that doConnect does not treat the replayed request as a connect
          // already in progress and drop it again.
          connectionStatus = "status.disconnected";
          doConnect(true);
          return;
        }
        
        this.connectRetried = false;
        // A broken connection is reported as a failure to connect; every other reason is reported
        // as a plain disconnect.
        setConnectionStatus("status.disconnected", 
          reason == 2 ? "Could not connect to the backend." : "Disconnected");
      } 
  }

  /**
   * Codes other than 0, 1 and 2, including the unregistration code 3, are logged as Unknown.
   */
  private String closeReasonCodeToString(int reason) {
    switch (reason) {
      case 0:
        return "Local-side Close";
      case 1:
        return "Remote-side Close";
      case 2:
        return "Connection Broken";
    }
    return "Unknown";
  }
  
  protected void processInstallBundle(CommandPDU pdu, Packet response, JobResponsePDU jobResponse, Vector toStart) 
  {
    // locations[0] is the source and an optional locations[1] is the install location. For
    // example, {src, loc} gives source src and location loc, while {src} uses src for both; an
    // empty or null array does nothing.
    String[] locations = pdu.getLocations();
    if (locations == null || locations.length == 0) {
      return;
    }
    String url = locations[0];
    String location = locations.length > 1 ? locations[1] : url;
    


    debug(AGENT_CATEGORY, "Installing " + location + " from " + url);

    // A bundle matching the name, vendor and version is not installed again, but it can still be
    // started below.
    Bundle bundle = findBundle(pdu.getBundleName(), pdu.getBundleVendor(), pdu.getBundleVersion());

    try 
    {
      // The read-only check comes after the lookup, so read-only mode rejects even a start of an
      // existing bundle.
      if(Boolean.getBoolean(AGENT_READ_ONLY_MODE))
      {
        throw new IOException(AGENT_READ_ONLY_ERROR_MESSAGE);
      }
      
      if (bundle == null) 
      {
        // The ranking, permissions and configurations are set under the location before
        // installing, so they are in place when the bundle appears.
        rankings.put(location, new Integer(pdu.getRanking()));
        String[] permissions = pdu.getPermissions();
        if (permissions != null) {
          setPermissions(location, permissions, response, jobResponse);
        }
        Dictionary[] configs = pdu.getMultiConfigs();
        if (configs != null) {
          for (int i = 0; i < configs.length; i++) {
            setConfiguration(location, configs[i], response, jobResponse);
          }
        }        
        
        if (url.startsWith("mprm:")) {
          // Only download-scheme sources are installed under the separate location; the stream is
          // closed even when installation fails.
          InputStream is = downloadAgent.downloadBundle(connection, url);
          try {
            bundle = bc.installBundle(location, is);
          } finally {
            is.close();
          }
          if (jobResponse != null) {
            jobResponse.addCommandResult("", location);
          }
        } else {
          // For other sources the framework installs from the URL string itself, and location is
          // used only as the key for the ranking, permissions and configurations set above.
          bundle = bc.installBundle(url);
          if (jobResponse != null) {
            jobResponse.addCommandResult("", url);
          }
        }
      }
      // Fragments cannot be started, so only bundles without a Fragment-Host header are started
      // when asked.
      if (pdu.getStart() && bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
        if (toStart != null) {
          try {
            bundle.start();
          } catch (Exception e) {
            // Inside a job, a failed start is deferred to the retry loop in processJob instead of
            // being reported now.
            toStart.addElement(bundle);
          }
        } else {
          bundle.start();
        }
      }
    } catch (Exception e) {
      debug(AGENT_CATEGORY, e);
      if(jobResponse != null) {
        jobResponse.addErrorMessage(e.toString());
      }
      else
      {
        try  
        {
          // 8 - abort message
          response.beginMessage(8)
          .setData(e.toString());
        } catch (IOException ioe)
        {
          debug(AGENT_CATEGORY, ioe);
        }
      } 
    } 
  }

  /**
   * The options are stored before anything is sent. The framework listener is registered so that a
   * later STARTED event sends the sync if the framework has not started yet.
   */
  private void processSyncRequest(Packet response,  int syncOptions) 
  {
    this.syncOptions = syncOptions;
    debug(AGENT_CATEGORY, "Sync Options: " + syncOptions);
    bc.addFrameworkListener(this);
    if(isFrameworkStarted()) {
      fillSyncInfo(response, false);
    }
  }

  /**
   * The backend lists the IDs of bundles whose full information it wants. Each ID that still
   * resolves is answered with a new-bundle message, and IDs of bundles already uninstalled are
   * skipped.
   */
  private void processSyncReply(SyncReplyPDU pdu, Packet response) throws IOException
  {
    long[] ids = pdu.getBundleIDs();
    for (int i = 0; i < ids.length; i++)
    {
      Bundle bundle = bc.getBundle(ids[i]);
      if (bundle != null)
      {
        try
        {
          // 7 - new bundle message
          makeNewBundleMessage(bundle, response.beginMessage(7));
        } catch (IOException ioe)
        {
          debug(AGENT_CATEGORY, ioe);
        }
      }
    }
    // Restores the options saved by a SYNC job command, so that its one-off flags do not persist.
    if (oldSyncOptions != -1)
    {
      syncOptions = oldSyncOptions;
      oldSyncOptions = -1;
    }
    // Plugins sync only after the bundle messages are written; message 29 then closes the
    // exchange.
    notifySyncPlugins(connection);
    try
    {
      response.beginMessage(29);
    } catch (IOException ioe)
    {
      debug(AGENT_CATEGORY, ioe);
    }
  }

  /**
   * Builds one sync message (type 9) of hashes and per-bundle records from the current sync flags.
   * The state manager's setRunningJob and flush bracket the build so that state changes collected
   * meanwhile follow in the same packet.
   */
  public void fillSyncInfo(Packet packet, boolean fromJob){
    if (!fromJob) {
      // Only syncs that are not part of a job re-register the connection and options with the
      // state manager.
      stateManager.connected(connection, this.syncOptions);
    }
    stateManager.setRunningJob();
    try {
      debug(AGENT_CATEGORY, "Sync state");
      SyncPDU pdu = new SyncPDU();
      // 1 - system properties
      if (isSyncOn(1))
      {
        // Hashes the same filtered property set that fillSystemProps sends, so the backend can
        // compare the two.
        pdu.sysPropsHash = DictionaryHash.calculateHash(getStringSysProps());
      }
      // 16 - platform capabilities
      if (isSyncOn(16)) {
        pdu.capabilitiesHash = calcCapabilitiesHash();
      }
      // Start levels are always included, even when every flag is off.
      pdu.startLevel = getStartLevel();
      pdu.initialStartLevel = getInitialStartLevel();
      // 32 - bundles
      if (isSyncOn(32)) 
      {
        Bundle[] bundles = bc.getBundles();
        for (int i = 0; i < bundles.length; i++) 
        {
          BundleSyncInfo rec = new BundleSyncInfo();

          fillBundleSyncInfo(bundles[i], rec);
          
          // 4 - configurations
          if (isSyncOn(4))
          {
            rec.configSyncInfo = getConfigurationSyncInfos(bundles[i].getBundleId());
          }
          // 8 - services
          if (isSyncOn(8)) {
            rec.serviceHash = getServicesHash(bundles[i]);
          } else {
            // -1 marks services as not synced, which differs from the 0 that getServicesHash
            // returns for bundles that are not active.
            rec.serviceHash = -1;
          }

          pdu.addBundleRec(rec);
        }
      }
      
      try 
      {
        Message message = packet.beginMessage(9);
        pdu.write(message.getOutput());
      } catch (IOException ioe) 
      {
        debug(AGENT_CATEGORY, ioe);
      }
    } finally {
      stateManager.flush(packet);
    }
    debug(AGENT_CATEGORY, "Sync info prepared.");
  }
  
  /**
   * Prefers the version cached by the state manager over the live Bundle-Version header. Any
   * exception is logged and leaves the record partly filled.
   */
  protected void fillBundleSyncInfo(Bundle bundle, BundleSyncInfo rec) {
    try {
      rec.location = bundle.getLocation();
      rec.bundleID = bundle.getBundleId();
      BundleItem cachedBundle = stateManager.getBundleItem(rec.location);
      rec.version = cachedBundle != null ? cachedBundle.version : (String) bundle.getHeaders().get("Bundle-Version");
      rec.state = bundle.getState();
    } catch (Exception e) {
      debug(AGENT_CATEGORY, e);
    }
  }

  /**
   * Returns false for every flag when sync is disabled or minimal mode is on. Bundles (32) count
   * as requested whenever configurations (4), services (8) or permissions (2) are, because those
   * are sent per bundle; options requesting only configurations give true for 32 and 4 but false
   * for 8.
   */
  public boolean isSyncOn(int syncOptionFlag) {
    if (syncDisabled) {
      return false;
    }
  	if (Boolean.getBoolean(AGENT_MINIMAL_MODE)) {
  	  return false;
  	}
    // Bundle sync is also needed for configuration (4), services (8) and permissions (2) sync
    if (syncOptionFlag==32) {
      return SyncRequestPDU.getSyncOption(syncOptions, syncOptionFlag) ||
             SyncRequestPDU.getSyncOption(syncOptions, 4) ||
             SyncRequestPDU.getSyncOption(syncOptions, 8) ||
             SyncRequestPDU.getSyncOption(syncOptions, 2);
    }
    return SyncRequestPDU.getSyncOption(syncOptions, syncOptionFlag);  	
  }

  /** (non-Javadoc)
   * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
   */
  public void serviceChanged(ServiceEvent event) {
    ServiceReference ref = event.getServiceReference();
    // A service can have several interfaces, so each listed type is matched on its own and one
    // event may hit several branches.
    String[] types = (String[]) ref.getProperty(Constants.OBJECTCLASS);
    
    for (int i = 0; i < types.length; i++) {
      // A registration rebinds the authentication service and an unregistration clears it;
      // modifications are ignored.
      if(PRMAuthentication.class.getName().equals(types[i])) {
        if(event.getType() == ServiceEvent.REGISTERED) {
          prmAuth = (PRMAuthentication)bc.getService(ref);
        } else if(event.getType() == ServiceEvent.UNREGISTERING) {
          prmAuth = null;
        }   
      } else if (ConnectionFactory.class.getName().equals(types[i])) {
        synchronized (this) {
          if (event.getType() == ServiceEvent.REGISTERED) {
            debug(AGENT_CATEGORY, "Transport registered");
            // A new transport starts a connect only when there is no open connection; this pairs
            // with the TransportUnavailableException path in doConnect.
            if(connection == null || connection.isClosed()) {
              connectInBackground();
            }
          }
        }
      } else if(CommunicationService.class.getName().equals(types[i])){
        synchronized (this) {
          if(event.getType() == ServiceEvent.REGISTERED) {
            debug(AGENT_CATEGORY, "Communication registered");
            if(connection == null || connection.isClosed()) {
              connectInBackground();
            }
          } else if(event.getType() == ServiceEvent.UNREGISTERING){
            // Clearing the field forces doConnect to look the service up again and re-register as
            // control handler.
            communication = null;
          }
        }
      } else if (CapabilityProvider.class.getName().equals(types[i])) {
        if (event.getType() == ServiceEvent.REGISTERED) {
          // A new capability provider changes the capability set, so the capabilities are pushed
          // to the backend unsolicited.
          syncPlatformCapabilities();
        }
      } else if(mPRMDownloadAgent.class.getName().equals(types[i])) {
        if(event.getType() == ServiceEvent.REGISTERED) {
          setDownloadAgent(ref);
        } else {
          // Any event other than registration re-resolves the download agent from the current
          // registry state, with the default agent as fallback.
          setDownloadAgent(bc.getServiceReference(mPRMDownloadAgent.class.getName()));
        }
      } else if(Timer.class.getName().equals(types[i])) {
        if(event.getType() == ServiceEvent.REGISTERED) {
          setTimer(ref);
        } else {
          // As with the download agent, any other event re-resolves the timer, which leaves it
          // null when no Timer service remains.
          setTimer(bc.getServiceReference(Timer.class.getName()));
        }
      } else if(LogService.class.getName().equals(types[i])) {
        if(event.getType() == ServiceEvent.REGISTERED) {
          logService = (LogService)bc.getService(ref);
        } else if(event.getType() == ServiceEvent.UNREGISTERING){
          logService = null;
        }
      } else if(ManagementAgentExtSyncPlugin.class.getName().equals(types[i])) {
        if (event.getType() == ServiceEvent.REGISTERED) {
          syncPluginRegistered((ManagementAgentExtSyncPlugin)bc.getService(ref));
        } else if (event.getType() == ServiceEvent.UNREGISTERING) {
          // During UNREGISTERING the service is still registered, so getService returns the same
          // plugin object that was added, and it can be removed.
          syncPluginUnregistered((ManagementAgentExtSyncPlugin)bc.getService(ref));
        }
      } 
    }
  }
  
  /** (non-Javadoc)
   * @see org.osgi.framework.FrameworkListener#frameworkEvent(org.osgi.framework.FrameworkEvent)
   */
  public void frameworkEvent(FrameworkEvent event)
  {
    // Completes a sync that processSyncRequest skipped because the framework had not started yet;
    // nothing is sent when there is no connection.
    if (event.getType() == FrameworkEvent.STARTED)
    {
      debug(AGENT_CATEGORY, "Framework started");  
      if(connection != null) {
        Packet packet = connection.createPacket();
        fillSyncInfo(packet, false);
        try {
          connection.send(packet);
        } catch (Exception e) {
          debug(AGENT_CATEGORY, e);
        }
      }
    }
  }

  /**
   * Read via getProperty, so the limit can come from the mprm.rmagent.maxServices system property
   * or from props.txt; the default is 20.
   */
  private static final int MAX_SERVICES = Integer.parseInt(getProperty("maxServices", "20"));
  /**
   * Cursor over the redundant URL list for getNextUrl. null means the next call restarts at the
   * head of the list, and an accepted login reply resets it.
   */
  private StringTokenizer addressTokenizer;
  public Dictionary[] getServicesInfo(Bundle bundle) 
  {
    // Bundles that are not active or starting yield null, which getServicesHash turns into 0.
    if (bundle.getState() != Bundle.ACTIVE && bundle.getState() != Bundle.STARTING)
    {
      return null;
    }
    ServiceReference[] services = bundle.getRegisteredServices();
    if (services == null)
    {
      return new Dictionary[0];
    }
    // Above the limit, a single placeholder dictionary replaces the real data; with 25 services
    // its objectClass entry reads "Too many registered services: 25".
    if (services.length > MAX_SERVICES)
    {
      Hashtable result = new Hashtable();
      result.put(Constants.OBJECTCLASS, new String[]{
          "Too many registered services: " + services.length});
      return new Dictionary[]{result};
    }
    
    Dictionary[] result = new Dictionary[services.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = getServiceInfo(services[i]);
    }
    return result;
  }

  public int getServicesHash(Bundle bundle) {
    Dictionary[] serviceInfos = getServicesInfo(bundle);
    
    if (serviceInfos == null) {
      return 0;
    }
    
    return DictionaryHash.calculateServicesHash(serviceInfos);
  }

  /**
   * Copies every service property except service.id (matched case-insensitively) and skips values
   * that are arrays of arrays.
   */
  public Dictionary getServiceInfo(ServiceReference ref) 
  {
    Dictionary result = new Hashtable();

    String[] keys = ref.getPropertyKeys();
    for(int i = 0; i < keys.length; i++) {
      Object value = ref.getProperty(keys[i]);

      if(keys[i].equalsIgnoreCase(Constants.SERVICE_ID)) {
        continue;
      }
      if (isAllowedType(value.getClass())) {
        result.put(keys[i], value);
      }
    }

    return result;
  }
  
  /**
   * We should discard service info that contains array of arrays. We
   * cannot send such data without changing the protocol.
   */
  private boolean isAllowedType(Class clazz) {
    // The property might not be an array
    return !clazz.isArray() ||
           // Or it might be array but its element type might not be array  
           !clazz.getComponentType().isArray();
  }

  private void setSysProperty(String propName, String propValue, Packet response) {

    // A null or empty value removes the property instead of setting it. The reply (message 17)
    // still echoes the value exactly as given.
    if (propValue == null || propValue.equals("")) {
      System.getProperties().remove(propName);
    } else {
      System.getProperties().put(propName, propValue);
    }
    try 
    {
      Message message = response.beginMessage(17);
      SysPropPDU pdu = new SysPropPDU(propName, propValue);
      pdu.write(message.getOutput());
    } catch (IOException ioe) {
      debug(AGENT_CATEGORY, ioe);
    }
  }

  private void removeSysProperty(String propName, Packet response) {
    // The reply carries a null value, which identifies it as a removal.
    System.getProperties().remove(propName);
    try 
    {
      Message message = response.beginMessage(17);
      SysPropPDU pdu = new SysPropPDU(propName, null);
      pdu.write(message.getOutput());
    } catch (IOException ioe) 
    {
      debug(AGENT_CATEGORY, ioe);
    }
  }

  private void fillSystemProps(Packet response) 
  {
    try 
    {
      // Answers with only properties that pass getStringSysProps' length limits; a write failure
      // is dropped silently.
      Message message = response.beginMessage(27);
      DictionaryStreamer.writeDictionary(message.getOutput(), getStringSysProps());
    } catch (IOException ioe) {}
  }

  private void fillCapabilities(Packet response) {
    try {
      // Message 34 is used both as the reply to GET_CAPABILITIES and for the unsolicited push in
      // syncPlatformCapabilities.
      Message message = response.beginMessage(34);
      DictionaryStreamer.writeDictionary(message.getOutput(), getGatewayCapabilities());
    } catch (IOException ioe) {}
  }

  /**
   * Only a missing parser service is reported to the job. The command runs on a fresh parser
   * instance from getInstance, and nothing from the parse is added to jobResponse.
   */
  private void execConCommand(String command, Packet p, JobResponsePDU jobResponse) {
    ServiceReference ref = bc.getServiceReference("com.zalnoren.util.parser.ParserService");
    if (ref == null) {
      jobResponse.addErrorMessage("Parser Service is not available!"); 
      return;
    }
    ParserService parser = (ParserService) ((ParserService) bc.getService(ref)).getInstance();
    parser.parseCommand(command);
    bc.ungetService(ref);
  }

  private void syncPlatformCapabilities() {
    // Pushed only while an open connection exists; otherwise the next sync carries the
    // capabilities hash.
    if (connection != null && !connection.isClosed()) {
      Packet packet = connection.createPacket();
      fillCapabilities(packet);
      try {
        connection.send(packet);
      } catch (IOException ioe) {
        debug(AGENT_CATEGORY, ioe);
      }
    }
  }
 
  /**
   * Collects framework, Java and OS properties, the execution environment,
   * prm.platform.capability.* system properties, the specification version and values from
   * registered capability providers. Values are either a String or a String[].
   */
  protected Dictionary getGatewayCapabilities() {
    Hashtable result = new Hashtable();  
    putBasicCapability(result, Constants.FRAMEWORK_VERSION);
    String vendor = putBasicCapability(result, Constants.FRAMEWORK_VENDOR);  
    // Extra framework-specific properties are added only when the framework vendor property equals
    // this exact string.
    if ("ZalnoRen".equals(vendor)) {
      putBasicCapability(result, "mbs.release");
      putBasicCapability(result, "mbs.security");
      putBasicCapability(result, "mbs.storage.impl");
      putBasicCapability(result, "mbs.storage.native");
      putBasicCapability(result, "mbs.framework.product.version");
      putBasicCapability(result, "mbs.framework.build.version");
      putBasicCapability(result, "mbs.product.version");
    }
    putBasicCapability(result, Constants.FRAMEWORK_LANGUAGE);
    putBasicCapability(result, Constants.FRAMEWORK_OS_VERSION);
    putBasicCapability(result, Constants.FRAMEWORK_OS_NAME);
    putBasicCapability(result, Constants.FRAMEWORK_PROCESSOR);      
    putBasicCapability(result, "java.vendor");
    putBasicCapability(result, "java.version");
    putBasicCapability(result, "java.specification.version");
    putBasicCapability(result, "java.specification.vendor");   
    putBasicCapability(result, "java.specification.name");
    putBasicCapability(result, "java.vm.version");
    putBasicCapability(result, "java.vm.vendor");
    putBasicCapability(result, "java.vm.name");

    Properties sysProps = System.getProperties();
    // first check if the Execution Environment is set as framework property
    String executionEnv = bc.getProperty(Constants.FRAMEWORK_EXECUTIONENVIRONMENT);
    // if not, check the system properties
    if (executionEnv == null)
      executionEnv = (String)sysProps.get(Constants.FRAMEWORK_EXECUTIONENVIRONMENT);
    // A framework or system property for the execution environment is split into an array when it
    // lists several values.
    if (executionEnv != null) {
      result.put(Constants.FRAMEWORK_EXECUTIONENVIRONMENT, parseCapabilityValue(executionEnv, ", "));
    } else {
      try {
      	StringBuffer ee = new StringBuffer();
        addOSGiEE("org.osgi.framework.system.capabilities", bc, sysProps, ee);
        addOSGiEE("org.osgi.framework.system.capabilities[.extra]", bc, sysProps, ee);
        if(ee.length() != 0) {
        	executionEnv = ee.toString();
        	result.put(Constants.FRAMEWORK_EXECUTIONENVIRONMENT, parseCapabilityValue(executionEnv, ","));
        }
      } catch (Exception e) {
        error(AGENT_CATEGORY, e);
      }
    }
    
    // read capabilities defined by the gateway manager agent
    synchronized (sysProps) 
    {
      // Holds the Properties lock while enumerating so that concurrent property changes wait until
      // the scan ends. For example, prm.platform.capability.gps=a,b adds key "gps" with value
      // ["a","b"]; an empty name or a non-String value is skipped.
      for(Enumeration en = sysProps.keys(); en.hasMoreElements(); ) 
      {
        Object key = en.nextElement();
        if(key instanceof String)
        {
          String name = (String)key; 
          if(name.startsWith("prm.platform.capability.")) 
          {
            Object val = sysProps.get(key);
            String capName = name.substring("prm.platform.capability.".length());
            if(capName.length() > 0 && val instanceof String)
            {
              result.put(capName, parseCapabilityValue((String)val, ","));
            }
          }
        }
      }
    }
    
    // OSGi specification name
    result.put("SoftwarePlatform.OSGi.Specification", getFrameworkSpecVersion());
    
    try
    {
      ServiceReference[] refs = bc.getServiceReferences(CapabilityProvider.class.getName(), null);
      if(refs != null) {
        for (int i=0; i < refs.length; i++) {
          CapabilityProvider capProvider = (CapabilityProvider)this.bc.getService(refs[i]);
          // mergeCapabilities only fills keys that are still absent, so the values gathered above
          // win over those from providers.
          mergeCapabilities(result, capProvider.getCapabilities());
        }
      }      
    } catch (InvalidSyntaxException ise) {}
    
    return result;
  }
  
  /**
   * Appends an entry for each osgi.ee clause of the capability string to ee, separated by commas,
   * scanning clauses and versions from last to first. A string version such as "1.0,1.1" in quotes
   * on name JavaSE appends JavaSE-1.1,JavaSE-1.0; a string without quotes or an absent version
   * appends just JavaSE.
   */
  protected static void addOSGiEE(String prop, BundleContext bc, 
                                Properties sysProps, StringBuffer ee) throws BundleException {
    // The framework property takes precedence over the system property of the same name.
    String cap = bc==null ? null : bc.getProperty(prop);
    if (cap==null) cap = (String)sysProps.get(prop);
    
    if (cap != null) {
      ProvideCapability provCap = new ProvideCapability(cap);
      List clauses = provCap.getClauses();
      for (int i=clauses.size(); i-->0; ) {
        if ("osgi.ee".equalsIgnoreCase(((ManifestClause)clauses.get(i)).getClause())) {
          String name = (String)((ManifestClause)clauses.get(i)).getAttribute("osgi.ee");
          
          Object versionO = ((ManifestClause)clauses.get(i)).getAttribute("version");
          List versions = null;
          if (versionO instanceof List) {
            versions = (List)versionO;
          } else //      New: version="1.0,1.1"
                 if (versionO != null) {
                   String version = (String)versionO;
                   int index = version.indexOf('"');
                   if (index != -1) {
                     int index2 = version.indexOf('"', 1+index);
                     if (index2 != -1) {
                       StringTokenizer strTok = new StringTokenizer(version.substring(index+1, index2), ",");
                       versions = new ArrayList(strTok.countTokens());
                       while (strTok.hasMoreTokens()) {
                         versions.add(strTok.nextToken());
                       }
                     }
                   }
                 }
          if (versions == null) {
            if(ee.length() != 0) ee.append(',');
            ee.append(name);
          } else for (int j=versions.size(); j-->0; ) {
            if(ee.length() != 0) ee.append(',');
            ee.append(name).append('-').append(versions.get(j)); 
          }
        }
      }
    }
  }  
  
  /**
   * Adds the framework property only when it is set, and returns it so the caller can branch on
   * the value.
   */
  private String putBasicCapability(Dictionary capabilities, String propertyName) {
    String property = bc.getProperty(propertyName);
    if (property != null)
    {
      capabilities.put(propertyName, property);
    }
    return property;
  }
  
  private Object parseCapabilityValue(String capability, String delimiter)
  { 
    // might be single value
    if (capability.indexOf(',') == -1)
    {
      return capability;
    }
    
    // maybe multiple values
    StringTokenizer parser = new StringTokenizer(capability, delimiter);
    Vector temp = new Vector(5);

    while (parser.hasMoreTokens())
    {
      temp.addElement(parser.nextToken());
    }
    
    String[] result = new String[temp.size()];
    temp.copyInto(result);
    return result;
  }
  
  /**
   * Adds the hash codes of every key and every String or array element. Addition ignores order, so
   * the result does not depend on the Hashtable's enumeration order, and int overflow simply
   * wraps.
   */
  public int calcCapabilitiesHash()
  {
    Dictionary caps = getGatewayCapabilities();
    int hash = 0;
    for (Enumeration en = caps.keys(); en.hasMoreElements();)
    {
      String key = (String)en.nextElement();
      hash += key.hashCode();
      Object val = caps.get(key);
      if (val instanceof String)
      {
        hash += ((String)val).hashCode();
      } else
      {
        String[] multiVal = (String[])val;
        for (int i = 0; i < multiVal.length; i++)
        {
          hash += multiVal[i].hashCode();          
        }
      }
    }
    return hash;
  }
  
  /**
   * Only keys missing from dest are copied; existing values are kept.
   */
  private void mergeCapabilities(Dictionary dest, Dictionary source) {
    for (Enumeration en = source.keys(); en.hasMoreElements();) {
      String capName = (String)en.nextElement();
      Object oldValue = dest.get(capName);
      Object newValue = source.get(capName);
      
      if(oldValue == null) {
        dest.put(capName, newValue);
      } else if (oldValue instanceof String){
        
      }
    }
  }
  
  
  public Bundle findByLocation(String location) 
  {
    return stateManager.findByLocation(location);
  }
  
  protected void makeNewBundleMessage(Bundle bundle, Message message) throws IOException
  {
    FrameworkBundleInfo bundleInfo = makeFrameworkBundleInfo(bundle);
    bundleInfo.write(message.getOutput());
  }
  
  /**
   * The ranking is removed as it is reported, so each backend-assigned ranking goes out once, with
   * the first announcement of that location. Services, permissions and configurations are included
   * only when their sync flags are on.
   */
  protected FrameworkBundleInfo makeFrameworkBundleInfo(Bundle bundle)
  {
    Dictionary dict = bundle.getHeaders();
    FrameworkBundleInfo bundleInfo = new FrameworkBundleInfo();
    bundleInfo.setManifest(dict);
    bundleInfo.setBundleLocation(bundle.getLocation());
    bundleInfo.setBundleID(bundle.getBundleId());
    Integer rank = (Integer) rankings.remove(bundle.getLocation());
    if (rank != null)
      bundleInfo.setRanking(rank);
    bundleInfo.setState(bundle.getState());
    
    // 8 - services
    if (isSyncOn(8))
    {
      bundleInfo.setServices(getServicesInfo(bundle));
    }
    // 2 - permissions
    if (isSyncOn(2)) {
      bundleInfo.setPermissions(getPermissions(bundle.getLocation()));
    }
    // 4 - configurations
    if (isSyncOn(4))
    {
      setConfigurations(bundle.getBundleId(), bundleInfo);
    }
    return bundleInfo;
  }
  
  protected ChangeStatePDU makeChangeStatePDU(Bundle bundle)
  {
     int state = bundle.getState();
     // The third argument is true only when the bundle is ACTIVE.
     return new ChangeStatePDU(state, 1, state == Bundle.ACTIVE, bundle.getLocation());
  }
  
  /**
   * Copies system properties whose name is shorter than 90 characters and whose value is shorter
   * than 4000. An entry with a non-String key or value throws inside the try and is skipped; for
   * example, a 100-character name is left out.
   */
  protected Properties getStringSysProps() {
    Properties props = new Properties();
    Properties sp = System.getProperties();
    for (Enumeration keys = sp.keys(); keys.hasMoreElements();) {
      try {
        String propName = (String)keys.nextElement();
        if (propName.length()<90) {
          String value = sp.getProperty(propName);
          if (value.length()<4000) { 
            props.put(propName, sp.getProperty(propName));
          }
        }
      } catch (Exception e) {
      }
    }
    return props;
  }

  protected abstract void setBundleStartLevel(Bundle bundle, int startLevel, Packet response, JobResponsePDU jobResponse);

  /**
   * Included in every sync PDU, whatever the sync flags are.
   */
  public abstract int getStartLevel();
  
  public abstract int getInitialStartLevel();
  
  protected abstract void setFrameworkStartLevel(int startLevel, Packet response, JobResponsePDU jobResponse);

  protected abstract void setInitialStartLevel(int startLevel, Packet response, JobResponsePDU jobResponse);

  protected abstract void refreshPackages();

  /**
   * Called once per bundle during sync when configuration sync (4) is on.
   */
  protected abstract ConfigSyncInfo[] getConfigurationSyncInfos(long bundleId);

  /**
   * Match used by processInstallBundle to decide whether a bundle is already installed.
   */
  protected Bundle findBundle(String name, String vendor, String version) {
    return stateManager.findBundle(name, vendor, version);
  }

  protected abstract void processGetConfigInfo(Message message, Packet response);

  private void processGetService(String bundleLocation, Packet response) {
    ServicesInfo pdu = new ServicesInfo();
    pdu.bundleLocation = bundleLocation;
    Bundle bundle = findByLocation(bundleLocation);
    // An unknown location gets no reply at all.
    if (bundle == null) {
      return;
    }
    pdu.services = getServicesInfo(bundle);
    try {
      Message message = response.beginMessage(18);
      pdu.write(message.getOutput());
    } catch(IOException ioe) {
      debug(AGENT_CATEGORY, ioe);
    }
  }

  private void unregister(Packet response) {
    debug(AGENT_CATEGORY, "Unregistering....");
    // Only the stored configuration data is cleared here; the connection is left as it is.
    maConfiguration.clearConfigurationData();
  }

  public void openChannel(Connection connection, Channel channel) 
  {
  }

  /**
   * processLoginReply calls this with null to get the default permissions it sends after the
   * gateway info.
   */
  protected abstract String[] getPermissions(String bundleLocation);

  protected abstract void setConfigurations(long bundleId, FrameworkBundleInfo bundleInfo);
  
  protected abstract void setConfiguration(CommandPDU commandPDU, Packet response, JobResponsePDU jobResponse);

  protected abstract void setConfiguration(String location, Dictionary config, Packet response, JobResponsePDU jobResponse);
  
  protected abstract void createConfiguration(CommandPDU commandPDU, Packet response, JobResponsePDU jobResponse);

  protected abstract void removeConfiguration(CommandPDU commandPDU, Packet response, JobResponsePDU jobResponse);
  
  protected abstract void setPermissions(CommandPDU command, Packet response, JobResponsePDU jobResponse);
  
  protected abstract void replacePermissions(CommandPDU command, Packet response, JobResponsePDU jobResponse);

  protected abstract void setPermissions(String location, String[] permissions, Packet response, JobResponsePDU jobResponse);

  protected abstract void removePermissions(CommandPDU command, Packet response, JobResponsePDU jobResponse);

  protected abstract void processGetMetaData(Message message, Packet response);

  /**
   * Adopts the connection, verifies the backend, records the identity data it assigns and
   * optionally answers with the gateway info. The status stays connecting until loginFinished.
   */
  public void processLoginReply(LoginReplyPDU pdu, Packet responsePacket, Connection connection) {
    debug(AGENT_CATEGORY, "Login reply. Connection (" + connectionHashCode(connection) + ") - ID: " + connection.getId());
    synchronized (this) {
      // A connection that closed before its reply was processed is not adopted.
      if (connection.isClosed()) {
        return;
      }
      
      Connection old = this.connection;
      this.connection = connection;
      // Restarts the watchdog ping clock for the new connection.
      this.lastPingTime = System.currentTimeMillis();
      
      if (old != null && old != this.connection) {
        debug(AGENT_CATEGORY, "Closing old connection (" + connectionHashCode(old) + ") - ID: " + old.getId());
        // The replaced connection is closed without clearing the field, which now holds the new
        // connection.
        closeConnection(old, false, false);
      }
    }
    // Authenticate Gateway Manager Backend
    if (prmAuth != null && !prmAuth.verify(pdu.getUserData())) {
      disconnect();
      return;
    }
    // Drop the previous connection registration
    synchronized (this) {
      if (this.connectionReg != null) {
        try {
          this.connectionReg.unregister();
        } catch (Exception ise) {}
        
        this.connectionReg = null;
      }
      // The connection may have closed while verification ran; if so, the remaining setup is
      // skipped.
      if (connection.isClosed()) {
        return;
      }
    }
    lastConnected = true;
    // The next failover walk starts again at the head of the freshly received list.
    addressTokenizer = null;
    // Read-only mode keeps the stored gateway ID and redundant list unchanged.
    if(!Boolean.getBoolean(AGENT_READ_ONLY_MODE))
    {
      this.maConfiguration.setGatewayId(pdu.getUniqueName());
      this.maConfiguration.setRedundantList(pdu.reservedMSs);
    }
    this.urlHandlerSetter.connected(connection);
    // Gateway info goes as message 26, followed by the default permissions as message 19 when
    // there are any.
    if(pdu.needGatewayInfo())
    {
      try 
      {
        Message message = responsePacket.beginMessage(26);
        DictionaryStreamer.writeDictionary(message.getOutput(), maConfiguration.getInfo());
        String[] defaultPermissions = getPermissions(null);
        if (defaultPermissions != null) {
          PermissionsPDU permPDU = new PermissionsPDU();
          permPDU.setPermissions(defaultPermissions);
          message = responsePacket.beginMessage(19);
          permPDU.write(message.getOutput());
        }
      } catch (IOException ioe) 
      {
        debug(AGENT_CATEGORY, ioe);
      }
    }
  }

  /*
   * Called when the server has finished binding agent to its node
   */
  protected void loginFinished(Connection connection, Packet responsePacket) throws IOException {
    boolean connectionRegistered;
    
    synchronized (this) {
      // Only the adopted connection may finish the login. If no connection is current, which
      // happens when it closed before this message, nothing is closed; on any other mismatch both
      // connections are closed.
      if (this.connection != connection) {
        if (this.connection == null) {
          // This could happen when the connection is closed before loginFinished() message is received
          // We may not close the new connection even if it is not the same (it might be not fully closed)
          return;
        }
        debug(AGENT_CATEGORY, "Invalid login finished from connection: " + connection);
        // We are connected with another connection. Close it!!!
        closeConnection(this.connection, false, false);
        closeConnection(connection, false, false);
        return;
      }
      
      connectRetried = false;    
      connectionRegistered = this.connectionReg != null;
    }
    
    debug(AGENT_CATEGORY, "Login finished.");
    // The registration is read under the lock but made outside it, and it happens only once per
    // adopted connection.
    if(!connectionRegistered) {
      Hashtable props = new Hashtable(2);
      props.put("provisioning.spid",maConfiguration.getGatewayId()); 
      this.connectionReg = bc.registerService(Connection.class.getName(), connection, props);
    }
    // Wakes connectSync waiters and publishes the connected status on the admin registration.
    setConnectionStatus("status.connected", "Connected");

    // Echoing message 32 acknowledges the end of the login.
    responsePacket.beginMessage(32);
  }

  private void processRedirect(String url, Connection conn) throws IOException {
    // Read-only mode rejects redirects; the IOException is logged by processMessage and the
    // connection is kept.
    if(Boolean.getBoolean(AGENT_READ_ONLY_MODE))
    {
      throw new IOException(AGENT_READ_ONLY_ERROR_MESSAGE);
    }
    
    synchronized (this) {
      if (this.connection != null) {
        // if we dont have relation with this server, return it
        if (!conn.equals(this.connection)) {
          closeConnection(conn, false, false);
          return;
        }
      }
    }
    debug(AGENT_CATEGORY, "Redirecting to " + url);
    // Closed at once, not in the background, so that doConnect does not find the old connection
    // still open and skip the redirect or close the new connection.
    conn.close();
    // The new URL is stored before the explicit connect, so doConnect reads it as the manager URL.
    maConfiguration.setManagerUrl(url);
    doConnect(true);
  }
  
  /**
   * A null reference clears the timer, which disables scheduled retries until a Timer service is
   * registered again.
   */
  protected void setTimer(ServiceReference ref)
  {
    if(ref != null)
    {
      timer = (Timer)bc.getService(ref);
    } else 
    {
      timer = null;
    }
  }
  
  protected Timer getTimer()
  {
    return this.timer;
  }
  
  protected void setDownloadAgent(ServiceReference ref)
  {
    mPRMDownloadAgent agent = null;
    if(ref != null)
    {
      agent = (mPRMDownloadAgent) bc.getService(ref);
    }
    if(agent == null)
    {
      agent = new DefaultDownloadAgent();
    }
    downloadAgent = agent;
    // The URL handler always gets the same agent as downloads, so download-scheme URLs and bundle
    // installs use one source.
    urlHandlerSetter.setDownloadAgent(downloadAgent);
  }
  
  /**
   * A serialized command is dispatched by its original type. The first interpreter registered for
   * that type runs it, a missing interpreter becomes a warning, and a failure becomes both a job
   * error and an error result for that command.
   */
  private void execCustomCommand(Command command, Packet response, JobResponsePDU jobRes)
  {
    String type = command.getType();
    boolean serialized = false;
    if ("mprm.serialized".equals(type))
    {
      serialized = true;
      type = ((SerializedCommand)command).getOriginalType();
    }
    CommandInterpreter interpreter = null;
    try
    {
      // The type is escaped before being put into the filter, so characters special in LDAP
      // filters cannot change its structure.
      ServiceReference[] refs = bc.getServiceReferences(CommandInterpreter.class.getName(), 
          "(mprm.command.type=" + escapeFilterValue(type) + ")");
      if (refs == null || refs.length == 0)
      {
        String warningMsg = "There is no registered interpreter for command with type "  + type;
        jobRes.addWarningMessage(warningMsg);
        jobRes.addCommandResultWarning(type, warningMsg);
        return;
      }
      interpreter = (CommandInterpreter)this.bc.getService(refs[0]);
    } catch (InvalidSyntaxException e)
    {
      debug(AGENT_CATEGORY, e);
    }
    if (interpreter != null)
    {
      try {
        if(serialized) {
          // Deserializing with the interpreter's class loader lets the command's classes resolve
          // against that interpreter's bundle.
          command = ((SerializedCommand)command).deserialize(interpreter.getClass().getClassLoader());
        }
        Object commandResult = interpreter.executeCommand(command, response);
        if (commandResult != null)
        {
          jobRes.addCommandResult(type, commandResult);
        }
      } catch (Throwable t) {
        debug(AGENT_CATEGORY, t);
        String errMsg = "Error executing custom command of type " + type + " - " + toString(t);
        jobRes.addErrorMessage(errMsg);
        jobRes.addCommandResultErr(type, errMsg);
      }
    }
  }

  // Escapes the characters with special meaning in an LDAP filter value
  private static String escapeFilterValue(String value) {
    if (value == null) {
      return null;
    }
    StringBuffer escaped = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (ch == '\\' || ch == '*' || ch == '(' || ch == ')') {
        escaped.append('\\');
      }
      escaped.append(ch);
    }
    return escaped.toString();
  }

  /**
   * Returns the message when there is one. Otherwise it returns the throwable's toString followed
   * by its printed stack trace, cut to 1900 bytes, and falls back to toString alone if building
   * that text fails.
   */
  private final String toString(Throwable t) {
    try {
      if( t.getMessage() != null ) {
        return t.getMessage();
      }
       
      byte[] stackTrace = null;
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      t.printStackTrace( new PrintStream( bOut ) );
      stackTrace = bOut.toByteArray();

      // get class name, message and stack trace
      String errMsg = t.toString();
      if( stackTrace != null && stackTrace.length > 0 ) {
        if( stackTrace.length > 1900 ) {
          byte[] tmp = new byte[1900];
          System.arraycopy( stackTrace, 0, tmp, 0, 1900 );
          stackTrace = tmp;
        }
        errMsg = errMsg + new String( stackTrace );
      }
      return errMsg;
    } catch (Throwable tt) {
      debug(AGENT_CATEGORY, tt);
      return t.toString();
    }
  }

  /**
   * Hands out the semicolon-separated redundant URLs one per call, and returns null and resets the
   * cursor when they run out. For the list u1;u2, calls return u1, u2, null, then u1 again.
   */
  protected synchronized String getNextUrl() {
    if(addressTokenizer == null) {
      String redundantList = maConfiguration.getRedundantList();
      if (redundantList == null || redundantList.equals("")) {
        return null;
      }
      addressTokenizer = new StringTokenizer(redundantList, ";");
    }
    if(addressTokenizer.hasMoreTokens()) {
      return addressTokenizer.nextToken();
    } else {
      addressTokenizer = null;
    }
    return null;
  }

  protected void registerPrmURLHandler() {
    urlHandlerSetter = new PrmURLStreamHandler();
    // The handler objects are published as system property values under these two keys.
    System.getProperties().put("mprm.urlhandler", urlHandlerSetter);
    System.getProperties().put("mprm", new URLHandlerWrapper());
  }
  
  protected void unregisterPrmURLHandler() {
  }  
  
  /**
   * Reads the version attribute of the org.osgi.framework entry in the system bundle's
   * Export-Package header. The tokenizer splits on separators and quotes, so
   * org.osgi.framework;specification-version=1.5 yields "OSGi/ 1.5". A missing header, package or
   * attribute yields the default "OSGi/ 1.0".
   */
  protected String getFrameworkSpecVersion()
  {
    String version = "OSGi/ 1.0";
    try 
    {
      Bundle system = bc.getBundle(0);
      // Parsing happens only when bundle 0 reports the location "System Bundle".
      if (system!=null && "System Bundle".equalsIgnoreCase(system.getLocation())) 
      {
        String exported = (String)system.getHeaders().get("Export-Package");
        if (exported == null)
        {
          return version;
        }
        StringTokenizer strTok = new StringTokenizer(exported, "=;,\r\n\t\" ");
        String next;
        do 
        {
          if (!strTok.hasMoreTokens()) 
          {
            return version;
          }
          next = strTok.nextToken();
        } while (!"org.osgi.framework".equals(next)); 
        if (strTok.hasMoreTokens()) 
        {
          String specVersion = strTok.nextToken();
          if (!(Constants.PACKAGE_SPECIFICATION_VERSION.equalsIgnoreCase(specVersion) ||
                Constants.VERSION_ATTRIBUTE.equalsIgnoreCase(specVersion)) ||
                !strTok.hasMoreTokens()) 
          {
            return version;
          }
          return "OSGi/ " + strTok.nextToken();
        }
      }
    } catch (Exception e)
    {
      debug(AGENT_CATEGORY, e);
    }
    return version;
  }

  /**
   * The only synchronized status writer. It resets the plugin sync mark on disconnect and wakes
   * every connectSync waiter. It updates the admin service property only when the status actually
   * changes, ignoring any failure to do so.
   */
  protected synchronized void setConnectionStatus(String status, String message) {
    String oldStatus = this.connectionStatus;
    this.connectionStatus = status;
    this.connectionMessage = message;
    
    if ("status.disconnected".equals(status)) {
      this.pluginsSynced = false;
    }
    
    this.notifyAll();
    
    if(adminRegistration != null && !status.equals(oldStatus))
    {
      Hashtable props = new Hashtable(2);
      props.put("online.status", status);  
      try  
      {
        adminRegistration.setProperties(props);
      } catch(Exception e){}
    }
  }
  
  public void debug(String category, String s) {
    debug(category, s, LogService.LOG_INFO);
  }
  
  public void error(String category, String s) {
    debug(category, "ERROR: " + s, LogService.LOG_WARNING);
  }

  public void error(String category, Throwable t) {
    debug(category, "ERROR: " + toString(t), LogService.LOG_ERROR);
  }

  /**
   * Prints to the console when prm.debug is true and logs through the LogService at the given
   * severity when one is bound.
   */
  private void debug(String category, String s, int severity) {
    s = category + s;
    boolean printOnConsole = Boolean.getBoolean("prm.debug");
    
    if (printOnConsole) {
      System.out.println(s);
    }
    
    if(logService != null)
    {
      logService.log(severity, s);
    } else
    { 
      if (printOnConsole) {
        System.out.println(category + "Warning: OSGi Log Service is not avaiable.");
      }
    }
  }
  
  /**
   * Stack traces go to the console only under prm.debug; the LogService gets the throwable itself
   * at error level.
   */
  public void debug(String category, Throwable t) {
    boolean printOnConsole = Boolean.getBoolean("prm.debug");
    if (printOnConsole) {
      System.out.println(category);
      t.printStackTrace();
    }
    if(logService != null)
    {
      logService.log(LogService.LOG_ERROR, category, t);
    } else {
      if (printOnConsole) {
        System.out.println(category + "Warning: OSGi Log Service is not avaiable.");
      }
    }
  }
  
  /**
   * Returns the value of the system property called "mprm.rmagent.<tt>name</tt>".
   * If there is no such property then the props.txt resource is examined.
   * If there is no property name in this file then the <tt>defaultValue</tt> is returned. 
   */
  protected static String getProperty(String name, String defaultValue) {
    String sysPropName = "mprm.rmagent." + name;
    String sysProp = System.getProperty(sysPropName);
    if (sysProp != null) {
      return sysProp;
    }
    // props.txt is loaded once, lazily, under the class lock. The classpath root is tried before
    // the package-relative path, and a read error leaves the properties empty instead of failing.
    if (props == null) {
      synchronized (ManagementAgent.class) {
        if (props == null) {
          props = new Properties();
          InputStream is = ManagementAgent.class.getResourceAsStream("/props.txt");
          // Fall back to a path relative to this class's package
          if (is == null) {
            is = ManagementAgent.class.getResourceAsStream("props.txt");
          }
          if (is != null) {
            try {
              try {
                props.load(is);
              } finally {
                is.close();
              }
            } catch (IOException ioe) {
              Log.error(AGENT_CATEGORY, ioe);
            }
          }
        }
      }
    }
    String result = props == null ? defaultValue : (String)props.get(name);
    return result == null ? defaultValue : result;
  }
  
  private static Properties props; 

  /**
   * Marks a ping in flight; checkStatus reads it to enforce PING_INTERVAL.
   */
  private volatile boolean pinging=false;
  private volatile long pingSendTime=0;
  /**
   * Counts entries into checkStatus under watchdogLock; a call that finds the count above 3
   * returns at once.
   */
  private int checkStatusEntries = 0;
  private final Object watchdogLock = new Object();
  
  /**
   * Called by the watchdog to repair the connection state. It reconnects after a long-closed
   * connection, pings an idle open connection when pings are enabled, and resets a login attempt
   * that has hung.
   */
  public void checkStatus() {
    synchronized (watchdogLock) {
      if (this.checkStatusEntries > 3) return; // prevent recursion from the PING send
      this.checkStatusEntries ++;
    }
    
    // With automatic connection or reconnection turned off, the watchdog changes nothing.
    if (!autoConnect || !autoReconnect) return;
    
    try {
      if (connection == null || connection.isClosed()) {
        // Reconnect if no connection attempt has been made for too long
        if (System.currentTimeMillis() - lastConnectionAttempt > CLOSED_CONNECTION_TIMEOUT) {
          debug(AGENT_CATEGORY, "Watchdog detected closed Connection (" + connectionHashCode(connection) + ").... ");
          connect();
        }
      } else if (watchdogPing){
        // A ping is pending: close the connection if its answer is overdue
        if (pinging) {
          if (System.currentTimeMillis() - this.pingSendTime > PING_INTERVAL) {
            debug(AGENT_CATEGORY, "Ping timeout. Will close Connection (" + connectionHashCode(connection) + ")");
            closeConnection(connection, true, true); 
            this.lastPingTime = System.currentTimeMillis();
            this.pinging = false;
          }
        } else if (System.currentTimeMillis() - lastPingTime > PING_TIMEOUT) {
          pingSendTime = System.currentTimeMillis();
          this.pinging = true;
        
          try {
            // Sends a ping that expects a reply. A null reply or an IOException closes the
            // connection, and lastPingTime is refreshed either way, so the next ping waits a full
            // PING_TIMEOUT.
            Message response = connection.createMessage("mprm.message.ping", true).send();
            if (response == null) {
              debug(AGENT_CATEGORY, "No ping response. Will close Connection (" + connectionHashCode(connection) + ")");
              closeConnection(connection, true, true);
            }
          } catch (IOException ioe) {
            debug(AGENT_CATEGORY, "Error (" + ioe.getMessage() + ") sending PING message. Will close Connection (" + 
                connectionHashCode(connection) + ")");   
            closeConnection(connection, true, true);
          } finally {
            this.lastPingTime = System.currentTimeMillis();
            pinging = false;
          }
        }
      } else if (!"status.connected".equals(getCurrentOnlineStatus())
          // If previous connection request is freezed we reconnect
          && System.currentTimeMillis() - this.lastConnectionAttempt > LOGIN_TIMEOUT) {
        debug(AGENT_CATEGORY, "Watchdog detected freezed login attempt. Reconnecting.... ");
        reset();
      }
    } finally {
      synchronized (watchdogLock) {
        this.checkStatusEntries --;
      }
    }
  }
  
  /**
   * Unregisters the connection service first when asked. The field is cleared only later, by
   * connectionClosed, while the close itself runs asynchronously.
   */
  private void closeConnection(final Connection connection, final boolean nullifyConnection, boolean unregisterConnection) {
    debug(AGENT_CATEGORY, "Close Connection (" + connectionHashCode(connection) + ")");
    
    if (unregisterConnection && this.connectionReg != null) {
      try {
        debug(AGENT_CATEGORY, "Unregister Connection Service");
        this.connectionReg.unregister();
      } catch (IllegalStateException ise) {}
    }
    
    // Close the connection in a separate thread: the close operation may not return
    // if the remote peer has stopped reading from the socket.
    Runnable closeTask = new Runnable() {
      public void run() {
        try {
          debug(AGENT_CATEGORY, "Close Connection " + connection);
          connection.close();
          if (nullifyConnection && ManagementAgent.this.connection == connection) {
            // Cleared only after close returns, only when the caller asked for it, and not when a
            // newer connection has been adopted meanwhile.
            ManagementAgent.this.connection = null;
          }
        } catch (Throwable e) {
          // Could happen when closing because of broken transport/comm. layer
        }
      }
    };
          
    ThreadPoolManager threadPool = (ThreadPoolManager)threadPoolTracker.getService();
        
    if (threadPool != null) { 
      // Uses the tracked thread pool when one is available and a dedicated thread otherwise.
      threadPool.execute(closeTask, "Close Connection Task: " + connection);
    } else {
      // No Thread Pool service available
      new Thread(closeTask, "Close Connection Task: " + connection).start();
    }
  }

  /**
   * Hex hash used only to tell connections apart in log lines; a null connection gives null.
   */
  private String connectionHashCode(Connection connection) {
    return connection == null ? null : Integer.toHexString(connection.hashCode());
  }
  
  private void notifySyncPlugins(Connection connection) {
    List plugins = null;
    synchronized (this) {
      // The mark is set before the copy, so a plugin registering during the callbacks below is
      // synced by syncPluginRegistered instead of being missed.
      pluginsSynced = true;
      plugins = (List)((ArrayList)syncPlugins).clone();
    }
    
    for (int i=0; i<plugins.size(); i++) {
      try {				  
        debug(AGENT_CATEGORY, "Calling sync state of plugin: " + plugins.get(i));
        ((ManagementAgentExtSyncPlugin)plugins.get(i)).syncState(connection);
      } catch (Throwable th) {
        debug(AGENT_CATEGORY, th);  
      }
    }
  }
  
  /**
   * Runs after each executed job so plugins can send the state changes they buffered during it.
   */
  private void notifySyncPluginsForOperationEnd() {
    List plugins = null;
    synchronized (this) {
      plugins = (List)((ArrayList)syncPlugins).clone();
    }
    
    for (int i=0; i<plugins.size(); i++) {
      try {
        ((ManagementAgentExtSyncPlugin)plugins.get(i)).flushPendingStateChanges();
      } catch (Throwable th) {
        debug(AGENT_CATEGORY, th);  
      }
    }
  }
  
  /**
   * A duplicate registration is ignored. A new plugin gets an immediate syncState only when the
   * plugins have already synced on an open connection; otherwise it waits for the next sync reply.
   */
  private void syncPluginRegistered(ManagementAgentExtSyncPlugin service) {
    if (service == null) {
      return;
    }
    
    Connection conn = null;
    synchronized (this) {
      if (syncPlugins.contains(service))
      {
        return;
      }    
      syncPlugins.add(service);
      if (this.pluginsSynced) {
        conn = connection;
      }
    }
    
    if (conn != null && !conn.isClosed())
    {  
      try 
      {
        debug(AGENT_CATEGORY, "Calling sync state of plugin: " + service);
        service.syncState(conn);
      } catch (Throwable th) 
      {
        debug(AGENT_CATEGORY, th);  
      }
    }
  }
  
  /**
   * Removal is a no-op for a plugin that was never added.
   */
  private void syncPluginUnregistered(ManagementAgentExtSyncPlugin service) {
    if (service == null) {
      return;
    }
    
    synchronized (this) {
      syncPlugins.remove(service);
    }
  }

  /**
   * Gates every sync send, both in processSyncRequest and in timer event 23.
   */
  public abstract boolean isFrameworkStarted();

  public abstract boolean isFrameworkStopping();
}
