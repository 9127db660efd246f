/**
 * Battle powers used against the player.
 */
public final class BattlePowers
{
	/** the key codes a reset code is drawn from */
	public static final int[] RESET_CODE_ALPHABET = {'1', '2', '3', '4', '5', '6', '7', '8', '9'};
}
