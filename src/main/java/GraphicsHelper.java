import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing surface over the canvas's Graphics for the current paint.
 */
public final class GraphicsHelper
{
	public final int WIDTH;
	public final int HEIGHT;
	public final int CX;
	/** the canvas's Graphics for the current paint */
	Graphics g = null;
	/**
	 * Null until setFont; every text method needs it set first.
	 */
	private HFont font = null;
	private boolean obeyClip = false;

	public GraphicsHelper(int width, int height) {
		WIDTH = width;
		HEIGHT = height;
		CX = width / 2;
	}

	/** Draws the image centred across. */
	public void drawImage(Image img, int y) {
		drawImage(img, (WIDTH - img.getWidth()) / 2, y);
	}

	public void drawImage(Image img, int x, int y) {
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawFillRect(int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public void drawRect(int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}

	public void setColor(int color) {
		g.setColor(color);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public void drawLine(int x1, int y1, int x2, int y2, int color) {
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	public void drawGradLine(int x1, int y1, int x2, int y2, int color, int width) {
		drawGradLine(x1, y1, x2, y2, color, width, 0x60);
	}

	/**
	 * Draws a line width px wide, shading from the colour in the middle to the colour scaled by
	 * edge/256 at its edges.
	 */
	public void drawGradLine(int x1, int y1, int x2, int y2, int color, int width, int edge) {
		// At least 1, so a width of 1 does not divide by zero.
		final int half = Math.max(1, width / 2);
		for (int i = 0; i < width; i++) {
			// Offsets run from -width/2: width 4 gives -2..1, so the band sits one px to the left.
			final int off = i - width / 2;
			// Scale falls linearly from 256 in the middle to edge at half the width. For width 8,
			// edge 0x60, offset 2: 256 - 160*2/4 = 176.
			final int scale = 256 - (256 - edge) * Math.abs(off) / half;
			// Each channel is scaled on its own and shifted back into its place.
			g.setColor((((color >> 16) & 0xFF) * scale >> 8) << 16
					| (((color >> 8) & 0xFF) * scale >> 8) << 8
					| ((color & 0xFF) * scale >> 8));
			g.drawLine(x1 + off, y1, x2 + off, y2);
		}
	}

	public void setClip(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public void clearClip() {
		g.setClip(0, 0, WIDTH, HEIGHT);
	}

	/** Draws the w x h region at (srcX, srcY) of the image at (x, y). */
	public void blt(Image img, int x, int y, int w, int h, int srcX, int srcY) {
		// Saves the caller's clip so the blit can narrow it and then restore it.
		final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		if (obeyClip) {
			// clipRect intersects with the current clip. setClip replaces it, so the blit may then
			// draw outside it.
			g.clipRect(x, y, w, h);
		} else {
			g.setClip(x, y, w, h);
		}
		// Shifting the whole sheet by the source offset leaves only the wanted region inside the
		// clip.
		g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	/** While set, blits keep to the current clip. */
	public void bltObeyClip(boolean obey) {
		obeyClip = obey;
	}

	public void setFont(HFont font) {
		this.font = font;
	}

	public HFont getFont() {
		return font;
	}

	public int getFontHeight() {
		return font.getHeight();
	}

	public byte[] getFromString(String s) {
		return font.getFromString(s);
	}

	/** Draws the lines centred across, from y down. */
	public void drawText(byte[] text, int y) {
		font.drawLines(g, text, CX, y);
	}

	/** Draws the lines centred across from y down, broken to fit as the message boxes are. */
	public void drawText(String text, int y) {
		final byte[] bytes = font.getFromString(text);
		// Keeps 20 px free on each side.
		font.doLinebreaks(bytes, WIDTH - 40);
		drawText(bytes, y);
	}
}
