// Stand-in for the native scanner core binding, written for this project; not the real driver.
package com.zebra.jpos.jniscale;

/** The arguments of JCoreScale.Open: the scanner types asked for, and the status out. */
public class OpenArgStruct {
	public static final short SCANNER_TYPES_ALL = 1;

	public short[] ScannerTypes;
	public int lengthOfArray;
	public long status;
}
