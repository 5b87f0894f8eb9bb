// Stand-in for the native scanner core binding (and the scale behind it), written for this
// project from the service's own calls; it is not the real driver.
package com.zebra.jpos.jniscale;

/**
 * One command to the core: the opcode and request XML in, the status and reply XML out.
 */
public class ArgStruct {
	public static final int RSM_ATTR_GET = 5001;
	public static final int RSM_ATTR_SET = 5004;
	public static final int REGISTER_FOR_EVENTS = 1001;
	/** Attribute holding the reading: "status unit w3 w2 w1 w0" in hex. */
	public static final int RSM_SCALE_READ_WEIGHT = 6017;
	/** Attribute whose set zeroes the scale. */
	public static final int RSM_SCALE_ZERO = 6019;

	public int opcode;
	public String inXml = "";
	public String outXml = "";
	public long status;

	public void clearArgStruct() {
		opcode = 0;
		inXml = "";
		outXml = "";
		status = 0;
	}
}
