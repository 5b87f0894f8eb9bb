/*
 * Shared setup and helpers for the scale tests. Before each test the scale is plugged and given a
 * stable 500 reading, and a ScaleExample connects to the "Scale" entry; after each test the scale
 * is plugged again and the app closed. The helpers wrap readWeight and expected failures, and poll
 * conditions for asynchronous results.
 */
package com.zebra.jpos.service.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zebra.jpos.example.ScaleExample;
import com.zebra.jpos.jniscale.JCoreScale;

import java.util.function.BooleanSupplier;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.JposEvent;

import org.junit.After;
import org.junit.Before;

/** Each test gets the service for "Scale" through JCL, on a plugged stand-in scale. */
public abstract class ScaleTestBase {
	protected static final JCoreScale SCALE = JCoreScale.jcoreScanner;
	/**
	 * Status codes for the first argument of setReading.
	 */
	protected static final int STABLE = 6, ZERO = 5, UNSTABLE = 4, OVER_LIMIT = 2, UNDER_ZERO = 3, NOT_ENABLED = 0;
	protected ScaleExample app;

	interface Call {
		void run() throws Exception;
	}

	@Before
	public void connect() throws Exception {
		SCALE.plug();
		SCALE.setReading(STABLE, 0, 500);
		app = new ScaleExample("Scale");
	}

	@After
	public void closeIfOpen() throws Exception {
		// Plugging again lets close reach the device after a test that unplugged it. Its exception
		// is ignored for services that are already closed or were never opened.
		SCALE.plug();
		try {
			app.close();
		} catch (JposException e) {
			// already closed, or never opened
		}
	}

	protected void openClaimEnable() throws JposException {
		app.scale.open("Scale", app);
		app.scale.claim(1000);
		app.scale.setDeviceEnabled(true);
	}

	protected int readWeight(int timeout) throws JposException {
		int[] weight = new int[1];
		app.scale.readWeight(weight, timeout);
		return weight[0];
	}

	/** Waits until readWeight answers 113: an asynchronous read with no timeout is then running. */
	protected void awaitAsyncReadInProgress() throws InterruptedException {
		await("the asynchronous read to be in progress", () -> {
			try {
				// When no read is pending, this call starts one that waits forever and returns, so
				// polling continues. The next call then sees it.
				readWeight(-1);
				return false;
			} catch (JposException e) {
				return e.getErrorCode() == JposConst.JPOS_E_BUSY;
			}
		});
	}

	protected static JposException expectError(int code, Call call) throws Exception {
		try {
			call.run();
		} catch (JposException e) {
			// The exception's message is shown when the code differs.
			assertEquals(e.getMessage(), code, e.getErrorCode());
			return e;
		}
		fail("expected JposException " + code);
		return null;
	}

	protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 5 ms and fails the test after 5 seconds.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(5))
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
	}

	/** Waits for the first event of this type received after the first {@code after} events. */
	@SuppressWarnings("unchecked")
	protected <T extends JposEvent> T awaitEvent(Class<T> type, int after) throws InterruptedException {
		JposEvent[] found = new JposEvent[1];
		await(type.getSimpleName(), () -> {
			for (int i = after; i < app.events.size(); i++)
				if (type.isInstance(app.events.get(i)))
					return (found[0] = app.events.get(i)) != null;
			return false;
		});
		return (T) found[0];
	}
}
