/*
 * Runs its own thread that, about every 60 seconds, hands each registered WatchdogListener's
 * checkStatus call to the thread pool service as a separate task. The constructor opens both
 * trackers and then starts the thread. dispose clears the active flag under the same monitor and
 * wakes the thread, so the thread returns at its next check. If no thread pool service is
 * available in a cycle, that cycle's checks are skipped.
 */
package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.gateway.agent.WatchdogListener;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Watchdog that calls {@link com.zalnoren.mprm.gateway.agent.WatchdogListener#checkStatus()}
 * on regular basis.
 *
 */
public final class Watchdog implements Runnable {
	/**
	 * Guarded by this object's monitor; it is set before the thread starts and cleared only by
	 * dispose.
	 */
	private boolean active;
	private ServiceTracker tracker;
	private ServiceTracker threadPoolTracker;

	/**
	 * Constructor
	 * 
	 * @param bc BundleContext 
	 */
	public Watchdog(BundleContext bc) {
		tracker = new ServiceTracker(bc, WatchdogListener.class.getName(), null);
		tracker.open();

		threadPoolTracker = new ServiceTracker(bc, ThreadPoolManager.class.getName(), null);
		threadPoolTracker.open();

		synchronized (this) {
			active = true;
		}
		new Thread(this, "Watchdog Thread").start();
	}

	public void run() {
		while (true) {
			synchronized (this) {
				if (active) {
					try {
						// The wait can end early on notifyAll or a spurious wakeup; in the
						// spurious case a check cycle simply runs sooner.
						this.wait(60000);
					} catch (InterruptedException e) {
					}
				}
				// Checked again after waking, so a dispose during the wait ends the thread without
				// running the listeners.
				if (!active) {
					return;
				}
			}

			final Object[] services = tracker.getServices();
			if (services != null && services.length > 0) {
				ThreadPoolManager threadPool = (ThreadPoolManager)threadPoolTracker.getService();

				if (threadPool != null) {
					// Each listener gets its own pool task, so a slow or blocking listener does
					// not delay the others or this loop.
					for (int i = 0; i < services.length; i++) {
						final WatchdogListener listener = (WatchdogListener)services[i];
						threadPool.execute(new Runnable() {
							public void run() {
								try {
									listener.checkStatus();
								} catch (Throwable e) {
									// Failures of a listener are ignored
								}
							}
						}, "Watchdog Check Status Task: " + listener); //$NON-NLS-1$
					}
				} 
			}
		}
	}

	/**
	 * Closes all trackers
	 */
	public void dispose() {
		synchronized (this) {
			active = false;
			this.notifyAll();
		}
		// The trackers are closed after the flag is cleared and the thread is woken.
		tracker.close();
		threadPoolTracker.close();
	}
}
