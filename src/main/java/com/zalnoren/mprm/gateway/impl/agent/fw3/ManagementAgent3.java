/*
 * Extends the 1.1-level management agent with OSGi start-level support and an mprm URL handler
 * service. start opens a tracker on the StartLevel service before delegating to the superclass,
 * and stop closes it afterwards. Each start-level operation fetches the service from that tracker
 * and handles its absence either as a job error or as a logged error with a fallback value. Bundle
 * info, sync info and change-state PDUs are extended with the bundle's start level and
 * persistent-start flag, and framework start-level changes are pushed over the connection as
 * message 35.
 */
package com.zalnoren.mprm.gateway.impl.agent.fw3;

import com.zalnoren.mprm.data.gwprot.BundleSyncInfo;
import com.zalnoren.mprm.data.gwprot.ChangeStatePDU;
import com.zalnoren.mprm.data.gwprot.FrameworkBundleInfo;
import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.gateway.impl.agent.fw11.ManagementAgent11;
import com.zalnoren.mprm.gateway.impl.agent.urlhandler.r3.PrmURLStreamHandler;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.startlevel.StartLevel;
import org.osgi.service.url.URLStreamHandlerService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Common Management Agent for the OSGi framework implementation, version 3.
 *
 */
public abstract class ManagementAgent3 extends ManagementAgent11 {

    /**
     *  Tracker of the start level service of the OSGi Framework.
     */
    protected ServiceTracker startLevelTracker;

    /**
     * Registration of the MPRM URL Handler.
     */
    private ServiceRegistration mprmURLRegistration;

    /**
     * Starts the Management Agent.
     *
     * @param bc the BundleContext of the Management Agent
     */
    public void start(BundleContext bc) {
        // The tracker is opened before super.start, so any start-level lookup made during the
        // superclass startup finds it open.
        startLevelTracker = new ServiceTracker(bc, StartLevel.class.getName(), null);
        startLevelTracker.open();
        super.start(bc);
    }
    
    /**
     * Stops the Management Agent.
     *
     * @param bc the BundleContext of the Management Agent
     */
    public void stop(BundleContext bc) {
        // The superclass is stopped before the tracker is closed; the null check covers stop being
        // called without a prior start.
        super.stop(bc);
        if (startLevelTracker != null) {
            startLevelTracker.close();
        }
    }

    /**
     * Sets the start level of the specified bundle.
     *
     * @param bundle the specified bundle
     * @param level the new start level of the specified bundle
     * @param response the response <code>Packet</code>
     * @param jobResponse the job response PDU
     */
    protected void setBundleStartLevel(Bundle bundle, int level,
                                       Packet response, JobResponsePDU jobResponse) {
        // A null service means no StartLevel service is registered right now; the job gets an
        // error and the bundle is left unchanged.
        StartLevel startLevel = (StartLevel)startLevelTracker.getService();

        if (startLevel == null) {
            jobResponse.addErrorMessage("StartLevel service is not available.");
            return;
        }

        try {
            debug("[GM.AGENT] ", "Setting start level on bundle  "
                    + bundle + " to " + level);
            // The state manager is notified with a STARTED event only when setBundleStartLevel
            // returns without throwing.
            startLevel.setBundleStartLevel(bundle, level);
            // notify the state manager of the change
            stateManager.bundleChanged(new BundleEvent(BundleEvent.STARTED, bundle));
        }catch (Exception e) {
            // Exceptions from StartLevel, such as IllegalArgumentException for a level below 1 or
            // IllegalStateException for an uninstalled bundle, become job error text instead of
            // propagating.
            jobResponse.addErrorMessage("Error while setting bundle start level - " +  e.toString());
        }
    }

    /**
     * Sets the start level of the Framework.
     *
     * @param level the new Framework start level
     * @param response the response <code>Packet</code>
     * @param jobResponse the job response PDU
     */
    protected void setFrameworkStartLevel(int level, Packet response, JobResponsePDU jobResponse) {
        StartLevel startLevel = (StartLevel)startLevelTracker.getService();

        if (startLevel == null) {
            jobResponse.addErrorMessage("StartLevel service is not available.");
            return;
        }

        try {
            // For example, if the agent's own bundle is at level 5, a request for 3 is rejected
            // and the framework level is unchanged, while 5 or higher goes through; a lower level
            // would stop the agent itself.
            int myStartLevel = startLevel.getBundleStartLevel(bc.getBundle());
            if (level < myStartLevel) {
                jobResponse.addErrorMessage("Framework start level cannot be set "
                                        + "to a value lower than the level of the mPRM "
                                        + "Management Agent: " + level);
                return;
            }
            // Under OSGi this call returns before the change completes; completion arrives later
            // as a STARTLEVEL_CHANGED event handled in frameworkEvent.
            startLevel.setStartLevel(level);
        }catch (Exception e) {
            jobResponse.addErrorMessage("Error while setting framrework start level - " +  e.toString());
        }
    }

    /**
     * Sets the initial start level of the bundles.
     *
     * @param level the initial start level of the bundles
     * @param response the response <code>Packet</code>
     * @param jobResponse the job response PDU
     */
    protected void setInitialStartLevel(int level, Packet response,
                                        JobResponsePDU jobResponse) {
        StartLevel startLevel = (StartLevel)startLevelTracker.getService();

        if (startLevel == null) {
            jobResponse.addErrorMessage("StartLevel service is not available.");
            return;
        }

        try {
            startLevel.setInitialBundleStartLevel(level);

            // Message 36 carrying the new level is written only after setInitialBundleStartLevel
            // succeeded; this is the only setter here that writes to the response packet.
            Message message = response.beginMessage(36);
            message.getOutput().writeInt(level);
        }catch (Exception e) {
            jobResponse.addErrorMessage("Error while setting bundle initial start level - " +  e.toString());
        }
    }

    /**
     * Gets the Framework start level.
     *
     * @return the Framework start level
     */
    public int getStartLevel() {
        // Without the service, 0 is logged and returned, and callers such as frameworkEvent pass
        // that 0 on as is.
        StartLevel startLevel = (StartLevel)startLevelTracker.getService();
        if (startLevel == null) {
            error("[GM.AGENT] ", "StartLevel service is not available.");
            return 0;
        }
        return startLevel.getStartLevel();
    }

    /**
     * Gets the initial start level of the bundles.
     *
     * @return the initial start level of the bundles
     */
    public int getInitialStartLevel() {
        // Same fallback as getStartLevel: 0 is returned when the service is missing.
        StartLevel startLevel = (StartLevel)startLevelTracker.getService();
        if (startLevel == null) {
            error("[GM.AGENT] ", "StartLevel service is not available.");
            return 0;
        }
        return startLevel.getInitialBundleStartLevel();
    }

    /**
     * Makes a <code>FrameworkBundleInfo</code> of the specified bundle.
     *
     * @param bundle the specified bundle
     * @return a <code>FrameworkBundleInfo</code> instance
     */
    protected FrameworkBundleInfo makeFrameworkBundleInfo(Bundle bundle) {
        FrameworkBundleInfo result = super.makeFrameworkBundleInfo(bundle);

        // Uninstalled bundles are skipped because StartLevel throws IllegalStateException for
        // them; their result keeps only the superclass fields.
        if (bundle.getState() != Bundle.UNINSTALLED) {
            StartLevel startLevel = (StartLevel)startLevelTracker.getService();
            if (startLevel == null) {
                error("[GM.AGENT] ", "StartLevel service is not available.");
            }
            else {
                try {
                    result.setStartLevel(startLevel.getBundleStartLevel(bundle));
                    result.setPersistentlyStarted(startLevel.isBundlePersistentlyStarted(bundle));
                }catch (IllegalStateException e) {
                    error("[GM.AGENT] ", e);
                }
            }
        }
        return result;
    }

    /**
     * Fills the bundle sync info.
     *
     * @param bundle the specified bundle
     * @param syncInfo the bundle sync info to fill
     */
    protected void fillBundleSyncInfo(Bundle bundle, BundleSyncInfo syncInfo) {
        super.fillBundleSyncInfo(bundle, syncInfo);

        // Unlike makeFrameworkBundleInfo there is no uninstalled check here; any exception is
        // caught and logged, leaving the superclass-filled fields.
        StartLevel startLevel = (StartLevel)startLevelTracker.getService();

        if (startLevel == null) {
            error("[GM.AGENT] ", "StartLevel service is not available");
            return;
        }

        try {
            syncInfo.startLevel = startLevel.getBundleStartLevel(bundle);
            syncInfo.persistentlyStarted = startLevel.isBundlePersistentlyStarted(bundle);
        } catch (Exception e) {
            error("[GM.AGENT] ", e);
        }
    }

    /**
     * Makes a <code>ChangeStatePDU</code> of the specified bundle.
     *
     * @param bundle the bundle from the change state PDU is made
     * @return a <code>ChangeStatePDU</code> instance
     */
    protected ChangeStatePDU makeChangeStatePDU(Bundle bundle) {
        // The superclass PDU is used in three cases: the bundle is uninstalled, the service is
        // missing, or StartLevel throws IllegalStateException.
        if (bundle.getState() != Bundle.UNINSTALLED) {
            StartLevel startLevel = (StartLevel)startLevelTracker.getService();
            if (startLevel == null) {
                error("[GM.AGENT] ", "StartLevel service is not available");
                return super.makeChangeStatePDU(bundle);
            }

            try {
                int state = bundle.getState();
                int level = startLevel.getBundleStartLevel(bundle);
                boolean persistentlyStarted = startLevel.isBundlePersistentlyStarted(bundle);
                // The PDU carries state, start level, persistent-start flag and location, read
                // just before sending.
                return new ChangeStatePDU(state, level, persistentlyStarted, bundle.getLocation());
            } catch (IllegalStateException e) {
                error("[GM.AGENT] ", e);
            }
        }
        return super.makeChangeStatePDU(bundle);
    }

    /**
     * Handles the <code>FrameworkEvent</code>.
     *
     * @param event the <code>FrameworkEvent</code> to handle
     */
    public void frameworkEvent(FrameworkEvent event) {
        // Only start-level changes are handled here; all other event types are passed to the
        // superclass.
        if (event.getType() == FrameworkEvent.STARTLEVEL_CHANGED) {
            debug("[GM.AGENT] ", "Start Level Changed");
            Packet packet;
            // The event is dropped when the framework is not yet started or no connection exists,
            // since there is nobody to notify.
            if (!isFrameworkStarted() || connection == null) {
                return;
            }

            try {
                packet = connection.createPacket();
                Message message = packet.beginMessage(35);
                // Message 35 carries the level queried from the service now, not a value taken
                // from the event.
                message.getOutput().writeInt(getStartLevel());
                connection.send(packet);
            }catch (Exception e) {
                // Send failures are only logged at debug level, so a lost notification does not
                // disturb event delivery.
                debug("[GM.AGENT] ", e);
            }
            return;
        }
        super.frameworkEvent(event);
    }

    /**
     * Registers the URL handler as a service only once; later calls do nothing while a
     * registration is held.
     */
    protected void registerPrmURLHandler() {
        if (mprmURLRegistration == null) {
            urlHandlerSetter = new PrmURLStreamHandler();
            Hashtable props = new Hashtable(2, 1);
            // The url.handler.protocol property lists both spellings, so the framework routes mprm
            // and MPRM URLs to this handler.
            props.put("url.handler.protocol", new String[] { "mprm", "MPRM" });

            // The registration is kept so that unregisterPrmURLHandler can remove it and a
            // repeated register call is skipped.
            mprmURLRegistration = bc.registerService(URLStreamHandlerService.class.getName(), urlHandlerSetter, props);
        }
    }

    /**
     * Removes the URL handler service if registered; safe to call repeatedly.
     */
    protected void unregisterPrmURLHandler() {
        if (mprmURLRegistration != null) {
            try {
                mprmURLRegistration.unregister();
            }catch (Exception e) {
                // ignore
            }
            // The field is cleared even when unregister threw, for instance because the service
            // was already gone, so the next registerPrmURLHandler creates a fresh registration.
            mprmURLRegistration = null;
        }
    }
}
