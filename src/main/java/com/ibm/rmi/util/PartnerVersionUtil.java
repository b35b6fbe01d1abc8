/*
 * Reports the ORB's partner version as a major and minor short, and tests a partner's level.
 */
package com.ibm.rmi.util;

public class PartnerVersionUtil
{
	/**
	 * The ORB level's digits in hex: 0x1727 is the 727 level.
	 */
	public static final short ORB_MAJOR = 0x1727;

	private static final short ORB_MINOR = 0;

	public static short getORB_MAJOR() {
		return ORB_MAJOR;
	}

	public static short getORB_MINOR() {
		return ORB_MINOR;
	}

	public static boolean isORB14OrGreater(short major, short minor) {
		// Only major decides: 0x1727 passes because it is at least 0x1400. Minor is not read.
		return major >= 0x1400;
	}
}
