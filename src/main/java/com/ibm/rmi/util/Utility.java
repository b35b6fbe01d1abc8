/*
 * Holds the platform line separator, read once at class load.
 */
package com.ibm.rmi.util;

public class Utility
{
    public static final String LINE_SEP = System.getProperty("line.separator");
}
