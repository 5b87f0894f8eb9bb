package com.zebra.jpos.service.scale;

import jpos.events.JposEvent;

/**
 * An event waiting in the scale event queue. iEventType is 0 for data, 2 for error and 3 for
 * status update; iWeight is the weight a data event carries.
 */
class ScaleEventQueueEntry {
	JposEvent jpe;
	int iEventType;
	/**
	 * Read only for data entries, those whose iEventType is 0.
	 */
	int iWeight;

	ScaleEventQueueEntry(JposEvent jpe, int iEventType, int iWeight) {
		this.jpe = jpe;
		this.iEventType = iEventType;
		this.iWeight = iWeight;
	}
}
