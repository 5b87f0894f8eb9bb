package com.zebra.jpos.serviceonscale.directio;

/**
 * The XML of a directIO command, and the core's reply to it.
 */
public class DirectIOData {
	public String inXML;
	/**
	 * Null until directIO fills it with the core's reply.
	 */
	public String outXML;

	public DirectIOData(String inXML) {
		this.inXML = inXML;
	}
}
