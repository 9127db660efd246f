import java.io.IOException;
import java.util.Vector;

/**
 * The song list, read from the text resource /songs.txt. Its lines, fields split by tabs:
 * "venue, title" starts a venue; "song, title, artist, guitar chart, drum chart, MIDI" adds a song
 * to the last venue. Other lines are comments.
 */
public final class BSongInfo
{
	private final Vector venueTitles = new Vector();
	/** per venue, a Vector of its BSongData */
	private final Vector venueSongs = new Vector();

	public BSongInfo() throws IOException {
		final String[] lines = Util.readLines("/songs.txt");
		for (int i = 0; i < lines.length; i++) {
			// A song line needs six fields, or f[5] throws. A song line before any venue line
			// fails on lastElement.
			final String[] f = Util.split(lines[i], '\t');
			if ("venue".equals(f[0])) {
				venueTitles.addElement(f[1]);
				venueSongs.addElement(new Vector());
			} else if ("song".equals(f[0])) {
				((Vector)venueSongs.lastElement()).addElement(new BSongData(f[1], f[2], f[3], f[4], f[5]));
			}
		}
	}

	public BSongData getSong(int venue, int song) {
		// venue and song are indexes in file order; an index out of range throws.
		return (BSongData)((Vector)venueSongs.elementAt(venue)).elementAt(song);
	}

	/** the song's title and artist, on two lines */
	public String getFamousTitle(int venue, int song) {
		final BSongData data = getSong(venue, song);
		return data.title + "\n" + data.artist;
	}

	public String getVenueTitle(int venue) {
		return (String)venueTitles.elementAt(venue);
	}
}
