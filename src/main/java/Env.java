/**
 * The game's switches, read from the app properties Env-n.
 */
public final class Env
{
	/** Switch 6 is bizarro mode, 11 battle powers. */
	public static boolean isVarTrue(int n) {
		// A switch with no property reads as false.
		return Util.getBooleanParam("Env-" + n, false);
	}
}
