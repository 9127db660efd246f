import javax.microedition.lcdui.Image;

/**
 * The device profile: the constants of the 176x220 device.
 */
public final class OptionsViscount
{
	public static final int SCREEN_SIZE_CATEGORY = 0;
	public static final int NUM_CHAR_SPRITE_SHEETS = 1;
	public static final int NUM_CHAR_SPRITE_COLS = 4;
	public static final int NUM_CHAR_SPRITE_ROWS = 2;
	public static final boolean SHOW_BOWTIES = false;
	public static final boolean HAS_SOUND = true;
	public static final boolean JAD_DPS_CHECK_SMS_PAUSE_STATE = true;

	public static boolean getMasterMute() {
		return false;
	}

	/** The image /name.png, or null when it can't be loaded. */
	public static Image createImage(String name) {
		try {
			// name comes without the leading slash or .png; both are added here.
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			// Any load failure, not only a missing file, gives null.
			return null;
		}
	}
}
