// Stand-in for the native scanner core binding, written for this project; not the real driver.
package com.zebra.jpos.jniscale;

/** The reply of JCoreScale.GetScanners: the attached scanners' ids. */
public class GetScannerArgStruct {
	public int scannerCount;
	public short[] scannerIDs = new short[0];
	public String outXml = "";
	public long status;
}
