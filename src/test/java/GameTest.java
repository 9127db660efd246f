/*
 * Plays whole songs through the canvas the MIDlet makes, as a player would meet them, and checks
 * what follows. Each test builds a Game with the app properties it needs, sometimes puts in a
 * scene on a hand-built chart, and starts the song past its titles. It then advances the clock
 * frame by frame while pressing keys. Last it reads the score, the player's state, the end-screen
 * text and counts of coloured screen pixels, reaching private scene and score fields by reflection
 * through Game.field and Game.set.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

/** The game's jobs, played through the MIDlet's canvas and its scene as a player meets them. */
public class GameTest {
	/**
	 * Exact 24-bit note colours; Game.pixels drops the alpha byte before comparing, so only these
	 * RGB values match.
	 */
	private static final int GREEN = 0x00c000, RED = 0xe00000, YELLOW = 0xf0e000;

	/** Note pixels on the fretboard above y. */
	private static int notesAbove(Game game, int y) {
		// The counts start at row 60, where these tests take the fretboard to begin; rows at or
		// past y are left out.
		return game.pixels(GREEN, 60, y) + game.pixels(RED, 60, y) + game.pixels(YELLOW, 60, y);
	}

	@Test
	public void guitarSongPlaysFromTheFirstNoteToThePassedEndScreen() throws Exception {
		final Game game = new Game("Venue", "0");
		game.startSong();
		final Player player = game.scene().getPlayer();
		assertEquals(Player.STARTED, player.getState());
		// With Integer.MAX_VALUE the play loop ends only when the canvas drops its scene, so the
		// song has run through to the end screen.
		game.play(Integer.MAX_VALUE);
		assertEquals(Player.CLOSED, player.getState());
		// endText is also the failure message, so a failed check shows the whole end screen; a
		// match above index 0 means the line is not the first one.
		assertTrue(game.canvas.endText, game.canvas.endText.indexOf("Notes hit: 39/39\n") > 0);
		assertTrue(game.canvas.endText.indexOf("Song passed!") > 0);
		// '5' on the end screen leaves, seen through Game.exited, which the proxied
		// notifyDestroyed sets.
		game.canvas.keyPressed('5');
		assertTrue(Game.exited);
	}

	@Test
	public void lettingEveryNotePassFailsTheSong() throws Exception {
		final Game game = new Game("Venue", "0");
		game.startSong();
		// No key is ever pressed; runTo stops once the scene is gone, here at the end screen.
		game.runTo(Integer.MAX_VALUE);
		assertTrue(game.canvas.endText.startsWith("Score: 0\nNotes hit: 0/39"));
		assertTrue(game.canvas.endText.indexOf("Song failed!") > 0);
	}

	@Test
	public void starPowerFromPhrasesDoublesTheMultiplierUntilItDrains() throws Exception {
		final Game game = new Game("Venue", "2");
		game.startSong();
		// By 13900 the phrases hit in this song are expected to leave star power at 60%.
		game.play(13900);
		final Score score = game.score();
		assertEquals(60, score.starPowerPercent);
		final int multiplier = score.getScoreMultiplier();
		game.press('*');
		game.run(1, 10);
		assertEquals(2 * multiplier, score.getScoreMultiplier());
		// The multiplier sprite is expected on frame 4 + multiplier - 1, e.g. frame 5 for a x2
		// streak once star power is on.
		assertEquals(4 + multiplier - 1, Game.field(score.sprMulti, "frame"));
		final int before = score.score;
		game.play(14400);
		game.run(1, 10);
		// One note is expected between the two times: 100 points times the doubled multiplier,
		// e.g. 400 at x2.
		assertEquals(100 * 2 * multiplier, score.score - before);
		// 55 frames of 131 ms are 7205 ms and still doubled; 7 more reach 8122 ms, by which the
		// 60% has drained.
		game.run(55, 131);
		assertEquals(2, score.getStarPowerMultiplier());
		game.run(7, 131);
		assertEquals(1, score.getStarPowerMultiplier());
	}

	@Test
	public void drumSongIsPlayedWithTheKickToTheEnd() throws Exception {
		final Game game = new Game("Venue", "0", "Mode", "1");
		game.startSong();
		game.play(Integer.MAX_VALUE);
		assertTrue(game.canvas.endText, game.canvas.endText.indexOf("Notes hit: 50/50\n") > 0);
		assertTrue(game.canvas.endText.indexOf("Song passed!") > 0);
	}

	@Test
	public void pauseAndResumeKeepTheSongWhereItWas() throws Exception {
		final Game game = new Game("Venue", "1");
		game.startSong();
		game.play(5000);
		final int time = game.songTime();
		final int hit = game.score().getNotesHit();
		// hideNotify is what the host calls when the app goes to the background; the music is
		// expected to stop with it.
		game.canvas.hideNotify();
		final Player player = game.scene().getPlayer();
		assertNotEquals(Player.STARTED, player.getState());
		// 5 s of frames while paused must not move the song clock.
		game.run(100, 50);
		assertEquals(time, game.songTime());
		game.canvas.keyPressed('5');
		assertEquals(Player.STARTED, player.getState());
		game.play(9000);
		// A zero miss streak shows the notes near the pause were met on time after resuming, not
		// counted as missed.
		assertEquals(0, game.score().getMissStreak());
		assertTrue(game.score().getNotesHit() > hit);
	}

	@Test
	public void pauseDuringTheTitlesStartsNothingEarly() throws Exception {
		final Game game = new Game("Venue", "2");
		// 2 s of the titles pass, then 10 s paused; after resuming, 2 more seconds still leave the
		// player unrealized and another 2 start it, so the paused time does not count toward the
		// titles.
		game.run(2, 1000);
		game.canvas.hideNotify();
		game.run(10, 1000);
		game.canvas.keyPressed('5');
		game.run(2, 1000);
		assertEquals(Player.UNREALIZED, game.scene().getPlayer().getState());
		game.run(2, 1000);
		assertEquals(Player.STARTED, game.scene().getPlayer().getState());
	}

	@Test
	public void leftSoftKeyLeavesTheSong() throws Exception {
		final Game game = new Game();
		game.startSong();
		game.play(3000);
		final Player player = game.scene().getPlayer();
		// The scene's SAM keeps its open streams here; leaving is expected to close them all.
		final Vector streams = (Vector)Game.field(Game.field(game.scene(), "mySam"), "streams");
		assertFalse(streams.isEmpty());
		game.press(KeyMaster.KEY_LSOFT);
		game.run(1, 10);
		assertEquals(Player.CLOSED, player.getState());
		assertTrue(streams.isEmpty());
		assertNull(game.scene());
		assertTrue(Game.exited);
	}

	@Test
	public void invisibleNotesHideTheUpperHalfFor7sAndStack() throws Exception {
		final Game game = new Game();
		game.startSong();
		game.play(2000);
		assertTrue(notesAbove(game, 140) > 0);
		// Two effects of power 0 at about 2000 ms stack to 14 s, so notes stay hidden above row
		// 140 at 15000 and show again by 16100.
		game.scene().addBattlePowerEffect(0);
		game.scene().addBattlePowerEffect(0);
		game.play(15000);
		assertEquals(0, notesAbove(game, 140));
		game.play(16100);
		assertTrue(notesAbove(game, 140) > 0);
	}

	@Test
	public void deadFretSwallowsTenPressesOfOneKey() throws Exception {
		final Game game = new Game();
		// One tap note at 20000 ms, far from any press, so each press before it is a miss unless
		// the fret is dead.
		game.chart(Game.chart(new int[][] {{1, 0, 1}, {2, 20000, 1, 0, 0, 0}}), "song1.mid", 0);
		game.startSong();
		game.runTo(1000);
		game.scene().addBattlePowerEffect(2);
		int dead = 0;
		// Presses '1' to '3' once each; the key whose press leaves the miss streak unchanged is
		// the dead one, and the other two make the streak 2.
		for (int key = '1'; key <= '3'; key++) {
			final int misses = game.score().getMissStreak();
			game.press(key);
			game.run(1, 10);
			dead = misses == game.score().getMissStreak() ? key : dead;
		}
		assertEquals(2, game.score().getMissStreak());
		// Nine more presses on the dead key are still swallowed, ten with the first; the next one
		// counts as a miss.
		for (int i = 0; i < 9; i++) {
			game.press(dead);
		}
		game.run(1, 10);
		assertEquals(2, game.score().getMissStreak());
		game.press(dead);
		game.run(1, 10);
		assertEquals(3, game.score().getMissStreak());
	}

	@Test
	public void resetCodeTurnsHitsOffUntilTypedInOrder() throws Exception {
		final Game game = new Game();
		// Chunk deltas add up, so the notes fall at 1000 and 3000 ms.
		game.chart(Game.chart(new int[][] {{1, 0, 2}, {2, 1000, 1, 0, 0, 0}, {2, 2000, 1, 0, 0, 0}}), "song1.mid", 0);
		game.startSong();
		game.runTo(500);
		game.scene().addBattlePowerEffect(3);
		// The first queued activation holds the code; only its first three keys are typed here.
		final int[] code = (int[])((Vector)Game.field(game.scene(), "bp_resetCodeActivations")).elementAt(0);
		game.runTo(1000);
		game.press('1');
		game.runTo(2000);
		assertEquals(0, game.score().getNotesHit());
		// A wrong key ('0') after two right ones must restart the entry, and the full code typed
		// afterwards must still turn hits back on.
		final int[] typed = {code[0], code[1], '0', code[0], code[1], code[2]};
		for (int i = 0; i < typed.length; i++) {
			game.press(typed[i]);
		}
		game.runTo(3000);
		game.press('1');
		game.run(1, 10);
		assertEquals(1, game.score().getNotesHit());
	}

	@Test
	public void lightShowRotatesTheColoursAndHidesEveryFourthStepFor7s() throws Exception {
		final int[][] chunks = new int[41][];
		// A header for 40 notes, then tap notes on the first key every 300 ms from 300 to 12000,
		// so without the effect only green notes show.
		chunks[0] = new int[] {1, 0, 40};
		for (int i = 1; i < chunks.length; i++) {
			chunks[i] = new int[] {2, 300, 1, 0, 0, 0};
		}
		final Game game = new Game();
		game.chart(Game.chart(chunks), "song1.mid", 0);
		game.startSong();
		game.play(1000);
		game.scene().addBattlePowerEffect(4);
		final boolean[] seen = new boolean[3];
		// Over the 7 s from about 1000 ms, each frame records whether red or yellow appeared
		// (colours rotated) or no note pixel showed at all (a hidden step).
		game.play(8000, new Runnable() {
			public void run() {
				seen[0] |= game.pixels(RED, 60, 220) > 0;
				seen[1] |= game.pixels(YELLOW, 60, 220) > 0;
				seen[2] |= 0 == game.pixels(GREEN, 60, 220) + game.pixels(RED, 60, 220) + game.pixels(YELLOW, 60, 220);
			}
		});
		assertTrue(seen[0] && seen[1] && seen[2]);
		// Once the effect has ended, notes are green again and no red or yellow shows in rows 60
		// to 193.
		game.run(1, 10);
		assertTrue(game.pixels(GREEN, 60, 220) > 0);
		assertEquals(0, game.pixels(RED, 60, 193) + game.pixels(YELLOW, 60, 193));
	}

	@Test
	public void battlePowersSwitchQueuesPhrasePowersDroppingTheOldest() throws Exception {
		final Game game = new Game("Env-11", "true");
		// Phrase chunks (type 10) carry powers 1 to 4 as their second value, each followed by two
		// notes; with Env-11 set, four completed phrases must leave 2, 3 and 4 in the queue, with
		// 1 dropped.
		game.chart(Game.chart(new int[][] {{1, 0, 9}, {2, 1000, 1, 0, 0, 0},
				{10, 500, 1, 1}, {2, 0, 1, 0, 0, 0}, {2, 500, 1, 0, 0, 0}, {10, 500, 1, 2}, {2, 0, 1, 0, 0, 0}, {2, 500, 1, 0, 0, 0},
				{10, 500, 1, 3}, {2, 0, 1, 0, 0, 0}, {2, 500, 1, 0, 0, 0}, {10, 500, 1, 4}, {2, 0, 1, 0, 0, 0}, {2, 500, 1, 0, 0, 0}}),
				"song1.mid", 0);
		game.startSong();
		game.play(5300);
		assertArrayEquals(new int[] {2, 3, 4}, game.score().battlePowerQueue);
	}

	@Test
	public void bizarroSwitchCountsPassedNotesAsHitsAndHitsAsMisses() throws Exception {
		final Game game = new Game("Env-6", "true");
		game.chart(Game.chart(new int[][] {{1, 0, 2}, {2, 1000, 1, 0, 0, 0}, {2, 1000, 1, 0, 0, 0}}), "song1.mid", 0);
		game.startSong();
		// With Env-6 set, by 1500 the unpressed note at 1000 has counted as a hit, and hitting the
		// one at 2000 then counts as a miss.
		game.runTo(1500);
		assertEquals(1, game.score().getNotesHit());
		game.play(2100);
		assertEquals(1, game.score().getNotesHit());
		assertEquals(1, game.score().getMissStreak());
	}

	@Test
	public void cheatKeyEndsTheSongWith200000Points() throws Exception {
		final Game game = new Game("Cheat", "true");
		game.startSong();
		game.runTo(1000);
		// With Cheat set, '#' ends the song at once with a score of 200000.
		game.press('#');
		game.run(1, 10);
		assertTrue(game.canvas.endText.startsWith("Score: 200000\n"));
	}

	/** A load error shows its message in the red box, and 15 s later the song ends on the end screen as failed. */
	private static void endsOnTheErrorTimeout(byte[] chart, String music, String message) throws Exception {
		final Game game = new Game();
		final Scene scene = game.chart(chart, music, 0);
		game.startSong();
		final Player player = scene.getPlayer();
		game.run(100, 50);
		assertEquals(message, Game.field(scene, "errorMessage"));
		assertTrue(game.pixels(0xFF0000, 0, 220) > 0);
		assertFalse(game.canvas.gsGameIsPaused);
		assertNull(game.canvas.endText);
		// Back-dates the error time by 15001 ms so the next frame passes the 15 s timeout without
		// waiting it out.
		Game.set(scene, "errorMessageTime", new Long(System.currentTimeMillis() - 15001));
		game.run(1, 10);
		assertTrue(game.canvas.endText, game.canvas.endText.indexOf("Song failed!") > 0);
		// The player may be null, as when the music could not be opened.
		assertTrue(null == player || Player.CLOSED == player.getState());
	}

	@Test
	public void missingMusicOrABrokenChartShowsTheErrorAndFailsOnTheEndScreen15sLater() throws Exception {
		final byte[] chart = Game.bytes(SAM.class.getResourceAsStream("/song1.gtr"));
		// The real chart with music that is not there shows texts 173 and 174 a blank line apart.
		endsOnTheErrorTimeout(chart, "missing.mid", RealioCanvas.getText(173) + "\n\n" + RealioCanvas.getText(174));
		final byte[] truncated = new byte[12];
		System.arraycopy(chart, 0, truncated, 0, 12);
		// The chart's first 12 bytes alone fail to load and show text 172.
		endsOnTheErrorTimeout(truncated, "song1.mid", RealioCanvas.getText(172));
	}
}
