/*
 * Tests Version by sending stdout and stderr into one buffer and checking the text. Streams are
 * swapped before each test and restored after, and the debug property is cleared so tracing does
 * not leak between tests. SDK-dependent cases load a fresh copy of Version under altered
 * java.version properties through a child-first loader. They call its static methods by
 * reflection, because that copy's class differs from the one the test compiled against.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class VersionTest
{
	private static final String DEBUG = "com.ibm.CORBA.Debug";

	private final PrintStream out = System.out;
	private final PrintStream err = System.err;
	private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

	@Before
	public void capture() {
		// Autoflush pushes each println into captured at once, and both streams share it, so
		// output order is kept.
		PrintStream stream = new PrintStream(captured, true);
		System.setOut(stream);
		System.setErr(stream);
	}

	@After
	public void restore() {
		System.setOut(out);
		System.setErr(err);
		// Trc.enabled reads this property on every call, so it must not outlive the test.
		System.clearProperty(DEBUG);
	}

	/**
	 * Loads and initializes a fresh Version under the given java.version and java.fullversion;
	 * the classes it uses stay shared with the test.
	 */
	private static Class<?> load(String javaVersion, String fullVersion) throws Throwable {
		URL classes = Version.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader loader = new URLClassLoader(new URL[] { classes }, Version.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Names starting with Version's name, such as its nested classes, are defined
				// again here. All other classes come from the parent, so Trc and the utilities
				// stay shared.
				if (!name.startsWith(Version.class.getName())) {
					return super.loadClass(name, resolve);
				}
				// The lock and findLoadedClass keep this loader from defining the same class
				// twice, which would throw LinkageError.
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			}
		};
		String oldVersion = System.getProperty("java.version");
		System.setProperty("java.version", javaVersion);
		System.setProperty("java.fullversion", fullVersion);
		try {
			// Initializing here runs Version's static initializer while the altered properties are
			// set. A failure there surfaces as ExceptionInInitializerError.
			return Class.forName(Version.class.getName(), true, loader);
		} finally {
			// This runs even if initialization throws, so later tests see the real java.version.
			System.setProperty("java.version", oldVersion);
			System.clearProperty("java.fullversion");
		}
	}

	private static Object call(Class<?> version, String name, Object... args) throws Throwable {
		Class<?>[] types = new Class<?>[args.length];
		// Every argument is taken as an int parameter, and the boxed Integers unwrap on invoke. No
		// arguments means a no-arg method.
		Arrays.fill(types, int.class);
		try {
			return version.getMethod(name, types).invoke(null, args);
		} catch (InvocationTargetException e) {
			// Unwrapping lets tests catch the ORB exception itself.
			throw e.getCause();
		}
	}

	@Test
	public void mainPrintsMainLine() {
		Version.main(new String[0]);
		assertEquals(Version.PROJECT_NAME + " build orb727-20160708.00 version 1727.0" + Utility.LINE_SEP,
				captured.toString());
	}

	@Test
	public void versionStrings() {
		assertEquals("orb727-20160708.00", Version.BUILD);
		assertEquals(Version.BUILD, Version.getBuildLevel());
		assertEquals(Version.PROJECT_NAME + " build " + Version.BUILD, Version.FULL);
		assertEquals(Version.FULL, Version.asString());
		// 0x1727 printed in hex gives "1727", and minor 0 adds ".0".
		assertEquals("1727.0", Version.PARTNER_VERSION);
		assertEquals("IBM CFW level " + com.ibm.ws.channel.framework.Version.versionString, Version.CFW_VERSION);
		assertEquals(Version.FULL + " version 1727.0", Version.MAIN);
	}

	@Test
	public void partnerVersionNumbers() {
		assertEquals(0x1727, Version.getVersionMajor());
		assertEquals(0, Version.getVersionMinor());
	}

	@Test
	public void sdkComparisonsFollowRunningSdk() {
		// This holds on any SDK from 1.4 onward.
		assertTrue(Version.sdkVersionHigherThan(1, 4, 0));
		assertFalse(Version.sdkVersionLowerThan(1, 4, 0));
	}

	@Test
	public void logVersionsTracesOnlyWhenEnabled() {
		Version.logVersions();
		assertEquals("", captured.toString());
		System.setProperty(DEBUG, "true");
		Version.logVersions();
		String[] records = captured.toString().split(Utility.LINE_SEP);
		// Each record is expected to fit on one line. Record 2 is not checked.
		assertEquals(4, records.length);
		assertTrue(records[0].endsWith("logVersions:200: " + Version.FULL));
		assertTrue(records[1].endsWith("logVersions:203: " + Version.CFW_VERSION));
		assertTrue(records[3].contains("logVersions:211: SDK major="));
	}

	@Test
	public void checkVersionsPassesOnRunningSdk() {
		Version.checkVersions();
		assertEquals("", captured.toString());
	}

	@Test
	public void javaVersionParsedAtLoad() throws Throwable {
		Class<?> version = load("1.8.0_292", "first\nsecond");
		// For "1.8.0_292", 1.8.0 is below 1.8.1 but not above 1.8.0, even with release 292.
		assertEquals(true, call(version, "sdkVersionLowerThan", 1, 8, 1));
		assertEquals(false, call(version, "sdkVersionHigherThan", 1, 8, 0));
		System.setProperty(DEBUG, "true");
		call(version, "logVersions");
		// A bare "17" leaves minor, revision and release at 0.
		call(load("17", ""), "logVersions");
		String traced = captured.toString();
		// The newline in java.fullversion comes out as the platform separator.
		assertTrue(traced.contains("first" + Utility.LINE_SEP + "second"));
		assertTrue(traced.contains("SDK major=1, minor=8, revision=0, release=292"));
		assertTrue(traced.contains("SDK major=17, minor=0, revision=0, release=0"));
	}

	@Test
	public void checkVersionsRefusesSdkBelow14() throws Throwable {
		try {
			// SDK 1.3.1 is below the 1.4 floor.
			call(load("1.3.1_20", ""), "checkVersions");
			fail("checkVersions passed on SDK 1.3.1");
		} catch (INITIALIZE e) {
			assertEquals(0x4942F505, e.minor);
			assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
		}
		String printed = captured.toString();
		assertTrue(printed.contains("Cannot use ORB 'orb727-20160708.00' with JDK '1.3.1_20'"));
		// The refusal first writes an FFDC record with an IllegalStateException trace, then throws
		// INITIALIZE.
		assertTrue(printed.contains("[FFDC] " + Version.class.getName() + " checkVersions:241"));
		assertTrue(printed.contains(IllegalStateException.class.getName()));
	}

	@Test
	public void javaVersionNotStartingWithDigitFailsLoad() throws Throwable {
		try {
			load("beta-17", "");
			fail("loaded with java.version 'beta-17'");
		} catch (ExceptionInInitializerError e) {
			// The JVM wraps the initializer's IllegalStateException in
			// ExceptionInInitializerError.
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
	}
}
