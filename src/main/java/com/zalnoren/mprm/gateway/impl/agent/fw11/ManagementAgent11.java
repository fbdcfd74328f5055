/*
 * Adapts the general management agent to 1.1 OSGi frameworks. Start-level requests are answered
 * with an error on the job response, and configuration requests are passed to a CMAgent that a
 * subclass builds. Permission requests go through the PermissionAdmin service when one was found
 * at start. start must run before the other methods, because it fills cmAgent, permAdmin and the
 * state manager before handing over to the superclass start. Each permission command writes one
 * PermissionsPDU message per affected location into the response packet, with the permissions read
 * back from PermissionAdmin. refreshPackages blocks its caller until the framework reports
 * PACKAGES_REFRESHED or a configurable timeout runs out.
 */
package com.zalnoren.mprm.gateway.impl.agent.fw11;

import com.zalnoren.mprm.data.gwprot.CommandPDU;
import com.zalnoren.mprm.data.gwprot.ConfigSyncInfo;
import com.zalnoren.mprm.data.gwprot.FrameworkBundleInfo;
import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.data.gwprot.PermissionsPDU;
import com.zalnoren.mprm.gateway.impl.agent.ManagementAgent;
import com.zalnoren.mprm.gateway.impl.agent.StateChangeManager;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * A base class for the management agent on 1.1 OSGi frameworks.
 */
public abstract class ManagementAgent11 extends ManagementAgent {

    /**
     * @param bc BundleContext of the Management agent
     */
    public void start(BundleContext bc) {

        // The CM agent and the state manager are both created before super.start, so these fields
        // are already set when the superclass start runs.
        cmAgent = createCMAgent(bc);

        // If no PermissionAdmin service is registered at this point, permAdmin stays null, and the
        // permission operations then report an error or do nothing.
        ServiceReference ref = bc.getServiceReference(PermissionAdmin.class.getName());
        if (ref != null) {
            // getService can still return null if the service goes away between the two calls,
            // which also leaves permAdmin null.
            permAdmin = (PermissionAdmin) bc.getService(ref);
        }

        stateManager = createStateManager(bc);

        super.start(bc);
    }

    public void stop(BundleContext bc) {
        // Shutdown runs in the reverse order of start: the superclass stops first, then the CM
        // agent is closed.
        super.stop(bc);
        cmAgent.close();
    }

    /**
     * Create the configuration management agent.
     *
     * @param bc
     * @return
     */
    protected abstract CMAgent createCMAgent(BundleContext bc);

    /**
     * Create implementation for state change manager
     * @param bc
     * @return
     */
    protected abstract StateChangeManager createStateManager(BundleContext bc);

    protected CMAgent getCMAgent() {
        return cmAgent;
    }

    /**
     * Both fields are filled once in start. permAdmin stays null when no PermissionAdmin was found
     * then.
     */
    protected CMAgent cmAgent;
    protected PermissionAdmin permAdmin;

    /**
     * Set bundle start level.
     *
     * @param bundle The bundle
     * @param level The new start level
     * @param response The message
     * @param jobResponse The job response message
     */
    protected void setBundleStartLevel(Bundle bundle, int level, Packet response,
        JobResponsePDU jobResponse) {
        // Start levels are absent on 1.1 frameworks. The three setters only add an error to the
        // job response and write nothing to the packet.
        jobResponse.addErrorMessage("Operation not supported on 1.1 OSGi frameworks.");
    }

    /**
     * Set framework start level.
     *
     * @param level The new framework start level
     * @param response The message
     * @param jobResponse The job response message
     */
    protected void setFrameworkStartLevel(int level, Packet response,
        JobResponsePDU jobResponse) {
        jobResponse.addErrorMessage("Operation not supported on 1.1 OSGi frameworks.");
    }

    /**
     * Set the initial bundle start level.
     *
     * @param level The new initial bundle start level for installed bundles
     * @param response The message
     * @param jobResponse The job response message
     */
    protected void setInitialStartLevel(int level, Packet response,
        JobResponsePDU jobResponse) {
        jobResponse.addErrorMessage("Operation not supported on 1.1 OSGi frameworks.");
    }

    /**
     * Start levels are not supported on 1.1 frameworks.
     *
     * @return always 0
     */
    public int getStartLevel() {
        return 0;
    }

    /**
     * Start levels are not supported on 1.1 frameworks.
     *
     * @return always 0
     */
    public int getInitialStartLevel() {
        return 0;
    }

    /* get the metadata */
    protected void processGetMetaData(Message message, Packet response) {
        cmAgent.getMetaData(message, response);
    }

    /* get the configInfo */
    protected void processGetConfigInfo(Message message, Packet response) {
        try {
            DataInputStream in = message.getInput();
            // The location must be read before the pid, in the same order the sender wrote them.
            // On an IOException nothing is added to the response; the error is only logged.
            String location = StringStreamer.readString(in);
            String pid = StringStreamer.readString(in);
            cmAgent.makeConfigInfoMessage(location, pid, response);
        } catch (IOException e) {
            debug("[GM.AGENT] ", e);
        }

    }

    /**
     * Get the configurations, associated with the bundle
     * and set them on the bundle info.
     *
     * @param bundleId The bundle id
     * @param bundleInfo The FrameworkBundleInfo object with bundle attributes
     */
    protected void setConfigurations(long bundleId, FrameworkBundleInfo bundleInfo) {
        // Configurations are looked up by bundle id through the CM agent, and the result replaces
        // whatever the bundle info held.
        bundleInfo.setConfigs(cmAgent.getConfigurations(bundleId));
    }

    protected void setConfiguration(CommandPDU command,
                                  Packet response, JobResponsePDU jobResponse) {
        cmAgent.setConfiguration(command, response, jobResponse);
    }

    protected void setConfiguration(String location, Dictionary config,
                                  Packet response, JobResponsePDU jobResponse) {
        cmAgent.setConfiguration(location, config, response, jobResponse);
    }

    protected void createConfiguration(CommandPDU command, Packet response,
                                                 JobResponsePDU jobResponse) {
        cmAgent.createConfiguration(command, response, jobResponse);
    }

    protected void removeConfiguration(CommandPDU command, Packet response,
                                                 JobResponsePDU jobResponse) {
        cmAgent.removeConfiguration(command, response, jobResponse);
    }

    protected ConfigSyncInfo[] getConfigurationSyncInfos(long bundleId) {
        return cmAgent.getConfigurationSyncInfos(bundleId);
    }

    protected String[] getPermissions(String location) {
        // Returns null when PermissionAdmin is absent. A null location selects the default
        // permissions, and a null PermissionInfo array from the service stays null after
        // conversion.
        if (permAdmin == null) {
            return null;
        }
        PermissionInfo[] perms;
        if (location != null) {
            perms = permAdmin.getPermissions(location);
        } else {
            perms = permAdmin.getDefaultPermissions();
        }

        return permissionsToStrings(perms);
    }

    /**
     * Adds the given permissions to each location, or resets the locations
     * to the default permissions, and reports the resulting permissions.
     *
     * @param pdu
     * @param response
     * @param jobResponse
     */
    protected void setPermissions(CommandPDU pdu, Packet response,
                                  JobResponsePDU jobResponse) {
        String[] permissions = pdu.getPermissions();
        String[] locations = pdu.getLocations();
        if (permAdmin != null) {
            // With a null location list nothing is changed and no error is added.
            if (locations != null) {
                // A list holding only the marker string resets each location by clearing its own
                // permissions. Any other list is merged into the location's current permissions.
                boolean defPerms = (permissions != null)
                    && (permissions.length == 1)
                    && ("(\"<<default>>\")".equals(permissions[0]));

                // The try covers the whole loop, so an exception at one location skips the rest.
                // Locations handled before it keep their changes and their report messages.
                try {
                    for (int i = 0; i < locations.length; i++) {
                        if (defPerms) {
                            permAdmin.setPermissions(locations[i], null);
                        } else {
                            PermissionInfo[] current =
                                permAdmin.getPermissions(locations[i]);
                            PermissionInfo[] newPermissions =
                                unionPermissions(current, permissions);
                            permAdmin.setPermissions(locations[i], newPermissions);
                        }

                        // The permissions are read back from PermissionAdmin, so the report shows
                        // what was actually stored; after a reset this can be null.
                        PermissionInfo[] newPermissions =
                            permAdmin.getPermissions(locations[i]);

                        // send mes
                        PermissionsPDU permPDU = new PermissionsPDU();
                        permPDU.setBundleLocation(locations[i]);
                        permPDU.setPermissions(permissionsToStrings(newPermissions));

                        try {
                            // Each location gets its own message of type 19. A write failure is
                            // only logged, and the loop moves on to the next location.
                            Message message = response.beginMessage(19);
                            permPDU.write(message.getOutput());
                        } catch (IOException e) {
                            debug("[GM.AGENT] ", e);
                        }
                    }
                } catch (Exception e) {
                    jobResponse.addErrorMessage(e.toString());
                }
            }
        } else {
            jobResponse.addErrorMessage("Permissions checking is not enabled on "
                + "target framework.");
        }

    }

    /**
     * Overwrites permissions instead of merging them. A null or empty location list replaces the
     * default permissions, reports them once without a bundle location, and returns.
     */
    protected void replacePermissions(CommandPDU pdu, Packet response,
                                  JobResponsePDU jobResponse) {
        String[] permissions = pdu.getPermissions();
        String[] locations = pdu.getLocations();
        if (permAdmin != null) {
            // toPermissionInfos turns a null list into null, which is passed on to PermissionAdmin
            // unchanged. A malformed string throws here and ends up in the catch below.
            PermissionInfo[] newPermissions = toPermissionInfos(permissions);
            try {
                if ((locations == null) || (locations.length == 0)) {
                    permAdmin.setDefaultPermissions(newPermissions);

                    PermissionsPDU permPDU = new PermissionsPDU();
                    permPDU.setPermissions(permissionsToStrings(newPermissions));
                    try {
                        Message message = response.beginMessage(19);
                        permPDU.write(message.getOutput());
                    } catch (IOException e) {
                        debug("[GM.AGENT] ", e);
                    }
                    return;
                }
                for (int i = 0; i < locations.length; i++) {
                    permAdmin.setPermissions(locations[i], newPermissions);

                    // newPermissions is reused. The value read back for one location is what the
                    // next iteration sets on the following location.
                    newPermissions = permAdmin.getPermissions(locations[i]);

                    // send mes
                    PermissionsPDU permPDU = new PermissionsPDU();
                    permPDU.setBundleLocation(locations[i]);
                    permPDU.setPermissions(permissionsToStrings(newPermissions));

                    try {
                        Message message = response.beginMessage(19);
                        permPDU.write(message.getOutput());
                    } catch (IOException e) {
                        debug("[GM.AGENT] ", e);
                    }
                }
            } catch (Exception e) {
                // Unlike the merging setPermissions, the failure is logged as well as added to the
                // job response.
                debug("[GM.AGENT] ", e);
                jobResponse.addErrorMessage(e.toString());
            }
        } else {
            jobResponse.addErrorMessage("Permissions checking is not enabled on "
                + "target framework.");
        }
    }

    /**
     * Replaces one location's permissions without sending a report. When PermissionAdmin is absent
     * it does nothing and reports nothing.
     */
    protected void setPermissions(String location, String[] permissions,
                                  Packet response, JobResponsePDU jobResponse) {
        if (permAdmin != null) {
            try {
                PermissionInfo[] newPermissions =
                    unionPermissions(new PermissionInfo[0], permissions);
                permAdmin.setPermissions(location, newPermissions);
            } catch (Exception e) {
                // With no job response, the exception text goes back as a message of type 8
                // instead.
                if (jobResponse != null) {
                    jobResponse.addErrorMessage(e.toString());
                } else {
                    try {
                        response.beginMessage(8)
                                .setData(e.toString());
                    } catch (IOException e1) {
                        debug("[GM.AGENT] ", e);
                    }
                }
            }
        }
    }

    /**
     * There is no try around this loop, so a failure at any location, including a malformed
     * permission string, goes straight up to the caller. A null location list does nothing.
     */
    protected void removePermissions(CommandPDU pdu, Packet response,
                                     JobResponsePDU jobResponse) {
        String[] permissions = pdu.getPermissions();
        String[] locations = pdu.getLocations();
        if (permAdmin != null) {
            if (locations != null) {
                for (int i = 0; i < locations.length; i++) {
                    PermissionInfo[] current =
                        permAdmin.getPermissions(locations[i]);
                    PermissionInfo[] newPermissions =
                        subPermissions(current, permissions);
                    permAdmin.setPermissions(locations[i], newPermissions);
                    newPermissions =
                        permAdmin.getPermissions(locations[i]);

                    // send mes.
                    PermissionsPDU permPDU = new PermissionsPDU();
                    permPDU.setBundleLocation(locations[i]);
                    permPDU.setPermissions(permissionsToStrings(newPermissions));

                    try {
                        Message message = response.beginMessage(19);
                        permPDU.write(message.getOutput());
                    } catch (IOException e) {
                        debug("[GM.AGENT] ", e);
                    }
                }
            }
        } else {
            jobResponse.addErrorMessage("Permission Admin Service is not available!");
        }
    }

    /**
     * Keeps the current permissions in order and appends each added one that is not already
     * present, compared with PermissionInfo equality. For example, current [A, B] and added [B, C]
     * give [A, B, C].
     */
    private PermissionInfo[] unionPermissions(PermissionInfo[] current,
                                              String[] added) {
        Vector result = new Vector();
        if (current != null) {
            for (int i = 0; i < current.length; i++) {
                result.addElement(current[i]);
            }
        }
        for (int i = 0; i < added.length; i++) {
            PermissionInfo permInfo = new PermissionInfo(added[i]);
            if (!result.contains(permInfo)) {
                result.addElement(permInfo);
            }
        }
        debug("[GM.AGENT] ", "Setting Permissions: " + result);
        PermissionInfo[] union = new PermissionInfo[result.size()];
        result.copyInto(union);
        return union;
    }


    /**
     * Removes each listed permission that is present; removeElement drops only its first
     * occurrence. For example, current [A, B, C] and listed [B, D] give [A, C], and D is ignored.
     */
    private PermissionInfo[] subPermissions(PermissionInfo[] current,
                                              String[] added) {
        Vector result = new Vector();
        if (current != null) {
            for (int i = 0; i < current.length; i++) {
                result.addElement(current[i]);
            }
        }
        for (int i = 0; i < added.length; i++) {
            PermissionInfo permInfo = new PermissionInfo(added[i]);
            if (result.contains(permInfo)) {
                result.removeElement(permInfo);
            }
        }
        debug("[GM.AGENT] ", "Setting Permissions: " + result);
        PermissionInfo[] sub = new PermissionInfo[result.size()];
        result.copyInto(sub);
        return sub;
    }


    /**
     * Null input gives null. Each entry becomes its encoded string form through
     * PermissionInfo.toString.
     */
    private String[] permissionsToStrings(PermissionInfo[] permissions) {
        if (permissions == null) {
            return null;
        }
        String[] result = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            result[i] = permissions[i].toString();
        }
        return result;
    }

     /**
      * Null gives null. A string that does not parse as a PermissionInfo makes the constructor
      * throw IllegalArgumentException.
      */
     private PermissionInfo[] toPermissionInfos(String[] permissions) {
         if (permissions == null) {
             return null;
         }
         PermissionInfo[] result = new PermissionInfo[permissions.length];
         for (int i = 0; i < permissions.length; i++) {
             result[i] = new PermissionInfo(permissions[i]);
         }
         return result;
    }

    /* - fw states */
    public boolean isFrameworkStarted() {
        // Bundle 0 is the system bundle, and its state stands for the framework's state: ACTIVE
        // when it is running, STOPPING while it shuts down.
        Bundle sysBundle = bc.getBundle(0);
        return sysBundle.getState() == Bundle.ACTIVE;
    }
    public boolean isFrameworkStopping() {
        Bundle sysBundle = bc.getBundle(0);
        return sysBundle.getState() == Bundle.STOPPING;
    }

    /**
     * The cast expects createStateManager to have returned a StateChangeManager11; any other type
     * throws ClassCastException here.
     */
    public StateChangeManager11 getStateChangeManager(){
        return (StateChangeManager11)stateManager;
    }
    /* ---------------------------------------------------------*/

    /**
     * Property used to specify the timeout after which the device gives up waiting for FW.refreshPackages()
     */
    private static final long REFRESH_TIMEOUT =
            Long.parseLong(getProperty("refreshPackagesTimeout", "300000")); // 300,000ms = 5 min

    /**
     * Throws RuntimeException when PackageAdmin cannot be found. Otherwise it returns only after
     * the framework event confirms the refresh, because refreshPackages itself runs
     * asynchronously.
     */
    protected void refreshPackages() {
        ServiceReference ref = bc.getServiceReference(PackageAdmin.class.getName());
        if (ref == null) {
            throw new RuntimeException("PackageAdmin service is not available!");
        }
        PackageAdmin packageAdmin = (PackageAdmin) bc.getService(ref);
        if (packageAdmin == null) {
            throw new RuntimeException("PackageAdmin service is not available(2)!");
        }

        // A one-element array lets the anonymous listener write the flag, since a captured local
        // must be final. The same array serves as the monitor for wait and notify.
        final boolean finished[] = new boolean[] {
            false
        };
        FrameworkListener fwListener = new FrameworkListener() {
            public void frameworkEvent(FrameworkEvent event) {
                if (event.getType() == FrameworkEvent.PACKAGES_REFRESHED) {
                    finished[0] = true;
                    debug("[GM.AGENT] ", "  Packages Refreshed.");
                    synchronized (finished) {
                        debug("[GM.AGENT] ", "  Notify.");
                        finished.notify();
                    }
                }
            }
        };

        // The listener is added before the refresh is started, so a PACKAGES_REFRESHED event fired
        // at once is not missed.
        bc.addFrameworkListener(fwListener);
        try {
            debug("[GM.AGENT] ", "Packages Refresh starting ...");
            packageAdmin.refreshPackages(null);
            // The flag is checked again under the lock. If the event arrived before this point,
            // waiting is skipped, and a wait that no notify would ever end is avoided.
            if (!finished[0]) {
                synchronized (finished) {
                    if (!finished[0]) {
                        try {
                            // wait returns on notify, on timeout or spuriously, so the flag
                            // decides the outcome. With the default 300000 ms, an unfinished
                            // refresh fails after five minutes.
                            finished.wait(REFRESH_TIMEOUT);
                            debug("[GM.AGENT] ", "  Waiting stopped.");
                            // else already finished.
                            if (!finished[0]) {
                                error("[GM.AGENT] ", "  Timeout.");
                                throw new RuntimeException(
                                    "Refresh packages timeout (timeout = "
                                    + REFRESH_TIMEOUT + "ms)!");
                            }
                            debug("[GM.AGENT] ", "Packages Refresh success.");
                        } catch (InterruptedException e) {
                            error("[GM.AGENT] ", e);
                            // After an interrupt, the method still returns normally if the refresh
                            // had already finished by then.
                            if (!finished[0]) {
                                throw new RuntimeException(
                                    "Waiting for refereshPackages"
                                    + " is interrupted!");
                            }
                        }
                    }
                }
            }
        } finally {
            // The listener is removed in every case: success, timeout, interrupt or any other
            // exception.
            bc.removeFrameworkListener(fwListener);
        }
    }
}
