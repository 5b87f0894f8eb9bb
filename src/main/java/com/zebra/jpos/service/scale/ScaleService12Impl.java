/*
 * Implements JavaPOS 1.2 scale properties and the readWeight call on top of a native command
 * bridge. Each getter first checks the open, claimed, enabled or hardware state and throws a
 * JposException on failure. It then returns a constant, a mapped field, or the result of an
 * attribute-get request: an XML string is built into an ArgStruct, sent through
 * JCoreScale.jcoreScanner.ExecCommand, and outXml is parsed. readWeight either calls
 * ScaleWeight.readWeight synchronously or hands the request to the inherited async thread.
 * invokeCorescannerReadWeight and parseCorescannerReadWeightOutXmlAndGetWeight form a request and
 * parse pair on one caller-owned ArgStruct, so the first must run before the second.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.jpos.jniscale.JCoreScale;
import com.zebra.jpos.jniscale.JniXmlElement;
import com.zebra.jpos.serviceonscale.SvcAbstractService;
import com.zebra.log.scale.JCoreLogger;

import java.util.Arrays;

import jpos.JposException;
import jpos.services.ScaleService12;

public class ScaleService12Impl extends ScaleServiceImpl implements ScaleService12 {
    //MACROs
    static final int READ_WEIGHT_SCALE_NOT_ENABLE   = 0;
    static final int READ_WEIGHT_SCALE_NOT_READY    = 1;
    static final int READ_WEIGHT_STABLE_WEIGHT_OVER_LIMIT   = 2;
    static final int READ_WEIGHT_STABLE_WEIGHT_UNDER_ZERO   = 3;
    static final int READ_WEIGHT_NON_STABLE_WEIGHT          = 4;
    static final int READ_WEIGHT_STABLE_ZERO_WEIGHT         = 5;
    static final int READ_WEIGHT_STABLE_NON_ZERO_WEIGHT     = 6;

    /**
     * Returned by the parsers for an empty, unusable or malformed reply; it lies outside the 0 to
     * 6 status range.
     */
    static final int RSM_SCALE_READ_WEIGHT_INVALID          = -1 ;
    static final int READ_WEIGHT_BUF_SIZE                   = 10;
    static final int NON_EXTENDED_ERROR_CODE_VALUE          = 0 ;


    /**
     * Checks hardware state before open state, so a disconnected and closed service reports
     * JPOS_E_NOHARDWARE; a usable service always reports no display.
     */
    public boolean getCapDisplay() throws JposException {
        final String MEHOD_NAME = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+',     MEHOD_NAME, false);
        JCoreLogger.Log(false, JCoreLogger.JCL_NOTICE,0, "scale.getCapDisplay");

        //Device Error State Exception
        if(SvcAbstractService.state == JPOS_E_NOHARDWARE) {
            JposException ex = new JposException(JPOS_E_NOHARDWARE, "Device not connected");
            JCoreLogger.Log('*', MEHOD_NAME, false, ex);
            throw (ex);
        }

        //Device Closed State Exception
        if (false == isOpen) {
            JposException ex = new JposException(JPOS_E_CLOSED, "Service not open");
            JCoreLogger.Log('*', MEHOD_NAME, false, ex);
            throw (ex);
        }

        JCoreLogger.Log('-', MEHOD_NAME, false, false);
        return (false);
    }


    /**
     * Checks closed before hardware state, the reverse of getCapDisplay, then delegates the device
     * query to getMaxWeight.
     */
    public int getMaximumWeight() throws JposException {
        final String MEHOD_NAME = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+',     MEHOD_NAME, false);
        JCoreLogger.Log(false, JCoreLogger.JCL_NOTICE,0, "ScannerService12Impl:: getMaximumWeight Started");

        //Device closed
        if (!isOpen) {
            JCoreLogger.Log(true, JCoreLogger.JCL_ERROR,JPOS_E_CLOSED, "ScannerService12Impl:: getMaximumWeight Device not opened");
            JposException ex = new JposException(JPOS_E_CLOSED, "Device not opened");
            JCoreLogger.Log('*', MEHOD_NAME, false, ex);
            throw (ex);
        }

        //Device Error State Exception
        if(SvcAbstractService.state == JPOS_E_NOHARDWARE) {
            JCoreLogger.Log(true, JCoreLogger.JCL_ERROR,JPOS_E_NOHARDWARE, "ScannerService12Impl:: getMaximumWeight Device not connected");

            JposException ex = new JposException(JPOS_E_NOHARDWARE, "Device not connected");
            JCoreLogger.Log('*', MEHOD_NAME, false, ex);
            throw (ex);
        }

        // Each getMaxWeight call sends its own device command, so logging the value and then
        // returning it performs two queries.
        JCoreLogger.Log('-', MEHOD_NAME, false, getMaxWeight());
        return (getMaxWeight());
    }

    /**
     * Performs no state checks of its own and reuses the instance's shared argStruct, so it relies
     * on callers such as getMaximumWeight to validate first.
     */
    public int getMaxWeight() throws JposException {
        final String MEHOD_NAME = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+',     MEHOD_NAME, false);

        // Resets the shared argStruct before its fields are overwritten for this request.
        argStruct.clearArgStruct();

        // Each opening element constant is later matched by its _E closing constant in reverse
        // order, so the scanner ID and the single attribute number 25006 end up correctly nested.
        StringBuilder attrGetXml = new StringBuilder();
        attrGetXml.append(JniXmlElement.ELEMENT_INARGS);
        attrGetXml.append(JniXmlElement.ELEMENT_SCANNER_ID);
        attrGetXml.append(scaleIndex);
        attrGetXml.append(JniXmlElement.ELEMENT_SCANNER_ID_E);
        attrGetXml.append(JniXmlElement.ELEMENT_CMDARGS);
        attrGetXml.append(JniXmlElement.ELEMENT_ARGXML);
        attrGetXml.append(JniXmlElement.ELEMENT_ATTR_LIST);
        attrGetXml.append(25006);
        attrGetXml.append(JniXmlElement.ELEMENT_ATTR_LIST_E);
        attrGetXml.append(JniXmlElement.ELEMENT_ARGXML_E);
        attrGetXml.append(JniXmlElement.ELEMENT_CMDARGS_E);
        attrGetXml.append(JniXmlElement.ELEMENT_INARGS_E);

        argStruct.inXml = attrGetXml.toString();
        argStruct.opcode = ArgStruct.RSM_ATTR_GET;
        JCoreScale.jcoreScanner.ExecCommand (argStruct);
        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE,0, "ScannerService12Impl:: getMaxWeight ExecCommand completed outXml = "+ argStruct.outXml);

        try {
            // An empty reply yields 0 rather than an error. Any exception, including the
            // JposException from getMaxWeightFromXml, is replaced by a new JPOS_E_ILLEGAL.
            if(!argStruct.outXml.isEmpty()) {
                JCoreLogger.Log('-', MEHOD_NAME, false, getMaxWeightFromXml (argStruct.outXml));
                return getMaxWeightFromXml (argStruct.outXml);
            }
        } catch (Exception e) {
            JposException ex = new JposException(JPOS_E_ILLEGAL, "XML parsing error");
            JCoreLogger.Log('*', MEHOD_NAME, false, ex);
            throw ex;
        }

        JCoreLogger.Log('-', MEHOD_NAME, false, 0);
        return 0;
    }

    /**
     * Extracts the attribute text with XmlProcessor and parses it as a decimal int. Non-numeric
     * text such as "12.5" becomes JPOS_E_ILLEGAL.
     */
    public static int getMaxWeightFromXml (String str) throws JposException {
        final String MEHOD_NAME = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+',     MEHOD_NAME, true, str);

        try {
            XmlProcessor xmlProcessor = new XmlProcessor();
            JCoreLogger.Log('-', MEHOD_NAME, false, Integer.parseInt(xmlProcessor.getAttributeValue(str)));
            return Integer.parseInt(xmlProcessor.getAttributeValue(str));
        } catch(Exception e) {
            JposException ex = new JposException(JPOS_E_ILLEGAL, "XML parsing error");
            JCoreLogger.Log('*', MEHOD_NAME, false, ex);
            throw ex;
        }
    }



    /**
     * Only the open state is checked here; the hardware state is not consulted.
     */
    public int getWeightUnit() throws JposException {
        final String MEHOD_NAME = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+',     MEHOD_NAME, false);
        JCoreLogger.Log(false, JCoreLogger.JCL_NOTICE,0, "scale.getWeightUnit");

        //Device closed
        if (false == isOpen){
            JposException ex = new JposException(JPOS_E_CLOSED, "Device is closed.");
            JCoreLogger.Log('*', MEHOD_NAME, false, ex);
            throw ex;
        }

        // Map the device weight unit to the JavaPOS weight unit value
        if(weightUnit == ScaleWeight.WEIGHING_UNIT_KG) {
            JCoreLogger.Log('-', MEHOD_NAME, false, SCAL_WU_KILOGRAM);
            return SCAL_WU_KILOGRAM;
        } else if(weightUnit == ScaleWeight.WEIGHING_UNIT_POUND) {
            JCoreLogger.Log('-', MEHOD_NAME, false, SCAL_WU_POUND);
            return SCAL_WU_POUND;
        } else {
            JposException ex = new JposException(JPOS_E_FAILURE, "Weight Units Not Set.");
            JCoreLogger.Log('*', MEHOD_NAME, false, ex);
            throw ex;
        }
    }


    /**
     * Synchronized, so concurrent callers on one instance are serialized. Checks run in the order
     * closed, not claimed, no hardware, disabled, bad timeout, so the first failing condition
     * decides the error code.
     */
    synchronized public void readWeight(int []weightData,int timeout) throws JposException {
        final String MEHOD_NAME = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', MEHOD_NAME, false, Arrays.toString(weightData), timeout);

        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE,0, "scale.readWeight started. Timeout = "+ timeout);

        /* Device closed */
        if(false ==  isOpen) {
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE,0, "scale.readWeight Device not Opened");
            JposException ex = new JposException(JPOS_E_CLOSED, "Device not Opened");
            JCoreLogger.Log('*', MEHOD_NAME, false, ex);
            throw (ex);
        }

        /* This Scale Name is not Claimed*/
        if(false == claimed) {
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE,0, "scale.readWeight Device not Claimed");
            JposException ex = new JposException(JPOS_E_NOTCLAIMED, "Device not Claimed");
            JCoreLogger.Log('*', MEHOD_NAME, false, ex);
            throw (ex);
        }

        //Device Error State Exception
        if(SvcAbstractService.state == JPOS_E_NOHARDWARE) {
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE,0, "scale.readWeight Device not connected");

            JposException ex = new JposException(JPOS_E_NOHARDWARE, "Device not connected");
            JCoreLogger.Log('*', MEHOD_NAME, false, ex);
            throw (ex);
        }

        /*Scale is not enabled*/
        if(false == deviceEnabled) {
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE,0, "scale.readWeight Device not Enabled");
            JposException ex = new JposException(JPOS_E_DISABLED, "Device not Enabled");
            JCoreLogger.Log('*', MEHOD_NAME, false, ex);
            throw (ex);
        }

        /*timeout is incorrect*/
        if(-1 > timeout) {
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE,JPOS_E_ILLEGAL, "scale.readWeight Invalid timeout");
            JposException ex = new JposException(JPOS_E_ILLEGAL, "Invalid timeout");
            JCoreLogger.Log('*', MEHOD_NAME, false, ex);
            throw (ex);
        }


        JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE,0, "scale.readWeight bSyncReadWeightOnZeroTimeout =  "+ bSyncReadWeightOnZeroTimeout);
        // Synchronous when asyncMode is off, or when timeout is 0 and bSyncReadWeightOnZeroTimeout
        // is set. For example, asyncMode true with timeout 0 reads immediately if the flag is true
        // and is scheduled if it is false.
        if(!asyncMode || (timeout == 0 && true == bSyncReadWeightOnZeroTimeout)) { //Synchronous mode
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE,0, "scale.readWeight Async mode false");

            ScaleWeight.readWeight(scaleIndex, weightData, timeout, zeroValid, ScaleWeight.UPOS_READ_WEIGHT_TYPE);
        } else {	//Asynchronous mode
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE,0, "scale.readWeight Async mode true");
            // set weight to zero
            if(weightData != null && weightData.length >= 1) {
                weightData[0] = 0;
            }

            // A false result means a scheduled read is still pending, which is reported as
            // JPOS_E_BUSY instead of queuing a second one.
            if(false == super.readWeightAsyncModeThread.scheduleReadWeight (timeout)) {
                JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE,0, "scale.readWeight An asynchronous readWeight is in progress");
                JposException ex = new JposException(JPOS_E_BUSY, "An asynchronous readWeight is in progress");
                JCoreLogger.Log('*', MEHOD_NAME, false, ex);
                throw (ex);
            }
        }
        JCoreLogger.Log('-', MEHOD_NAME, false);
    }


    /**
     * Builds the same request shape as getMaxWeight, but for the read-weight attribute and the
     * given scanner_id. The reply is left in the caller's argStruct.outXml for
     * parseCorescannerReadWeightOutXmlAndGetWeight.
     */
    public static void invokeCorescannerReadWeight (int scanner_id, ArgStruct argStruct) {
        final String MEHOD_NAME = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', MEHOD_NAME, false, scanner_id, argStruct);

        argStruct.clearArgStruct();
        StringBuilder attrGetXml = new StringBuilder();
        attrGetXml.append(JniXmlElement.ELEMENT_INARGS);
        attrGetXml.append(JniXmlElement.ELEMENT_SCANNER_ID);
        attrGetXml.append(scanner_id);
        attrGetXml.append(JniXmlElement.ELEMENT_SCANNER_ID_E);
        attrGetXml.append(JniXmlElement.ELEMENT_CMDARGS);
        attrGetXml.append(JniXmlElement.ELEMENT_ARGXML);
        attrGetXml.append(JniXmlElement.ELEMENT_ATTR_LIST);
        attrGetXml.append(ArgStruct.RSM_SCALE_READ_WEIGHT);
        attrGetXml.append(JniXmlElement.ELEMENT_ATTR_LIST_E);
        attrGetXml.append(JniXmlElement.ELEMENT_ARGXML_E);
        attrGetXml.append(JniXmlElement.ELEMENT_CMDARGS_E);
        attrGetXml.append(JniXmlElement.ELEMENT_INARGS_E);


        argStruct.inXml = attrGetXml.toString();
        argStruct.opcode = ArgStruct.RSM_ATTR_GET;

        JCoreScale.jcoreScanner.ExecCommand (argStruct);

        JCoreLogger.Log('-', MEHOD_NAME, false);
        return;
    }



    /**
     * A null argStruct or empty outXml returns -1 and leaves attrData untouched; otherwise the
     * status byte from parseGetWeightOutXml is returned and the weight is written to attrData[0].
     */
    public static int parseCorescannerReadWeightOutXmlAndGetWeight(ArgStruct argStruct, int[] attrData, boolean zero_valid) throws Exception {
        final String MEHOD_NAME = Thread.currentThread().getStackTrace()[1].getMethodName();
        JCoreLogger.Log('+', MEHOD_NAME, false, argStruct,Arrays.toString(attrData), zero_valid);

        int ret = RSM_SCALE_READ_WEIGHT_INVALID;
        if(argStruct != null && !argStruct.outXml.isEmpty()) {
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE,0, "[debug] parseCorescannerReadWeightOutXmlAndGetWeight outXML = "+ argStruct.outXml);
            ret =  parseGetWeightOutXml(argStruct.outXml, attrData, zero_valid);
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE,0, "[debug] parseCorescannerReadWeightOutXmlAndGetWeight returning "+ ret+ " attrData = "+ attrData[0]);
            JCoreLogger.Log('-', MEHOD_NAME, false, ret);
            return ret;
        } else {
            JCoreLogger.Log('-', MEHOD_NAME, false, ret);
            return ret;
        }

    }


    /**
     * Parses the reply by string search rather than an XML parser. The byte list sits between the
     * first and second occurrences of "value" and is split on single spaces.
     */
    private static int parseGetWeightOutXml(String outXml, int []wtData, boolean zeroValid) {
        try {
            // Zeroed first so a reply that fails before the weight is assembled leaves 0 rather
            // than a stale weight.
            wtData[0] = 0;

            int index = outXml.indexOf("value");
            // Skips the five letters of the first match plus the one character after them.
            index += 6;
            String valueText = outXml.substring(index);
            index = valueText.indexOf("value");
            // Cuts off the two characters before the second match. If there is no second "value",
            // index is -1, the substring throws, and -1 is returned.
            valueText = valueText.substring(0,index-2);
            String []valueStr = valueText.split(" ");

            //Prefix each byte with 0x when the values have no prefix.
            if(false == valueText.startsWith("0x")) {
                for(int i = 0; i < valueStr.length; ++i) {
                    valueStr[i] = "0x" + valueStr[i];
                }
            }

            //0-value_type, bytes 2 to 5 are the weight as a 32 bit int
            wtData[0] = (int)(Long.decode(valueStr[2]).longValue()) * 0x1000000;
            wtData[0] += (int)(Long.decode(valueStr[3]).longValue()) * 0x10000;
            wtData[0] += (int)(Long.decode(valueStr[4]).longValue()) * 0x100;
            wtData[0] += (int)(Long.decode(valueStr[5]).longValue());

            // Token 0 is the status, so a reply beginning 0x06 returns 6. Byte.decode accepts only
            // -128 to 127, so a status token of 0x80 or higher throws and falls through to -1.
            return Byte.decode(valueStr[0]);
        } catch (Exception e) {
            // malformed output; report an invalid weight
        }
        // Reached only when an exception was caught above.
        return RSM_SCALE_READ_WEIGHT_INVALID;
    }

}
