package com.zebra.jpos.service.scale;

/**
 * Receives the application's answer (JPOS_ER_RETRY or JPOS_ER_CLEAR) to a delivered ErrorEvent.
 */
interface ReceiveAsyncErrorResponse {
	/**
	 * sequenceNumber names the delivered ErrorEvent that errorResponse answers.
	 */
	void receiveAsyncErrorResponse(long sequenceNumber, int errorResponse);
}
