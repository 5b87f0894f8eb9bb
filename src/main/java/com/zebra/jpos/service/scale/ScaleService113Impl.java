/*
 * Extends the 1.12 scale service to report a 1.13 service version and to expose the ZeroValid
 * property. Each accessor logs entry and exit through JCoreLogger. The ZeroValid accessors check
 * that the device is open and has hardware before touching zeroValid, while the version getter
 * only logs those conditions.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.log.scale.JCoreLogger;

import jpos.JposException;
import jpos.services.ScaleService113;

public class ScaleService113Impl extends ScaleService112Impl implements ScaleService113 {
	
	/**
	 * 1013000 encodes 1.13.0 under the JavaPOS scheme major*1000000 + minor*1000 + build.
	 */
	protected int deviceServiceVersion = 1013000;
	
	public int getDeviceServiceVersion() throws JposException {
		// Index 1 of the stack trace is this method's own frame, so its name labels the entry and
		// exit log lines.
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', methodName, false, new Object[] {});
		
		// These checks log but do not throw, so the version is returned even when closed or
		// without hardware.
		if(SvcAbstractService.state == JPOS_E_NOHARDWARE) {
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JPOS_E_NOHARDWARE, "Device not connected");
		}
		
		if(isOpen == false) {
			JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JPOS_E_CLOSED, "Device not opened");
		}
		
		JCoreLogger.Log('-', methodName, false, new Object[] {Integer.valueOf(deviceServiceVersion)});
		return deviceServiceVersion;
	}
	
	public ScaleService113Impl() {
		super();
	}
	
	/**
	 * Get ZeroValid
	 */
    @Override
    public synchronized boolean getZeroValid()
    	throws JposException 
    {
    	String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', methodName, false, new Object[] {});
		JCoreLogger.Log(false, JCoreLogger.JCL_NOTICE, 2, "scale.getZeroValid");
		// The open check comes first, so a closed device without hardware reports JPOS_E_CLOSED.
		if (false == isOpen) {
			JposException jposException = new JposException(JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', methodName, false, new Object[] { jposException });
			throw jposException;
		}
		else if (SvcAbstractService.state == JPOS_E_NOHARDWARE) {
			JposException jposException = new JposException(JPOS_E_NOHARDWARE, "Device not connected");
			JCoreLogger.Log('*', methodName, false, new Object[] { jposException });
			throw jposException;
		}
		JCoreLogger.Log('-', methodName, false, new Object[] { this.zeroValid });
		return this.zeroValid;
    }

    /**
     * Set ZeroValid
     */
    @Override
    public synchronized void setZeroValid(boolean zeroValid)
    	throws JposException 
    {
    	String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		JCoreLogger.Log('+', methodName, false, new Object[] { zeroValid });
		JCoreLogger.Log(false, JCoreLogger.JCL_NOTICE, 2, "scale.setZeroValid");
		// Same check order as the getter: closed wins over missing hardware.
		if (false == isOpen) {
			JposException jposException = new JposException(JPOS_E_CLOSED, "Device not opened");
			JCoreLogger.Log('*', methodName, false, new Object[] { jposException });
			throw jposException;
		}
		else if (SvcAbstractService.state == JPOS_E_NOHARDWARE) {
			JposException jposException = new JposException(JPOS_E_NOHARDWARE, "Device not connected");
			JCoreLogger.Log('*', methodName, false, new Object[] { jposException });
			throw jposException;
		}
		// Assigned only after both checks pass; a failing check leaves the previous value in
		// place.
		this.zeroValid = zeroValid;
		JCoreLogger.Log('-', methodName, false, new Object[] {});
    }

}
