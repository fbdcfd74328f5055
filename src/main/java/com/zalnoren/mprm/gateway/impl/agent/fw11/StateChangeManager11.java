/*
 * Collects configuration changes to send to a connected management server on 1.1 frameworks.
 * connected adds a synchronous bundle listener and registers the manager as a ConfigurationPlugin,
 * and disconnected undoes both. modifyConfiguration passes each change to configChanged, which
 * filters it and records pid to bundle location. flush turns every recorded pid into a config info
 * message through the agent's CMAgent and then clears the table. skipConfigurationChange marks a
 * pid so that a change to it reported within 3 seconds is ignored.
 */
package com.zalnoren.mprm.gateway.impl.agent.fw11;

import com.zalnoren.mprm.gateway.impl.agent.StateChangeManager;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Packet;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.cm.ConfigurationPlugin;

public class StateChangeManager11 extends StateChangeManager
    implements SynchronousBundleListener, ConfigurationPlugin {

    public StateChangeManager11(BundleContext bc, ManagementAgent11 agent) {
        super(bc, agent);
    }

    // service reg listners for configuration
    private ServiceRegistration configListenerRegistration;
    /**
     * Maps pid to bundle location. Only the first location recorded for a pid is kept until the
     * next flush.
     */
    protected Hashtable changedConfigurations = new Hashtable(7);
    /**
     * Maps pid to the time in milliseconds when a skip was requested for it.
     */
    private Hashtable skipConfigurationChanges = new Hashtable(5);

    public void connected(Connection connection, int syncOptions) {
        super.connected(connection, syncOptions);

        // New tables per connection, so changes left over from an earlier session are not sent.
        changedConfigurations = new Hashtable(7);
        skipConfigurationChanges = new Hashtable(5);

        // A sync request calls connected again; the bundle listener is added only with the
        // registration below, as a listener added twice would report each change twice.
        if (configListenerRegistration == null) bc.addBundleListener(this);
        initCache();

        // Registers only once per connection. A service.cmRanking above 1000 places the plugin
        // among those that see a configuration after the modifying plugins have run.
        if (configListenerRegistration == null) {
            Hashtable props = new Hashtable();
            props.put("service.cmRanking", new Integer(1001));
            configListenerRegistration = bc.registerService(getConfigListenerInterfaceName(),
                this, props);
        }
    }


    public void disconnected() {
        try {
            // An IllegalStateException is swallowed, and the registration is cleared either way,
            // so the next connect registers again.
            bc.removeBundleListener(this);
            if (configListenerRegistration != null) {
                configListenerRegistration.unregister();
            }
        } catch (IllegalStateException e) {
        }
        configListenerRegistration = null;
        super.disconnected();
    }

    public synchronized void modifyConfiguration(ServiceReference ref,
                                                 Dictionary properties) {
        Bundle bundle = ref.getBundle();
        // getBundle returns null once the target service has been unregistered; the change is then
        // dropped.
        if (bundle == null) {
            return;
        }

        this.configChanged(bundle.getLocation(), properties);
    }



    public synchronized void skipConfigurationChange(String pid) {
        if (pid == null) return;
        // A later change to this pid within 3000 ms is ignored. The entry is removed on the first
        // check either way.
        skipConfigurationChanges.put(pid, new Long(System.currentTimeMillis()));
    }


    public void flush(Packet packet) {
        super.flush(packet);
        // Holds the table lock while iterating, so the table cannot change between sending the
        // messages and clearing it.
        synchronized(changedConfigurations) {
            for (Enumeration en = changedConfigurations.keys(); en.hasMoreElements(); ) {
                String pid = (String) en.nextElement();
                ((ManagementAgent11) agent).getCMAgent().makeConfigInfoMessage(
                    (String) changedConfigurations.get(pid), pid, packet);
            }
            changedConfigurations.clear();
        }
    }

    /**
     * Returns the name of the interface under which this manager is registered
     * to receive configuration changes.
     *
     * @return the ConfigurationPlugin interface name
     */
    protected String getConfigListenerInterfaceName() {
        return ConfigurationPlugin.class.getName();
    }

    protected void configChanged(String bundleLocation, Dictionary properties) {
        if (agent.isFrameworkStopping()) return;

        agent.debug("[GM.AGENT] ", "Modified config.");

        if ((conn == null) || (bundleLocation == null) || (properties == null)) {
            return;
        }

        // Changes for locations held in the superclass's installed table are ignored.
        if (installed.containsKey(bundleLocation)) {
            return;
        }

        String pid = (String) properties.get("service.pid");
        agent.debug("[GM.AGENT] ", "Modified config - pid: " + pid);
        if (pid == null) {
            return;
        }

        // For example, a skip set at t=1000 ignores a change at t=2500, because 1500 < 3000; a
        // change at t=5000 is recorded, since the entry was already removed at t=2500.
        Long skipChange = (Long) skipConfigurationChanges.remove(pid);
        if ((skipChange != null)
            && (System.currentTimeMillis() - skipChange.longValue() < 3000)) {
            return;
        }

        // A change is recorded only while a job is running or sync option 4 is on.
        if (!(runningJob || agent.isSyncOn(4))) {
            return;
        }

        try {
            // An existing entry is kept, so repeated changes to one pid before a flush produce one
            // message.
            if (changedConfigurations.get(pid) == null) {
                changedConfigurations.put(pid, bundleLocation);
            }
        } catch (Exception e) {
            agent.debug("[GM.AGENT] ", e);
        }
        schedule();
    }

}
