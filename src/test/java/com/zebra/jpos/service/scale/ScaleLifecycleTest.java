/*
 * Tests the service's life cycle: open and close, claim and release, enable and disable, and the
 * synchronous readWeight. Each test reaches the service through the app that ScaleTestBase builds.
 * The tests check the JavaPOS error code for each call made in the wrong state, or with the scale
 * unplugged or giving an unusable reading.
 */
package com.zebra.jpos.service.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import jpos.JposConst;
import jpos.ScaleConst;
import jpos.events.StatusUpdateEvent;

import org.junit.Test;

/** Jobs 1 to 4: open and close, claim and release, enable and disable, synchronous readWeight. */
public class ScaleLifecycleTest extends ScaleTestBase {

	@Test
	public void openReadsTheEntryAndCloseStopsEveryThread() throws Exception {
		// Baseline thread count. After close the count must fall back to it, so every thread the
		// service started must have ended.
		int threadsBefore = Thread.activeCount();
		openClaimEnable();
		assertEquals(JposConst.JPOS_S_IDLE, app.scale.getState());
		assertEquals("USB Scale", app.scale.getPhysicalDeviceName());
		assertEquals("Scale attached to a USB scanner", app.scale.getPhysicalDeviceDescription());
		// 500 is the stable reading that connect puts on the scale.
		assertEquals(500, readWeight(1000));
		app.scale.setDeviceEnabled(false);
		app.scale.release();
		app.close();
		assertEquals(JposConst.JPOS_S_CLOSED, app.scale.getState());
		await("the service's threads to end", () -> Thread.activeCount() <= threadsBefore);
	}

	@Test
	public void closedServiceOpensAgainAndDeliversEvents() throws Exception {
		app.scale.open("Scale", app);
		app.scale.close();
		// Once closed, the service rejects claim with JPOS_E_CLOSED, yet it can be opened again.
		expectError(JposConst.JPOS_E_CLOSED, () -> app.scale.claim(0));
		app.scale.open("Scale", app);
		app.scale.claim(1000);
		app.scale.setPowerNotify(JposConst.JPOS_PN_ENABLED);
		app.scale.setStatusNotify(ScaleConst.SCAL_SN_ENABLED);
		app.scale.setDeviceEnabled(true);
		// The statuses are collected as a set, so both the power event and the live-weight event
		// must arrive, in either order.
		await("the power and live-weight events", () -> app.events.stream().filter(e -> e instanceof StatusUpdateEvent)
				.map(e -> ((StatusUpdateEvent) e).getStatus()).collect(Collectors.toSet())
				.containsAll(List.of(JposConst.JPOS_PS_ONLINE, ScaleConst.SCAL_SUE_STABLE_WEIGHT)));
	}

	@Test
	public void openFailsForAnUnknownNameAndWithoutAScanner() throws Exception {
		// An unknown logical name gives JPOS_E_NOEXIST. A known name with the scanner unplugged
		// gives JPOS_E_NOHARDWARE.
		expectError(JposConst.JPOS_E_NOEXIST, () -> app.scale.open("NoSuchScale", app));
		SCALE.unplug();
		expectError(JposConst.JPOS_E_NOHARDWARE, () -> app.scale.open("Scale", app));
	}

	@Test
	public void claimAndReleaseCheckTheState() throws Exception {
		expectError(JposConst.JPOS_E_CLOSED, () -> app.scale.claim(0));
		app.scale.open("Scale", app);
		expectError(JposConst.JPOS_E_NOTCLAIMED, () -> app.scale.release());
		app.scale.claim(0);
		assertTrue(app.scale.getClaimed());
		expectError(JposConst.JPOS_E_CLAIMED, () -> app.scale.claim(0));
		app.scale.release();
		assertFalse(app.scale.getClaimed());
		app.scale.claim(0);
		// FreezeEvents starts false, and a value set while claimed is expected to survive release
		// and a new claim.
		assertFalse(app.scale.getFreezeEvents());
		app.scale.setFreezeEvents(true);
		app.scale.release();
		app.scale.claim(0);
		assertTrue(app.scale.getFreezeEvents());
	}

	@Test
	public void enableNeedsAClaimAndAnAttachedScale() throws Exception {
		app.scale.open("Scale", app);
		expectError(JposConst.JPOS_E_NOTCLAIMED, () -> app.scale.setDeviceEnabled(true));
		app.scale.claim(0);
		SCALE.unplug();
		expectError(JposConst.JPOS_E_NOHARDWARE, () -> app.scale.setDeviceEnabled(true));
		// A failed enable leaves DeviceEnabled false.
		assertFalse(app.scale.getDeviceEnabled());
	}

	@Test
	public void readWeightReportsEachReadingThatIsNotAStableWeight() throws Exception {
		openClaimEnable();
		SCALE.setReading(UNSTABLE, 0, 480);
		// An unstable reading makes a 200 ms read time out. The same reading with timeout 0 fails
		// at once with an extended code.
		expectError(JposConst.JPOS_E_TIMEOUT, () -> readWeight(200));
		assertEquals(112, expectError(JposConst.JPOS_E_EXTENDED, () -> readWeight(0)).getErrorCodeExtended());
		SCALE.setReading(ZERO, 0, 0);
		// A zero reading fails while ZeroValid is false.
		assertEquals(112, expectError(JposConst.JPOS_E_EXTENDED, () -> readWeight(0)).getErrorCodeExtended());
		SCALE.setReading(NOT_ENABLED, 0, 480);
		assertEquals(112, expectError(JposConst.JPOS_E_EXTENDED, () -> readWeight(0)).getErrorCodeExtended());
		SCALE.setReading(OVER_LIMIT, 0, 16000);
		assertEquals(201, expectError(JposConst.JPOS_E_EXTENDED, () -> readWeight(0)).getErrorCodeExtended());
		SCALE.setReading(UNDER_ZERO, 0, 0);
		assertEquals(202, expectError(JposConst.JPOS_E_EXTENDED, () -> readWeight(0)).getErrorCodeExtended());
		// A timeout of -2 is illegal.
		expectError(JposConst.JPOS_E_ILLEGAL, () -> readWeight(-2));
		SCALE.setReading(STABLE, 0, 1250);
		// A stable reading is returned as the weight.
		assertEquals(1250, readWeight(0));
	}
}
