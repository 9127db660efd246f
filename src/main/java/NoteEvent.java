/**
 * One note of the chart. Per key type (0..2 the strings, 3 the kick) the chart gives 0 when the key
 * is not in the note, otherwise 1 + its sustain in ms (1 is a tap).
 */
public final class NoteEvent
{
	public static Sprite[] sprStarPower = null;
	/** green, red, yellow, blue */
	public static int[] color = {0x00C000, 0xE00000, 0xF0E000, 0x2040FF};

	public final int time;
	/** sustain in ms */
	public final int len;
	public int time_with_slack_start;
	public int time_with_slack_end;

	private final int index;
	private byte type;
	private int battlePowerType = -1;
	private final int[] keys;
	/**
	 * One entry per key type, matching keys.
	 */
	private final boolean[] keysDown = new boolean[4];
	private boolean hit = false;

	public NoteEvent(int index, int time, byte type, int a, int b, int c, int d) {
		this.index = index;
		this.time = time;
		this.type = type;
		keys = new int[] {a, b, c, d};
		// len is the longest sustain among the note's keys: keys {1, 501, 0, 0} give 500.
		int sustain = 0;
		for (int k = 0; k < keys.length; k++) {
			// A key value of 0 or 1 adds no sustain.
			if (keys[k] - 1 > sustain) {
				sustain = keys[k] - 1;
			}
		}
		len = sustain;
	}

	public boolean isNoteKeyTypeActive(int k) {
		return k >= 0 && k < keys.length && keys[k] > 0;
	}

	/** the keys in the note */
	public int getNumNotesForScoringPurposes() {
		int n = 0;
		for (int k = 0; k < keys.length; k++) {
			if (keys[k] > 0) {
				n++;
			}
		}
		return n;
	}

	/** Records a key going down or up; once every key of the note has been down it stays hit. */
	public void setNoteKeyTypeUpOrDown(int k, boolean down) {
		if (k < 0 || k >= keys.length) {
			return;
		}
		// A key that has been down stays down; a release never clears it.
		keysDown[k] = keysDown[k] || down;
		boolean all = true;
		for (int i = 0; i < keys.length; i++) {
			// Keys that are not in the note count as done.
			all &= keys[i] == 0 || keysDown[i];
		}
		// hit only ever turns true here.
		hit |= all;
	}

	public boolean hasBeenHit() {
		return hit;
	}

	public boolean hasSustain() {
		return len > 0;
	}

	/** a hit note with a sustain, drawn wider */
	public boolean isSustained() {
		return hit && len > 0;
	}

	/** 0 plain, 1 star power */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = (byte)type;
	}

	public int getIndex() {
		return index;
	}

	public int getBattlePowerType() {
		return battlePowerType;
	}

	public void setBattlePowerType(int battlePowerType) {
		this.battlePowerType = battlePowerType;
	}
}
