/**
 * The game's clocks: the ticks since the game started, and the song time that runs on them.
 */
public final class TimeLord
{
	/** ms since the game started, advanced by the canvas each frame */
	public volatile long tickCount = 0;
	/** the tick the song clock last started at, -1 while it is stopped */
	private long songStartTick = -1;
	/** song ms played before that */
	private int songTimeBefore = 0;

	/** ms of song played: 0 before the song starts, frozen while stopped */
	public synchronized int getSongTime() {
		// A stopped clock returns the frozen total; before the first start that total is 0.
		if (songStartTick < 0) {
			return songTimeBefore;
		}
		// For example, 500 ms played before, restarted at tick 1000, now tick 1300: 500 + 300 =
		// 800.
		return songTimeBefore + (int)(tickCount - songStartTick);
	}

	/** Starts the song clock, or resumes it where it stopped. */
	public synchronized void startSongTime() {
		// A second start while running keeps the first start tick.
		if (songStartTick < 0) {
			songStartTick = tickCount;
		}
	}

	public synchronized void stopSongTime() {
		// Read the total before clearing the start tick, because afterwards getSongTime only
		// returns the frozen value.
		songTimeBefore = getSongTime();
		songStartTick = -1;
	}
}
