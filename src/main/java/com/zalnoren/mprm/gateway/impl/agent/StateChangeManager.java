/*
 * Keeps a cache of the installed bundles by location and collects bundle changes to send to a
 * connected management server. Changes are recorded while a job runs or bundle sync (32) is on;
 * flush writes them into a packet: a new-bundle message (7) per installed bundle, a state change
 * message (4, ChangeStatePDU) per changed bundle and an uninstall message (5, the location) per
 * removed bundle. Outside a job, schedule sends them at once in a packet of their own.
 */
package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Packet;

import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.SynchronousBundleListener;

public abstract class StateChangeManager implements SynchronousBundleListener {

    protected ManagementAgent agent;
    protected BundleContext bc;
    /** The connection changes go to; null while disconnected. */
    protected Connection conn;
    /** Set by setRunningJob; changes are collected into the job's response until flush. */
    protected boolean runningJob;
    /** Maps location to bundle for bundles installed since the last flush. */
    protected Hashtable installed = new Hashtable();
    /** Maps location to bundle for bundles whose state changed since the last flush. */
    protected Hashtable changed = new Hashtable();
    /** Locations uninstalled since the last flush. */
    protected Hashtable uninstalled = new Hashtable();
    /** Maps location to BundleItem for every installed bundle. */
    protected Hashtable bundles = new Hashtable();

    protected StateChangeManager(BundleContext bc, ManagementAgent agent) {
        this.bc = bc;
        this.agent = agent;
        initCache();
    }

    public void connected(Connection conn, int syncOptions) {
        this.conn = conn;
    }

    public void disconnected() {
        conn = null;
        synchronized (this) {
            installed.clear();
            changed.clear();
            uninstalled.clear();
        }
    }

    public synchronized void setRunningJob() {
        runningJob = true;
    }

    /** Rebuilds the bundle cache from the framework. */
    protected synchronized void initCache() {
        Hashtable bundles = new Hashtable();
        Bundle[] all = bc.getBundles();
        for (int i = 0; i < all.length; i++) {
            bundles.put(all[i].getLocation(), newItem(all[i]));
        }
        this.bundles = bundles;
    }

    private BundleItem newItem(Bundle bundle) {
        return new BundleItem(bundle, bundle.getBundleId() == bc.getBundle().getBundleId());
    }

    public BundleItem getBundleItem(String location) {
        return (BundleItem) bundles.get(location);
    }

    public Bundle findByLocation(String location) {
        BundleItem item = getBundleItem(location);
        return item == null ? null : item.bundle;
    }

    /**
     * Finds an installed bundle by its Bundle-Name (or Bundle-SymbolicName), vendor and version;
     * a null vendor or version matches any. Returns null when name is null or nothing matches.
     */
    public Bundle findBundle(String name, String vendor, String version) {
        if (name == null) return null;
        for (Enumeration en = bundles.elements(); en.hasMoreElements();) {
            BundleItem item = (BundleItem) en.nextElement();
            String bn = (String) item.bundle.getHeaders().get(Constants.BUNDLE_NAME);
            if (!name.equals(bn) && !name.equals(item.bundle.getSymbolicName())) continue;
            if (vendor != null && !vendor.equals(item.bundle.getHeaders().get(Constants.BUNDLE_VENDOR))) continue;
            if (version != null && !version.equals(item.version)) continue;
            return item.bundle;
        }
        return null;
    }

    public void bundleChanged(BundleEvent event) {
        Bundle bundle = event.getBundle();
        String location = bundle.getLocation();
        synchronized (this) {
            switch (event.getType()) {
                case BundleEvent.INSTALLED:
                    bundles.put(location, newItem(bundle));
                    break;
                case BundleEvent.UPDATED:
                    bundles.put(location, newItem(bundle));
                    break;
                case BundleEvent.UNINSTALLED:
                    bundles.remove(location);
                    break;
            }
            if (conn == null || agent.isFrameworkStopping() || !(runningJob || agent.isSyncOn(32))) {
                return;
            }
            switch (event.getType()) {
                case BundleEvent.INSTALLED:
                    installed.put(location, bundle);
                    break;
                case BundleEvent.UNINSTALLED:
                    changed.remove(location);
                    if (installed.remove(location) == null) uninstalled.put(location, location);
                    break;
                default:
                    // The pending new-bundle message carries the state; nothing more is sent (this
                    // also keeps a bundle resolved while its message is written from a second send).
                    if (installed.containsKey(location)) return;
                    changed.put(location, bundle);
            }
        }
        schedule();
    }

    /** Writes the collected changes into the packet and ends the running job. */
    public synchronized void flush(Packet packet) {
        runningJob = false;
        try {
            for (Enumeration en = installed.elements(); en.hasMoreElements();) {
                agent.makeNewBundleMessage((Bundle) en.nextElement(), packet.beginMessage(7));
            }
            for (Enumeration en = changed.elements(); en.hasMoreElements();) {
                agent.makeChangeStatePDU((Bundle) en.nextElement())
                    .write(packet.beginMessage(4).getOutput());
            }
            for (Enumeration en = uninstalled.elements(); en.hasMoreElements();) {
                packet.beginMessage(5).getOutput().writeUTF((String) en.nextElement());
            }
        } catch (Exception e) {
            agent.debug("[GM.AGENT] ", e);
        }
        installed.clear();
        changed.clear();
        uninstalled.clear();
    }

    /** Outside a job, sends what has been collected in a packet of its own. */
    protected void schedule() {
        Connection conn = this.conn;
        if (runningJob || conn == null) return;
        try {
            Packet packet = conn.createPacket();
            flush(packet);
            if (!packet.isEmpty()) conn.send(packet);
        } catch (Exception e) {
            agent.debug("[GM.AGENT] ", e);
        }
    }
}
