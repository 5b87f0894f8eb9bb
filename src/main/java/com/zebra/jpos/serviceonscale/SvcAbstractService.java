package com.zebra.jpos.serviceonscale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.jpos.jniscale.GetScannerArgStruct;
import com.zebra.jpos.jniscale.OpenArgStruct;
import com.zebra.log.scale.JCoreLogger;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.EventCallbacks;

/**
 * Base of the scale service: the state that the BaseService properties report, the core's argument
 * blocks, and the BaseService and JposServiceInstance methods that no subclass writes.
 */
public abstract class SvcAbstractService implements JposConst, ScaleConst, JposServiceInstance {

	/** The service state (JPOS_S_*), shared by every instance. */
	public static int state = JPOS_S_CLOSED;

	protected boolean isOpen = false;
	protected boolean claimed = false;
	protected boolean deviceEnabled = false;
	protected boolean freezeEvents = false;
	protected boolean autoDisable = false;
	protected int capPowerReporting = JPOS_PR_NONE;
	protected int powerNotify = JPOS_PN_DISABLED;
	protected int dataCount = 0;
	protected boolean capStatisticsReporting = true;
	protected boolean capUpdateStatistics = false;
	/**
	 * Empty until the first checkHealth.
	 */
	protected String checkHealthText = "";
	protected String deviceServiceDescription = "";
	protected String physicalDeviceDescription = "";
	protected String physicalDeviceName = "";
	protected EventCallbacks eventCallBacks = null;
	protected JposEntry jposEntry = null;
	protected ArgStruct argStruct = new ArgStruct();
	protected OpenArgStruct openArgStruct = new OpenArgStruct();
	protected GetScannerArgStruct getScannerArgStruct = new GetScannerArgStruct();

	public boolean getClaimed() throws JposException {
		return claimed;
	}

	public boolean getDeviceEnabled() throws JposException {
		return deviceEnabled;
	}

	public String getDeviceServiceDescription() throws JposException {
		return deviceServiceDescription;
	}

	/** The UnifiedPOS version this service implements; the 1.13 and 1.14 layers report their own. */
	public int getDeviceServiceVersion() throws JposException {
		// 1014000 encodes 1.14.0 as major * 1000000 + minor * 1000 + build.
		return 1014000;
	}

	public String getPhysicalDeviceDescription() throws JposException {
		return physicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		return physicalDeviceName;
	}

	public int getState() throws JposException {
		// state is static, so every instance reports the last state that any instance set.
		return state;
	}

	/** Called by the loader when the application lets the service go; close has already stopped its threads. */
	public void deleteInstance() throws JposException {
		// Nothing is released here; the method only logs its entry and exit.
		JCoreLogger.Log('+', "deleteInstance", false);
		JCoreLogger.Log('-', "deleteInstance", false);
	}
}
