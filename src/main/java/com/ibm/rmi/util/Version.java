package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version
{
    private static final String CLASS = Version.class.getName();

	private static final String BUILD_LEVEL = "orb727-20160708.00";

	public static final String PROJECT_NAME =
		"IBM Java ORB";

	/**
	 * BUILD_LEVEL is a compile-time constant, so getBuildId can read it even though this runs
	 * during static initialization.
	 */
	public static final String BUILD =
    	getBuildId();

	public static final String FULL =
    	PROJECT_NAME + " build " + BUILD;

	public static final String CFW_VERSION =
		"IBM CFW level " + com.ibm.ws.channel.framework.Version.versionString;

	/**
	 * Major is rendered in hex and minor in decimal.
	 */
	public static final String PARTNER_VERSION =
		Integer.toHexString(getVersionMajor()) +
		"."+
		getVersionMinor();

	public static final String MAIN =
		FULL + " version " + PARTNER_VERSION;

    /**
     * Reads the property under this class's own permissions, so callers without property access
     * still work; line breaks are normalized to Utility.LINE_SEP and a missing property gives
     * null.
     */
    private static final String sdkFullVersion = (String)AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    String fullvers = System.getProperty("java.fullversion");
                    if (fullvers != null) {
                        return fullvers.replaceAll("\r?\n", Utility.LINE_SEP);
                    } else {
                        return null;
                    }
                }
            });

    private static final String sdkVersion = (String)AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    return System.getProperty("java.version");
                }
            });

    /**
     * Regex for parsing the java.version property.  The java.version property
     * is very lenient.  The following are examples of acceptable formats for
     * this property:
     * major.minor.update-bXX
     * major.minor.update_XX-bXX
     * major.minor.update-betaX-XX
     * major.minor.update-ea-bXX
     * major.minor.updateXX_bXX
     * major.minor.update_XX
     * 
     * The expectation (assumption, really) if that these properties
     * will be free of any non-integer characters in the major, minor, revision
     * and release portions of the property (and that these exist in this 
     * order).
     * 
     * The logic in this regex returns an array with the four numeric elements
     * (some of which may be zero, if not present).
     * 
     * NOTE: This logic does not do any validation against nonsensical inputs
     * like typos with non-numeric characters.
     * 
     * Regex explanation:  
     * 
     * +------------------------- Component 1 : major      - mandatory
     * | +----------------------- Component 2 : minor      - optional
     * | | +--------------------- Component 3 : rev        - optional
     * | | | +------------------- Component 4 : release    - optional
     * | | | | +----------------- Component 5 : arbitrary  - dont care
     * | | | | | 
     * (\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*
     */
    private static final String JAVA_VERSION_REGEX = "(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*";

    private static final int sdkMajor;
    private static final int sdkMinor;
    private static final int sdkRev;
    private static final long sdkRel;
    static {
        // Runs during class initialization, so sdkVersion must be declared above this block; a
        // parse failure here surfaces as ExceptionInInitializerError and leaves Version unusable.
        long[] components = parseSDKComponents( sdkVersion );
        sdkMajor = (int) components[ 0 ];
        sdkMinor = (int) components[ 1 ];
        sdkRev = (int) components[ 2 ];
        sdkRel = components[ 3 ];
    }

    /**
     * Parses a java.version string into {major, minor, rev, release}; missing parts become 0, e.g.
     * "1.8.0_292" gives {1, 8, 0, 292} and "17" gives {17, 0, 0, 0}. A string not starting with a
     * digit throws, and digit runs too long for int or long fail in parseInt or parseLong.
     */
    private static long[] parseSDKComponents( String version )
    {
        Pattern p = Pattern.compile(JAVA_VERSION_REGEX);
        Matcher m = p.matcher(version);

        if (m.matches())
        {
            int major = Integer.parseInt(m.group(1));
            int minor = (m.group(2) == null) ? 0 : Integer.parseInt(m.group(2));
            int rev = (m.group(3) == null) ? 0 : Integer.parseInt(m.group(3));
            long rel = (m.group(4) == null) ? 0 : Long.parseLong(m.group(4));

            return new long[] { major, minor, rev, rel };
        } else
        {
            throw new IllegalStateException("Unable to parse java.version: '"
                    + version + "' - expected format: "
                    + "'major[.minor[.revision[.release]]]'");
        }
    }

	/**
	 * Shortens the build level to its date part for release builds of the
	 * matching ORB major level; developer builds keep the full level.
	 */
	private static String getBuildId() {
		// Only when ORB_MAJOR equals 0x1727 and the level is not a developer level is the level
		// rewritten; otherwise it is returned unchanged.
		if (!BUILD_LEVEL.startsWith("orbdev-userlvl") && PartnerVersionUtil.ORB_MAJOR == 0x1727) {
			if (BUILD_LEVEL.startsWith("orb727ifx")) {
				// "orb727ifx-" is 10 characters, so this keeps everything after that prefix.
				return "orb727ifx-" + BUILD_LEVEL.substring(10, BUILD_LEVEL.length());
			}
			// Keeps the last 11 characters, the date part: "orb727-20160708.00" becomes "orb727-"
			// + "20160708.00". Levels shorter than 11 characters would throw here.
			return "orb727-" + BUILD_LEVEL.substring(BUILD_LEVEL.length() - 11, BUILD_LEVEL.length());
		}
		return BUILD_LEVEL;
	}

	public static String asString() {
		return FULL;
	}

	public static String getBuildLevel() {
		return BUILD;
	}

	public static short getVersionMajor() {
		return PartnerVersionUtil.getORB_MAJOR();
	}

	public static short getVersionMinor() {
		return PartnerVersionUtil.getORB_MINOR();
	}

	/**
	 * Compares only major, minor and revision; the release number never takes part.
	 */
	public static boolean sdkVersionLowerThan(int major, int minor, int rev)
	{
		return sdkMajor < major ||
			(sdkMajor == major && (sdkMinor < minor || (sdkMinor == minor && sdkRev < rev)));
	}

	public static boolean sdkVersionHigherThan(int major, int minor, int rev)
	{
		return sdkMajor > major ||
			(sdkMajor == major && (sdkMinor > minor || (sdkMinor == minor && sdkRev > rev)));
	}

	public static void logVersions()
	{
	    if (Trc.enabled())
	    {
	        Trc.info(Trc.FINE, FULL, CLASS, "logVersions:200");
	    }
	    if (Trc.enabled())
	    {
	        Trc.info(Trc.FINE, CFW_VERSION, CLASS, "logVersions:203");
	    }
        if (Trc.enabled())
	    {
	        Trc.info(Trc.FINE, sdkFullVersion, CLASS, "logVersions:206");
	    }
	    if (Trc.enabled())
	    {
	        Trc.info(Trc.FINE, "SDK major=", Trc.str(sdkMajor)
	                , ", minor=", Trc.str(sdkMinor)
	                , ", revision=", Trc.str(sdkRev)
	                , ", release=", Trc.str(sdkRel)
	                , CLASS, "logVersions:211");
	    }
	}

	/**
	 * Checks that the version of the ORB is suitable for use with the 
	 * version of Java of which this VM is a part.
	 * 
	 * ORB 1.4 or greater needs an SDK of 1.4 or greater; older ORB levels
	 * need an SDK below 1.4.
	 */
	public static void checkVersions() 
	{
		short major = Version.getVersionMajor();
		short minor = Version.getVersionMinor();

		try {
			if (PartnerVersionUtil.isORB14OrGreater(major, minor)) {
				if (sdkVersionLowerThan(1, 4, 0)) {
					final String aMsg = "Cannot use ORB '" 
						+ BUILD 
						+ "' with JDK '"
						+ sdkVersion +"'";

					System.err.println(aMsg);
					throw new IllegalStateException(aMsg);
				}
			} else {
				if (!sdkVersionLowerThan(1, 4, 0)) {
					final String aMsg = "Cannot use ORB '" 
						+ BUILD 
						+ "' with JDK '"
						+ sdkVersion +"'";

					System.err.println(aMsg);
					throw new IllegalStateException(aMsg); 
				}
			}
		} catch (IllegalStateException e) {
			Trc.ffdc(e, CLASS, "checkVersions:241");
            throw new INITIALIZE(e.toString(),
                    0x4942F505,
                    CompletionStatus.COMPLETED_NO);
		}
	}

	public static void main(String[] arg) {
		System.out.println(MAIN);
	}

}
