/*
 * Keeps management jobs that wait for a user's confirm or cancel decision in the DB service, and
 * carries out that decision once the device is online. savePendingUpdate wraps a job in
 * UpdateImpl, posts a pending-update event through EventAdmin when one is available, and stores
 * the update under the "Commands" node; restoreUpdate first rebuilds such a job from bytes.
 * confirmUpdate and cancelUpdate load the stored update and either run the job or send a cancel
 * response. When the device is not connected, the decision is stored under the "Pending" node and
 * a timer callback replays it later. The constructor must open both trackers before it replays
 * pending decisions, because every DB access goes through dbTracker.
 */
package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.data.gwprot.MgmtJobPDU;
import com.zalnoren.mprm.gateway.update.Update;
import com.zalnoren.mprm.gateway.update.UpdateManager;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.timer.TimerListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class UpdateManagerImpl implements UpdateManagerExt, TimerListener {

	/**
	 * DB node names: saved updates live under Commands/<job UID>, and offline decisions live under
	 * Pending/<update id>.
	 */
	private static final String COMMANDS = "Commands"; //$NON-NLS-1$
	private static final String PENDING = "Pending"; //$NON-NLS-1$

	/**
	 * PendingUpdate stores the action as a single byte, so action codes must stay within 0..255 to
	 * read back unchanged.
	 */
	private static final int CONFIRM = 1;
	private static final int CANCEL = 2;

	private ServiceRegistration reg;
	private ManagementAgent agent;

	private ServiceTracker dbTracker;
	private ServiceTracker eventAdminTracker;

	public UpdateManagerImpl(ManagementAgent agent) {
		this.agent = agent;

		dbTracker = new ServiceTracker(agent.bc, DB.class.getName(), null);
		dbTracker.open();

		eventAdminTracker = new ServiceTracker(agent.bc, EventAdmin.class.getName(), null);
		eventAdminTracker.open();

		reg = agent.bc.registerService(UpdateManager.class.getName(), this, null);

		// Decisions saved during an earlier offline period are replayed here; any failure is
		// logged inside processPendingUpdates rather than thrown out of the constructor.
		processPendingUpdates();
	}

	/**
	 * Each reference is nulled after closing, so a repeated close does nothing; methods that reach
	 * the trackers must not be called after close.
	 */
	public void close() {
		if (reg != null) {
			reg.unregister();
			reg = null;
		}

		if (dbTracker != null) {
			dbTracker.close();
			dbTracker = null;
		}

		if (eventAdminTracker != null) {
			eventAdminTracker.close();
			eventAdminTracker = null;
		}
	}

	public void savePendingUpdate(MgmtJobPDU job) throws Exception {
		UpdateImpl update = new UpdateImpl(agent, job);

		agent.debug("[GM.AGENT] ", "Save " + update); //$NON-NLS-1$ //$NON-NLS-2$

		EventAdmin eventAdmin = (EventAdmin)eventAdminTracker.getService();
		if (eventAdmin == null) {
			agent.debug("[GM.AGENT] ", "EventAdmin is not available");
		} else {
			HashMap props = new HashMap();
			props.put("pending.update", update);

			agent.debug("[GM.AGENT] ", "Pending update ");
			// sendEvent delivers synchronously, so event handlers run before the update is written
			// to the DB below.
			eventAdmin.sendEvent(new Event("com/zalnoren/mprm/gateway/update/PENDING_UPDATE", props));
		}
		// The job UID is the key, so saving a job with the same UID again replaces the earlier
		// entry.
		getDB().setValue(new String[] {COMMANDS, job.getJobUID()}, update, (byte) 20);
	}

	public String[] getPendingUpdates() throws Exception {
		// Returns the child names under Commands, which are the job UIDs used as keys by
		// savePendingUpdate.
		return getDB().list(new String[] {COMMANDS}, (byte) 2);
	}

	public Update getUpdate(String id) throws Exception {
		UpdateImpl uc = new UpdateImpl();
		try {
			getDB().getValue(new String[] {COMMANDS, id}, uc);
			return uc;
		} catch (IllegalArgumentException e) {
			throw new Exception("Invalid update id: " + id); //$NON-NLS-1$
		}
	}

	public void confirmUpdate(String id) throws Exception {
		processUpdate(id, CONFIRM);
	}

	public void cancelUpdate(String id) throws Exception {
		processUpdate(id, CANCEL);
	}

	/**
	 * 
	 * @param data Data of type {@link MgmtJobPDU}
	 * @throws Exception
	 */
	public void restoreUpdate(byte[] data) throws Exception {
		// The bytes must hold a MgmtJobPDU in the form its read method expects; the rebuilt job is
		// then saved like a freshly received one.
		MgmtJobPDU job = new MgmtJobPDU();
		DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
			job.read(dataIn);
		dataIn.close();
		savePendingUpdate(job);
	}

	/**
	 * The event value is ignored: every stored pending decision is retried, not only the one that
	 * scheduled this callback.
	 */
	public void timer(int event) {
		processPendingUpdates();
	}

	private void processUpdate(String id, int action) throws Exception {
		processUpdate((UpdateImpl)getUpdate(id), action);
	}

	private void processUpdate(UpdateImpl update, int action) throws Exception {
		agent.debug("[GM.AGENT] ", (action == CONFIRM ? "Confirm" : "Cancel") + update);  //$NON-NLS-1$//$NON-NLS-2$

		String status = agent.getCurrentOnlineStatus();

		if ("status.connected".equals(status)) {
			agent.debug("[GM.AGENT] ", "Device is connected. Process update"); //$NON-NLS-1$ //$NON-NLS-2$
			// We are already connected

			int options = update.job.getOptions();
			// Clears the bit with value 8 in the job options before the job is run or answered;
			// for example, options 13 become 5.
			options &= ~8;
			update.job.setOptions(options);

			switch (action) {
				case CONFIRM:
					// Run the job prepared for execution
					Packet responsePacket = agent.getConnection().createPacket();
					// processJob fills the response packet, which is then sent over the same
					// connection.
					agent.processJob(update.job, responsePacket);
					agent.getConnection().send(responsePacket);
				break;
				case CANCEL:
					// Create job response
					JobResponsePDU jobResponse = new JobResponsePDU(update.job.getJobUID());
					// Command ids are copied into the response only when the job has at least one.
					Vector commandIds = update.job.getCommandIds();
					if (commandIds != null && commandIds.size() > 0) {
						jobResponse.setCommandIds((String[])commandIds.toArray(new String[commandIds.size()]));
					}

					jobResponse.addErrorMessage("User cancelled the operation!"); //$NON-NLS-1$

					responsePacket = agent.getConnection().createPacket();
					Message message = responsePacket.beginMessage(14);
					jobResponse.write(message.getOutput());

					agent.getConnection().send(responsePacket);

				break;
			}
		} else {
			// Only the disconnected status starts a connect attempt; any other offline status just
			// stores the decision and waits for the timer.
			if ("status.disconnected".equals(status)) {
				agent.debug("[GM.AGENT] ", "The device disconnected. Try to connect."); //$NON-NLS-1$ //$NON-NLS-2$
				agent.connect();
			}

			// Not connected
			getDB().setValue(
				new String[] {PENDING, update.getId()}, 
				new PendingUpdate(update, action), 
				(byte) 20
			);
			// The timer calls back into timer(), which replays every entry under Pending.
			agent.timer.addNotifyListener(this, 5, 0, 3000L, action);
		}
	}

	private DB getDB() throws Exception {
		// Throws instead of returning null, so every caller stops when the DB service is missing.
		DB db = (DB)dbTracker.getService();
		if (db == null) {
			throw new Exception("DB Service is not available");
		}
		return db;
	}

	private void processPendingUpdates() {
		try {
			// Each entry is deleted before it is processed. If the device is still offline,
			// processUpdate stores it again and reschedules the timer, so retries go on until a
			// connection exists. An entry whose processing throws is stored again; the exception
			// stops the loop, and it and the remaining entries wait for the next callback.
			String[] pendingUpdates = getDB().list(new String[] {PENDING}, (byte) 2);
			for (int i = 0; i < pendingUpdates.length; i++) {
				PendingUpdate pending = new PendingUpdate();
				getDB().getValue(new String[] {PENDING, pendingUpdates[i]}, pending);
				getDB().delete(new String[] {PENDING, pending.update.getId()});

				try {
					processUpdate(pending.update, pending.action);
				} catch (Exception e) {
					getDB().setValue(new String[] {PENDING, pending.update.getId()}, pending, (byte) 20);
					throw e;
				}
			}
		} catch (Exception e) {
			agent.debug("[GM.AGENT] ", e); //$NON-NLS-1$
		}
	}

	public void updateProcessed(String id) {
		agent.debug("[GM.AGENT] ", "Update " + id + " was processed. Delete it from DB."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {
			String name[] = new String[]{COMMANDS, id};
			// The presence check avoids deleting an id that was never saved or was already
			// removed.
			if(getDB().isPresent(name))
				getDB().delete(name);
		} catch(Exception e) {
			agent.debug("[GM.AGENT] ", e); //$NON-NLS-1$
		}
	}

	private class PendingUpdate implements Externalizable {
		private UpdateImpl update;
		private int action;

		private PendingUpdate() {
		}

		private PendingUpdate(UpdateImpl update, int action) {
			this.update = update;
			this.action = action;
		}

		/**
		 * Format: one byte for the action, then UpdateImpl's own serialized form; readObject must
		 * read in the same order.
		 */
		public void writeObject(OutputStream out) throws Exception {
			out.write(action);
			update.writeObject(out);
		}

		public void readObject(InputStream in) throws Exception {
			action = in.read();
			update = new UpdateImpl();
			update.readObject(in);
		}
	}
}
