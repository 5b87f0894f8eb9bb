/*
 * Reads weight and status from a scale through the scanner core and turns plug-and-play XML into
 * attach and detach queue entries. readWeight and readWeightForNCRStatus build the same
 * attribute-get request and run it through JCoreScale.jcoreScanner.ExecCommand with one shared
 * static ArgStruct. They repeat the request until a reply decodes or the timeout passes.
 * GetWeightNoDom cuts six space-separated bytes from the reply, fills the caller's one-slot array
 * and updates the static unit and readWeightStatus, then throws for unusable statuses.
 * initScaleEvents stores an instance as the core's csevents handler, and onPnpEvent queues attach
 * or detach entries only for ScaleServiceImpl.scaleIndex.
 */
package com.zebra.jpos.service.scale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.jpos.jniscale.ICSEvents;
import com.zebra.jpos.jniscale.JCoreScale;
import com.zebra.jpos.jniscale.JniXmlElement;
import com.zebra.log.scale.JCoreLogger;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jpos.JposConst;
import jpos.JposException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The private constructor reaches static fields such as unit and HEX_REPRESENTATION through this.
 * Its write to this.unit therefore changes the unit that every caller of getUnit sees.
 */
@SuppressWarnings("static-access")
class ScaleWeight implements ICSEvents {

  /**
   * Raw status byte values, the first of the six reply tokens, compared by getWeightStatus and by
   * both exception generators; SCALE_NOT_ENABLE and SCALE_NOT_READY are handled alike as not
   * ready.
   */
  public static final int SCALE_NOT_ENABLE = 0;
  public static final int SCALE_NOT_READY = 1;
  /****************** These are macros used to process status. ******************/
  public static final int STABLE_WEIGHT_OVER_LIMIT = 2;
  public static final int STABLE_WEIGHT_UNDER_ZERO = 3;
  public static final int NON_STABLE_WEIGHT = 4;
  public static final int STABLE_ZERO_WEIGHT = 5;
  public static final int STABLE_NON_ZERO_WEIGHT = 6;
  /**
   * Event ids matched in onPnpEvent; any other id queues nothing.
   */
  static final int STATUS_ATTACH = 0;
  static final int STATUS_DETACH = 1;
  /**
   * Values for readWeight's callingPath: NCR_LIVE_READ_WEIGHT_TYPE selects the NCR exception
   * generator, and any other value selects the UPOS one.
   */
  public static final int NCR_LIVE_READ_WEIGHT_TYPE = 1;
  public static final int UPOS_READ_WEIGHT_TYPE = 2;
  static final int NON_EXTENDED_ERROR_CODE_VALUE = 0;
  /**
   * Raw unit byte values, the second reply token, mapped by getUnit to UPOS unit constants.
   */
  public static final int WEIGHING_UNIT_KG = 0;
  public static final int WEIGHING_UNIT_POUND = 1;
  /**
   * Extended codes that generateNcrReadWeightException uses for under-zero, unstable and
   * zero-weight readings.
   */
  private static final int NCR_ESCAL_UNSTABLE = 202;
  private static final int NCR_ESCAL_UNDERZERO = 203;
  private static final int NCR_ESCAL_ZEROWEIGHT = 204;
  private static final int NCR_ESCAL_OVERWEIGHT = 205;
  private static final int NCR_ESCAL_NOTREADY = 206;
  /**
   * Prefix added to every reply token when the first token lacks it, so that Byte.decode and
   * Long.decode read the tokens as hex: 04 becomes 0x04, and D2 becomes 0xD2, which is 210.
   */
  private static final String HEX_REPRESENTATION = "0x";
  /**
   * Shared by all instances; onPnpEvent sets it true on an attach and false on a detach for the
   * configured scale.
   */
  protected static boolean deviceAttached = false;
  /**
   * Last raw status byte decoded by either reader; the exception generators test this static value
   * rather than an argument.
   */
  public static byte readWeightStatus = 0;
  private int status;
  private int weight;
  private static int unit;
  /**
   * Created on the first read and reused by both static readers, which reset it at the start of
   * every pass.
   */
  private static ArgStruct argStruct = null;
  /**
   * Queue and source handed to AddTail when onPnpEvent queues an attach or detach entry.
   */
  private ScaleStatusEventQueue scaleStatusEvents;
  private Object eventSource;
  /**
   * Status number from the first status element of the latest plug-and-play XML; it stays -1 until
   * one parses.
   */
  int connectStatus = -1;
  /**
   * Rebuilt on every onPnpEvent from the scanner entries whose pnp flag is missing or 1.
   */
  List<ScaleData> pnpScaleList = new ArrayList<ScaleData>();

  /**
   * Returns the shared unit from the latest decode, which is 0 before any decode or after an
   * unrecognized unit byte. Stack-trace index 1 gives this method's own name for the entry and
   * exit log lines.
   */
  public static int getUnit() {
    String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
    JCoreLogger.Log('+', methodName, false);
    JCoreLogger.Log('-', methodName, true, "unit", unit);
    return unit;
  }

  public int getWeight() {
    String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
    JCoreLogger.Log('+', methodName, false);
    JCoreLogger.Log('-', methodName, true, "weight", weight);
    return weight;
  }

  public int getStatus() {
    String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
    JCoreLogger.Log('+', methodName, false);
    JCoreLogger.Log('-', methodName, false, "status", status);
    return status;
  }

  /**
   * Binds the instance to the queue and event source that onPnpEvent uses when it queues entries.
   */
  public ScaleWeight(ScaleStatusEventQueue scaleStatusEvents, Object eventSource) {
    this.scaleStatusEvents = scaleStatusEvents;
    this.eventSource = eventSource;
  }

  /**
   * Decodes a six-token value: token 0 is the status byte, token 1 the unit byte, and tokens 2 to
   * 5 the weight, most significant first. Any other token count gives status not ready and leaves
   * weight at 0 and unit unchanged. Decode errors are not caught, so a bad token throws
   * NumberFormatException out of createFromAttributeValue. Status and unit tokens above 0x7F are
   * outside the byte range and also throw.
   */
  private ScaleWeight(String attributeValue) {
    String params[] = attributeValue.split(" ");
    if (6 != params.length) {
      // malformed value is reported as "not ready"
      this.status = jpos.ScaleConst.SCAL_SUE_NOT_READY;
      return;
    }
    // Only the first token is checked. When it lacks 0x, every token is prefixed, so 06 01 00 00
    // 04 D2 is read as hex and the weight is 0x04*0x100 + 0xD2 = 1234.
    if (!params[0].startsWith(this.HEX_REPRESENTATION)) {
      for (int index = 0; index < params.length; index++) {
        params[index] = this.HEX_REPRESENTATION + params[index];
      }
    }
    this.status = getWeightStatus(java.lang.Byte.decode(params[0]));
    this.weight = getWeightValue(params);
    this.unit = getUnit(java.lang.Byte.decode(params[1]));

  }

  static ScaleWeight createFromAttributeValue(String attributeValue) {
    return new ScaleWeight(attributeValue);
  }

  /**
   * This method initializes the Scale event handler
   */
  public void initScaleEvents() {
    // Overwrites any handler object the core held before, so the last instance initialized is the
    // one stored.
    JCoreScale.jcoreScanner.csevents = this;
  }

  /**
   * Implements the onDecodeDataEvent function of ICSEvents. It only logs that
   * the event was received.
   * 
   */
  public void onDecodeDataEvent(int scannerId, String barCode) {
    try {
      // A JposException raised by the logger is discarded.
      JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "Scale onDecodeDataEvent invoked");
    } catch (JposException e) {
    }
  }

  /**
   * Implements the onPnpEvent function of ICSEvents. It intercepts on_pnp event from
   * jcoreScanner and adds it onto the event queue when it concerns this scale.
   * 
   * @param eventId
   * @param event_xml
   */
  public void onPnpEvent(int eventId, String event_xml) {
    // Cleared first so entries from an earlier event never match. A parse that fails part-way
    // keeps only the scanners read before the failure.
    pnpScaleList.clear();
    try {
      // get info from event xml
      extractScaleIdsFromPnpEventXml(event_xml);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Only the first entry whose id equals ScaleServiceImpl.scaleIndex is acted on, and the break
    // skips any duplicates.
    for (int i = 0; i < pnpScaleList.size(); i++) {
      if (pnpScaleList.get(i).scaleId == ScaleServiceImpl.scaleIndex) {
        if (eventId == STATUS_ATTACH) {
          deviceAttached = true;
          scaleStatusEvents.AddTail(eventSource, eventId);
        } else if (eventId == STATUS_DETACH) {
          deviceAttached = false;
          scaleStatusEvents.AddTail(eventSource, eventId);
        }
        break;
      }
    }
  }

  // maps the raw scale status byte to the UPOS status value
  private int getWeightStatus(Byte weightStatus) {
    switch (weightStatus) {
    case SCALE_NOT_ENABLE:
    case SCALE_NOT_READY:
      return jpos.ScaleConst.SCAL_SUE_NOT_READY;
    case STABLE_WEIGHT_OVER_LIMIT:
      return jpos.ScaleConst.SCAL_SUE_WEIGHT_OVERWEIGHT;
    case STABLE_WEIGHT_UNDER_ZERO:
      return jpos.ScaleConst.SCAL_SUE_WEIGHT_UNDER_ZERO;
    case NON_STABLE_WEIGHT:
      return jpos.ScaleConst.SCAL_SUE_WEIGHT_UNSTABLE;
    case STABLE_ZERO_WEIGHT:
      return jpos.ScaleConst.SCAL_SUE_WEIGHT_ZERO;
    case STABLE_NON_ZERO_WEIGHT:
      return jpos.ScaleConst.SCAL_SUE_STABLE_WEIGHT;
    // Unknown bytes get the same not-ready result as SCALE_NOT_ENABLE and SCALE_NOT_READY.
    default:
      return jpos.ScaleConst.SCAL_SUE_NOT_READY;
    }
  }

  /**
   * Combines tokens 2 to 5 big-endian: 0x00 0x01 0x02 0x03 gives 0x10000 + 0x200 + 0x3 = 66051.
   * Each token is cast to int before the multiply, so a top byte of 0x80 or more wraps the result
   * to a negative int.
   */
  private int getWeightValue(String[] params) {
    return (int) java.lang.Long.decode(params[2]).longValue()*0x01000000
            + (int) java.lang.Long.decode(params[3]).longValue()*0x00010000
            + (int) java.lang.Long.decode(params[4]).longValue()*0x00000100
            + (int) java.lang.Long.decode(params[5]).longValue();
  }

  /**
   * Any byte other than kilogram or pound maps to 0, and getUnit() then reports that 0 as the
   * shared unit.
   */
  private static int getUnit(Byte weightUnit) {
    switch (weightUnit) {
    case WEIGHING_UNIT_KG:
      return jpos.ScaleConst.SCAL_WU_KILOGRAM;
    case WEIGHING_UNIT_POUND:
      return jpos.ScaleConst.SCAL_WU_POUND;
    default:
      return 0;
    }
  }

  /**
   * Polls the read-weight attribute until a reply yields a status byte and a unit byte, which it
   * stores in readWeightStatus and unit. It neither decodes the weight nor raises status
   * exceptions. Unlike readWeight, it does not pause between passes, so an empty reply simply
   * repeats the request until the timeout check throws.
   */
  public static void readWeightForNCRStatus(int scannerId, int timeout) throws JposException {
    boolean readWeightStatusForNCR = true;
    String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
    JCoreLogger.Log('+', methodName, false, scannerId, timeout);
    // Start of the timeout window in milliseconds, compared with System.currentTimeMillis on every
    // pass.
    long currentTime = new java.util.Date().getTime();
    if (null == argStruct) {
      argStruct = new ArgStruct();
    }
    StringBuilder inXml = null;
    while (readWeightStatusForNCR) {
      // Reset before each request because the same static ArgStruct carries every command and
      // reply.
      argStruct.clearArgStruct();
      inXml = new StringBuilder();
      // Builds the request by wrapping the scanner id and the RSM_SCALE_READ_WEIGHT attribute id
      // in matching JniXmlElement open and close markers, in nesting order.
      inXml.append(JniXmlElement.ELEMENT_INARGS);
      inXml.append(JniXmlElement.ELEMENT_SCANNER_ID);
      inXml.append(scannerId);
      inXml.append(JniXmlElement.ELEMENT_SCANNER_ID_E);
      inXml.append(JniXmlElement.ELEMENT_CMDARGS);
      inXml.append(JniXmlElement.ELEMENT_ARGXML);
      inXml.append(JniXmlElement.ELEMENT_ATTR_LIST);
      inXml.append(ArgStruct.RSM_SCALE_READ_WEIGHT);
      inXml.append(JniXmlElement.ELEMENT_ATTR_LIST_E);
      inXml.append(JniXmlElement.ELEMENT_ARGXML_E);
      inXml.append(JniXmlElement.ELEMENT_CMDARGS_E);
      inXml.append(JniXmlElement.ELEMENT_INARGS_E);
      argStruct.inXml = inXml.toString();
      argStruct.opcode = ArgStruct.RSM_ATTR_GET;
      JCoreScale.jcoreScanner.ExecCommand(argStruct);
      JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.readWeightStatus ExecCommand completed outXml = " + argStruct.outXml);
      try {
        // checks for non empty xml
        if (!"".equals(argStruct.outXml)) {
          try {
            // Takes the text between the first two occurrences of the word value. The +6 skips the
            // word and the bracket after it, and the -2 drops the two characters before the second
            // occurrence. A reply with no value element fails here with an index exception, which
            // counts as a failed pass.
            String strResponse = argStruct.outXml.substring(argStruct.outXml.indexOf("value") + 6);
            strResponse = strResponse.substring(0, strResponse.indexOf("value") - 2);
            String params[] = strResponse.split(" ");
            if (!strResponse.startsWith(HEX_REPRESENTATION)) {
              for (int index = 0; index < params.length; index++) {
                params[index] = HEX_REPRESENTATION + params[index];
              }
            }
            unit = getUnit(java.lang.Byte.decode(params[1]));
            //set the static readWeightStatus on getting the valid value.
            readWeightStatus = java.lang.Byte.decode(params[0]);
            readWeightStatusForNCR = false;
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.readWeightStatus Valid status recieved");
          } catch (Exception exception) {
            // With timeout 0 or -1 a failed decode is not retried. The exception goes to the outer
            // handler, which turns any non-JPOS error into JPOS_E_ILLEGAL.
            if ((-1 == timeout) || (0 == timeout)) {
              throw exception;
            }
            // Once the deadline has passed, the decode error itself is rethrown, so it surfaces as
            // JPOS_E_ILLEGAL rather than JPOS_E_TIMEOUT.
            if ((System.currentTimeMillis() - currentTime) > timeout) {
              JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.readWeightStatus Timeout exceeded");
              throw exception;
            }
          }
        }

        // check for time out
        if ((System.currentTimeMillis() - currentTime) > timeout && readWeightStatusForNCR) {
          JposException je = new JposException(JposConst.JPOS_E_TIMEOUT, "Timeout exceeded");
          JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.readWeightStatus Timeout exceeded");
          throw (je);
        }
      } catch (JposException je) {
        JCoreLogger.Log('*', methodName, false, je);
        throw (je);
      } catch (Exception exception) {
        JposException je = new JposException(JposConst.JPOS_E_ILLEGAL, "XML parsing error");
        JCoreLogger.Log('*', methodName, false, je);
        throw (je);
      }
    }
  }

  /**
   * Polls the read-weight attribute every 100 ms and passes each non-empty reply to
   * GetWeightNoDom, which writes pWeight[0] and throws on unusable statuses. Those status
   * exceptions count as failed passes. With timeout 500 and an unstable scale, each pass throws,
   * the loop retries until more than 500 ms have passed, and then it rethrows the last
   * JPOS_E_TIMEOUT from the generator. pWeight needs at least one slot.
   */
  public static void readWeight(int scannerId, int[] pWeight, int timeout, boolean zeroValid, int callingPath) throws JposException {
    boolean rsmWeightFlag = true;
    String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
    JCoreLogger.Log('+', methodName, false, scannerId, Arrays.toString(pWeight), timeout, zeroValid, callingPath);
    long currentTime = new java.util.Date().getTime();
    if (null == argStruct) {
      argStruct = new ArgStruct();
    }
    StringBuilder inXml = null;
    while (rsmWeightFlag) {
      argStruct.clearArgStruct();
      inXml = new StringBuilder();
      inXml.append(JniXmlElement.ELEMENT_INARGS);
      inXml.append(JniXmlElement.ELEMENT_SCANNER_ID);
      inXml.append(scannerId);
      inXml.append(JniXmlElement.ELEMENT_SCANNER_ID_E);
      inXml.append(JniXmlElement.ELEMENT_CMDARGS);
      inXml.append(JniXmlElement.ELEMENT_ARGXML);
      inXml.append(JniXmlElement.ELEMENT_ATTR_LIST);
      inXml.append(ArgStruct.RSM_SCALE_READ_WEIGHT);
      inXml.append(JniXmlElement.ELEMENT_ATTR_LIST_E);
      inXml.append(JniXmlElement.ELEMENT_ARGXML_E);
      inXml.append(JniXmlElement.ELEMENT_CMDARGS_E);
      inXml.append(JniXmlElement.ELEMENT_INARGS_E);
      argStruct.inXml = inXml.toString();
      argStruct.opcode = ArgStruct.RSM_ATTR_GET;
      JCoreScale.jcoreScanner.ExecCommand(argStruct);
      // Log the outxml
      JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.readWeight ExecCommand completed outXml = " + argStruct.outXml);
      try {
        // checks for non empty xml
        if (!"".equals(argStruct.outXml)) {
          try {
            // Status exceptions thrown here are JposExceptions, so they pass through the outer
            // handler unchanged instead of becoming JPOS_E_ILLEGAL.
            GetWeightNoDom(argStruct.outXml, pWeight, zeroValid, timeout, callingPath);
            rsmWeightFlag = false;
            JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.readWeight Valid weight value recieved");
          } catch (Exception exception) {
            // With timeout 0 or -1 the first failure is rethrown at once. For status readings, the
            // generators give extended codes when the timeout is 0 but JPOS_E_TIMEOUT when it is
            // -1.
            if ((-1 == timeout) || (0 == timeout)) {
              throw exception;
            }
            if ((System.currentTimeMillis() - currentTime) > timeout) {
              JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.readWeight Timeout exceeded");
              throw exception;
            }

          }
        }

        // check for time out
        if ((System.currentTimeMillis() - currentTime) > timeout && rsmWeightFlag) {
          JposException je = new JposException(JposConst.JPOS_E_TIMEOUT, "Timeout exceeded");
          JCoreLogger.Log(true, JCoreLogger.JCL_NOTICE, 0, "scale.readWeight Timeout exceeded");
          throw (je);
        }
      } catch (JposException je) {
        JCoreLogger.Log('*', methodName, false, je);
        throw (je);
      } catch (Exception exception) {
        JposException je = new JposException(JposConst.JPOS_E_ILLEGAL, "XML parsing error");
        JCoreLogger.Log('*', methodName, false, je);
        throw (je);
      }
      try {
        // Pause before the next request. An interrupt restores the thread's interrupt flag and
        // ends the read with JPOS_E_FAILURE.
        Thread.sleep(100);
      } catch (InterruptedException ex) {
        Logger.getLogger(ScaleService12Impl.class.getName()).log(Level.SEVERE, null, ex);
        Thread.currentThread().interrupt();
        throw new JposException(JposConst.JPOS_E_FAILURE, "readWeight interrupted");
      }

    }
    JCoreLogger.Log('-', methodName, false);
    return;
  }

  // process GetWeight XML without DOM API
  public static void GetWeightNoDom(String xmlStr, int[] pWeight, boolean zeroValid, int nRunTimeout, int callingPath) throws JposException {
    // pWeight[0] is zeroed first, so a reply that fails to decode leaves 0 or a partial sum in it.
    String weightStr = null;
    String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
    JCoreLogger.Log('+', methodName, false, xmlStr, Arrays.toString(pWeight), zeroValid, nRunTimeout, callingPath);
    pWeight[0] = 0;
    // create the 'weight_value' string from xml using substring methods
    weightStr = xmlStr.substring(xmlStr.indexOf("value") + 6);
    weightStr = weightStr.substring(0, weightStr.indexOf("value") - 2);
    String params[] = weightStr.split(" ");
    if (!weightStr.startsWith(HEX_REPRESENTATION)) {
      for (int index = 0; index < params.length; index++) {
        params[index] = HEX_REPRESENTATION + params[index];
      }
    }
    // Same big-endian sum as getWeightValue, written straight into the caller's slot.
    pWeight[0] = (int) java.lang.Long.decode(params[2]).longValue() * 0x01000000;
    pWeight[0] += (int) java.lang.Long.decode(params[3]).longValue() * 0x00010000;
    pWeight[0] += (int) java.lang.Long.decode(params[4]).longValue() * 0x00000100;
    pWeight[0] += (int) java.lang.Long.decode(params[5]).longValue();
    unit = getUnit(java.lang.Byte.decode(params[1]));
    //set the static readWeightStatus on getting the valid weight value.
    readWeightStatus = java.lang.Byte.decode(params[0]);
    // Status exceptions are raised only after unit, readWeightStatus and pWeight[0] have already
    // been updated, so callers still see the new values when one is thrown.
    if (callingPath == NCR_LIVE_READ_WEIGHT_TYPE) {
      generateNcrReadWeightException(pWeight[0], zeroValid, nRunTimeout);
    } else {
      generateUposReadWeightException(pWeight[0], zeroValid, nRunTimeout);
    }
    JCoreLogger.Log('-', methodName, true, "weight", Arrays.toString(pWeight), "unit", unit);
    return;
  }

  /**
   * Throws the NCR style exception matching the last read weight status.
   * 
   * @param pWeight
   * @param zeroValid
   * @param nRunTimeout
   * @throws JposException
   */
  private static void generateNcrReadWeightException(int pWeight, boolean zeroValid, int nRunTimeout) throws JposException {
    // Over-limit and under-zero statuses always throw with an extended code. Unstable, not-ready
    // and not-enabled statuses throw extended codes only when nRunTimeout is 0, and JPOS_E_TIMEOUT
    // otherwise. The method returns normally for a stable non-zero status, a stable zero status
    // with non-zero weight, and any byte not listed.
    if (readWeightStatus == STABLE_WEIGHT_OVER_LIMIT) {
      throw new JposException(ScaleServiceImpl.errorCode,
              jpos.ScaleConst.JPOS_ESCAL_OVERWEIGHT, "Stable weight is over limit");
    } else if (readWeightStatus == STABLE_WEIGHT_UNDER_ZERO) {
      throw new JposException(ScaleServiceImpl.errorCode,
              NCR_ESCAL_UNDERZERO, "Stable weight is under zero");
    } else if (readWeightStatus == NON_STABLE_WEIGHT
            || readWeightStatus == SCALE_NOT_READY || readWeightStatus == SCALE_NOT_ENABLE) {
      if (nRunTimeout == 0) {
        throw new JposException(ScaleServiceImpl.errorCode,
                NCR_ESCAL_UNSTABLE, "Non-stable weight.");
      } else {
        throw new JposException(JposConst.JPOS_E_TIMEOUT, "Timed out with Non-stable weight.");
      }
    } else if (readWeightStatus == STABLE_ZERO_WEIGHT && pWeight == 0) {
      if (nRunTimeout == 0) {
        throw new JposException(ScaleServiceImpl.errorCode,
                NCR_ESCAL_ZEROWEIGHT,
                "Zero stable weight");
      } else {
        throw new JposException(JposConst.JPOS_E_TIMEOUT, "Timed out with zero stable weight");
      }
    }
  }

  /**
   * Throws the UPOS style exception matching the last read weight status.
   * 
   * @param pWeight
   * @param zeroValid
   * @param nRunTimeout
   * @throws JposException
   */
  private static void generateUposReadWeightException(int pWeight, boolean zeroValid, int nRunTimeout) throws JposException {
    // Same checks as the NCR generator, but with ScaleServiceImpl's extended codes, and a stable
    // zero reading of weight 0 is accepted when zeroValid is true. For example, status 5, weight
    // 0, zeroValid false and nRunTimeout 0 throw the stable-zero extended error.
    if (readWeightStatus == STABLE_WEIGHT_OVER_LIMIT) {
      throw new JposException(ScaleServiceImpl.errorCode,
              ScaleServiceImpl.extErrorOverWeight, "Stable weight is over limit");
    } else if (readWeightStatus == STABLE_WEIGHT_UNDER_ZERO) {
      throw new JposException(ScaleServiceImpl.errorCode,
              ScaleServiceImpl.extErrorUnderZero, "Stable weight is under zero");
    } else if (readWeightStatus == NON_STABLE_WEIGHT
            || readWeightStatus == SCALE_NOT_READY || readWeightStatus == SCALE_NOT_ENABLE) {
      if (nRunTimeout == 0) {
        throw new JposException(ScaleServiceImpl.errorCode,
                ScaleServiceImpl.extErrorNonStableWeight, "Non-stable weight.");
      } else {
        throw new JposException(JposConst.JPOS_E_TIMEOUT, "Timed out with Non-stable weight.");
      }
    } else if (readWeightStatus == STABLE_ZERO_WEIGHT && pWeight == 0 && !zeroValid) {
      if (nRunTimeout == 0) {
        throw new JposException(ScaleServiceImpl.errorCode,
                ScaleServiceImpl.extErrorStableZeroWeight,
                "Zero stable weight");
      } else {
        throw new JposException(JposConst.JPOS_E_TIMEOUT, "Timed out with zero stable weight");
      }
    }
  }

  /**
   * Fills pnpScaleList from event XML and sets connectStatus from the first status element. Every
   * exception is printed and swallowed here, so a malformed event leaves a partial or empty list.
   */
  private void extractScaleIdsFromPnpEventXml(String eventXml) throws Exception {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(new ByteArrayInputStream(eventXml.getBytes()));
      document.getDocumentElement().normalize();
      NodeList scannerIdList = document.getElementsByTagName("scanner");
      // A missing status element leaves element null, and the resulting exception abandons the
      // whole parse before any scanner is read.
      Element element = (Element) document.getElementsByTagName("status").item(0);
      NodeList statusNodes = element.getChildNodes();
      String statusValue = statusNodes.item(0).getNodeValue().trim();
      connectStatus = Integer.parseInt(statusValue);
      int totalScannerIds = scannerIdList.getLength();
      String scannerTypeStr = null;
      String port = null;
      String pnpStr = "1";
      // A scanner counts when its pnp child is absent or reads 1. Its scannerID text must parse as
      // an int, or the parse stops at that scanner.
      for (int i = 0; i < totalScannerIds; ++i) {
        Node node = scannerIdList.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          Element eElement = (Element) node;
          NodeList nodeList = eElement.getElementsByTagName("pnp");
          if (nodeList.getLength() == 0) {
            pnpStr = "";
          } else {
            element = (Element) nodeList.item(0);
            Node cNode = element.getChildNodes().item(0);
            pnpStr = cNode.getNodeValue().trim();
          }
          if (pnpStr.isEmpty() || pnpStr.equals("1")) {
            nodeList = eElement.getElementsByTagName("scannerID");
            element = (Element) nodeList.item(0);
            NodeList cNode = element.getChildNodes();
            String scannerIdStr = cNode.item(0).getNodeValue().trim();
            scannerTypeStr = eElement.getAttribute("type");
            nodeList = eElement.getElementsByTagName("port");
            if (nodeList != null) {
              element = (Element) nodeList.item(0);
              if (element != null) {
                // Port text is read one level below port, from the first child of the port
                // element's first child node.
                Node text = element.getChildNodes().item(0).getFirstChild();
                port = text.getNodeValue().trim();
              }
            }
            pnpScaleList.add(new ScaleData(Integer.parseInt(scannerIdStr), scannerTypeStr, port));
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Multi-line log text holding status, weight and the shared static unit.
   */
  @Override
  public String toString() {
    StringBuilder logText = new StringBuilder();
    logText.append("status:");
    logText.append(status);
    logText.append("\n");
    logText.append("weight:");
    logText.append(weight);
    logText.append("\n");
    logText.append("unit:");
    logText.append(unit);
    logText.append("\n");
    return logText.toString();
  }
}
