/*
 * Extends the base state-change manager with Configuration Admin tracking. It receives
 * configuration events and passes bundle-location-tagged changes and deletions to the management
 * connection. A pid-to-location table is rebuilt on connect and whenever a ConfigurationAdmin
 * service registers or unregisters; it lets a deletion be tied to the owning bundle after the
 * configuration itself is gone. Updates go to configChanged at once, while deletions wait in
 * deletedConfigs until flush writes them into the outgoing packet.
 */
package com.zalnoren.mprm.gateway.impl.agent.r4;

import com.zalnoren.mprm.gateway.impl.agent.fw11.ManagementAgent11;
import com.zalnoren.mprm.gateway.impl.agent.fw11.StateChangeManager11;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;

public class StateChangeManagerR4 extends StateChangeManager11 implements ConfigurationListener {

    /**
     * Maps each deleted pid to its last known bundle location until the next flush; cleared on
     * connect and after every flush.
     */
    private Hashtable deletedConfigs = new Hashtable(4);
    /**
     * Replaced wholesale by fillPidToLocation and updated per event; holds only configurations
     * that have a non-null bundle location.
     */
    private Hashtable pidToLocation = new Hashtable();
    
    private ServiceListener cmListener = new ServiceListener() {
        public void serviceChanged(ServiceEvent se) {
            // Registration and unregistration of a ConfigurationAdmin change which configurations
            // exist, so both trigger a rebuild; property changes are ignored.
            if (se.getType() != ServiceEvent.MODIFIED) {
                fillPidToLocation();
            }
        }
    };

    public StateChangeManagerR4(BundleContext bc, ManagementAgent11 agent) {
        super(bc, agent);
    }

    public void connected(Connection conn, int options) {
        // Deletions queued during an earlier connection are dropped, and the listener is added and
        // the table rebuilt before the superclass handles the connection.
        deletedConfigs.clear();
        try {
            // The filter limits the listener to ConfigurationAdmin services.
            bc.addServiceListener(cmListener, "(objectClass=" + ConfigurationAdmin.class.getName() + ")");
        } catch (Exception e) {
            agent.debug("[GM.AGENT] ", e);
        }
        fillPidToLocation();
        super.connected(conn, options);
    }

    public void disconnected() {
        try {
            bc.removeServiceListener(cmListener);
        } catch (IllegalStateException e) {
            // bundle context is no longer valid
        }
        super.disconnected();
    }
    
    public void configurationEvent(ConfigurationEvent ce) {
        // Events are ignored unless a job is running or sync option 4 is on.
        if (!runningJob && !agent.isSyncOn(4)) return;
        
        // The event names the ConfigurationAdmin that raised it; if that service is already gone,
        // nothing is reported.
        ConfigurationAdmin cm = (ConfigurationAdmin) bc.getService(ce.getReference());
        if (cm == null) return;
            
        try {
            String pid = ce.getPid();
            switch (ce.getType()) {
                case ConfigurationEvent.CM_UPDATED:
                    Configuration conf = cm.getConfiguration(pid, null);
                    String location = conf.getBundleLocation();
                    // An unbound configuration has no bundle to report against, so it is skipped
                    // and the tables are left untouched.
                    if (location == null) return;
                    configChanged(location, conf.getProperties());
                    // An update cancels any pending deletion of the same pid and refreshes its
                    // location.
                    deletedConfigs.remove(pid);
                    pidToLocation.put(pid, location);
                    try {
                        // For a factory configuration, the factory-level entry is also reported
                        // unless another instance of the same factory is bound to the same
                        // location. Example: with f.1 and f.2 both at location L, updating f.1
                        // finds f.2, sets single to false and reports nothing extra.
                        String fpid = ce.getFactoryPid();
                        if (fpid == null) return;
                        Configuration[] confs = cm.listConfigurations(null);
                        boolean single = true;
                        if (confs != null) {
                            for (int i = 0; i < confs.length; i++) {
                                if (!fpid.equals(confs[i].getFactoryPid())) continue;
                                if (pid.equals(confs[i].getPid())) continue;
                                if (location.equals(confs[i].getBundleLocation())) {
                                    single = false;
                                    break;
                                }
                            }
                        }
                        if (single) {
                            configChanged(location, CMAgentR4.getVirtualConfig(fpid, false));
                        }
                        return;
                    } catch (Exception e) {
                        agent.debug("[GM.AGENT] ", e);
                        return;
                    }
                case ConfigurationEvent.CM_DELETED:
                    try {
                        // The configuration no longer exists, so its location comes from the
                        // table; an unknown pid queues nothing, but schedule still runs.
                        location = (String) pidToLocation.get(ce.getPid());
                        if (location != null) {
                            // A pending change for this pid is dropped so that only the deletion
                            // is sent.
                            changedConfigurations.remove(pid);
                            deletedConfigs.put(pid, location);
                            pidToLocation.remove(pid);
                        }
                        schedule();
                        return;
                    } catch (Exception e) {
                        agent.debug("[GM.AGENT] ", e);
                        return;
                    }
            }
        } catch (IOException e) {
            agent.debug("[GM.AGENT] ", e);
        } finally {
            bc.ungetService(ce.getReference());
        }
    }
    
    public void flush(Packet packet) {
        super.flush(packet);
        // Each queued deletion becomes one message of type 23 holding the location and then the
        // pid. A failure on one entry is logged and the loop continues, and the queue is emptied
        // afterwards, including entries that failed.
        synchronized (deletedConfigs) {
            Enumeration en = deletedConfigs.keys();
            while (en.hasMoreElements()) {
                String pid = (String) en.nextElement();
                try {
                    Message msg = packet.beginMessage(23);
                    DataOutputStream os = msg.getOutput();
                    
                    os.writeUTF((String) deletedConfigs.get(pid));
                    os.writeUTF(pid);
                } catch (Exception e) {
                    agent.debug("[GM.AGENT] ", e);
                }                
            }
            deletedConfigs.clear();
        }
    }
    
    /**
     * Supplies the name of ConfigurationListener.
     */
    protected String getConfigListenerInterfaceName() {
        return ConfigurationListener.class.getName();
    }
    
    private void fillPidToLocation() {
        // A local table is filled and then assigned to the field in one step; if an exception
        // occurs partway, whatever was collected so far is still installed.
        Hashtable pidToLocation = new Hashtable();
        try {
            ServiceReference[] cmRefs = bc.getServiceReferences(ConfigurationAdmin.class.getName(), null);
            if (cmRefs != null) {
                for (int i = 0; i < cmRefs.length; i++) {
                    // Each ConfigurationAdmin service adds its configurations, and a later service
                    // overwrites a pid that is already present.
                    putLocations((ConfigurationAdmin) bc.getService(cmRefs[i]), pidToLocation);
                    bc.ungetService(cmRefs[i]);
                }
            }
        } catch (Exception e) {
            agent.debug("[GM.AGENT] ", e);
        }
        this.pidToLocation = pidToLocation;
    }
    
    private void putLocations(ConfigurationAdmin cm, Hashtable pidToLocation) throws IOException, InvalidSyntaxException {
        // listConfigurations(null) returns every configuration, or null when there are none.
        Configuration[] confs = cm.listConfigurations(null);
        if (confs != null) {
            for (int i = 0; i < confs.length; i++) {
                String location = confs[i].getBundleLocation();
                if (location != null) {
                    pidToLocation.put(confs[i].getPid(), location);
                }
            }
        }     
    }
}
