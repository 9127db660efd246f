import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text font, over the device's Font. Text is handled as bytes, one a character; '\n' breaks
 * lines.
 */
public final class HFont
{
	private static final int[] PALETTE = {0xFFFFFF, 0x000000, 0xFF0000, 0x00FF00, 0xFFFF00, 0xFFFFE0};
	private final Font font;
	private int lineSpacing = 0;
	private int color = PALETTE[0];

	public HFont(Font font) {
		this.font = font;
	}

	public byte[] getFromString(String s) {
		final byte[] text = new byte[s.length()];
		for (int i = 0; i < text.length; i++) {
			// Each char keeps only its low 8 bits, so characters above 255 do not survive.
			text[i] = (byte)s.charAt(i);
		}
		return text;
	}

	private int width(byte[] text, int start, int end) {
		return font.stringWidth(new String(text, start, end - start));
	}

	/** the width of the widest line */
	public int getMaxWidth(byte[] text) {
		int max = 0;
		int start = 0;
		// i == length closes the last line, which has no '\n' after it.
		for (int i = 0; i <= text.length; i++) {
			if (i == text.length || '\n' == text[i]) {
				max = Math.max(max, width(text, start, i));
				start = i + 1;
			}
		}
		return max;
	}

	/** Turns spaces into '\n' so each line fits the width; returns the number of lines. */
	public int doLinebreaks(byte[] text, int maxWidth) {
		int lines = 1;
		int start = 0;
		int lastSpace = -1;
		for (int i = 0; i <= text.length; i++) {
			// Only spaces, line breaks and the end of the text are break candidates.
			if (i < text.length && ' ' != text[i] && '\n' != text[i]) {
				continue;
			}
			// When the line up to here is too wide, its last space becomes the break. A line with
			// no space stays whole however wide it is.
			if (lastSpace >= start && width(text, start, i) > maxWidth) {
				text[lastSpace] = '\n';
				start = lastSpace + 1;
				lines++;
			}
			// An existing '\n' starts a new line and is counted.
			if (i < text.length && '\n' == text[i]) {
				start = i + 1;
				lines++;
			} else {
				lastSpace = i;
			}
		}
		return lines;
	}

	/** the height of a line */
	public int getHeight() {
		return font.getHeight() + lineSpacing;
	}

	public int getLineSpacing() {
		return lineSpacing;
	}

	public void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	/** Picks the text colour from a small palette. */
	public void setCurrentColor(int index) {
		// index must be 0..5; any other value throws.
		color = PALETTE[index];
	}

	/** Draws the lines centred on x, from y down. */
	void drawLines(Graphics g, byte[] text, int x, int y) {
		g.setFont(font);
		g.setColor(color);
		int start = 0;
		for (int i = 0; i <= text.length; i++) {
			if (i == text.length || '\n' == text[i]) {
				g.drawString(new String(text, start, i - start), x, y, Graphics.TOP | Graphics.HCENTER);
				// Each line moves down by the font height plus lineSpacing.
				y += getHeight();
				start = i + 1;
			}
		}
	}
}
