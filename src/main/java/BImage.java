import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A sheet image with animations cut from it. A missing image gives a 0x0 sheet that paints nothing.
 */
public final class BImage
{
	/**
	 * Null when the image could not be loaded. Widths and heights then read 0.
	 */
	final Image img;
	/** per animation, its frames: int[] {x, y, w, h} on the sheet */
	private final Vector anims = new Vector();
	/** per animation, how many times a one-shot effect plays it */
	private final Vector repeats = new Vector();

	public BImage(String name) {
		img = OptionsViscount.createImage(name);
	}

	/** Loads the image and cuts it whole into one animation; null when the image is missing. */
	public static BImage CreateColumnByRow(String name, int cols, int rows) {
		final BImage b = new BImage(name);
		if (null == b.img) {
			// A missing image gives null here, while the constructor still returns a 0x0 sheet.
			return null;
		}
		// The sheet is split evenly: a 120x40 sheet with 4 cols and 2 rows gives 30x20 frames.
		b.createColumnByRow(name, cols, rows, 0, 0, b.getImageWidth() / cols, b.getImageHeight() / rows);
		return b;
	}

	public int getImageWidth() {
		return null == img ? 0 : img.getWidth();
	}

	public int getImageHeight() {
		return null == img ? 0 : img.getHeight();
	}

	public void setAnimationCount(int n) {
		// This only reserves room. Animations still come from createColumnByRow.
		anims.ensureCapacity(n);
		repeats.ensureCapacity(n);
	}

	public void createColumnByRow(String name, int cols, int rows, int x, int y, int w, int h) {
		createColumnByRow(name, cols, rows, x, y, w, h, 1);
	}

	/** Adds an animation of cols x rows frames of w x h, row by row from (x, y). */
	public void createColumnByRow(String name, int cols, int rows, int x, int y, int w, int h, int repeat) {
		final int[][] frames = new int[cols * rows][];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// A frame's index is r * cols + c: with 3 cols, row 1 col 2 is frame 5.
				frames[r * cols + c] = new int[] {x + c * w, y + r * h, w, h};
			}
		}
		anims.addElement(frames);
		// repeats stays index-aligned with anims, one entry per animation.
		repeats.addElement(new Integer(repeat));
	}

	public int getWidth(int anim, int frame) {
		return getFrames(anim)[frame][2];
	}

	int[][] getFrames(int anim) {
		return (int[][])anims.elementAt(anim);
	}

	int getAnimationCount() {
		return anims.size();
	}

	int getRepeat(int anim) {
		return ((Integer)repeats.elementAt(anim)).intValue();
	}
}
