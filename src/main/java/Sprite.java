/**
 * An animated sprite over a BImage: paints a frame of its animation centred on (x, y).
 */
public final class Sprite
{
	public int x;
	public int y;
	public int anim = 0;
	final BImage img;
	private final int delay;
	private int frame = 0;
	/**
	 * Paints spent on the current frame, counted toward delay.
	 */
	private int paintsOnFrame = 0;
	/** how many times the animation has played through since setFrame */
	int plays = 0;

	public Sprite(BImage img) {
		this(img, 0, 0);
	}

	public Sprite(BImage img, int x, int y) {
		this(img, x, y, 1);
	}

	/** @param delay paints per frame */
	public Sprite(BImage img, int x, int y, int delay) {
		this.img = img;
		this.x = x;
		this.y = y;
		this.delay = delay;
	}

	public void setFrame(int f) {
		frame = f;
		paintsOnFrame = 0;
		plays = 0;
	}

	public void paint(GraphicsHelper gh) {
		paint(gh, x, y);
	}

	/** Paints the frame centred on (x, y) and steps on every delay paints. */
	public void paint(GraphicsHelper gh, int x, int y) {
		final int[][] frames = paintFrame(gh, x, y);
		// When nothing is painted there is no stepping, so a sprite without an image never
		// advances.
		if (null != frames && ++paintsOnFrame >= delay) {
			paintsOnFrame = 0;
			if (++frame >= frames.length) {
				frame = 0;
				// plays counts wraps, and BCollisionBox compares it to the repeat count.
				plays++;
			}
		}
	}

	public void paintCurrentFrame(GraphicsHelper gh) {
		paintFrame(gh, x, y);
	}

	/** @return the animation's frames, or null when there is nothing to paint */
	private int[][] paintFrame(GraphicsHelper gh, int x, int y) {
		if (null == img || null == img.img || anim >= img.getAnimationCount()) {
			return null;
		}
		final int[][] frames = img.getFrames(anim);
		// The frame wraps by modulo: setFrame(1) on a one-frame animation shows frame 0.
		final int[] f = frames[frame % frames.length];
		// (x, y) is the frame's centre, so a 30x20 frame is drawn from (x - 15, y - 10).
		gh.blt(img.img, x - f[2] / 2, y - f[3] / 2, f[2], f[3], f[0], f[1]);
		return frames;
	}
}
