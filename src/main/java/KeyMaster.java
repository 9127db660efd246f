import java.util.Vector;

/**
 * The queue of key events, each with its key code, down or up, and the song time when it happened.
 * Keys arrive on the canvas's event thread and are read on the game's.
 */
public final class KeyMaster
{
	public static final int KEY_LSOFT = -6;
	public static final int KEY_BACK = -8;
	private static final int KEY_FIRE = -5;

	/** int[] {keyCode, 1 down or 0 up, song time} */
	private final Vector queue = new Vector();

	public synchronized void addKey(int keyCode, boolean down, int songTime) {
		queue.addElement(new int[] {keyCode, down ? 1 : 0, songTime});
	}

	/**
	 * Synchronized because addKey runs on the event thread while the game thread reads the queue.
	 */
	private synchronized int[] head() {
		return queue.isEmpty() ? null : (int[])queue.firstElement();
	}

	public boolean hasNextKeyInQueue() {
		return null != head();
	}

	/**
	 * Check hasNextKeyInQueue first. On an empty queue head() is null, and this and the next two
	 * getters throw.
	 */
	public int getNextKeyInQueue() {
		return head()[0];
	}

	public boolean getNextKeyDownInQueue() {
		return 1 == head()[1];
	}

	public int getNextKeySongTimeInQueue() {
		return head()[2];
	}

	public synchronized void popQueue() {
		if (!queue.isEmpty()) {
			queue.removeElementAt(0);
		}
	}

	public synchronized void purgeQueue() {
		queue.removeAllElements();
	}

	/** '1', '2', '3' give strings 0, 1, 2; in drum mode (1) '0' gives the kick, 3; else -1. */
	public int keyCode2noteKeyType(int mode, int keyCode) {
		if (keyCode >= '1' && keyCode <= '3') {
			return keyCode - '1';
		}
		if (1 == mode && '0' == keyCode) {
			return 3;
		}
		return -1;
	}

	/** the head is a press of '*' */
	public boolean starClick() {
		return isPressAtHead('*');
	}

	/** the head is a press of FIRE */
	public boolean fireClick() {
		return isPressAtHead(KEY_FIRE);
	}

	private boolean isPressAtHead(int keyCode) {
		final int[] key = head();
		// A release of the key at the head does not count.
		return null != key && keyCode == key[0] && 1 == key[1];
	}
}
