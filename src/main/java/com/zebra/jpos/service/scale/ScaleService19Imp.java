/*
 * Adds the live weight, status notification and firmware members to the scale service it extends.
 * The firmware capability getters report false and both firmware operations always throw
 * JPOS_E_ILLEGAL, while the live weight and notification getters return inherited fields after
 * state checks. setStatusNotify is the one method that changes state: it stores the mode, switches
 * status events on the inherited event queue, and on disable stops and drops the live weight
 * reader thread. Unlike the statistics getters, most checks here test for missing hardware before
 * a closed service.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.log.scale.JCoreLogger;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.JposException;
import jpos.services.ScaleService19;

/**
 *
 * This class provides methods and properties to interface with a scale.
 *
 * This implements support for live weight, status notification and firmware capabilities
 *
 */
public class ScaleService19Imp extends ScaleService18Impl implements ScaleService19 {
    /**
     * Reports false for any open, connected service, in line with compareFirmwareVersion, which
     * always throws.
     */
    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException {
        final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, new Object[]{});

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getCapCompareFirmware");
        if (SvcAbstractService.state == JPOS_E_NOHARDWARE) {
            JposException e = new JposException(JPOS_E_NOHARDWARE, "Device not connected");
            JCoreLogger.Log('*', methodName, false, new Object[]{e});
            throw e;
        }

        if (!isOpen) {
            JposException e = new JposException(JPOS_E_CLOSED,"Service not opened");
            JCoreLogger.Log('*', methodName, false, new Object[]{e});
            throw e;
        }

        JCoreLogger.Log('-', methodName, false, new Object[]{false});
        return false;
    }

    /**
     * The flag returned here gates both getStatusNotify and setStatusNotify below.
     */
    @Override
    public boolean getCapStatusUpdate() throws JposException {
        final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, new Object[]{});

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getCapStatusUpdate");

        if (SvcAbstractService.state == JPOS_E_NOHARDWARE) {
            JposException e = new JposException(JPOS_E_NOHARDWARE, "Device not connected");
            JCoreLogger.Log('*', methodName, false, new Object[]{e});
            throw e;
        }

        if(!isOpen){
            JposException e = new JposException(JPOS_E_CLOSED, "Service not open");
            JCoreLogger.Log('*', methodName, false, new Object[]{e});
            throw e;
        }

        JCoreLogger.Log('-', methodName, false, new Object[]{capStatusUpdate});
        return capStatusUpdate;
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException {
        final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, new Object[]{});

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getCapUpdateFirmware");

        if (SvcAbstractService.state == JPOS_E_NOHARDWARE) {
            JposException e = new JposException(JPOS_E_NOHARDWARE, "Device not connected");
            JCoreLogger.Log('*', methodName, false, new Object[]{e});
            throw e;
        }

        if(!isOpen){
            JposException e = new JposException(JPOS_E_CLOSED, "Service not open");
            JCoreLogger.Log('*', methodName, false, new Object[]{e});
            throw e;
        }

        JCoreLogger.Log('-', methodName, false, new Object[]{false});
        return false;
    }

    /**
     * Returns the inherited scaleLiveWeight field as last stored elsewhere in the service, without
     * reading the device here; the device must be open, claimed, connected and enabled, checked in
     * that order.
     */
    @Override
    public int getScaleLiveWeight() throws JposException{
        final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, new Object[]{});

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getScaleLiveWeight");

        if(!isOpen){
            JposException e = new JposException(JPOS_E_CLOSED,"Device not Opened");
            JCoreLogger.Log('*', methodName, false, new Object[]{e});
            throw e;
        }

        if (!claimed){
            JposException e = new JposException(JPOS_E_NOTCLAIMED, "Device not Claimed");
            JCoreLogger.Log('*', methodName, false, new Object[]{e});
            throw e;
        }

        if(SvcAbstractService.state == JPOS_E_NOHARDWARE) {
            JposException e = new JposException(JPOS_E_NOHARDWARE, "Device not connected");
            JCoreLogger.Log('*', methodName, false, new Object[]{e});
            throw e;
        }

        if (!deviceEnabled){
            JposException e = new JposException(JPOS_E_DISABLED, "Device not Enabled");
            JCoreLogger.Log('*', methodName, false, new Object[]{e});
            throw e;
        }

        JCoreLogger.Log('-', methodName, false, new Object[]{scaleLiveWeight});
        return scaleLiveWeight;
    }


    /**
     * Capability is checked first, so a service without status update support reports
     * JPOS_E_ILLEGAL even when it is closed or disconnected.
     */
    @Override
    public int getStatusNotify() throws JposException{
        final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, new Object[]{});

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.getStatusNotify");

        if(!capStatusUpdate){
            JposException e = new JposException(JPOS_E_ILLEGAL, "Not supported yet.");
            JCoreLogger.Log('*', methodName, false, new Object[]{e});
            throw e;
        }

        if(SvcAbstractService.state == JPOS_E_NOHARDWARE) {
            JposException e = new JposException(JPOS_E_NOHARDWARE, "Device not connected");
            JCoreLogger.Log('*', methodName, false, new Object[]{e});
            throw e;
        }

        if(!isOpen){
                JposException e = new JposException(JPOS_E_CLOSED, "Service not open");
                JCoreLogger.Log('*', methodName, false, new Object[]{e});
                throw e;
        }

        JCoreLogger.Log('-', methodName, false, new Object[]{statusNotify});
        return statusNotify;
    }


    /**
     * Accepts a new mode only after the capability, hardware and open checks pass. For
     * SCAL_SN_DISABLED, the caller blocks in join until the live weight reader thread ends, and
     * only then are both references cleared.
     */
    @Override
    public void setStatusNotify(int statusNotify) throws JposException{

        final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, new Object[]{statusNotify});

        try {

            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.setStatusNotify");

            if(!capStatusUpdate){
                JposException e = new JposException(JPOS_E_ILLEGAL, "Not supported yet.");
                JCoreLogger.Log('*', methodName, false, new Object[]{e});
                throw e;
            }

            if(SvcAbstractService.state == JPOS_E_NOHARDWARE) {
                JposException e = new JposException(JPOS_E_NOHARDWARE, "Device not connected");
                JCoreLogger.Log('*', methodName, false, new Object[]{e});
                throw e;
            }

            if(!isOpen){
                    JposException e = new JposException(JPOS_E_CLOSED, "Service not open");
                    JCoreLogger.Log('*', methodName, false, new Object[]{e});
                    throw e;
            }

            // The mode cannot change while the device is enabled, so a caller must disable the
            // device, set the mode, then enable it again.
            if(deviceEnabled){
                JposException e = new JposException(JPOS_E_ILLEGAL, "The device is already enabled");
                JCoreLogger.Log('*', methodName, false, new Object[]{e});
                throw e;
            }

            // Only a valid value is stored; any other throws JPOS_E_FAILURE.
            switch (statusNotify) {
                case SCAL_SN_ENABLED:
                    this.statusNotify = statusNotify;
                    this.scaleEventQueue.setbStatusEventEnabled(true);
                    break;
                case SCAL_SN_DISABLED:
                    this.statusNotify = statusNotify;
                    this.scaleEventQueue.setbStatusEventEnabled(false);
                    if (null != this.readLiveWeight) {
                        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "Terminating live weight thread StatusNotify set to SCAL_SN_DISABLED");
                        // If termination was already requested, the thread is not joined and the
                        // references are dropped at once.
                        if(this.readLiveWeight.getThreadTerminationRequested() != true){
                            this.readLiveWeight.terminateTheThread();
                            this.threadReadLiveWeight.join();
                        }
                        this.readLiveWeight = null;
                        this.threadReadLiveWeight = null;
                    }
                    break;
                default:
                {
                    JposException e = new JposException(JPOS_E_FAILURE, "Invalid value");
                    JCoreLogger.Log('*', methodName, false, new Object[]{e});
                    throw e;
                }
            }
        }catch(InterruptedException e){
            Logger.getLogger(ScaleService19Imp.class.getName()).log(Level.SEVERE, null, e);
            this.readLiveWeight = null;
            this.threadReadLiveWeight = null;
            Thread.currentThread().interrupt();
        }

        JCoreLogger.Log('-', methodName, false, new Object[]{});
    }

    /**
     * Always ends in JPOS_E_ILLEGAL without opening the file or writing compareResult.
     */
    @Override
    public void compareFirmwareVersion(String firmwareFileName, int[] compareResult) throws JposException {
        final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, new Object[]{firmwareFileName, Arrays.toString(compareResult)});

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.compareFirmwareVersion");
        JposException e = new JposException(JPOS_E_ILLEGAL, "Not supported yet.");
        JCoreLogger.Log('*', methodName, false, new Object[]{e});
        throw e;
    }

    /**
     * Always ends in JPOS_E_ILLEGAL; no firmware file is read or sent, in line with
     * getCapUpdateFirmware reporting false.
     */
    @Override
    public void updateFirmware(String firmwareFileName) throws JposException {
        final String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, new Object[]{firmwareFileName});

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.updateFirmware");
        JposException e = new JposException(JPOS_E_ILLEGAL, "Not supported yet.");
        JCoreLogger.Log('*', methodName, false, new Object[]{e});
        throw e;
    }


}
