import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Test helper: the host (MicroEmulator without a window) with the app properties a test sets, and
 * the game's canvas as the MIDlet makes it, run frame by frame on a clock the test moves.
 */
final class Game {
	/**
	 * These are static, so they are shared by every Game in the JVM; each constructor resets them.
	 */
	static final Hashtable props = new Hashtable();
	static RealioMIDlet midlet = null;
	static boolean exited = false;

	/**
	 * The headless emulator and the MIDlet are made once per JVM and reused by later Games.
	 */
	static synchronized void host() {
		if (null != midlet) {
			return;
		}
		Headless.main(new String[0]);
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		// The proxy answers app properties from props and records notifyDestroyed instead of
		// letting it end the run. It forwards every other call to the real emulator.
		MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(Game.class.getClassLoader(),
				new Class[] {MicroEmulator.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if ("getAppProperty".equals(m.getName())) {
							// A name the test did not set gives null, so the game falls back to
							// its default.
							return props.get(args[0]);
						}
						if ("notifyDestroyed".equals(m.getName())) {
							exited = true;
							return null;
						}
						return m.invoke(emulator, args);
					}
				}));
		midlet = new RealioMIDlet();
	}

	final RealioCanvas canvas;
	final Image screen;

	/** The canvas for the app properties given as name, value pairs. */
	Game(String... properties) throws Exception {
		host();
		// This is reset because a previous test may have exited.
		exited = false;
		screen = Image.createImage(176, 220);
		// Props are filled before the canvas is made, so anything read while the canvas is built
		// sees this test's values.
		props.clear();
		for (int i = 0; i < properties.length; i += 2) {
			props.put(properties[i], properties[i + 1]);
		}
		canvas = new RealioCanvas(midlet);
	}

	/** Puts in a scene on the chart given, built as the canvas builds its own; null music for none. */
	Scene chart(byte[] chart, String music, int mode) throws Exception {
		final SAM sam = new SAM();
		canvas.scene = new Scene(new GraphicsHelper(176, 220), new HFont(Font.getDefaultFont()), new BSongInfo(),
				new ByteArrayInputStream(chart), null == music ? null : sam.open(music), "audio/midi", false, mode, 0, 0, 0, 0, 0, sam, canvas.tl);
		return canvas.scene;
	}

	/** A chart: each chunk is its type, its delta ms, then its payload's values. */
	static byte[] chart(int[][] chunks) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header is "RLC1", then a varlen 1, then the chunk count.
		out.write('R'); out.write('L'); out.write('C'); out.write('1');
		varlen(out, 1);
		varlen(out, chunks.length);
		for (int i = 0; i < chunks.length; i++) {
			final ByteArrayOutputStream payload = new ByteArrayOutputStream();
			for (int j = 2; j < chunks[i].length; j++) {
				varlen(payload, chunks[i][j]);
			}
			// Each chunk is written as type, delta, payload byte length, then the payload.
			varlen(out, chunks[i][0]);
			varlen(out, chunks[i][1]);
			varlen(out, payload.size());
			out.write(payload.toByteArray(), 0, payload.size());
		}
		return out.toByteArray();
	}

	/**
	 * The value goes out in 7-bit groups, most significant first, with the high bit on every byte
	 * but the last. Values run from 0 to 2^28-1. For example, 300 gives 0x82 0x2C.
	 */
	static void varlen(ByteArrayOutputStream out, int v) {
		for (int shift = 21; shift > 0; shift -= 7) {
			if (v >> shift != 0) {
				out.write(0x80 | (v >> shift) & 0x7f);
			}
		}
		out.write(v & 0x7f);
	}

	Scene scene() {
		return canvas.scene;
	}

	Score score() {
		return canvas.scene.getLocalScore();
	}

	int songTime() {
		return canvas.tl.getSongTime();
	}

	/** Runs frames of the canvas's loop, ms apart. */
	void run(int frames, int ms) {
		for (int i = 0; i < frames; i++) {
			// Painting after each frame keeps the screen's pixels matching the latest frame.
			canvas.frame(ms);
			canvas.paint(screen.getGraphics());
		}
	}

	/** Runs 10 ms frames until the song time reaches t. */
	void runTo(int t) {
		// The loop also stops on pause, because a paused song clock never advances. A null scene
		// means the song has ended.
		while (null != canvas.scene && songTime() < t && !canvas.gsGameIsPaused) {
			run(1, 10);
		}
	}

	/** Shows the venue and song titles, and starts the music. */
	void startSong() {
		run(1, 10);
		// After the titles, this waits at most 100 frames (1 s) for the song time to leave 0.
		run(2, 2100);
		for (int i = 0; i < 100 && 0 == songTime(); i++) {
			run(1, 10);
		}
	}

	/** Starts the song clock as the player's "started" event does, with no music. */
	void startClock() {
		canvas.scene.playerUpdate(null, "started", null);
	}

	void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	void play(int t) throws Exception {
		play(t, null);
	}

	/** Plays the notes on time, as a player who misses none, until the song time passes t. */
	void play(int t, Runnable eachFrame) throws Exception {
		final NoteEvent[] notes = (NoteEvent[])field(canvas.scene, "notes");
		final int[] releaseAt = {-1, -1, -1, -1};
		int next = 0;
		// Notes already behind the clock are skipped, so a later play call does not press keys for
		// them.
		while (next < notes.length && notes[next].time < songTime()) {
			next++;
		}
		while (null != canvas.scene && songTime() < t) {
			run(1, 10);
			if (null != eachFrame) {
				eachFrame.run();
			}
			for (int k = 0; k < 4; k++) {
				// Releases come before presses, so a note starting where the previous one ends
				// presses its key again in the same frame.
				if (releaseAt[k] >= 0 && songTime() >= releaseAt[k]) {
					// Key index 3 is '0'; indexes 0..2 are '1'..'3'.
					canvas.keyReleased(3 == k ? '0' : '1' + k);
					releaseAt[k] = -1;
				}
			}
			for (; next < notes.length && notes[next].time <= songTime(); next++) {
				for (int k = 0; k < 4; k++) {
					if (notes[next].isNoteKeyTypeActive(k)) {
						canvas.keyPressed(3 == k ? '0' : '1' + k);
						releaseAt[k] = notes[next].time + notes[next].len;
					}
				}
			}
		}
	}

	/** The count of the screen's pixels of the colour, in rows y0..y1. */
	int pixels(int rgb, int y0, int y1) {
		final int[] row = new int[176];
		int n = 0;
		for (int y = y0; y < y1; y++) {
			screen.getRGB(row, 0, 176, 0, y, 176, 1);
			for (int x = 0; x < 176; x++) {
				// Alpha is masked off and y1 is exclusive.
				n += (row[x] & 0xFFFFFF) == rgb ? 1 : 0;
			}
		}
		return n;
	}

	static byte[] bytes(java.io.InputStream is) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = is.read()) >= 0;) {
			out.write(b);
		}
		return out.toByteArray();
	}

	static Object field(Object o, String name) throws Exception {
		final Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		final Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
