/*
 * Checks the rules under the song jobs one at a time: chart loading and hit windows, the score
 * multiplier, the rock meter, chords, sustains, misses, phrases, star power and the drum key map.
 * Some tests work on a bare Score or KeyMaster; the rest build small charts with note() and run
 * them through song(), which starts them with song1.mid as music.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on: chart loading, scoring, the rock meter, star power and the keys. */
public class RulesTest {
	/**
	 * A tap on the first key alone.
	 */
	private static final int[] TAP = {1, 0, 0, 0};

	private static int[] note(int delta, int[] keys) {
		// A type 2 chunk: the note's delta, then one payload value per key.
		return new int[] {2, delta, keys[0], keys[1], keys[2], keys[3]};
	}

	/** A scene on the chart, its song started. */
	private static Game song(int[][] chunks) throws Exception {
		final Game game = new Game();
		game.chart(Game.chart(chunks), "song1.mid", 0);
		game.startSong();
		return game;
	}

	@Test
	public void chartLoadsCountsStarRangesAndSplitsOverlappingWindowsHalfway() throws Exception {
		final Game game = new Game();
		// Notes fall at 1000, 1300, 1600 and 1650 ms; the type 7 chunk sits among them without
		// becoming a note, and the end chunk lands at 2650.
		final Scene scene = game.chart(Game.chart(new int[][] {{1, 0, 4}, {3, 0, 1}, {4, 0, 500}, {10, 1000, 301, 2},
				note(0, TAP), note(300, TAP), {7, 0, 5, 6, 7}, note(300, TAP), note(50, TAP), {0, 1000}}), "song1.mid", 0);
		assertEquals(4, game.score().notesNeeded);
		final NoteEvent[] notes = (NoteEvent[])Game.field(scene, "notes");
		assertEquals(1, notes[1].getType());
		assertEquals(2, notes[1].getBattlePowerType());
		assertEquals(0, notes[2].getType());
		// Windows of notes 300 ms apart meet halfway, at 1150; the notes at 1600 and 1650 meet at
		// 1625, while the last note, with nothing after it, keeps 200 ms, to 1850.
		assertEquals(1150, notes[0].time_with_slack_end);
		assertEquals(1150, notes[1].time_with_slack_start);
		assertEquals(1625, notes[3].time_with_slack_start);
		assertEquals(1850, notes[3].time_with_slack_end);
		// Expected 1000 ms past the end chunk at 2650.
		assertEquals(3650, Game.field(scene, "maxSongTime"));
	}

	@Test
	public void chartWithAVarlenCutShortOrTooLargeFailsToLoad() throws Exception {
		final Game game = new Game();
		final byte[] chart = Game.chart(new int[][] {{1, 0, 1}, note(1000, TAP)});
		final byte[] cut = new byte[chart.length - 1];
		System.arraycopy(chart, 0, cut, 0, cut.length);
		// Drops the last byte and sets the new last byte's high bit, so a varlen's continuation
		// runs past the end of the data.
		cut[cut.length - 1] = (byte)0x81;
		game.chart(cut, "song1.mid", 0);
		// A chart that fails to load leaves no notes and shows text 172.
		assertEquals(0, ((NoteEvent[])Game.field(game.scene(), "notes")).length);
		assertEquals(RealioCanvas.getText(172), Game.field(game.scene(), "errorMessage"));
		final byte[] large = {'R', 'L', 'C', '1', 1, 1, 1, 0, 1, (byte)0x90, 0, 0, 0};
		game.chart(large, "song1.mid", 0);
		assertEquals(RealioCanvas.getText(172), Game.field(game.scene(), "errorMessage"));
	}

	@Test
	public void multiplierRisesWithTheStreakAndAMissEndsIt() {
		final Score score = new Score();
		final int[] expected = {1, 2, 3, 4, 4};
		for (int i = 0; i < 50; i++) {
			// Each 10 hits in a row raise the multiplier by one, up to x4: hits 0 to 9 give x1, 30
			// and on give x4.
			assertEquals(expected[i / 10], score.getScoreMultiplier());
			score.setNoteHit(i);
		}
		// Star power doubles x4 to 8; the miss ends the streak, leaving x1 doubled to 2.
		score.setStarPowerMultiplier(2, 50);
		assertEquals(8, score.getScoreMultiplier());
		score.setNoteMissed(60);
		assertEquals(2, score.getScoreMultiplier());
	}

	@Test
	public void rockMeterStaysWithin0And100AndIsAveragedOverTheSong() {
		final Score score = new Score();
		// From 50, +80 stops at 100 and -150 stops at 0.
		score.deltaRockMeterPercent(80, 1000);
		assertEquals(100, score.getRockMeterPercent());
		score.deltaRockMeterPercent(-150, 2000);
		assertEquals(0, score.getRockMeterPercent());
		score.trackRockMeterPercentStats(4000);
		// 50% for the first 1000 ms, 100% for the next 1000, then 0 until 4000: 150000 / 4000 =
		// 37.
		assertEquals((50 * 1000 + 100 * 1000) / 4000, score.getAverageRockMeterPercent());
	}

	@Test
	public void chordIsHitOnlyWithAllItsKeys() throws Exception {
		final Game game = song(new int[][] {{1, 0, 1}, note(1000, new int[] {1, 0, 1, 0})});
		game.runTo(1000);
		game.press('1');
		game.run(1, 10);
		// Key 1 alone does not hit the chord on keys 1 and 3.
		assertEquals(0, game.score().getNotesHit());
		game.press('3');
		game.run(1, 10);
		assertEquals(1, game.score().getNotesHit());
		// 200 for the two-key chord, twice a single tap's 100.
		assertEquals(200, game.score().score);
	}

	@Test
	public void sustainScoresWhileHeldUntilItsEndOrRelease() throws Exception {
		final Game game = song(new int[][] {{1, 0, 2}, note(1000, new int[] {1001, 0, 0, 0}), note(2000, new int[] {1001, 0, 0, 0})});
		game.runTo(1000);
		game.canvas.keyPressed('1');
		game.runTo(2500);
		// 100 for the hit plus 1 point per 20 ms of the 1000 ms sustain, 50, and nothing more
		// though the key is held to 2500.
		assertEquals(100 + 1000 / 20, game.score().score);
		game.canvas.keyReleased('1');
		game.runTo(3000);
		game.canvas.keyPressed('1');
		game.runTo(3500);
		game.canvas.keyReleased('1');
		game.runTo(4200);
		// The second sustain, held 500 ms from 3000, adds 100 + 25, for 275 in all.
		assertEquals(150 + 100 + 500 / 20, game.score().score);
	}

	@Test
	public void notePassedOrMissedKeyIsAMissThatDrainsTheMeter() throws Exception {
		final Game game = song(new int[][] {{1, 0, 2}, note(1000, TAP), note(1000, TAP)});
		game.runTo(1300);
		// The note at 1000 has passed unpressed: streak 1 and the meter at 45.
		assertEquals(1, game.score().getMissStreak());
		assertEquals(45, game.score().getRockMeterPercent());
		// A key pressed with no note on it is a miss too.
		game.press('2');
		game.runTo(2000);
		assertEquals(2, game.score().getMissStreak());
		game.press('1');
		game.run(1, 10);
		// Hitting the note at 2000 ends the streak.
		assertEquals(0, game.score().getMissStreak());
	}

	@Test
	public void phraseIsCompletedOnlyWhenEveryNoteIsHit() throws Exception {
		// A phrase chunk at 1500 ahead of notes at 1500, 2000, 2500 and 3000.
		final int[][] chunks = {{1, 0, 5}, note(1000, TAP), {10, 500, 1001, 0}, note(0, TAP), note(500, TAP), note(500, TAP), note(500, TAP)};
		Game game = song(chunks);
		game.play(3100);
		// With every note hit, completing the phrase gives 30% star power.
		assertEquals(30, game.score().starPowerPercent);
		game = song(chunks);
		game.play(1500);
		// The note at 2000 is let pass, so the phrase earns nothing and the later note at 2500 is
		// expected to lose its phrase type.
		game.runTo(2300);
		game.play(3100);
		assertEquals(0, game.score().starPowerPercent);
		assertEquals(0, ((NoteEvent[])Game.field(game.scene(), "notes"))[3].getType());
	}

	@Test
	public void onePhraseNoteCompletesItsPhrase() throws Exception {
		// The phrase's one note, at 1500, is enough for 30%.
		final Game game = song(new int[][] {{1, 0, 3}, note(1000, TAP), {10, 500, 1, 0}, note(0, TAP), note(500, TAP)});
		game.play(1600);
		assertEquals(30, game.score().starPowerPercent);
	}

	@Test
	public void starPowerUnleashesAbove50AndDrainsBackToX1() throws Exception {
		final Game game = song(new int[][] {{1, 0, 1}, note(30000, TAP)});
		game.runTo(1000);
		// Exactly 50% is not enough to unleash; 51% is, and key -5 unleashes as '*' does.
		game.score().starPowerPercent = 50;
		game.press('*');
		game.run(1, 10);
		assertEquals(1, game.score().getScoreMultiplier());
		game.score().starPowerPercent = 51;
		game.press(-5);
		game.run(1, 10);
		assertEquals(2, game.score().getScoreMultiplier());
		// 50 frames of 131 ms, 6550 ms, are still doubled; the 51st, at 6681, has drained the 51%
		// back to x1.
		game.run(50, 131);
		assertEquals(2, game.score().getScoreMultiplier());
		game.run(1, 131);
		assertEquals(1, game.score().getScoreMultiplier());
	}

	@Test
	public void drumModeMapsTheKickToZero() {
		final KeyMaster km = new KeyMaster();
		// In mode 0 '0' maps to no key; in mode 1 it is the kick, key type 3, while '3' stays type
		// 2 and '4' maps to no key.
		assertEquals(-1, km.keyCode2noteKeyType(0, '0'));
		assertEquals(3, km.keyCode2noteKeyType(1, '0'));
		assertEquals(2, km.keyCode2noteKeyType(1, '3'));
		assertEquals(-1, km.keyCode2noteKeyType(1, '4'));
	}
}
