/*
 * Writes ORB trace and first-failure (FFDC) records to standard error. info prints without
 * consulting enabled(), so any gating on the debug property is left to the caller. The
 * eleven-argument info joins its eight parts into one message and prints it as a single record.
 */
package com.ibm.CORBA.ras;

import java.util.logging.Level;

/**
 * The ORB's trace: with the system property com.ibm.CORBA.Debug=true, each record is written to
 * stderr. FFDC records are written whether tracing is on or not.
 */
public class Trc
{
	public static final Level FINE = Level.FINE;

	public static boolean enabled() {
		// Read on every call, so a property set after startup takes effect at once; only "true",
		// in any case, counts as on.
		return Boolean.getBoolean("com.ibm.CORBA.Debug");
	}

	public static void info(Level level, String msg, String className, String probe) {
		System.err.println("[" + level + "] " + className + " " + probe + ": " + msg);
	}

	public static void info(Level level, String msg1, String msg2, String msg3, String msg4,
			String msg5, String msg6, String msg7, String msg8, String className, String probe) {
		// Parts are joined with no separator, and a null part shows as "null".
		info(level, msg1 + msg2 + msg3 + msg4 + msg5 + msg6 + msg7 + msg8, className, probe);
	}

	public static String str(int value) {
		return String.valueOf(value);
	}

	public static String str(long value) {
		return String.valueOf(value);
	}

	public static void ffdc(Throwable t, String className, String probe) {
		System.err.println("[FFDC] " + className + " " + probe);
		// The stack trace follows its header on the same stream.
		t.printStackTrace(System.err);
	}
}
