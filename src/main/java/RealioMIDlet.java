/*
 * Builds the canvas on the first startApp, shows it and starts its game loop; pauseApp pauses that
 * game and destroyApp stops its loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The game's MIDlet: creates the canvas, shows it and starts its loop.
 */
public final class RealioMIDlet extends MIDlet
{
	private RealioCanvas canvas = null;

	public RealioMIDlet() {
		Util.midlet = this;
	}

	protected void startApp() throws MIDletStateChangeException {
		// A later startApp, after a pause, keeps the existing canvas and game rather than building
		// a new one.
		if (null != canvas) {
			return;
		}
		try {
			canvas = new RealioCanvas(this);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building the scene, such as reading the song list, is reported as
			// a failed start.
			throw new MIDletStateChangeException(e.toString());
		}
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp() {
		canvas.pause();
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stop();
	}
}
