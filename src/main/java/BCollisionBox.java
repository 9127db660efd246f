/**
 * The hit buttons on the "now" line, one per string and one per drum lane (frame 0 up, 1 pressed),
 * and the one-shot effects played on them.
 */
public final class BCollisionBox
{
	/**
	 * Key type of the kick. playHit only lights the drum lanes for it when hits has no fourth
	 * button.
	 */
	private static final int KICK = 3;
	/** per key type, its button sheet */
	private BImage[] hitImages = new BImage[0];
	private Sprite[] hits = new Sprite[0];
	private Sprite[] drumHits = new Sprite[0];
	private int[] hitX = new int[0];
	private int[] drumX = new int[0];
	private int hitY = 0;
	private Sprite[] lightning = new Sprite[0];
	private Sprite[] flames = new Sprite[0];
	private Sprite[] drumFlames = new Sprite[0];
	private Sprite[] sparks = new Sprite[0];
	private boolean hitsOn = true;

	/** One button per string, at the bottom end of its line. */
	public void addHit(String[] names, int[][] lines, int bottom, int cols, int rows) {
		// A sheet whose image is missing stays null, and its button then paints nothing.
		hitImages = sheets(names, cols, rows);
		hitX = bottomEnds(lines);
		// Effects added later sit on this row and on hitX, so addHit must come before the string
		// effect methods.
		hitY = bottom;
		hits = buttons(hitImages, hitX, bottom);
	}

	/** One button per drum lane, at the bottom end of its line. */
	public void addDrumHits(String[] names, int[][] lines, int bottom, int cols, int rows) {
		drumX = bottomEnds(lines);
		drumHits = buttons(sheets(names, cols, rows), drumX, bottom);
	}

	private static BImage[] sheets(String[] names, int cols, int rows) {
		final BImage[] sheets = new BImage[names.length];
		for (int i = 0; i < names.length; i++) {
			sheets[i] = BImage.CreateColumnByRow(names[i], cols, rows);
		}
		return sheets;
	}

	private static int[] bottomEnds(int[][] lines) {
		final int[] x = new int[lines.length];
		for (int i = 0; i < lines.length; i++) {
			// The third value of each line is used as its bottom end's x.
			x[i] = lines[i][2];
		}
		return x;
	}

	private static Sprite[] buttons(BImage[] images, int[] x, int y) {
		// A sheet or line without a partner gets no button.
		final Sprite[] s = new Sprite[Math.min(images.length, x.length)];
		for (int i = 0; i < s.length; i++) {
			s[i] = new Sprite(images[i], x[i], y);
		}
		return s;
	}

	/** key k's button image, or null */
	public BImage getHitImage(int k) {
		return k >= 0 && k < hitImages.length ? hitImages[k] : null;
	}

	/** Shows a key going down or up: a string's button, or for the kick the drum lanes'. */
	public void playHit(int keyType, boolean down) {
		if (!hitsOn) {
			return;
		}
		// Strings come first: a key type with a button of its own never reaches the kick branch.
		if (keyType >= 0 && keyType < hits.length) {
			hits[keyType].setFrame(down ? 1 : 0);
		} else if (KICK == keyType) {
			for (int i = 0; i < drumHits.length; i++) {
				drumHits[i].setFrame(down ? 1 : 0);
			}
		}
	}

	/** While off, the buttons show up and presses are not shown. */
	public void toggleHits(boolean on) {
		hitsOn = on;
		if (!on) {
			for (int i = 0; i < hits.length; i++) {
				hits[i].setFrame(0);
			}
			for (int i = 0; i < drumHits.length; i++) {
				drumHits[i].setFrame(0);
			}
		}
	}

	private Sprite[] effects(BImage img, int count, int[] x) {
		final Sprite[] s = new Sprite[Math.min(count, x.length)];
		for (int i = 0; i < s.length; i++) {
			s[i] = new Sprite(img, x[i], hitY);
			// plays starts at the repeat count, so a new effect stays idle until play resets it.
			s[i].plays = img.getRepeat(0);
		}
		return s;
	}

	public void addLightning(BImage img, int count) {
		lightning = effects(img, count, hitX);
	}

	public void addFlame(BImage img, int count) {
		flames = effects(img, count, hitX);
	}

	public void addDrumFlame(BImage img, int count) {
		drumFlames = effects(img, count, drumX);
	}

	public void addSpark(BImage img, int count) {
		sparks = effects(img, count, hitX);
	}

	private static void play(Sprite[] fx, int pos) {
		if (pos >= 0 && pos < fx.length) {
			// setFrame zeroes plays, which restarts the one-shot from its first frame.
			fx[pos].setFrame(0);
		}
	}

	private static boolean isPlaying(Sprite fx) {
		// An effect is playing until it has run through its animation as many times as its repeat
		// count.
		return fx.plays < fx.img.getRepeat(0);
	}

	public void playLightning(int pos) {
		play(lightning, pos);
	}

	/** Flames on each key of the note, the kick's on the drum lanes. */
	public void playFlame(NoteEvent note) {
		// Only key types 0..2 have string flames. The kick's flame runs on every drum lane.
		for (int k = 0; k < KICK; k++) {
			if (note.isNoteKeyTypeActive(k)) {
				play(flames, k);
			}
		}
		if (note.isNoteKeyTypeActive(KICK)) {
			for (int i = 0; i < drumFlames.length; i++) {
				play(drumFlames, i);
			}
		}
	}

	/** Sparks on the keys of a sustain while it is held. */
	public void playSpark(NoteEvent note) {
		for (int k = 0; k < sparks.length; k++) {
			// A spark that is still running is left alone, so holding a sustain does not restart
			// it every frame.
			if (note.isNoteKeyTypeActive(k) && !isPlaying(sparks[k])) {
				play(sparks, k);
			}
		}
	}

	public void stopSpark() {
		for (int i = 0; i < sparks.length; i++) {
			// Setting plays to the repeat count ends each spark at once, without moving its frame.
			sparks[i].plays = sparks[i].img.getRepeat(0);
		}
	}

	/** Paints the buttons, then the effects that are playing. */
	public void paint(GraphicsHelper gh, boolean debug) {
		// Buttons go first so the effects are painted over them.
		paintButtons(gh, hits);
		paintButtons(gh, drumHits);
		paintEffects(gh, lightning);
		paintEffects(gh, flames);
		paintEffects(gh, drumFlames);
		paintEffects(gh, sparks);
	}

	private static void paintButtons(GraphicsHelper gh, Sprite[] buttons) {
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].paintCurrentFrame(gh);
		}
	}

	private static void paintEffects(GraphicsHelper gh, Sprite[] fx) {
		for (int i = 0; i < fx.length; i++) {
			if (isPlaying(fx[i])) {
				fx[i].paint(gh);
			}
		}
	}
}
