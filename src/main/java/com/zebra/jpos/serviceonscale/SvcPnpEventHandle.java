package com.zebra.jpos.serviceonscale;

/**
 * The device arrival handler thread, kept from open to close. The scanner core itself hands each
 * arrival and removal to the ICSEvents set in its csevents (ScaleWeight), so the thread only waits
 * until StopThread.
 */
public class SvcPnpEventHandle implements Runnable {
	private Thread thread = null;
	private boolean stopRequested = false;

	public synchronized void StartThread() {
		// A second StartThread while the thread runs does nothing.
		if (thread == null) {
			stopRequested = false;
			thread = new Thread(this, "SvcPnpEventHandle");
			// Daemon, so a missed StopThread does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** Stops the thread and waits for it to end. */
	public void StopThread() {
		Thread stopping;
		synchronized (this) {
			stopRequested = true;
			notifyAll();
			stopping = thread;
			// Cleared under the lock, so StartThread can start a fresh thread as soon as this
			// returns.
			thread = null;
		}
		if (stopping != null) {
			try {
				// The join is outside the lock because run needs the monitor back to return from
				// wait.
				stopping.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public synchronized void run() {
		while (!stopRequested) {
			try {
				// wait lets go of the monitor, so StopThread can get in. The loop covers spurious
				// wakeups.
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
