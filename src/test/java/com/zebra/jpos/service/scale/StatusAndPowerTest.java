/*
 * Tests live weight reported through StatusUpdateEvents and power reporting. StatusNotify or
 * PowerNotify is set before enabling, because each can only be changed while the device is
 * disabled. Later events are found by searching only past the count already seen.
 */
package com.zebra.jpos.service.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jpos.JposConst;
import jpos.ScaleConst;
import jpos.events.StatusUpdateEvent;

import org.junit.Test;

/** Job 6, live weight through StatusUpdateEvents, and job 8, power reporting. */
public class StatusAndPowerTest extends ScaleTestBase {

	@Test
	public void liveWeightReportsEachChangeOfScaleStatus() throws Exception {
		app.scale.open("Scale", app);
		app.scale.claim(1000);
		app.scale.setStatusNotify(ScaleConst.SCAL_SN_ENABLED);
		app.scale.setAutoDisable(true);
		app.scale.setDeviceEnabled(true);
		// With StatusNotify on, enabling is expected to report the stable 500 reading at once.
		// AutoDisable does not disable on status events.
		assertEquals(ScaleConst.SCAL_SUE_STABLE_WEIGHT, awaitEvent(StatusUpdateEvent.class, 0).getStatus());
		assertTrue(app.scale.getDeviceEnabled());
		assertEquals(500, app.scale.getScaleLiveWeight());
		int seen = app.events.size();
		// A change to unstable must raise a new status event after those already seen.
		SCALE.setReading(UNSTABLE, 0, 520);
		assertEquals(ScaleConst.SCAL_SUE_WEIGHT_UNSTABLE, awaitEvent(StatusUpdateEvent.class, seen).getStatus());
		expectError(JposConst.JPOS_E_ILLEGAL, () -> app.scale.setStatusNotify(ScaleConst.SCAL_SN_DISABLED));
	}

	@Test
	public void powerStateFollowsEnableAndUnplug() throws Exception {
		app.scale.open("Scale", app);
		app.scale.claim(1000);
		app.scale.setPowerNotify(JposConst.JPOS_PN_ENABLED);
		app.scale.setDeviceEnabled(true);
		assertEquals(JposConst.JPOS_PS_ONLINE, awaitEvent(StatusUpdateEvent.class, 0).getStatus());
		assertEquals(JposConst.JPOS_PS_ONLINE, app.scale.getPowerState());
		expectError(JposConst.JPOS_E_ILLEGAL, () -> app.scale.setPowerNotify(JposConst.JPOS_PN_DISABLED));
		int seen = app.events.size();
		// Unplugging must report JPOS_PS_OFF_OFFLINE. After disabling, enabling again fails with
		// JPOS_E_NOHARDWARE.
		SCALE.unplug();
		assertEquals(JposConst.JPOS_PS_OFF_OFFLINE, awaitEvent(StatusUpdateEvent.class, seen).getStatus());
		app.scale.setDeviceEnabled(false);
		expectError(JposConst.JPOS_E_NOHARDWARE, () -> app.scale.setDeviceEnabled(true));
	}
}
