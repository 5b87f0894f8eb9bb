/*
 * Tests zeroScale, the capability and weight properties, checkHealth, the statistics methods and
 * directIO. Each test opens, claims and enables the service, then drives the scale through SCALE.
 * It checks results, error codes and the XML that the service returns.
 */
package com.zebra.jpos.service.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zebra.jpos.serviceonscale.directio.DirectIOData;

import jpos.JposConst;
import jpos.ScaleConst;

import org.junit.Test;

/** Jobs 7 and 9 to 12: zeroScale, properties, checkHealth, statistics and directIO. */
public class ScaleOperationsTest extends ScaleTestBase {

	@Test
	public void zeroScaleZeroesTheScaleUnlessAnAsynchronousReadIsPending() throws Exception {
		openClaimEnable();
		// After zeroScale, the 500 reading is expected to read as 0. ZeroValid is needed because a
		// zero weight otherwise fails, as shown further down.
		app.scale.zeroScale();
		app.scale.setZeroValid(true);
		assertEquals(0, readWeight(0));

		app.scale.setAsyncMode(true);
		SCALE.setReading(UNSTABLE, 0, 300);
		// An asynchronous read waiting forever on an unstable reading makes zeroScale fail with
		// JPOS_E_BUSY.
		awaitAsyncReadInProgress();
		expectError(JposConst.JPOS_E_BUSY, () -> app.scale.zeroScale());
		// The stable reading lets the pending read finish. With the device disabled, zeroScale
		// must then fail with JPOS_E_DISABLED rather than JPOS_E_BUSY.
		SCALE.setReading(STABLE, 0, 300);
		app.scale.setDeviceEnabled(false);
		expectError(JposConst.JPOS_E_DISABLED, () -> app.scale.zeroScale());
	}

	@Test
	public void propertiesAndCapabilities() throws Exception {
		openClaimEnable();
		assertEquals(15000, app.scale.getMaximumWeight());
		assertEquals(40, app.scale.getMinimumWeight());
		assertEquals(ScaleConst.SCAL_WU_KILOGRAM, app.scale.getWeightUnit());
		assertEquals(1014000, app.scale.getDeviceServiceVersion());
		assertEquals(JposConst.JPOS_PR_STANDARD, app.scale.getCapPowerReporting());
		assertTrue(app.scale.getCapZeroScale() && app.scale.getCapStatusUpdate() && app.scale.getCapStatisticsReporting());
		// Every one of these capabilities is expected false. The methods that need them are each
		// rejected below with JPOS_E_ILLEGAL.
		assertFalse(app.scale.getCapDisplay() || app.scale.getCapDisplayText() || app.scale.getCapTareWeight()
				|| app.scale.getCapPriceCalculating() || app.scale.getCapUpdateFirmware() || app.scale.getCapFreezeValue()
				|| app.scale.getCapSpecialTare() || app.scale.getCapUpdateStatistics());

		// A zero reading is an error until ZeroValid is set, then reads as 0.
		SCALE.setReading(ZERO, 0, 0);
		expectError(JposConst.JPOS_E_EXTENDED, () -> readWeight(0));
		app.scale.setZeroValid(true);
		assertEquals(0, readWeight(0));

		expectError(JposConst.JPOS_E_ILLEGAL, () -> app.scale.displayText("x"));
		expectError(JposConst.JPOS_E_ILLEGAL, () -> app.scale.setTareWeight(10));
		expectError(JposConst.JPOS_E_ILLEGAL, () -> app.scale.setUnitPrice(10));
		expectError(JposConst.JPOS_E_ILLEGAL, () -> app.scale.setPriceCalculationMode(ScaleConst.SCAL_PCM_OPERATOR));
		expectError(JposConst.JPOS_E_ILLEGAL, () -> app.scale.updateFirmware("fw.bin"));
		expectError(JposConst.JPOS_E_ILLEGAL, () -> app.scale.freezeValue(0, true));
		expectError(JposConst.JPOS_E_ILLEGAL, () -> app.scale.setSpecialTare(ScaleConst.SCAL_SST_MANUAL, 10));
	}

	@Test
	public void checkHealthRunsInternalAndExternalChecks() throws Exception {
		openClaimEnable();
		app.scale.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Internal HCheck: Successful", app.scale.getCheckHealthText());
		int beeps = SCALE.getBeepCount();
		app.scale.checkHealth(JposConst.JPOS_CH_EXTERNAL);
		assertEquals("External HCheck: Successful", app.scale.getCheckHealthText());
		// The external check is expected to make the scale beep exactly once more. An interactive
		// check is illegal.
		assertEquals(beeps + 1, SCALE.getBeepCount());
		expectError(JposConst.JPOS_E_ILLEGAL, () -> app.scale.checkHealth(JposConst.JPOS_CH_INTERACTIVE));
	}

	@Test
	public void statisticsCountGoodWeightReadsOnTheScale() throws Exception {
		openClaimEnable();
		// An empty name resets every statistic, so after two reads GoodWeightReadCount is 2. The
		// match includes the exact newline and indentation of the XML.
		app.scale.resetStatistics("");
		readWeight(0);
		readWeight(0);
		String[] statistics = { "GoodWeightReadCount" };
		app.scale.retrieveStatistics(statistics);
		assertTrue(statistics[0], statistics[0].contains("<Name>GoodWeightReadCount</Name>\n            <Value>2</Value>"));
		assertTrue(statistics[0], statistics[0].contains("<UnifiedPOSVersion>1.14.0</UnifiedPOSVersion>"));
		assertTrue(statistics[0], statistics[0].contains("<ModelName>SCALE-SIM-1</ModelName>"));
		assertTrue(statistics[0], statistics[0].contains("<SerialNumber>SIM000001</SerialNumber>"));
		assertTrue(statistics[0], statistics[0].contains("<FirmwareRevision>SIM-FW-1.0</FirmwareRevision>"));
		app.scale.resetStatistics("GoodWeightReadCount");
		// "U_" asks for all UnifiedPOS-defined statistics. After resetting GoodWeightReadCount,
		// its value is expected to be 0.
		statistics[0] = "U_";
		app.scale.retrieveStatistics(statistics);
		assertTrue(statistics[0], statistics[0].contains("<Value>0</Value>"));

		expectError(JposConst.JPOS_E_ILLEGAL, () -> app.scale.retrieveStatistics(new String[] { "NoSuchStatistic" }));
		expectError(JposConst.JPOS_E_ILLEGAL, () -> app.scale.resetStatistics("NoSuchStatistic"));
		expectError(JposConst.JPOS_E_ILLEGAL, () -> app.scale.updateStatistics("GoodWeightReadCount=5"));
		expectError(JposConst.JPOS_E_ILLEGAL, () -> app.scale.updateStatistics("NoSuchStatistic=5"));
		expectError(JposConst.JPOS_E_ILLEGAL, () -> app.scale.updateStatistics(""));
		// Updating is rejected for named statistics, unknown names and an empty string. "M_=1" is
		// the one form expected to pass.
		app.scale.updateStatistics("M_=1");
	}

	@Test
	public void directIOReadsWeightStatusAndForwardsCommands() throws Exception {
		openClaimEnable();
		int[] data = new int[1];
		// With a null string argument, opcode 604 returns the current 500 reading in data[0].
		app.scale.directIO(604, data, null);
		assertEquals(500, data[0]);

		SCALE.setReading(ZERO, 0, 0);
		StringBuffer status = new StringBuffer();
		// Opcode 601 writes a status string into the buffer. Only its last field differs between
		// the zero and the stable reading.
		app.scale.directIO(601, data, status);
		assertEquals("04 04 05 08 ", status.toString());
		SCALE.setReading(STABLE, 0, 500);
		status.setLength(0);
		app.scale.directIO(601, data, status);
		assertEquals("04 04 05 10 ", status.toString());

		StringBuffer command = new StringBuffer("<inArgs><opcode>5001</opcode><scannerID>1</scannerID><cmdArgs><arg-xml>"
				+ "<attrib_list>533</attrib_list></arg-xml></cmdArgs></inArgs>");
		// The reply replaces the command's text in the same StringBuffer. Attribute 533 carries
		// the model name that the statistics also report.
		app.scale.directIO(605, data, command);
		assertTrue(command.toString(), command.toString().contains("<id>533</id><datatype>S</datatype><value>SCALE-SIM-1</value>"));

		DirectIOData serial = new DirectIOData("<inArgs><scannerID>1</scannerID><cmdArgs><arg-xml><attrib_list>534</attrib_list>"
				+ "</arg-xml></cmdArgs></inArgs>");
		// A DirectIOData keeps its input and gets the reply in outXML, while data[0] receives the
		// core's status, here 0.
		app.scale.directIO(5001, data, serial);
		assertEquals(0, data[0]);
		assertTrue(serial.outXML, serial.outXML.contains("<value>SIM000001</value>"));
	}
}
