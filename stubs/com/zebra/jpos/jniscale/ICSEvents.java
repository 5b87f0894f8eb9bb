// Stand-in for the native scanner core binding, written for this project; not the real driver.
package com.zebra.jpos.jniscale;

/** The receiver of the core's events, set in JCoreScale.csevents. */
public interface ICSEvents {
	void onDecodeDataEvent(int scannerId, String barCode);

	/** eventId 0: a scanner arrived, 1: a scanner left; the XML lists the scanners concerned. */
	void onPnpEvent(int eventId, String event_xml);
}
