/**
 * Turns the game's log output (Util.out) on or off.
 */
public final class Log
{
	/**
	 * False by default, so there is no log output until allowLogging(true).
	 */
	static boolean logging = false;

	public static void allowLogging(boolean allow) {
		logging = allow;
	}
}
