package com.zebra.log.scale;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.JposException;
import jpos.config.JposEntry;

/**
 * The service's trace, written through java.util.logging under the logger "com.zebra.jpos.service.scale".
 * Errors are logged at WARNING; notices and the method traces ('+' entry, '-' exit, '*' exception)
 * at FINE when their flag is true and at FINER when it is false.
 */
public final class JCoreLogger {
	public static final int JCL_ERROR = 3;
	public static final int JCL_NOTICE = 5;

	private static final Logger LOGGER = Logger.getLogger("com.zebra.jpos.service.scale");
	/**
	 * Shared by all threads and instances; the last SetLogEntries wins.
	 */
	private static volatile String logicalName = "";

	private JCoreLogger() {
	}

	/** Marks the following records with the logical name of the entry being opened. */
	public static void SetLogEntries(JposEntry jposEntry) {
		// A null entry throws NullPointerException here.
		logicalName = jposEntry.getLogicalName();
	}

	/** Logs a notice or an error with its JavaPOS code. It never throws; callers may catch JposException. */
	public static void Log(boolean bFine, int level, int code, String... messages) throws JposException {
		// An error goes to WARNING whatever bFine says. JCL_NOTICE and any other level follow
		// bFine.
		Level julLevel = level == JCL_ERROR ? Level.WARNING : (bFine ? Level.FINE : Level.FINER);
		// The check is made first, so no message is built for a level that is off. A code of 0 is
		// left out of the text.
		if (LOGGER.isLoggable(julLevel))
			LOGGER.log(julLevel, "[" + logicalName + "] " + (code != 0 ? code + " " : "") + String.join(" ", messages));
	}

	/** Logs a method's entry ('+'), exit ('-') or exception ('*') with its arguments or result. */
	public static void Log(char kind, String methodName, boolean bFine, Object... args) {
		Level julLevel = bFine ? Level.FINE : Level.FINER;
		// deepToString prints the contents of array arguments, such as an int[] pData.
		if (LOGGER.isLoggable(julLevel))
			LOGGER.log(julLevel, "[" + logicalName + "] " + kind + " " + methodName + " " + Arrays.deepToString(args));
	}
}
