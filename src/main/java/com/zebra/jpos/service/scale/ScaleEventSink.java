package com.zebra.jpos.service.scale;

/**
 * Receives the data, error and status update entries that the scale event queue delivers.
 */
interface ScaleEventSink {
	/**
	 * Gets entries of the types 0, 2 and 3 listed on ScaleEventQueueEntry.
	 */
	void scaleEventHandler(ScaleEventQueueEntry entry);
}
