/*
 * Extends the 1.13 scale service with the JavaPOS 1.14 scale interface, and does real device work
 * for only one new feature: reading the minimum weight. getMinimumWeight checks open and hardware
 * state, then getMinWeight builds an XML request with the inherited scaleIndex and attribute
 * number 25005. It runs the request through the native layer on the shared argStruct and scales
 * the parsed reply down by 1000. Each 1.14 capability getter reports false once the service is
 * open, and each matching 1.14 method always throws JPOS_E_ILLEGAL. Every method follows one
 * logging pattern: a '+' call on entry, a '-' call with the result just before returning, and a
 * '*' call with the exception just before throwing.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.jpos.jniscale.JCoreScale;
import com.zebra.jpos.jniscale.JniXmlElement;
import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.log.scale.JCoreLogger;

import java.util.Arrays;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.ScaleService114;

public class ScaleService114Impl extends ScaleService113Impl implements ScaleService114 {

    /**
     * Follows the JavaPOS version encoding of major * 1000000 + minor * 1000 + build, so 1014000
     * reads as version 1.14.0.
     */
    protected int deviceServiceVersion = 1014000;

    /**
     * Both state checks here only write an error log and do not throw, so the version is returned
     * whether or not the service is open or the hardware is present.
     */
    @Override
    public int getDeviceServiceVersion() throws JposException {
        // Index 1 of the current thread's stack trace is the running method, since index 0 is
        // getStackTrace itself; the name is used only in the log lines.
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false);
        if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE) {
            JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE, "Device not connected");
        }
        if (!isOpen) {
            JCoreLogger.Log(true, JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "Device not opened");
        }
        JCoreLogger.Log('-', methodName, false, deviceServiceVersion);
        return deviceServiceVersion;
    }

    /**
     * Unlike the version getter, this one throws JPOS_E_CLOSED when the service is not open; once
     * open it reports false, which matches freezeValue always throwing JPOS_E_ILLEGAL.
     */
    @Override
    public boolean getCapFreezeValue() throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false);
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapFreezeValue started.");

        if (!isOpen) {
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapFreezeValue JposException Service not opened.");
            JposException ex = new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
            JCoreLogger.Log('*', methodName, false, ex);
            throw (ex);
        }

        // The value is fixed, not read from the device, so opening a different scale model does
        // not change the answer.
        boolean capFreezeValue = false;
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapFreezeValue returning " + capFreezeValue);

        JCoreLogger.Log('-', methodName, false, capFreezeValue);
        return capFreezeValue;
    }

    /**
     * Reports false once open, matching readLiveWeightWithTare, which always throws; the closed
     * check is the same as in the other capability getters.
     */
    @Override
    public boolean getCapReadLiveWeightWithTare() throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false);
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapReadLiveWeightWithTare started.");

        if (!isOpen) {
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapReadLiveWeightWithTare JposException Service not opened.");
            JposException ex = new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
            JCoreLogger.Log('*', methodName, false, ex);
            throw (ex);
        }

        boolean capReadLiveWeightWithTare = false;
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapReadLiveWeightWithTare returning " + capReadLiveWeightWithTare);

        JCoreLogger.Log('-', methodName, false, capReadLiveWeightWithTare);
        return capReadLiveWeightWithTare;
    }

    /**
     * Reports false once open, matching setPriceCalculationMode and doPriceCalculating, which
     * always throw JPOS_E_ILLEGAL.
     */
    @Override
    public boolean getCapSetPriceCalculationMode() throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false);
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapSetPriceCalculationMode started.");

        if (!isOpen) {
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapSetPriceCalculationMode JposException Service not opened.");
            JposException ex = new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
            JCoreLogger.Log('*', methodName, false, ex);
            throw (ex);
        }

        boolean capSetPriceCalculationMode = false;
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapSetPriceCalculationMode returning " + capSetPriceCalculationMode);

        JCoreLogger.Log('-', methodName, false, capSetPriceCalculationMode);
        return capSetPriceCalculationMode;
    }

    /**
     * Reports false once open, in line with setUnitPriceWithWeightUnit always throwing
     * JPOS_E_ILLEGAL.
     */
    @Override
    public boolean getCapSetUnitPriceWithWeightUnit() throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false);
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapSetUnitPriceWithWeightUnit started.");

        if (!isOpen) {
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapSetUnitPriceWithWeightUnit JposException Service not opened.");
            JposException ex = new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
            JCoreLogger.Log('*', methodName, false, ex);
            throw (ex);
        }

        boolean capSetUnitPriceWithWeightUnit = false;
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapSetUnitPriceWithWeightUnit returning " + capSetUnitPriceWithWeightUnit);

        JCoreLogger.Log('-', methodName, false, capSetUnitPriceWithWeightUnit);
        return capSetUnitPriceWithWeightUnit;
    }

    /**
     * Reports false once open, in line with setSpecialTare always throwing JPOS_E_ILLEGAL.
     */
    @Override
    public boolean getCapSpecialTare() throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false);
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapSpecialTare started.");

        if (!isOpen) {
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapSpecialTare JposException Service not opened.");
            JposException ex = new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
            JCoreLogger.Log('*', methodName, false, ex);
            throw (ex);
        }

        boolean capSpecialTare = false;
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapSpecialTare returning " + capSpecialTare);

        JCoreLogger.Log('-', methodName, false, capSpecialTare);
        return capSpecialTare;
    }

    /**
     * Reports false once open, in line with both tare priority setters below always throwing
     * JPOS_E_ILLEGAL.
     */
    @Override
    public boolean getCapTarePriority() throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false);
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapTarePriority started.");

        if (!isOpen) {
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapTarePriority JposException Service not opened.");
            JposException ex = new JposException(JposConst.JPOS_E_CLOSED, "Service not opened");
            JCoreLogger.Log('*', methodName, false, ex);
            throw (ex);
        }

        boolean capTarePriority = false;
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getCapTarePriority returning " + capTarePriority);

        JCoreLogger.Log('-', methodName, false, capTarePriority);
        return capTarePriority;
    }

    /**
     * The closed check comes before the hardware check, so a closed service reports JPOS_E_CLOSED
     * even when no hardware is attached.
     */
    @Override
    public int getMinimumWeight() throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false);
        JCoreLogger.Log(false,JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: getMinimumWeight Started");
        if(!isOpen){
            JCoreLogger.Log(true,JCoreLogger.JCL_ERROR, JposConst.JPOS_E_CLOSED, "ScaleService114Impl:: getMinimumWeight Device not opened");
            JposException ex = new JposException(JposConst.JPOS_E_CLOSED, "Device not opened");
            JCoreLogger.Log('*', methodName, false, ex);
            throw (ex);
        }

        else if(SvcAbstractService.state == JposConst.JPOS_E_NOHARDWARE){
            JCoreLogger.Log(true,JCoreLogger.JCL_ERROR, JposConst.JPOS_E_NOHARDWARE, "ScaleService114Impl:: getMinimumWeight Device not connected");
            JposException ex = new JposException(JposConst.JPOS_E_NOHARDWARE, "Device not connected");
            JCoreLogger.Log('*', methodName, false, ex);
            throw (ex);
        }
        else {
            // getMinWeight runs once for the exit log and again for the return value, so each call
            // sends the device command twice and the logged and returned values come from separate
            // reads.
            JCoreLogger.Log('-', methodName, false, getMinWeight());
            return getMinWeight();
        }
    }

    /**
     * This method is to get the Min Weight from the PAE for the Connected Scanner.
     * @return int
     */
    public int getMinWeight() throws JposException {
        // Builds the request, runs it through JCoreScale.jcoreScanner on the inherited argStruct,
        // and turns the reply into a whole number; it does no open or state check of its own, so
        // callers must do that first.
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false);

        // argStruct is shared instance state and is reused for every command, so it is cleared
        // first to keep a previous call's inXml or outXml from carrying into this one.
        argStruct.clearArgStruct();

        //constructing input xml
        String sendBuff = JniXmlElement.ELEMENT_INARGS + JniXmlElement.ELEMENT_SCANNER_ID +
                scaleIndex + JniXmlElement.ELEMENT_SCANNER_ID_E + JniXmlElement.ELEMENT_CMDARGS +
                JniXmlElement.ELEMENT_ARGXML + JniXmlElement.ELEMENT_ATTR_LIST + 25005 +
                JniXmlElement.ELEMENT_ATTR_LIST_E + JniXmlElement.ELEMENT_ARGXML_E +
                JniXmlElement.ELEMENT_CMDARGS_E + JniXmlElement.ELEMENT_INARGS_E;

        // The request nests the scale index and attribute number 25005 inside the fixed element
        // wrappers from JniXmlElement, in the order they must appear.
        argStruct.inXml = sendBuff;
        // The RSM_ATTR_GET opcode tells ExecCommand to read the listed attribute, and ExecCommand
        // places its reply in argStruct.outXml.
        argStruct.opcode = ArgStruct.RSM_ATTR_GET;

        JCoreScale.jcoreScanner.ExecCommand(argStruct);
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScannerService114Impl:: getMinWeight ExecCommand completed outXml = "+argStruct.outXml);


        //Parsing the output xml to retrive the min weight value.
        try {
            // A null outXml throws here inside the try, so it also ends as JPOS_E_ILLEGAL; an
            // empty reply skips parsing and falls through to return 0.
            if(!argStruct.outXml.isEmpty()) {
                // Integer division by 1000 truncates, so a parsed value of 5000 returns 5 and 1999
                // returns 1; like the caller, the parse runs once for the log and again for the
                // return.
                JCoreLogger.Log('-', methodName, false, getMinWeightValueFromXml(argStruct.outXml)/1000);
                return getMinWeightValueFromXml(argStruct.outXml)/1000;
            }
        }catch(Exception e){
            // Any failure in the try, including a JposException from getMinWeightValueFromXml, is
            // replaced with a new JPOS_E_ILLEGAL exception carrying the same message, so the
            // caller sees one error kind.
            JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "XML parsing error");
            JCoreLogger.Log('*', methodName, false, ex);
            throw (ex);
        }
        // Reached only when the reply is an empty string, so 0 here means no data came back, not a
        // measured minimum of zero.
        JCoreLogger.Log('-', methodName, false, 0);
        return 0;
    }

    /**
     * Static and independent of instance state; a new XmlProcessor is made on each call, and its
     * attribute value is parsed as a decimal int.
     */
    public static int getMinWeightValueFromXml(String outXml) throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();

        JCoreLogger.Log('+', methodName, true, outXml);
        try {
            XmlProcessor xmlProcessor = new XmlProcessor();
            // A value that is null, blank, or not a plain integer makes Integer.parseInt throw,
            // which the catch below turns into JPOS_E_ILLEGAL.
            JCoreLogger.Log('-', methodName, false, Integer.parseInt(xmlProcessor.getAttributeValue(outXml)));
            return Integer.parseInt(xmlProcessor.getAttributeValue(outXml));
        }catch(Exception e){
            JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "XML parsing error");
            JCoreLogger.Log('*', methodName, false, ex);
            throw (ex);
        }
    }

    /**
     * Always throws JPOS_E_ILLEGAL without checking whether the service is open and without
     * writing to any of the output arrays, so callers must not rely on their contents afterward.
     */
    @Override
    public void doPriceCalculating(int[] status, int[] tare, long[] unitPrice, long[] price, int[] tareWeight, int[] unitWeight, int[] unitPriceWeightUnit, long[] priceWeightUnit, int timeout) throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        // Arrays.toString returns "null" for a null array, so logging the arguments does not throw
        // even when the caller passes null buffers.
        JCoreLogger.Log('+', methodName, false, Arrays.toString(status), Arrays.toString(tare), Arrays.toString(unitPrice), Arrays.toString(price),
                Arrays.toString(tareWeight), Arrays.toString(unitWeight), Arrays.toString(unitPriceWeightUnit),
                Arrays.toString(priceWeightUnit), timeout);

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: doPriceCalculating");
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: doPriceCalculating: Throwing JPOS_E_ILLEGAL - Not supported yet.");
        // The same JPOS_E_ILLEGAL error and message are used by each unsupported 1.14 method, so
        // callers can tell them apart only by the method they called.
        JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported yet.");
        JCoreLogger.Log('*', methodName, false, ex);
        throw (ex);
    }

    /**
     * Always throws JPOS_E_ILLEGAL for any time and freeze flag, whether or not the service is
     * open.
     */
    @Override
    public void freezeValue(int milliSeconds, boolean freeze) throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, milliSeconds, freeze);

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: freezeValue");
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: freezeValue: Throwing JPOS_E_ILLEGAL - Not supported yet.");
        JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported yet.");
        JCoreLogger.Log('*', methodName, false, ex);
        throw (ex);
    }

    /**
     * Always throws JPOS_E_ILLEGAL and leaves weight and tare untouched; the timeout is only
     * logged.
     */
    @Override
    public void readLiveWeightWithTare(int[] weight, int[] tare, int timeout) throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, Arrays.toString(weight), Arrays.toString(tare), timeout);

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: readLiveWeightWithTare");
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: readLiveWeightWithTare: Throwing JPOS_E_ILLEGAL - Not supported yet.");
        JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported yet.");
        JCoreLogger.Log('*', methodName, false, ex);
        throw (ex);
    }

    /**
     * Always throws JPOS_E_ILLEGAL for any mode value, before any state check.
     */
    @Override
    public void setPriceCalculationMode(int mode) throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, mode);

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: setPriceCalculationMode");
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: setPriceCalculationMode: Throwing JPOS_E_ILLEGAL - Not supported yet.");
        JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported yet.");
        JCoreLogger.Log('*', methodName, false, ex);
        throw (ex);
    }

    /**
     * Always throws JPOS_E_ILLEGAL; the weight unit and weight are only logged.
     */
    @Override
    public void setSpecialTare(int weightUnit, int weight) throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, weightUnit, weight);

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: setSpecialTare");
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: setSpecialTare: Throwing JPOS_E_ILLEGAL - Not supported yet.");
        JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported yet.");
        JCoreLogger.Log('*', methodName, false, ex);
        throw (ex);
    }

    /**
     * Behaves the same as setTarePriority below: it logs the priority and throws JPOS_E_ILLEGAL
     * for any value.
     */
    public void setTarePrioity(int priority) throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, priority);

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: setTarePrioity");
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: setTarePrioity: Throwing JPOS_E_ILLEGAL - Not supported yet.");
        JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported yet.");
        JCoreLogger.Log('*', methodName, false, ex);
        throw (ex);
    }

    /**
     * Always throws JPOS_E_ILLEGAL for any priority, matching getCapTarePriority reporting false.
     */
    public void setTarePriority(int priority) throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, priority);

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: setTarePriority");
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: setTarePriority: Throwing JPOS_E_ILLEGAL - Not supported yet.");
        JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported yet.");
        JCoreLogger.Log('*', methodName, false, ex);
        throw (ex);
    }

    /**
     * Always throws JPOS_E_ILLEGAL; the unit price, weight unit and both decimal counts are only
     * logged.
     */
    @Override
    public void setUnitPriceWithWeightUnit(long unitPrice, int weightUnit, int priceDecimals, int weightDecimals) throws JposException {
        String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', methodName, false, unitPrice, weightUnit, priceDecimals, weightDecimals);

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: setUnitPriceWithWeightUnit");
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "ScaleService114Impl:: setUnitPriceWithWeightUnit: Throwing JPOS_E_ILLEGAL - Not supported yet.");
        JposException ex = new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported yet.");
        JCoreLogger.Log('*', methodName, false, ex);
        throw (ex);
    }
}
