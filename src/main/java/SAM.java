import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The scene's assets: the streams of its chart and music, opened from the jar and closed together.
 */
public final class SAM
{
	private final Vector streams = new Vector();

	/** The resource /name, or null when it is missing. */
	public InputStream open(String name) {
		final InputStream is = SAM.class.getResourceAsStream("/" + name);
		if (null != is) {
			// Only streams that opened are kept, so purgeAssets closes just those.
			streams.addElement(is);
		}
		return is;
	}

	public void purgeAssets() {
		for (int i = 0; i < streams.size(); i++) {
			// A failing close is logged, and the remaining streams are still closed.
			try {
				((InputStream)streams.elementAt(i)).close();
			} catch (IOException e) {
				Util.out("SAM.purgeAssets " + e);
			}
		}
		streams.removeAllElements();
	}
}
