/*
 * Tests readWeight with AsyncMode on. Each test opens, claims, enables and switches on AsyncMode,
 * then starts reads through readAsync. Results reach the application on the service's own threads,
 * so each test polls DataCount, the size of the static ScaleServiceImpl._queue, or the events list
 * through await until the expected state appears. Some tests subclass ScaleExample so they can act
 * from inside an event callback.
 */
package com.zebra.jpos.service.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;

import org.junit.Test;

/** Job 5: readWeight with AsyncMode true, and the event queue behind it. */
public class AsyncReadTest extends ScaleTestBase {

	private void openAsync() throws JposException {
		openClaimEnable();
		app.scale.setAsyncMode(true);
	}

	/** Schedules an asynchronous read; 113 only says that the last one has not let go yet. */
	private void readAsync(int timeout) throws Exception {
		// Retries until a read is accepted. JPOS_E_BUSY means the previous asynchronous read still
		// holds the read thread, so polling goes on; any other error fails the test. The condition
		// holds only when the call returns without throwing and leaves the weight at 0.
		await("the read thread to be free", () -> {
			try {
				return readWeight(timeout) == 0;
			} catch (JposException e) {
				if (e.getErrorCode() != JposConst.JPOS_E_BUSY)
					throw new AssertionError(e);
				return false;
			}
		});
	}

	@Test
	public void weightArrivesAsDataEventWhileDataEventEnabled() throws Exception {
		openAsync();
		// With FreezeEvents on, the data event stays queued, so DataCount can be checked while the
		// application has received nothing.
		app.scale.setFreezeEvents(true);
		app.scale.setDataEventEnabled(true);
		readAsync(1000);
		await("the data event to be queued", () -> dataCount() == 1);
		assertEquals(0, app.events.size());
		// Unfreezing releases the event, carrying the 500 reading from connect. After delivery
		// DataCount is expected back at 0 and DataEventEnabled cleared.
		app.scale.setFreezeEvents(false);
		assertEquals(500, awaitEvent(DataEvent.class, 0).getStatus());
		assertEquals(0, app.scale.getDataCount());
		assertFalse(app.scale.getDataEventEnabled());

		readAsync(1000);
		await("the second data event to be queued", () -> dataCount() == 1);
		// clearInput is expected to drop the second queued data event without delivering it.
		app.scale.clearInput();
		assertEquals(0, app.scale.getDataCount());
	}

	@Test
	public void failedReadIsRetriedWhenTheErrorEventAnswersRetry() throws Exception {
		// A one-element array lets the callback, which runs on a service thread, hand the event
		// back to the test.
		ErrorEvent[] error = new ErrorEvent[1];
		app = new com.zebra.jpos.example.ScaleExample("Scale") {
			@Override
			public void fireErrorEvent(ErrorEvent e) {
				error[0] = e;
				// Puts a stable 730 on the scale before super sets the JPOS_ER_RETRY answer, so
				// the retried read succeeds.
				SCALE.setReading(STABLE, 0, 730);
				super.fireErrorEvent(e);
			}
		};
		app.errorResponse = JposConst.JPOS_ER_RETRY;
		openAsync();
		// An unstable reading with a 50 ms timeout makes the first read fail with JPOS_E_TIMEOUT.
		SCALE.setReading(UNSTABLE, 0, 700);
		app.scale.setDataEventEnabled(true);
		readAsync(50);
		await("the error event", () -> error[0] != null);
		assertEquals(JposConst.JPOS_E_TIMEOUT, error[0].getErrorCode());
		await("the retried read's data event to be queued", () -> dataCount() == 1);
		// The retried read's event waits in the queue until DataEventEnabled is set again.
		app.scale.setDataEventEnabled(true);
		assertEquals(730, awaitEvent(DataEvent.class, 0).getStatus());
	}

	@Test
	public void errorEventAnsweredClearDropsTheQueuedData() throws Exception {
		app.errorResponse = JposConst.JPOS_ER_CLEAR;
		openAsync();
		// DataEventEnabled stays false, so the data event and then the error from the over-limit
		// read both stay queued.
		readAsync(1000);
		await("the data event to be queued", () -> dataCount() == 1);
		SCALE.setReading(OVER_LIMIT, 0, 16000);
		readAsync(0);
		await("the error event to be queued", () -> queued() == 2);
		app.scale.setDataEventEnabled(true);
		ErrorEvent error = awaitEvent(ErrorEvent.class, 0);
		assertEquals(JposConst.JPOS_E_EXTENDED, error.getErrorCode());
		assertEquals(201, error.getErrorCodeExtended());
		await("the queue to be cleared", () -> queued() == 0);
		// The ErrorEvent is delivered although a data event was queued before it. The
		// JPOS_ER_CLEAR answer drops that data event, so only one event ever reaches the
		// application.
		assertEquals(1, app.events.size());
	}

	@Test
	public void errorQueuedWhileADataEventIsDeliveredStaysQueued() throws Exception {
		// Set once the first delivery has started the failing read, so that later data events do
		// not start another one.
		boolean[] nextReadFailed = new boolean[1];
		app = new com.zebra.jpos.example.ScaleExample("Scale") {
			@Override
			public void fireDataEvent(DataEvent e) {
				super.fireDataEvent(e);
				if (nextReadFailed[0])
					return;
				// the handler starts the next read, which fails while this event is still being delivered
				SCALE.setReading(OVER_LIMIT, 0, 16000);
				try {
					readAsync(0);
					// Two entries are expected here, because the data event being delivered is
					// still counted in the queue besides the new error.
					await("the error event to be queued", () -> queued() == 2);
				} catch (Exception x) {
					throw new AssertionError(x);
				}
				nextReadFailed[0] = true;
			}
		};
		openAsync();
		app.scale.setDataEventEnabled(true);
		readAsync(1000);
		// Once delivery ends, only the error is expected to remain, held because DataEventEnabled
		// was cleared.
		await("the data event to leave the queue", () -> nextReadFailed[0] && queued() == 1 && !dataEventEnabled());
		// The queued error does not count toward DataCount.
		assertEquals(0, app.scale.getDataCount());
		app.scale.setDataEventEnabled(true);
		assertEquals(201, awaitEvent(ErrorEvent.class, 0).getErrorCodeExtended());
		assertEquals(1, app.events.stream().filter(e -> e instanceof DataEvent).count());
	}

	@Test
	public void secondReadWhileOneIsPendingIsBusy() throws Exception {
		openAsync();
		SCALE.setReading(UNSTABLE, 0, 700);
		app.scale.setDataEventEnabled(true);
		// The helper's first readWeight(-1) starts a read that waits forever on the unstable
		// reading. The later 640 stable reading is expected to complete it.
		awaitAsyncReadInProgress();
		SCALE.setReading(STABLE, 0, 640);
		assertEquals(640, awaitEvent(DataEvent.class, 0).getStatus());
	}

	@Test
	public void autoDisableDisablesTheDeviceOnTheQueuedEvent() throws Exception {
		openAsync();
		// With AutoDisable, the device is expected to disable when the read's event is queued,
		// even though DataEventEnabled is false and nothing is delivered.
		app.scale.setAutoDisable(true);
		readAsync(1000);
		await("the device to be disabled", () -> !deviceEnabled());
	}

	private int dataCount() {
		try {
			return app.scale.getDataCount();
		} catch (JposException e) {
			throw new AssertionError(e);
		}
	}

	private boolean dataEventEnabled() {
		try {
			return app.scale.getDataEventEnabled();
		} catch (JposException e) {
			throw new AssertionError(e);
		}
	}

	private boolean deviceEnabled() {
		try {
			return app.scale.getDeviceEnabled();
		} catch (JposException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Counts queued entries of every type, whereas DataCount counts only data events.
	 */
	private static int queued() {
		return ScaleServiceImpl._queue.size();
	}
}
