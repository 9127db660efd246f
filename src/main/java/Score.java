/**
 * A player's score and HUD state: hits, streaks, multiplier, rock meter and star power.
 */
public final class Score
{
	public int score = 0;
	public int notesNeeded = 0;
	/** 0..100 */
	public int starPowerPercent = 0;
	public int starPowerComplete = 0;
	public int numStarPowerTriggered = 0;
	/** battle powers won, -1 for an empty slot */
	public final int[] battlePowerQueue = {-1, -1, -1};
	public Sprite sprNeedle = null;
	public Sprite sprMulti = null;
	public int xAmp, yAmp, xAmpBulb, yAmpBulb, wAmpBulb, hAmpBulb;
	public int xScore, yScore, xMeter, yMeter, xSPMeter, ySPMeter;

	private int notesHit = 0;
	private int hitStreak = 0;
	private int missStreak = 0;
	/**
	 * The meter starts half full.
	 */
	private int rockMeterPercent = 50;
	private int starPowerMultiplier = 1;
	/**
	 * Frame 3 is the upright middle of the needle's seven positions.
	 */
	private int needleFrame = 3;
	/** multiplier and meter level summed over song ms, up to the song time beside each */
	private long multiplierMs = 0;
	private int multiplierTrackedTo = 0;
	private long rockMeterMs = 0;
	private int rockMeterTrackedTo = 0;

	/** needle ends for frames 0..6, swinging from left to right over the meter */
	private static final int[] NEEDLE_DX = {-14, -12, -7, 0, 7, 12, 14};
	private static final int[] NEEDLE_DY = {0, -7, -12, -14, -12, -7, 0};

	public void setNoteHit(int t) {
		// The time so far is summed at the old multiplier before the streak changes it.
		trackScoreMultiplierStats(t);
		notesHit++;
		hitStreak++;
		missStreak = 0;
	}

	public void setNoteMissed(int t) {
		// Summed before the streak resets, so the time so far counts at the old multiplier.
		trackScoreMultiplierStats(t);
		hitStreak = 0;
		missStreak++;
	}

	public int getNotesHit() {
		return notesHit;
	}

	public int getHitStreak() {
		return hitStreak;
	}

	public int getMissStreak() {
		return missStreak;
	}

	/** x1, x2, x3, x4 at streaks 0, 10, 20, 30 and more, times the star power multiplier */
	public int getScoreMultiplier() {
		// A streak of 25 gives min(4, 3) = 3; under star power 2 that becomes 6.
		return Math.min(4, 1 + hitStreak / 10) * starPowerMultiplier;
	}

	public int getStarPowerMultiplier() {
		return starPowerMultiplier;
	}

	public void setStarPowerMultiplier(int m, int t) {
		// The time so far counts at the old multiplier before it changes.
		trackScoreMultiplierStats(t);
		starPowerMultiplier = m;
	}

	public int getRockMeterPercent() {
		return rockMeterPercent;
	}

	public void deltaRockMeterPercent(int d, int t) {
		trackRockMeterPercentStats(t);
		// Kept within 0..100.
		rockMeterPercent = Util.clamp(rockMeterPercent + d, 0, 100);
	}

	/** Adds the time at the current multiplier up to song time t. */
	public void trackScoreMultiplierStats(int t) {
		// Time weighted: x2 for 1000 ms then x1 for 500 ms sums 2500, which averages to
		// 10*2500/1500 = 16 tenths.
		multiplierMs += (long)getScoreMultiplier() * (t - multiplierTrackedTo);
		multiplierTrackedTo = t;
	}

	/** Adds the time at the current meter level up to song time t. */
	public void trackRockMeterPercentStats(int t) {
		// Summed before the level changes: 50% held for 2000 ms adds 100000.
		rockMeterMs += (long)rockMeterPercent * (t - rockMeterTrackedTo);
		rockMeterTrackedTo = t;
	}

	/** the multiplier averaged over the song, in tenths */
	public int getAverageScoreMultiplierTenths() {
		// Before any time has been tracked, the current multiplier stands in and no division by
		// zero occurs.
		if (0 == multiplierTrackedTo) {
			return 10 * getScoreMultiplier();
		}
		return (int)(10 * multiplierMs / multiplierTrackedTo);
	}

	/** the rock meter averaged over the song */
	public int getAverageRockMeterPercent() {
		if (0 == rockMeterTrackedTo) {
			return rockMeterPercent;
		}
		return (int)(rockMeterMs / rockMeterTrackedTo);
	}

	/** Shows the multiplier on sprMulti: frames 0..3 are x1..x4, 4..7 the same under star power. */
	public void fixSprMultiFrames() {
		if (null != sprMulti) {
			// Dividing out star power gives the base x1..x4. Base 3 under star power 2 gives frame
			// 2 + 4 = 6.
			sprMulti.setFrame(getScoreMultiplier() / starPowerMultiplier - 1 + (starPowerMultiplier > 1 ? 4 : 0));
		}
	}

	public void setNeedlePos(int frame) {
		needleFrame = frame;
	}

	/** Draws the meter's needle as a line, for want of a needle sprite. */
	public void drawPrimativesNeedle(GraphicsHelper gh) {
		final int x = xMeter + 20;
		final int y = yMeter + 22;
		// needleFrame must be 0..6; setNeedlePos does not check it.
		gh.drawLine(x, y, x + NEEDLE_DX[needleFrame], y + NEEDLE_DY[needleFrame], 0xFF0000);
	}

	/** the score's digits */
	public String toString() {
		return Integer.toString(score);
	}
}
