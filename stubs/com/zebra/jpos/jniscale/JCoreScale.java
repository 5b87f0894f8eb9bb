// Stand-in for the native scanner core binding and for the scale behind it, written for this
// project from the service's own calls; it is not the real driver. It plays one scanner that
// carries a scale: attribute get and set work on the scanner's own state, the reading is what
// setReading last put on the scale, and plug() and unplug() send the plug-and-play event.
package com.zebra.jpos.jniscale;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JCoreScale {
	public static final int SUBSCRIBE_PNP = 1;
	public static final int SUBSCRIBE_CMD_RESPONSE = 2;
	/** The only core there is: every service talks to this one. */
	public static final JCoreScale jcoreScanner = new JCoreScale();
	/** The id of the one scanner. */
	public static final short SCANNER_ID = 1;

	private static final long STATUS_SUCCESS = 0;
	private static final long STATUS_FAILURE = 1;
	private static final int ATTR_GOOD_WEIGHT_READ_COUNT = 15219;
	private static final int ATTR_RESET_STATISTIC = 5006;
	private static final int ATTR_BEEP = 6000;
	private static final int ATTR_UP_TIME = 10012;

	/** Receives the plug-and-play events while the core is open and subscribed to them. */
	public volatile ICSEvents csevents;

	/** id -> { datatype letter, value } of the attributes the scanner holds as plain values. */
	private final Map<Integer, String[]> attributes = new LinkedHashMap<>();
	private final long startTime = System.currentTimeMillis();
	private boolean open;
	private boolean plugged = true;
	private boolean pnpSubscribed;
	private int readingStatus = 5;
	private int readingUnit;
	private int readingWeight;
	private int goodWeightReadCount;
	private int beepCount;

	private JCoreScale() {
		attributes.put(8, new String[] { "B", "1" });
		attributes.put(533, new String[] { "S", "SCALE-SIM-1" });
		attributes.put(534, new String[] { "S", "SIM000001" });
		attributes.put(535, new String[] { "S", "01JAN26" });
		attributes.put(536, new String[] { "S", "01JUN26" });
		attributes.put(965, new String[] { "B", "1" });
		attributes.put(1197, new String[] { "B", "1" });
		attributes.put(20004, new String[] { "S", "SIM-FW-1.0" });
		attributes.put(25005, new String[] { "D", "40000" });
		attributes.put(25006, new String[] { "D", "15000" });
	}

	/** Puts a reading on the scale: the status byte (0 to 6), the unit byte (0 kg, 1 lb) and the weight. */
	public synchronized void setReading(int status, int unit, int weight) {
		readingStatus = status;
		readingUnit = unit;
		readingWeight = weight;
	}

	public synchronized int getBeepCount() {
		return beepCount;
	}

	/** Attaches the scanner and tells the subscribed receiver that it arrived. */
	public void plug() {
		setPlugged(true, 0);
	}

	/** Detaches the scanner: it is gone from GetScanners, and the subscribed receiver is told. */
	public void unplug() {
		setPlugged(false, 1);
	}

	private void setPlugged(boolean nowPlugged, int eventId) {
		ICSEvents receiver;
		synchronized (this) {
			if (plugged == nowPlugged)
				return;
			plugged = nowPlugged;
			receiver = open && pnpSubscribed ? csevents : null;
		}
		// Delivered outside the core's lock, so the receiver may call the core.
		if (receiver != null)
			receiver.onPnpEvent(eventId, "<outArgs><arg-xml><status>0</status><scanners><scanner type=\"SCALE\"><scannerID>"
					+ SCANNER_ID + "</scannerID></scanner></scanners></arg-xml></outArgs>");
	}

	public synchronized void Open(OpenArgStruct openArgStruct) {
		open = true;
		openArgStruct.status = STATUS_SUCCESS;
	}

	public synchronized void Close(ArgStruct argStruct) {
		open = false;
		pnpSubscribed = false;
		argStruct.status = STATUS_SUCCESS;
	}

	public synchronized void GetScanners(GetScannerArgStruct getScannerArgStruct) {
		boolean present = open && plugged;
		getScannerArgStruct.status = open ? STATUS_SUCCESS : STATUS_FAILURE;
		getScannerArgStruct.scannerCount = present ? 1 : 0;
		getScannerArgStruct.scannerIDs = present ? new short[] { SCANNER_ID } : new short[0];
		getScannerArgStruct.outXml = "<scanners>" + (present ? "<scanner type=\"SCALE\"><scannerID>" + SCANNER_ID + "</scannerID></scanner>" : "") + "</scanners>";
	}

	public synchronized void ExecCommand(ArgStruct argStruct) {
		argStruct.outXml = "";
		argStruct.status = STATUS_FAILURE;
		if (!open)
			return;
		if (argStruct.opcode == ArgStruct.REGISTER_FOR_EVENTS) {
			List<String> args = elements(argStruct.inXml, "arg-int");
			if (args.size() == 2) {
				pnpSubscribed = (',' + args.get(1).replace(" ", "") + ',').contains("," + SUBSCRIBE_PNP + ",");
				argStruct.status = STATUS_SUCCESS;
			}
			return;
		}
		List<String> ids = elements(argStruct.inXml, "scannerID");
		if (!plugged || ids.isEmpty() || !ids.get(0).equals(String.valueOf(SCANNER_ID)))
			return;
		List<String> lists = elements(argStruct.inXml, "attrib_list");
		if (lists.isEmpty())
			return;
		if (argStruct.opcode == ArgStruct.RSM_ATTR_GET)
			getAttributes(argStruct, lists.get(0));
		else if (argStruct.opcode == ArgStruct.RSM_ATTR_SET)
			setAttribute(argStruct, elements(lists.get(0), "id"), elements(lists.get(0), "value"));
	}

	private void getAttributes(ArgStruct argStruct, String idList) {
		StringBuilder reply = new StringBuilder("<outArgs><scannerID>" + SCANNER_ID + "</scannerID><arg-xml><response><opcode>"
				+ argStruct.opcode + "</opcode><attrib_list>");
		for (String idText : idList.split(",")) {
			int id;
			try {
				id = Integer.parseInt(idText.trim());
			} catch (NumberFormatException e) {
				return;
			}
			String[] attribute = attribute(id);
			if (attribute == null)
				return;
			reply.append("<attribute><id>").append(id).append("</id><datatype>").append(attribute[0])
					.append("</datatype><value>").append(attribute[1]).append("</value></attribute>");
		}
		argStruct.outXml = reply.append("</attrib_list></response></arg-xml></outArgs>").toString();
		argStruct.status = STATUS_SUCCESS;
	}

	private String[] attribute(int id) {
		switch (id) {
		case ArgStruct.RSM_SCALE_READ_WEIGHT:
			if (readingStatus == 6 && readingWeight != 0)
				goodWeightReadCount++;
			return new String[] { "A", String.format("%02X %02X %02X %02X %02X %02X", readingStatus, readingUnit,
					(readingWeight >>> 24) & 0xFF, (readingWeight >>> 16) & 0xFF, (readingWeight >>> 8) & 0xFF, readingWeight & 0xFF) };
		case ATTR_GOOD_WEIGHT_READ_COUNT:
			return new String[] { "D", String.valueOf(goodWeightReadCount) };
		case ATTR_UP_TIME:
			return new String[] { "D", String.valueOf((System.currentTimeMillis() - startTime) / 1000) };
		default:
			return attributes.get(id);
		}
	}

	private void setAttribute(ArgStruct argStruct, List<String> ids, List<String> values) {
		if (ids.size() != 1 || values.size() != 1)
			return;
		String id = ids.get(0);
		String value = values.get(0);
		if (id.equals(String.valueOf(ArgStruct.RSM_SCALE_ZERO))) {
			readingStatus = 5;
			readingWeight = 0;
		} else if (id.equals(String.valueOf(ATTR_RESET_STATISTIC)) && value.equals(String.valueOf(ATTR_GOOD_WEIGHT_READ_COUNT))) {
			goodWeightReadCount = 0;
		} else if (id.equals(String.valueOf(ATTR_BEEP))) {
			beepCount++;
		} else {
			return;
		}
		argStruct.status = STATUS_SUCCESS;
	}

	/** The trimmed text of every element with this tag, in order. */
	private static List<String> elements(String xml, String tag) {
		List<String> found = new ArrayList<>();
		Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml == null ? "" : xml);
		while (matcher.find())
			found.add(matcher.group(1).trim());
		return found;
	}
}
