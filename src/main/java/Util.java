import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * The game's helpers: app properties, random numbers, ranges, 16.16 fixed point, log and heartbeat.
 */
public final class Util
{
	/** the running MIDlet, whose app properties are the game's parameters */
	static MIDlet midlet = null;
	private static final Random random = new Random();
	/** when the game step last beat */
	private static long heartbeat = 0;

	/**
	 * midlet must be set before any param is read. A missing or non-numeric value gives the
	 * default.
	 */
	public static int getIntParam(String name, int defaultValue) {
		final String value = midlet.getAppProperty(name);
		try {
			return null == value ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean getBooleanParam(String name, boolean defaultValue) {
		final String value = midlet.getAppProperty(name);
		// A value that is present but not "true" (any case, trimmed) gives false, not the default.
		return null == value ? defaultValue : "true".equals(value.trim().toLowerCase());
	}

	/** 0..n inclusive */
	public static int rnd(int n) {
		return rnd(0, n);
	}

	/** a..b inclusive */
	public static int rnd(int a, int b) {
		// b must not be below a, since Random.nextInt throws on a bound of 0 or less. For example,
		// rnd(2, 5) gives 2, 3, 4 or 5.
		return a + random.nextInt(b - a + 1);
	}

	public static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	/** v rolled into lo..hi: past hi gives lo, below lo gives hi */
	public static int croll(int v, int lo, int hi) {
		// This moves by one step only, not modulo: croll(6, 0, 5) and croll(9, 0, 5) both give 0,
		// and croll(-1, 0, 5) gives 5.
		return v > hi ? lo : v < lo ? hi : v;
	}

	public static int PERCENT(int a, int b) {
		// The result truncates toward zero, and b = 0 throws ArithmeticException. For example,
		// PERCENT(1, 3) is 33.
		return a * 100 / b;
	}

	public static int PERCENT(int a, int b, int c) {
		return a * c / b;
	}

	/** 16.16 fixed point product */
	public static int MUL(int a, int b) {
		// The long keeps the 32.32 product from overflowing. For example, 0x18000 (1.5) times
		// 0x20000 (2.0) gives 0x30000 (3.0).
		return (int)(((long)a * b) >> 16);
	}

	/** 16.16 fixed point quotient */
	public static int DIV(int a, int b) {
		// For example, 0x30000 / 0x20000 gives 0x18000 (1.5). b = 0 throws ArithmeticException.
		return (int)(((long)a << 16) / b);
	}

	public static void out(String s) {
		if (Log.logging) {
			System.out.println(s);
		}
	}

	public static void tick() {
		heartbeat = System.currentTimeMillis();
	}

	public static void resetWatchdog() {
		heartbeat = System.currentTimeMillis();
	}

	public static void maybeGC() {
		System.gc();
	}

	/** The lines of a text resource, read as UTF-8. */
	static String[] readLines(String resource) throws IOException {
		final InputStream is = Util.class.getResourceAsStream(resource);
		if (null == is) {
			throw new IOException("missing " + resource);
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buf = new byte[1024];
		for (int n; (n = is.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		is.close();
		// The text is decoded only after it is all read, so a UTF-8 character split across two
		// reads stays whole. CRLF text leaves a trailing '\r' on each line.
		return split(new String(bytes.toByteArray(), "UTF-8"), '\n');
	}

	/** The parts of the text between the separators. */
	static String[] split(String text, char separator) {
		final Vector parts = new Vector();
		int start = 0;
		for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1) {
			parts.addElement(text.substring(start, end));
		}
		// The tail is always added, so "a\n" gives {"a", ""} and "" gives {""}.
		parts.addElement(text.substring(start));
		final String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
