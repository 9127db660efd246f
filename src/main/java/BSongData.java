/**
 * One song of the song list: its title, artist, and the resources of its charts and music.
 */
public final class BSongData
{
	/**
	 * The chart and MIDI fields are resource names, which SAM opens under the jar root.
	 */
	public final String title;
	public final String artist;
	public final String guitarChart;
	public final String drumChart;
	public final String midi;

	BSongData(String title, String artist, String guitarChart, String drumChart, String midi) {
		this.title = title;
		this.artist = artist;
		this.guitarChart = guitarChart;
		this.drumChart = drumChart;
		this.midi = midi;
	}
}
