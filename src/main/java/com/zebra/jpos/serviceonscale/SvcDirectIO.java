package com.zebra.jpos.serviceonscale;

import com.zebra.jpos.jniscale.ArgStruct;
import com.zebra.jpos.jniscale.JCoreScale;
import com.zebra.jpos.serviceonscale.directio.DirectIOData;
import com.zebra.log.scale.JCoreLogger;

import jpos.JposConst;
import jpos.JposException;

/**
 * Passes a directIO command straight to the scanner core.
 */
public class SvcDirectIO {

	/**
	 * Sends opCode with the XML held by pString (a StringBuffer or a DirectIOData) to the core. The
	 * core's status goes to pData[0], and its reply replaces the StringBuffer's text or fills the
	 * DirectIOData's outXML. The core answers each command before it returns, so timeout bounds
	 * nothing here.
	 */
	public static void directIO(int opCode, int[] pData, int timeout, Object pString) throws JposException {
		final String methodName = "directIO";
		JCoreLogger.Log('+', methodName, false, opCode, timeout);
		ArgStruct argStruct = new ArgStruct();
		argStruct.opcode = opCode;
		if (pString instanceof StringBuffer) {
			argStruct.inXml = pString.toString();
		} else if (pString instanceof DirectIOData) {
			argStruct.inXml = ((DirectIOData) pString).inXML;
		} else {
			// Null and every other type end here, before anything reaches the core.
			JposException e = new JposException(JposConst.JPOS_E_ILLEGAL, "directIO needs a StringBuffer or a DirectIOData");
			JCoreLogger.Log('*', methodName, false, e);
			throw e;
		}
		JCoreScale.jcoreScanner.ExecCommand(argStruct);
		// The status is narrowed to int. pData needs at least one element, or this throws after
		// the core has already run the command.
		pData[0] = (int) argStruct.status;
		if (pString instanceof StringBuffer) {
			((StringBuffer) pString).setLength(0);
			((StringBuffer) pString).append(argStruct.outXml);
		} else {
			((DirectIOData) pString).outXML = argStruct.outXml;
		}
		JCoreLogger.Log('-', methodName, false, pData[0]);
	}
}
