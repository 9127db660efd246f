import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The game's canvas: builds the scene as the app properties say, runs its loop, feeds it keys and
 * carries out its actions, and shows the paused and end screens.
 */
public final class RealioCanvas extends Canvas implements Runnable
{
	/** the avatars' sprite sheet names */
	public static String[] CHARACTERS = {"judy"};
	public static boolean cheatOn = false;
	/**
	 * Set by the constructor; null until the canvas is built.
	 */
	private static RealioCanvas instance = null;
	/** the game's text table, /text.txt: line n is text n */
	private static String[] text = null;

	/** the canvas's own lines in the text table */
	private static final int TEXT_SCORE = 180;
	private static final int TEXT_NOTES_HIT = 181;
	private static final int TEXT_AVERAGE_MULTIPLIER = 182;
	private static final int TEXT_AVERAGE_ROCK_METER = 183;
	private static final int TEXT_PASSED = 184;
	private static final int TEXT_FAILED = 185;
	private static final int TEXT_PAUSED = 186;
	private static final int TEXT_PRESS_ANY_KEY = 187;
	private static final int FRAME_MS = 20;

	public boolean gsGameIsPaused = false;
	final TimeLord tl = new TimeLord();
	final KeyMaster km = new KeyMaster();
	private final RealioMIDlet midlet;
	private final GraphicsHelper gh;
	Scene scene;
	/** the end screen's text, once the song is over */
	String endText = null;
	/** the song's player was playing when the game paused */
	private boolean wasPlaying = false;
	/**
	 * Volatile because stop() is called from another thread than the loop that reads it.
	 */
	private volatile boolean running = false;

	public static String getText(int n) {
		// Loaded on first use. A missing table throws RuntimeException at the first getText.
		if (null == text) {
			try {
				text = Util.readLines("/text.txt");
			} catch (IOException e) {
				throw new RuntimeException(e.toString());
			}
		}
		// An n beyond the table throws.
		return text[n];
	}

	public static RealioCanvas getInstance() {
		return instance;
	}

	RealioCanvas(RealioMIDlet midlet) throws IOException, MediaException {
		instance = this;
		Scene.myCanvas = this;
		this.midlet = midlet;
		setFullScreenMode(true);
		cheatOn = Util.getBooleanParam("Cheat", false);
		gh = new GraphicsHelper(getWidth(), getHeight());
		// Venue, Song, Mode and Avatar come from the app properties, 0 when absent.
		final int venue = Util.getIntParam("Venue", 0);
		final int song = Util.getIntParam("Song", 0);
		final int mode = Util.getIntParam("Mode", 0);
		final BSongInfo songInfo = new BSongInfo();
		final BSongData data = songInfo.getSong(venue, song);
		final SAM sam = new SAM();
		// Mode 1 opens the song's drum chart, any other mode the guitar chart.
		scene = new Scene(gh, new HFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)),
				songInfo, sam.open(1 == mode ? data.drumChart : data.guitarChart), sam.open(data.midi), "audio/midi",
				false, mode, Util.getIntParam("Avatar", 0), 0, venue, song, 0, sam, tl);
	}

	void start() {
		running = true;
		new Thread(this).start();
	}

	void stop() {
		running = false;
	}

	/** Leaves the game. */
	private void exit() {
		stop();
		midlet.notifyDestroyed();
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			final long now = System.currentTimeMillis();
			// Passes the real elapsed ms, so a slow frame advances the ticks by more.
			frame(now - last);
			last = now;
			repaint();
			serviceRepaints();
			try {
				// The sleep is a fixed 20 ms after each frame, so the frame rate drops as frames
				// take longer.
				Thread.sleep(FRAME_MS);
			} catch (InterruptedException e) {
				// An interrupt ends the loop.
				running = false;
			}
		}
	}

	/** One frame: unless paused, advances the ticks by the ms passed, updates the scene and carries out its actions. */
	synchronized void frame(long ms) {
		if (null == scene || gsGameIsPaused) {
			return;
		}
		// Paused time is never added, since this returns early while paused.
		tl.tickCount += ms;
		for (Action action = scene.update(km); null != action; action = action.next) {
			// Song over ends the song at once, and actions later in the chain are dropped.
			if (17 == action.opcode || 72 == action.opcode) {
				endSong();
				return;
			}
		}
		if (scene.isGameOver) {
			// the player left the song
			scene.stopTimeAndDestroyPlayer(true);
			// The player is stopped and destroyed before the scene is torn down and the game
			// exits.
			scene.destroy();
			scene = null;
			exit();
		}
	}

	private void endSong() {
		scene.stopTimeAndDestroyPlayer(true);
		final Score score = scene.getLocalScore();
		// The tenths split into whole and decimal parts: 27 prints as x2.7.
		final int multiplier = score.getAverageScoreMultiplierTenths();
		endText = getText(TEXT_SCORE) + ": " + score
				+ "\n" + getText(TEXT_NOTES_HIT) + ": " + score.getNotesHit() + "/" + score.notesNeeded
				+ "\n" + getText(TEXT_AVERAGE_MULTIPLIER) + ": x" + multiplier / 10 + "." + multiplier % 10
				+ "\n" + getText(TEXT_AVERAGE_ROCK_METER) + ": " + score.getAverageRockMeterPercent() + "%"
				+ "\n\n" + getText(scene.finishedSuccessfully ? TEXT_PASSED : TEXT_FAILED)
				+ "\n\n" + getText(TEXT_PRESS_ANY_KEY);
		scene.destroy();
		// With scene null and endText set, frame stays idle and paint shows the end screen.
		scene = null;
	}

	/** Stops the music and the song clock, and shows the paused screen until a key is pressed. */
	public synchronized void pause() {
		// A second pause would overwrite wasPlaying with false, so it is ignored.
		if (gsGameIsPaused || null == scene) {
			return;
		}
		final Player player = scene.getPlayer();
		// Remembered so that resume restarts only a player that was playing.
		wasPlaying = null != player && Player.STARTED == player.getState();
		gsGameIsPaused = true;
		scene.stopMusic();
		tl.stopSongTime();
		repaint();
	}

	/** Goes on with the game; a player that was playing starts again and restarts the song clock. */
	synchronized void resume() {
		// If wasPlaying is false, the music stays off after resuming.
		gsGameIsPaused = false;
		if (wasPlaying) {
			try {
				scene.getPlayer().start();
			} catch (MediaException e) {
				Util.out("RealioCanvas.resume " + e);
			}
		}
	}

	protected void paint(Graphics g) {
		// The Graphics is valid only during this paint.
		gh.g = g;
		if (null != endText) {
			paintScreen(endText);
		} else if (gsGameIsPaused) {
			paintScreen(getText(TEXT_PAUSED) + "\n\n" + getText(TEXT_PRESS_ANY_KEY));
		} else if (null != scene) {
			scene.paint(gh);
		}
	}

	private void paintScreen(String s) {
		gh.clearClip();
		gh.drawFillRect(0x000000, 0, 0, gh.WIDTH, gh.HEIGHT);
		gh.drawText(s, 30);
	}

	protected void keyPressed(int keyCode) {
		if (null != endText) {
			// Any key on the end screen leaves the game.
			exit();
		} else if (gsGameIsPaused) {
			// The key that resumes is not queued as game input.
			resume();
		} else {
			// Stamped with the song time now, so the scene can judge the timing even though it
			// reads the key later.
			km.addKey(keyCode, true, tl.getSongTime());
		}
	}

	protected void keyReleased(int keyCode) {
		// Releases while paused or on the end screen are dropped.
		if (null == endText && !gsGameIsPaused) {
			km.addKey(keyCode, false, tl.getSongTime());
		}
	}

	protected void hideNotify() {
		// Leaving the screen pauses the game.
		pause();
	}
}
