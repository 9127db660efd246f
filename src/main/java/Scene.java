/*
 * Runs one song of a rhythm game. The constructor lays out the venue art and a trapezoid
 * fretboard, converts the lookahead time into a pixels-per-millisecond scale, reads a chunked
 * binary note chart and creates a media Player for the music. Each frame, update drains the
 * KeyMaster queue through updateKeyAndTimeCorrelations into updateFret, which retires passed
 * notes, pays sustains and judges presses, and it returns a chain of Actions. paint draws the
 * fretboard, venue, player sprite, notes and HUD, and in single player it starts the music after
 * the title delays. Judging stays off until the Player's "started" event runs songStart, and
 * star-power and battle-power state is shared by both paths.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;

public final class Scene implements PlayerListener
{
	
   public static RealioCanvas myCanvas=null;
   private SAM mySam = null;
   
   private static final int BOWTIE_RESOLUTION_IGNORE_IT = 0;
   private static final int BOWTIE_RESOLUTION_VORONOI_STYLE = 1;
   private static final int BOWTIE_RESOLUTION_FIRST_MOVER_ADVANTAGE = 2;
   private static final int bowtie = 1;
   private static final boolean UNRELATED_KEY_UP_KILLS_SUSTAIN = false;
   
   /**
    * Defaults only: the constructor replaces all three with the SN_W, SH_W and S_W parameters,
    * which fall back to 8, 12 and 6.
    */
   private int SUSTAIN_NOTE_WIDTH = 1;
   private int SUSTAIN_HELD_WIDTH = 1;
   private int STRING_WIDTH = 1;
   
   private static final int INTRO_TIME = 5000;
   /**
    * The venue title shows for this long before the song title, and the song title shows for
    * SONG_TITLE_DISPLAY_TIME; paintPreGameSongInfo schedules both on tl.tickCount.
    */
   private static final int VENUE_TITLE_DISPLAY_TIME = 2000;
   private static final int SONG_TITLE_DISPLAY_TIME = 2000;
   /**
    * While star power is unleashed, paint removes one percent of the meter every STAR_POWER_TIME
    * ms of song time, so a full 100 percent lasts about 100 * 130 = 13000 ms.
    */
   private static final int STAR_POWER_TIME = 130;
   
   /**
    * Drops references so images, the chart and sprites can be collected, and asks SAM to purge its
    * assets first. The static NoteEvent.sprStarPower is cleared here, so the next Scene must
    * rebuild it in setNoteData. The media Player is handled by stopTimeAndDestroyPlayer, not here.
    */
   public void destroy() {
	   control = null;
	   vControl = null;
	   tile = null;
	   hitBox = null;
	   if (null!=notes) {		   
		   for(int i = 0; i< notes.length;++i) {
			   notes[i] = null;
		   }       
		   notes = null;
	   }
	   if (mySam!=null) mySam.purgeAssets();
	   mySam = null;	   
	   tempoTimes = null;
	   tempoTempos = null;
	   imgNoteLG = null;
	   NoteEvent.sprStarPower = null;
	   sprPlayer = null;
	   if(localScore != null) {
		   localScore.sprNeedle = null;
		   localScore.sprMulti = null;
	   }
	   if(enemyScore != null) {
		   enemyScore.sprNeedle = null;
		   enemyScore.sprMulti = null;
	   }
	   imgVenueT = imgVenueBR=imgVenueBL=null;
	   imgAmp =  imgPlayerMeter = imgAchieve = imgScore = imgEnemyMeter = imgSPMeter = imgAmpBulb = imgBattleHUD = imgBPLightShow = imgBPBrokenString = imgBPPowerOutage = imgBPDazed = imgBPIconLightShow = imgBPIconBrokenString = imgBPIconPowerOutage = imgBPIconDazed = imgBPIconNone = imgBPPowerOutageMeter=null;
	   bpIcons = null;
	   bpDomes = null;
	   // A zero count makes paint skip the venue drawing, which would otherwise index the arrays
	   // nulled above.
	   imgVenue_length=0;	   	   
   }   
   
   /**
    * Set while the player is partway through a run of consecutive star-power notes, each one hit;
    * noteHit opens and closes the run and noteMissed cancels it.
    */
   private boolean starPowerActive = false;
   /**
    * Set when the player triggers star power with more than half a meter; it doubles the
    * multiplier until paint drains the meter below zero.
    */
   private boolean starPowerUnleashed = false;
   /**
    * During a run this holds the index the next star-power note should have; noteHit compares it
    * with the last note's index to confirm that no note was skipped.
    */
   private int starPowerSequence = 0;
   /**
    * Song time at which paint next drains one percent of the star-power meter.
    */
   private long starPowerTick = 0;
   
   public final BSongInfo songInfo;
   public final int venueID;
   public final int songInVenueID;
   public final BSongData songData;
   
   private final String debugMusicMimeType;   
   private final int avatarID;
   private final int guitarID;
   public final int difficultyLevel;
   public final int gameplayMode;
   private final Score localScore;
   private final Score enemyScore;
   private boolean levelOver = false;
   
   
   private long startTick = 0;
   private boolean started = false;
   
   /**
    * Read once from Env variable 11; when set, a completed star-power run adds its battle power to
    * the queue instead of posting the star-power message.
    */
   private final boolean battlePowersInEffect;
   private long timeToDisplayBPThrown = 0;
   private int battlePowerThrown = -1;
   
   /**
    * Number of venue views whose top, bottom-left and bottom-right images all loaded; paint
    * rotates imgVenueIndex only through this many slots.
    */
   private int imgVenue_length =0;
   private Image[] imgVenueT = null;
   private Image[] imgVenueBR = null;
   private Image[] imgVenueBL = null;
   /**
    * tl.tickCount value after which paint moves on to the next venue view.
    */
   private long imgVenueTick = 0;
   private int imgVenueIndex = 0;
   
   /**
    * bgX centres the venue horizontally, bgY lifts it by VENUE_Y_ADJUST, and bgW is the width of
    * the top image.
    */
   private final int bgX, bgY,bgW;
   /**
    * bgMidH is the height of the top image, so y = bgY + bgMidH is the seam where the bottom
    * strips and the fretboard top begin; bgFullH adds the bottom strip height.
    */
   private final int bgMidH;
   private final int bgFullH;
   private final int VENUE_Y_ADJUST;
   
   private Sprite sprPlayer = null;
   /**
    * Highest animation row of the player sheet; paintPlayerOnStage wraps the row index within
    * 0..maxPlayerAnim.
    */
   private byte maxPlayerAnim = 0;
   private long sprPlayerTick = 0;
   private boolean sprPlayerMove = false;
   /**
    * Pixels the player sprite jumps to either side of the screen centre before it slides back.
    */
   private static final byte PLAYER_MOVE_RANGE = 32;

   
   private Image imgAmp = null;
   public Image  imgPlayerMeter = null;
   private Image imgEnemyMeter = null;
   private Image imgSPMeter = null;
   private Image imgAmpBulb = null;
   private Image imgBattleHUD = null;
   private Image imgBPLightShow = null;
   private Image imgBPBrokenString = null;
   private Image imgBPPowerOutage = null;
   private Image imgBPDazed = null;

   private Image imgBPIconLightShow = null;
   private Image imgBPIconBrokenString = null;
   private Image imgBPIconPowerOutage = null;
   private Image imgBPIconDazed = null;
   private Image imgBPIconNone = null;
   private Image imgBPPowerOutageMeter = null;
   private Image[] bpIcons = null;
   private Image[] bpDomes = null;

   private Sprite sprFretHighwayLightningLeft = null;
   private Sprite sprFretHighwayLightningRight = null;

   private Image imgScore = null;
   private Image imgTextBackground = null;
   private Image imgAchieve = null;
   
   private boolean achievement100 = false;
   private boolean achievementPerfect = false;
   
   /**
    * Current game message as font bytes; only one message is kept, so each setMsgText replaces the
    * last.
    */
   private byte[] msg = null;
   /**
    * drawGameMessages shows msg while tl.tickCount is below this value.
    */
   private long msgTick = 0;
   private long battlePowerGainedMsgTick = 0;
   /**
    * Latch that stops update from re-posting a rock-meter warning every frame; it clears when
    * tl.tickCount passes msgFlagTick.
    */
   private boolean msgFlag = false;
   private long msgFlagTick = 0;   
   
   private byte[] bpTextInstruction = null;
   
   private Image imgBatLogo = null;	
    
    private final int currentNonBonusVenue;    
    
    private boolean isMultiPlayerGame = false;
    
    /**
     * Both are set from gameplayMode; the lane count for dead-fret counters is numStrings plus one
     * when hasKick is true.
     */
    private final int numStrings;
    private final boolean hasKick;
    
    /** timestamp in milliseconds of length of song, set when done,
     *  0 otherwise */
    public int lastSongMillis = 0;
    public boolean finishedSuccessfully = false;
    public HFont textFont = null;
    
    public final TimeLord tl;
    
    // how many pixels wide a single number graphic is
    private int scoreCharacterSpacing = 7;
    /**
     * The score image is a vertical strip of digit glyphs, each scoreClipHeight pixels tall;
     * paintScore clips to one glyph row and shifts the strip up to pick a digit.
     */
    private int scoreClipHeight = 9;
    
    // x of the i-th of num lines spread evenly over a span starting at x with width w
    private static int divyUpLines(int x, int w, int i, int num) {
       return x + w * i / num + w * 1 / num / 2;
    }
    
    public Scene(GraphicsHelper gh, HFont textFont, BSongInfo songInfo, InputStream noteEventIS, InputStream musicIS, String musicMimeType, boolean showEnemy, int gameplayMode, int avatarID, int guitarID, int venueID, int songInVenueID, int difficultyLevel, SAM sam, TimeLord tl) throws IOException, MediaException {
      
    	// The font goes on the GraphicsHelper first because buildAndDisplayDynamicMessageBoxText
    	// later reads and restores the line spacing of gh.getFont().
    	gh.setFont(textFont);
    	this.textFont = textFont;
    	this.tl = tl;
      // This static value is overwritten by every new Scene from the "Note-Time" parameter,
      // default 1200. It must be set before rate and bottom are derived below, since both depend
      // on it.
      FRETBOARD_LOOKAHEAD_MS    = Util.getIntParam("Note-Time", 1200);
      
    	mySam = sam;
    	gameStartMsgBuf = new StringBuffer(RealioCanvas.getText(179));
    	originalGameStartStrLen = gameStartMsgBuf.length();
      this.debugMusicMimeType = musicMimeType;  
      this.songInfo = songInfo;
      this.gameplayMode = gameplayMode;
      this.battlePowersInEffect = Env.isVarTrue(11);
      this.avatarID = avatarID;
      this.guitarID = guitarID;
      this.venueID=venueID;
      this.songInVenueID=songInVenueID;
      this.difficultyLevel = difficultyLevel;
      // A missing song for this venue and slot stops construction with NullPointerException before
      // any assets load.
      this.songData = songInfo.getSong(venueID, songInVenueID);

      if (null == songInfo || null == songData) {
         throw new NullPointerException();
      }

      if (showEnemy) {
         isMultiPlayerGame = true;
      }

      localScore = new Score();
      enemyScore = null;


      starPowerActive = starPowerUnleashed = false;
      starPowerSequence = 0;
      starPowerTick = 0;
      
      started = false;
      startTick = 0;
      achievement100 = achievementPerfect = false;
      
      imgVenueTick = 0;
      imgVenueIndex = 0;
      
      // A multiplayer game ignores venueID and sends the switch to its random default branch.
      int curVenue = venueID;
      if (isMultiPlayerGame) {
         curVenue =-1;
      }
      String venuePath = "";
      // Venues 0 to 2 map straight to v1 to v3. Anything else picks by Util.rnd(100): above 66
      // gives v3, above 33 gives v2, otherwise v1, so a roll of 50 chooses v2.
      switch(curVenue) {
         case 0:
           venuePath = "v1";
           this.currentNonBonusVenue = 0;
           break;
         case 1:
           venuePath = "v2";               
           this.currentNonBonusVenue = 1;
           break;
         case 2:
           venuePath = "v3";
           this.currentNonBonusVenue = 2;
           break;                        
         default:
           int rnd = Util.rnd(100);
           if (rnd > 66) {
              venuePath = "v" + 3;
              this.currentNonBonusVenue = 2;              
           } else if (rnd > 33) {
              venuePath = "v" + 2;
              this.currentNonBonusVenue = 1;
           } else {
              venuePath = "v" + 1;
              this.currentNonBonusVenue = 0;
           }
           break;
      }

      // The images always come from the v1 set; currentNonBonusVenue from the switch still chooses
      // the venue title shown before the song.
      venuePath = "v" + 1;
      int numVenueSlotsToAlloc = 2;
      imgVenueT = new Image[numVenueSlotsToAlloc];
      imgVenueBL = new Image[numVenueSlotsToAlloc];
      imgVenueBR = new Image[numVenueSlotsToAlloc];
      int numVenueViewPerVenue = 2;
      // Loads up to two views named like "v1-0t", "v1-0bl" and "v1-0br". A view with any part
      // missing is cleared and loading stops, so only complete views sit at the front of the
      // arrays.
      for(int j = 0; j < numVenueViewPerVenue; j++)
      {
         String fr = venuePath + "-" + (j);
         if(imgVenue_length >= imgVenueT.length)
          break;
         imgVenueT[imgVenue_length] = OptionsViscount.createImage(fr + "t");
         imgVenueBL[imgVenue_length] = OptionsViscount.createImage(fr + "bl");
         imgVenueBR[imgVenue_length]  = OptionsViscount.createImage(fr + "br");
         if (null == imgVenueT[imgVenue_length] || null == imgVenueBL[imgVenue_length] || null == imgVenueBR[imgVenue_length]) {
            imgVenueT[imgVenue_length] = null;
            imgVenueBL[imgVenue_length] = null;
            imgVenueBR[imgVenue_length] = null;
            break;
         }
         imgVenue_length++;
      }
      // When the venue is taller than the screen, VENUE_Y_ADJUST lifts it so its bottom edge meets
      // the screen bottom. For example, a top of 200 and strips of 120 on a 300-pixel screen give
      // bgFullH 320, an adjust of 20 and bgY -20.
      if (null != imgVenueT && imgVenueT.length > 0) {
         bgMidH = imgVenueT[0].getHeight();
         bgFullH = bgMidH + imgVenueBR[0].getHeight();
         if (bgFullH > gh.HEIGHT) {
            VENUE_Y_ADJUST = bgFullH - gh.HEIGHT;
         } else {
            VENUE_Y_ADJUST = 0;
         }
         bgW = imgVenueT[0].getWidth();
         bgX = (gh.WIDTH - bgW)/2;
         bgY = -VENUE_Y_ADJUST;
      } else {
         bgMidH = gh.HEIGHT/2;
         bgFullH = gh.HEIGHT;
         VENUE_Y_ADJUST = 0;
         bgX = 0;
         bgY = 0;
         bgW = gh.WIDTH;
      }

      final int xt, yt, wt, xb, wb, yb;
      final int[] hotspots;
      // Horizontal inset, per screen-size category, of the fretboard's bottom corners from the
      // venue's side edges; categories without a case keep 29.
      int MAGICK_L = 29;
      int MAGICK_R = 29;
      switch (OptionsViscount.SCREEN_SIZE_CATEGORY) {
         case 2:
            MAGICK_L = 42;
            MAGICK_R = 42;
            break;
         case 4:
            MAGICK_L = 19;
            MAGICK_R = 19;
            break;
         case 5:
            MAGICK_L = 79;
            MAGICK_R = 79;
            break;
      }
      // hotspots[0] and [1] are the inner edges of the right and left bottom strips, which bound
      // the fretboard top; [2] and [3] are the inset bottom corners. The top edge therefore lies
      // at the venue seam and the bottom edge at the venue bottom.
      hotspots = new int[]{
         bgX + bgW - imgVenueBR[this.imgVenueIndex].getWidth(),
         bgX + imgVenueBL[this.imgVenueIndex].getWidth(),
         bgX + MAGICK_L,
         bgX + bgW - MAGICK_R
      };
      xt = hotspots[1];
      yt = bgY + bgMidH;
      wt = hotspots[0]-hotspots[1];
      xb = hotspots[2];
      wb = hotspots[3]-hotspots[2];
      yb = bgY + bgFullH;
	   // Mode 0 has three strings; mode 1 has three strings plus a kick lane and loads drum art
	   // below. Any other mode aborts construction with an Error.
	   switch(gameplayMode) {
	      case 0: {
	         numStrings = 3;
	         hasKick = false;
	         break;
	      }
	      case 1: {
	         numStrings=3;
	         hasKick=true;
	         break;
	      }
	      default: {
	         throw new Error();
	      }
	   }

      // One dead-fret press counter per lane, indexed by the noteKeyType that KeyMaster returns.
      bp_deadFretTodoPerString = new int[numStrings+(hasKick?1:0)];
      
      final int[][] points;
      points = new int[numStrings][];
      // Each string gets an x at the fretboard top and at its bottom, both centred in their share
      // of the edge.
      for(int i = 0; i < numStrings; ++i) {
         points[i] = new int[] {
            divyUpLines(xt,wt,i, numStrings),
            divyUpLines(xb,wb,i, numStrings)
         };
         // Ends within one pixel of each other are snapped together so the string draws as a clean
         // vertical line; for example 120 and 121 both become 121.
         int diff = points[i][0]-points[i][1];
         if (-1<=diff && diff <= 1) points[i][0]=points[i][1];
      }
      
      final int top;
      final int screenBottom;
      top = yt;
      screenBottom = gh.HEIGHT;
         
      // The fretboard shows from FRETBOARD_LOOKAHEAD_MS ahead to FRETBOARD_LOOKBEHIND_MS behind
      // the current song time, over the pixels from the fretboard top to the screen bottom.
      final int totalFretboardExtent_ms = FRETBOARD_LOOKAHEAD_MS+FRETBOARD_LOOKBEHIND_MS;
      final int totalFretboardExtent_pix = screenBottom - top;
      // Milliseconds per pixel, rounded to nearest. A 1400 ms extent over 200 pixels gives (1400 +
      // 100) / 200 = 7.
      rate = (totalFretboardExtent_ms + (totalFretboardExtent_pix/2))/totalFretboardExtent_pix; // note: positive int division truncates
      // With rate 7 and lookahead 1200, the now line sits 171 pixels below top; the last 29 pixels
      // show about 200 ms of notes already passed.
      bottom = top + (FRETBOARD_LOOKAHEAD_MS/rate); // bottom is the Y which represents "NOW"
            
      this.screenBottom=screenBottom;
      this.top=top;
      this.CY1 = bottom - HIT_SENSITIVITY_EARLY_MS/rate ;
      this.CY2 = bottom + HIT_SENSITIVITY_LATE_MS/rate;
      // height spans the fretboard from top to the now line and is the divisor interpolate uses to
      // place x along each string.
      this.height = bottom-top;
      this.oneThird = top+height/3;
      this.twoThird = oneThird+height/3;
      // Each entry is {top x, top y, bottom x, bottom y} for one string, ending at the now line
      // rather than the screen bottom.
      this.lines = new int[points.length][];
        
      int minX=Integer.MAX_VALUE;
      int maxX=Integer.MIN_VALUE;
      for(int i = 0; i < points.length; i++)
      {
         int[] point = points[i];
         int x1 = point[0]; //top
         int x2 = point[1]; //bottom
          
         lines[i] = new int[4];
         lines[i][0] = x1;
         lines[i][1] = top;
         lines[i][2] = x2;
         lines[i][3] = bottom;
         if (x1>maxX)
            maxX=x1;
         if (x2>maxX)
            maxX=x2;
         if (x1<minX)
            minX=x1;
         if (x2<minX)
            minX=x2;
      }
      
      // Drum lanes need one more line than strings, so that each string falls between two drum
      // lines; only the bottom x and y are filled in.
      drumLines = new int[points.length+1][];
      
      int distanceBetweenBottomGuitarLines = lines[1][2] - lines[0][2];
      // This starts half a string gap left of the first string and needs at least two strings.
      // With bottom xs of 40, 80 and 120 the gap is 40, and the drum lines sit at 20, 60, 100 and
      // 140.
      int drumLineStart = lines[0][2] - distanceBetweenBottomGuitarLines/2;
      
      for(int i = 0; i < points.length+1; i++)
      {
         drumLines[i] = new int[4];
         drumLines[i][0] = 0;
         drumLines[i][1] = 0;
         drumLines[i][2] = drumLineStart + distanceBetweenBottomGuitarLines*i;
         drumLines[i][3] = bottom;
      }
      
      // Notes stay unjudged until the Player's "started" event runs songStart, which clears
      // paused.
      notesStarted = false;
      
      paused = true;
      notesDead = 0;
      
      imgTextBackground = OptionsViscount.createImage("popup_action");
      imgBatLogo = OptionsViscount.createImage("popup_bat");
      
      // Drum mode uses the avatar's drum sheet; guitar mode uses the sheet for guitarID when one
      // exists, and sheet 0 otherwise.
      final String playerPath;
      if (gameplayMode == 1) {
      playerPath = RealioCanvas.CHARACTERS[avatarID] + "_drum";
      }
      else if (guitarID < OptionsViscount.NUM_CHAR_SPRITE_SHEETS){
      playerPath = RealioCanvas.CHARACTERS[avatarID] + "_" + guitarID;
      }
      else {
      playerPath = RealioCanvas.CHARACTERS[avatarID] + "_" +  "0";
      }
      BImage pImage = new BImage(playerPath);
      
      if (pImage != null) {
       int cols = OptionsViscount.NUM_CHAR_SPRITE_COLS;
       int rows = OptionsViscount.NUM_CHAR_SPRITE_ROWS;
       int frameWidth = pImage.getImageWidth() / cols;
       int frameHeight = pImage.getImageHeight() / rows;
       int y = 0;
       // Each row of the sheet becomes its own animation "PC" + row with one frame per column, so
       // advancing sprPlayer.anim switches rows.
       pImage.setAnimationCount(rows);
       for(int i = 0; i < rows; i++) {
        pImage.createColumnByRow("PC"+i, cols, 1, 0,y,frameWidth, frameHeight);
        y+=frameHeight;
       }
       maxPlayerAnim = (byte)(rows - 1);
       // Placed at the screen centre, half a frame height above the fretboard top.
       sprPlayer = new Sprite(pImage, gh.CX,this.top - frameHeight/2, 8);
       sprPlayerTick = 0;
       sprPlayerMove = false;
      }
      
      // Drum mode tries the drum tile and falls back to the guitar tile; setTile reports whether
      // the image loaded.
      if (gameplayMode == 0) {
         setTile("fret_judy");
      }
      else
      if (!setTile("fret_drum")) {
         setTile("fret_judy");
      }
      // One hit image per lane, positioned on the string lines at the now line; drum mode adds hit
      // images on the drum lines as well.
      setHits(new String[] {
    	  "hit_g", 
    	  "hit_r", 
    	  "hit_y", 
    	  "hit_db", 
		}, 1, 2);
      
      if (gameplayMode == 1) {
    	  setDrumHits(new String[] {
    	    	  "hit_d", 
    			  "hit_d", 
    			  "hit_d", 
    			  "hit_d", 
    			}, 1, 2);
      }
      
      // Each effect can be switched off by its own application parameter; a disabled effect is
      // never registered with hitBox.
      if (!Util.getBooleanParam("Disable-Flame-Effect", false)) {
         setDrumFlame("drum_flame", 3, 1);
         setFlame("flames", 4, 1);
      }
      if (!Util.getBooleanParam("Disable-Spark-Effect", false)) {
         setSpark("sparks", 7, 1);
      }
      if (!Util.getBooleanParam("Disable-Lightning-Effect", false)){
         setLightning("star_active", 4, 1); // "lightning" for guitar strings
      }      
      // Must run before any note is painted, since paintNoteEvent indexes imgNoteLG and
      // NoteEvent.sprStarPower.
      setNoteData(); // sets up star power sprites and note images
      
     String boltNameEnding = "_sp";
  
      // The star-power bolt sprites sit at the fretboard's left and right edges, measured from the
      // width of the bottom-left venue strip.
      String boltName = "fh_bolts_l" + boltNameEnding;
      BImage bp_lightning_left = BImage.CreateColumnByRow(boltName,4,1);
      if (bp_lightning_left != null) {
         sprFretHighwayLightningLeft = new Sprite(bp_lightning_left,
                 imgVenueBL[this.imgVenueIndex].getWidth() - bp_lightning_left.getWidth(0,0)/2,
                 this.top+bp_lightning_left.getImageHeight()/2);
      }

      boltName = "fh_bolts_r" + boltNameEnding;
      BImage bp_lightning_right = BImage.CreateColumnByRow(boltName,4,1);
      if (bp_lightning_right != null) {
         sprFretHighwayLightningRight = new Sprite(bp_lightning_right,
                       gh.WIDTH - imgVenueBL[this.imgVenueIndex].getWidth() + bp_lightning_right.getWidth(0,0)/2,
                       this.top+bp_lightning_right.getImageHeight()/2);
      }
      
      // Amp, multiplier and score positions are only set when the amp image loads; without it the
      // score digits are not laid out either.
      imgAmp = OptionsViscount.createImage("amp");
      if (imgAmp != null) {
    	  localScore.xAmp = 2;
    	  int midY;
    	  if (imgVenueT != null) {
    		  midY = imgVenueT[0].getHeight();
    	  } else {
    		  midY = gh.HEIGHT/2;
    	  }
      
    	 // The amp's top is tied to the venue seam: it sits fully above the seam in category 4, 15
    	 // pixels above in category 1, and at the seam otherwise.
    	 if(OptionsViscount.SCREEN_SIZE_CATEGORY == 4) {
    		 localScore.yAmp = midY - imgAmp.getHeight();    		 
    	 } else if (OptionsViscount.SCREEN_SIZE_CATEGORY == 1) {
    		 localScore.yAmp = midY - 15;    		 
    	 } else {
    	  localScore.yAmp = midY;
    	 }       
    	 if(0 == OptionsViscount.SCREEN_SIZE_CATEGORY) {
    		 localScore.yAmpBulb = localScore.yAmp+8;
    	 } else if (4 == OptionsViscount.SCREEN_SIZE_CATEGORY) {
    		 localScore.yAmpBulb = localScore.yAmp+12;
    	 } else {
    		 localScore.yAmpBulb = localScore.yAmp+7;
    	 }
    	 if (4 == OptionsViscount.SCREEN_SIZE_CATEGORY) {
    		 localScore.wAmpBulb = 7;
    		 localScore.hAmpBulb = 8;
    	 } else {
    		 localScore.wAmpBulb = 2;
    		 localScore.hAmpBulb = 5;
    	 }
    	 
    	 // The multiplier sprite has eight frames in one row and is centred on the amp, one eighth
    	 // of the amp height lower; frame 0 is the starting value.
    	 final BImage multiplier = BImage.CreateColumnByRow("multiplier", 8, 1);
    	 localScore.sprMulti = new Sprite(multiplier, localScore.xAmp+imgAmp.getWidth()/2+1,localScore.yAmp+imgAmp.getHeight()/2+imgAmp.getHeight()/8);
    	 localScore.sprMulti.setFrame(0);
   
         if(3 == OptionsViscount.SCREEN_SIZE_CATEGORY) {
        	 scoreCharacterSpacing = 5;
        	 scoreClipHeight = 5;
         } else if (1 == OptionsViscount.SCREEN_SIZE_CATEGORY) {
        	 scoreCharacterSpacing = 6;
        	 scoreClipHeight = 6;        	 
         } else if (2 == OptionsViscount.SCREEN_SIZE_CATEGORY) {
        	 scoreClipHeight = 6;        	 
         }
    	 imgScore = OptionsViscount.createImage("score");    	   	  
    	 if (imgScore != null) {
    		 localScore.xScore = localScore.xAmp+imgAmp.getWidth();
    		 // The score is right-aligned at xScore, which is pushed right far enough for six
    		 // digits; with a spacing of 7 that is at least 42.
    		 int maxScoreWidth = scoreCharacterSpacing * 6;
    		 if (localScore.xScore < maxScoreWidth) {
    			 localScore.xScore = maxScoreWidth;
    		 }
        	 if(3 == OptionsViscount.SCREEN_SIZE_CATEGORY) {
           		 localScore.yScore = localScore.yAmp-imgScore.getHeight()/10;
        	 } else {
        		 localScore.yScore = localScore.yAmp+imgAmp.getHeight();
        	 }
    	 }       
      }
      // Rock meter layout: with an enemy shown it sits at the left above the amp; otherwise it
      // sits 2 pixels from the right edge, tied to the venue seam the same way as the amp.
      imgPlayerMeter = OptionsViscount.createImage("rock");
      if (null != imgPlayerMeter) {
    	  if (showEnemy) {
    		  localScore.xMeter = 0;
    		  localScore.yMeter = localScore.yAmp-imgPlayerMeter.getHeight();    		  
    	  } else {
    		  localScore.xMeter = gh.WIDTH-imgPlayerMeter.getWidth()-2;
    		  if (OptionsViscount.SCREEN_SIZE_CATEGORY == 4) {
    			  localScore.yMeter = imgVenueT[0].getHeight()-imgPlayerMeter.getHeight();
    		  } else if (OptionsViscount.SCREEN_SIZE_CATEGORY == 1) {    			  
    			  localScore.yMeter = imgVenueT[0].getHeight()-15;
    		  } else {
    			  localScore.yMeter = imgVenueT[0].getHeight();    			  
    		  }
    	  }
    	  // Seven needle frames match calcRockMeterFrame's outputs 0 to 6; frame 3 is the starting
    	  // position, the frame calcRockMeterFrame gives for 31 to 55 percent.
    	  final int numFrames = 7;
    	  final BImage needle = BImage.CreateColumnByRow("needle", numFrames, 1);
    	  int needleWidth = 0;
    	  if (needle != null) {
    		  needleWidth = needle.getImageWidth() / numFrames;
    		  localScore.sprNeedle = new Sprite(needle, localScore.xMeter+imgPlayerMeter.getWidth()/2, localScore.yMeter+imgPlayerMeter.getHeight()/3);
    		  localScore.sprNeedle.setFrame(3);
    	  } else {
    		  needleWidth = 0;
    	  }    	  
    	  
    	  imgSPMeter = OptionsViscount.createImage("sp_meter");
    	  if (imgSPMeter != null) {
    		  // The star-power meter is centred under the rock meter and overlaps its bottom edge
    		  // by half its own height plus 3 pixels.
    		  localScore.xSPMeter = localScore.xMeter + imgPlayerMeter.getWidth()/2- imgSPMeter.getWidth()/2;
    		  localScore.ySPMeter = localScore.yMeter +imgPlayerMeter.getHeight() - imgSPMeter.getHeight()/2 -3;     		   
    	  }
    	  
    	  // Categories 0 and 4 place the first multiplier bulb 8 pixels into the amp; other
    	  // categories place it one bulb width in.
    	  imgAmpBulb = OptionsViscount.createImage("multiplier_light");
    	  if (imgAmpBulb != null) {
    		  if (0 == OptionsViscount.SCREEN_SIZE_CATEGORY || 4 == OptionsViscount.SCREEN_SIZE_CATEGORY) {
    			  localScore.xAmpBulb = localScore.xAmp + 8;  
    		  } else {
    			  localScore.xAmpBulb = localScore.xAmp + imgAmpBulb.getWidth();
    		  }
    	  }
      }
        
      SUSTAIN_NOTE_WIDTH = Util.getIntParam("SN_W", 8);
      SUSTAIN_HELD_WIDTH = Util.getIntParam("SH_W", 12);
      STRING_WIDTH = Util.getIntParam("S_W", 6);
      
      // A chart or music that fails to load is reported but does not abort construction. Either
      // installs an empty chart with placeholder totals, so the scene still runs and ends on the
      // error timeout; a failed chart also has no song end, so its clock cannot end the song.
      try
      {
         // The note count becomes notesNeeded; update and paint do nothing while it is 0, so a
         // chart with no notes never advances.
         localScore.notesNeeded = loadNotes(new DataInputStream(noteEventIS));
      } catch (Throwable t) {
    	 setErrorMessage(RealioCanvas.getText(172));
         notes = new NoteEvent[0];
         maxSongTime = 0;
         localScore.notesNeeded = 100;
      }
      try
      {
    	  loadMusic(musicIS, musicMimeType);        
      } catch (Throwable t) {     
         setErrorMessage(RealioCanvas.getText(173));
         
         notes = new NoteEvent[0];
         maxSongTime = 10000;
         localScore.notesNeeded = 100;
      }
   }
   
   /**
    * Depends on enemyScore being present, not on the showEnemy flag stored in isMultiPlayerGame.
    */
   public boolean isMultiplayer() {
	   return enemyScore != null;
   }
   
   /**
    * Stops judging and deallocates the Player, but keeps the reference and the listener;
    * stopTimeAndDestroyPlayer is the full teardown.
    */
   public void stopMusic() {
		   paused = true;
	       if (clip != null) {
	           try {
	           clip.deallocate();
	           } catch (Exception e) {
	        	   Util.out("Scene.STOPMUSIC() ex stopping clip! " + clip + " " + e);
	        	   e.printStackTrace();
	           }
	       }
		   
   }
   
   public Score getLocalScore() {
	   return localScore;
   }
   public Score getEnemyScore() {
	   return enemyScore;
   }
   
   /**
    * Reports 100 until the first note is retired, then the share of retired notes that were hit,
    * via Util.PERCENT.
    */
   public int getRunningPercentComplete() {
	   if (notesDead == 0) {
		   return 100;
	   }
	   return Util.PERCENT(localScore.getNotesHit(), notesDead);
   }
   
   /**
    * Ends the song's timing. Clip fields are cleared whether or not killClip is set, so the Player
    * can no longer be reached through getPlayer afterwards.
    */
   public void stopTimeAndDestroyPlayer(boolean killClip) {
	   
	   Util.resetWatchdog();
	   
	   tl.stopSongTime();
       // Marking every needed note as retired keeps later updateFret calls from judging; when
       // notesNeeded equals the chart length, checkPlayerState also stops asking for a pause.
       notesDead = localScore.notesNeeded;
       disableHits();
       
   	   paused = true;
       // Moves the Player down through its states: remove the listener, stop if started,
       // deallocate if prefetched, then close once realized or unrealized. Each group has its own
       // try so a failure still lets the later steps run, with a 100 ms sleep between them.
       if (clip != null && killClip) {
           try {
        	   clip.removePlayerListener(this);
           } catch(Exception e) {
        	   e.printStackTrace();                                         	   
           }
           try {
           if (clip.getState() == Player.STARTED) {
               clip.stop();
           }
           if (clip.getState() == Player.PREFETCHED) {
               clip.deallocate();
           }
           Thread.sleep(100);
           } catch( Exception ex ) {
        	   ex.printStackTrace();
           }
           try {
           if (clip.getState() == Player.REALIZED || clip.getState() == Player.UNREALIZED) {
              clip.close();
           }
           Thread.sleep(100);
           } catch(Exception e) {
        	   e.printStackTrace();
           }
       }
       vControl = null;
       control = null;
       clip = null;
       
       Util.maybeGC();
   }
   
   /**
    * Called when a whole star-power run has been hit. It flashes lightning on each of lanes 0 to 3
    * that the last note uses and adds 30 to the meter, capped at 100, so 80 becomes 100.
    */
   private void logStarPower(NoteEvent note) {
      for(int i = 0; i < 4; ++i) {
         if(note.isNoteKeyTypeActive(i)) {
            playLightning(i);
         }
      }

      localScore.starPowerComplete++;
      localScore.starPowerPercent = Util.clamp(localScore.starPowerPercent + 30, 0, 100);
      if (battlePowersInEffect) {
         //first, find an empty spot in the queue
         boolean queueOverflow = true;
         // A slot holding -1 is empty; the first empty slot takes the run's battle power.
         for (int i=0;i<localScore.battlePowerQueue.length;i++) {
            if (-1==localScore.battlePowerQueue[i]) {
               localScore.battlePowerQueue[i] = note.getBattlePowerType();
               queueOverflow = false;
               break;
            }
         }
         if (queueOverflow) {
            //queue is full: drop the oldest and append the new one
            // When the queue is full, every entry shifts one step toward the front, dropping slot
            // 0, and the new power goes last. For example, [a, b, c] plus d becomes [b, c, d].
            for (int i=0;i<localScore.battlePowerQueue.length-1;i++) {
               localScore.battlePowerQueue[i] = localScore.battlePowerQueue[i+1];
            }
            if (localScore.battlePowerQueue.length > 0) {
               int pos = localScore.battlePowerQueue.length-1;
               localScore.battlePowerQueue[pos] = note.getBattlePowerType();
      }
         }
         setBattlePowerGainedMsg(TIME_TO_DISPLAY_BATTLE_POWER_WARNING);
      } else {
         // Without battle powers, the message appears only once the meter is above the 50 percent
         // needed to trigger star power.
         if(localScore.starPowerPercent > 50) {
            setMsgText(RealioCanvas.getText(98));
         }
      }
   }

   /**
    * Maps the rock meter percent to needle frames 0 to 6; for example 60 gives 4 and 10 gives 1.
    * Frame 0, for 0 or below, makes update end the song as a failure.
    */
   private static int calcRockMeterFrame(int meterPercent) {
      if(meterPercent > 85 ) return 6;
      if(meterPercent > 70) return 5;
      if(meterPercent > 55) return 4;
      if(meterPercent > 30) return 3;
      if(meterPercent > 15) return 2;
      if(meterPercent > 0) return 1;
      return 0;
   }
   
   /**
    * Song time until which the light show runs; a second light show extends it instead of
    * restarting it.
    */
   private long bp_lightShowTimeout = 0;
   
   /**
    * Song time until which paintNoteEvent shows notes only in the lower half of the fretboard.
    */
   private long bp_invisibleNotesTimeout = 0;
   
   /**
    * Remaining presses each lane must absorb before it works again; while above zero, presses on
    * that lane are swallowed.
    */
   private final int[] bp_deadFretTodoPerString;
   
   /**
    * Queue of pending reset codes, each an int[] of key codes; only the head is typed, and
    * bp_resetCodeProgress is the index reached in it.
    */
   private final Vector bp_resetCodeActivations = new Vector();
   private int bp_resetCodeProgress = 0;

   private int battlePowerType = -1;
   private boolean battlePowerUsedAgainstMeHasTimeout = false;
   private boolean battlePowerInUseAgainstMe = false;
   private long battlePowerUsedAgainstMeTimeout = -1;
   private final int TIME_TO_DISPLAY_BATTLE_POWER_WARNING = 5000;
   boolean isGameOver = false;
   
   /**
    * Applies a battle power thrown at this player. Types 0 and 4 add 7000 ms to a timeout that
    * starts no earlier than now: a timeout of 12000 at time 10000 becomes 19000, while an expired
    * one becomes 17000. Types without a case only record battlePowerType.
    */
   private void activateBattlePowerEffects(int bpType, int curSongTime) {
      battlePowerType = bpType;
      battlePowerUsedAgainstMeHasTimeout = false;       
	  switch(battlePowerType) {
		  case 0: // invisible notes
			  if (bp_invisibleNotesTimeout < curSongTime) {
				  bp_invisibleNotesTimeout = curSongTime;
			  }
			  bp_invisibleNotesTimeout += 7000;
              battlePowerUsedAgainstMeTimeout = curSongTime + 7000;
              battlePowerUsedAgainstMeHasTimeout = true;
			  break;
			  
		  case 2: { // dead fret
	            // Picks a lane with Util.rnd(effectiveNumStrings-1) and requires ten more presses
	            // on it before it works again; presses already owed add up.
	            int effectiveNumStrings = bp_deadFretTodoPerString.length;
	            int idx = Util.rnd(effectiveNumStrings-1);
	            bp_deadFretTodoPerString[idx] += 10;
	            bpTextInstruction = textFont.getFromString(RealioCanvas.getText(146));
	            bpCurrentBrokenButton = hitBox.getHitImage(idx);
	            battlePowerInUseAgainstMe = true;
	            break;
			  }
			  
		  case 3: { // reset code
	            // Queues a three-key code drawn from BattlePowers.RESET_CODE_ALPHABET;
	            // updateKeyAndTimeCorrelations blocks hits until each queued code has been typed.
	            int[] code = new int[3];
	            for (int i=0;i<code.length;i++) {
	               int rnd = Util.rnd(BattlePowers.RESET_CODE_ALPHABET.length - 1);
	               code[i] = BattlePowers.RESET_CODE_ALPHABET[rnd];
	            }
	            bp_resetCodeActivations.addElement(code);	            
	            battlePowerInUseAgainstMe = true;
	            break;
			  }
			  
		  case 4: // light show
			  if (bp_lightShowTimeout < curSongTime) {
				  bp_lightShowTimeout = curSongTime;
			  }
			  bp_lightShowTimeout += 7000;
              battlePowerUsedAgainstMeTimeout = curSongTime + 7000;
              battlePowerUsedAgainstMeHasTimeout = true;
			  break;
			  
		   default: {
			   //nothing
			   break;
   	   		}
	  }
       
   }
   
   /**
    * Runs one game step.
    * @param km
    * @return the chain of actions to perform, or null
    */
   public Action update(KeyMaster km) {
      // Any of these early returns skips the whole step, including reading the clock and the key
      // queue.
      if (isGameOver) {
    	  return null;
      }
      if(myCanvas.gsGameIsPaused) {
          return null;
      }
      if(localScore.notesNeeded == 0)
        return null;
      
	  Util.tick();
	  // Fifteen seconds of wall-clock time after the first load or playback error, the level ends
	  // through the normal level-over path.
	  if (null!=errorMessage) {
		  long time = System.currentTimeMillis() - errorMessageTime;
		  if (time > 15000) {
			  levelOver = true;
		  }         
	  }
      // Key events queued before the song clock has started are discarded, so none can be judged
      // against a non-positive time.
      final int curSongTime = tl.getSongTime();
      if(curSongTime <= 0) {
	    km.purgeQueue(); // decided to exclude ticks not happening under the clock to keep the game fair.
      }
      
      // A maxSongTime of zero disables this end test.
      if(curSongTime >= maxSongTime && maxSongTime > 0) {
         levelOver = true;
         lastSongMillis = maxSongTime;
         finishedSuccessfully = true;
      }
      
      // Records the final multiplier and meter statistics, then returns the score-screen action:
      // 72 in multiplayer, 17 otherwise. isGameOver makes every later call return null at once, so
      // this action is produced only once.
      if(levelOver) {
         localScore.trackScoreMultiplierStats(curSongTime);
         localScore.trackRockMeterPercentStats(curSongTime);
          if(myCanvas.gsGameIsPaused)
            return null;
          // scorescreen
         if(isMultiplayer()) {
           isGameOver = true;
           return new Action(72);
         }
        
          isGameOver = true;
          return new Action(17);
      }
      
      // The static light-show flag is refreshed here each step and read by paint on the same
      // frame.
      lightShowInEffect = curSongTime < bp_lightShowTimeout;
      if (lightShowInEffect) {
    	  updateLightShow(curSongTime);
      } else {
    	  bLightShowNotesInvisible = false;
      }
      
      Action action = null;
      // Each queued key is judged at the song time recorded when it was queued, not at the current
      // time. The result of each event goes in front of the chain through next, so the returned
      // head is the newest action.
      while(km.hasNextKeyInQueue()) {
    	  final int keyCode = km.getNextKeyInQueue();
    	  final boolean pressed = km.getNextKeyDownInQueue();
    	  final int effectiveSongTime = km.getNextKeySongTimeInQueue();
    	  
		  // With cheats on, key code 35 ends the song at once as a success with a score of 200000.
		  if(RealioCanvas.cheatOn && keyCode == 35) {
		      levelOver = true;
		      finishedSuccessfully = true;
		      localScore.score = 200000;
			  return new Action(17);
		  }
		  final Action act = updateKeyAndTimeCorrelations(keyCode, pressed, effectiveSongTime, km);
		  // Action 68 (leave the song) returns at once; the key queue has already been purged.
		  if (null == act) {
			  // do nothing
		  } else
		  if (68 == act.opcode) {
			  isGameOver = true;
			  return action;
		  } else {
			  // Links this event's action ahead of those already collected.
			  act.next = action;
			  action = act;
		  }
    	  km.popQueue();
      }
      // now that the whole queue has been exhausted, run one tick without a key
      final Action act = updateKeyAndTimeCorrelations(-1, false, curSongTime, km);
	  if (null == act) {
		  // do nothing
	  } else
	  if (68 == act.opcode) {
		  isGameOver = true;
		  return action;
	  } else {
		  act.next = action;
		  action = act;
	  }
	  
      // When the needle sprite is missing, Score draws a primitive needle from the frame number
      // instead.
      int rockMeterFrame = calcRockMeterFrame(localScore.getRockMeterPercent());      
      if (null != localScore.sprNeedle) {
    	  localScore.sprNeedle.setFrame(rockMeterFrame);
      } else if (imgPlayerMeter != null) {
    	  localScore.setNeedlePos(rockMeterFrame);
      }
      
      if (null != enemyScore && null != enemyScore.sprNeedle) {
    	  final int rmf = calcRockMeterFrame(enemyScore.getRockMeterPercent());
          enemyScore.sprNeedle.setFrame(rmf);
      }

      // A bottomed meter zeroes the score and ends the song as a failure; the next update call
      // returns the score-screen action.
      if(rockMeterFrame == 0) {//rock meter bottomed out... 
           msgFlag = false;
           localScore.score = 0;      
           levelOver = true;
           finishedSuccessfully = false;
           lastSongMillis = curSongTime;
      } else {
     // Frame 1 posts the low-meter warning and frames 5 and 6 post the high-meter praise; either
     // sets the latch, which lasts 50000 units of tl.tickCount.
     if(!msgFlag)
     {
       if(rockMeterFrame == 1) {
             setMsgText(RealioCanvas.getText(105));
             msgFlag = true;
           } else    
           if(rockMeterFrame > 4) {
             setMsgText(RealioCanvas.getText(106));
             msgFlag = true;
           }

           if(msgFlag) msgFlagTick = tl.tickCount + 50000;
 
     } else if(tl.tickCount > msgFlagTick) {
           msgFlag = false;
     }
      }
      
      
      // Once the music has been started, builds with this option pause the whole canvas when
      // checkPlayerState finds the Player not running while notes remain.
      if (started) {
    	  if (OptionsViscount.JAD_DPS_CHECK_SMS_PAUSE_STATE) {
    		  if (!checkPlayerState())
    		  {
    			  RealioCanvas.getInstance().pause();
    		  }
    	  }
      }
      
      return action;
   }

   
   
   static long debugLastTime = 0;
   @SuppressWarnings("unused")
static int debuglastBP;
   
   /**
    * Handles one key event or a keyless tick. Returns Action 68 to leave the song in single
    * player, otherwise null.
    */
   private Action updateKeyAndTimeCorrelations(int keyCode, boolean pressed, int effectiveSongTime, KeyMaster km) {
	   // updateFret treats lane -1 as a keyless tick, and the dead-fret check below skips it.
	   final int noteKeyType = km.keyCode2noteKeyType(gameplayMode,keyCode);
       // In single player, Back or the left soft key leaves the song: the queue is purged and hits
       // are disabled before Action 68 is returned.
       if (!isMultiplayer() && pressed) {
    	   if (km.KEY_BACK == keyCode || km.KEY_LSOFT == keyCode) {
    		   System.out.println("pause");
        	   km.purgeQueue();
        	   disableHits();       	   
        	   return new Action(68);
           } 
       }
	   
	   // a pending reset code must be typed before hits work again
	   if (bp_resetCodeActivations.size() > 0) {

		   // Hit effects stay off, and no note is judged or retired, while a code is pending. The
		   // first updateFret after the last code clears retires every note whose window has
		   // passed, counting each unhit one as missed.
		   disableHits();
		   
		   // Only presses advance the code; a wrong key restarts the head code from its first key.
		   // For code {a, b, c}, pressing a, b, x leaves the progress at 0.
		   if (pressed) {
			   final int[] code = (int[])bp_resetCodeActivations.elementAt(0);
			   if (bp_resetCodeProgress >= 0 && bp_resetCodeProgress < code.length) {
				   final int expectedKey = code[bp_resetCodeProgress];
				   if (expectedKey == keyCode) {
					   bp_resetCodeProgress++;
					   if (bp_resetCodeProgress >= code.length) {           			   
						   bp_resetCodeActivations.removeElementAt(0);
						   bp_resetCodeProgress = 0;
						   // lift the restriction
						   if (null != hitBox)
							   hitBox.toggleHits(true);
					   }
				   } else {
					   // reset to start of sequence
					   bp_resetCodeProgress = 0;
				   }
			   } else {
				   // A progress value outside the head code drops that code instead of judging the
				   // key.
				   bp_resetCodeActivations.removeElementAt(0);
				   bp_resetCodeProgress = 0;
			   }
		   }
	   } else {
		   // a dead fret swallows presses until its count runs out
		   if (-1 != noteKeyType && bp_deadFretTodoPerString[noteKeyType]>0) {
			   if (pressed) { // count presses of broken buttons
				   bp_deadFretTodoPerString[noteKeyType]--;
			   }    		   
			   if (bp_deadFretTodoPerString[noteKeyType]==0 && null != hitBox) {
				   hitBox.toggleHits(true);
			   }
			   return null;
		   }
		   
		   // While paused, for example before "started" or after deviceUnavailable, keys update
		   // nothing on the fretboard.
		   if(!paused) {
			   updateFret(noteKeyType, pressed, effectiveSongTime);
		   }
	   }
	   // this stuff still happens when the notes are paused, in case you want to fix your starpower.
	   Action action = null;
	   // The star-power trigger is read on every call, including the keyless tick, and while notes
	   // are paused.
	   if (km.starClick() || km.fireClick()) {    
		   if(!starPowerUnleashed) {
			   // More than 50 percent is needed to unleash; the multiplier doubles and paint then
			   // drains the meter, at one percent per STAR_POWER_TIME.
			   if(localScore.starPowerPercent > 50) {
				   for(int i_ = 0; i_ < 3; ++i_) {
					   playLightning(i_);
				   }
				   starPowerUnleashed = true;
				   localScore.numStarPowerTriggered++;
				   localScore.setStarPowerMultiplier(2,effectiveSongTime);
				   localScore.fixSprMultiFrames();
				   setMsgText(RealioCanvas.getText(100));
			   } else {      
				   if(localScore.starPowerPercent > 0) {
					   setMsgText(RealioCanvas.getText(99));
				   }
			   }
		   }
	   }
	   return action;
   }
   
   /**
    * Static, so it is shared by every Scene; update sets it from bp_lightShowTimeout and paint
    * passes it on to paintNoteEvent.
    */
   private static boolean lightShowInEffect = false;
   private boolean bLightShowNotesInvisible;
   
   /**
    * Colour offset added to each lane's colour index while the light show runs.
    */
   public static int lightShowStep = 0;
   private long lastLightShowUpdate;
   private final static long LIGHT_SHOW_UPDATE_INTERVAL = 333;
   
   int originalGameStartStrLen = 0;
   int gameStartWaitCount = 0;
   int gameStartCurrentNumElipses = 0;
   StringBuffer gameStartMsgBuf = null;
   
   /**
    * Steps every 333 ms of song time through a cycle of four: offsets 1 and 2, then a blank step
    * where the notes are hidden and the offset wraps to 0, then a visible step at 0. This hides
    * notes for about one interval in four.
    */
   private void updateLightShow(int curSongTime ) {
	   if (curSongTime - lastLightShowUpdate >= LIGHT_SHOW_UPDATE_INTERVAL) {
		   if (!bLightShowNotesInvisible) {
			   lightShowStep++;
			   if (lightShowStep==3) {
				   bLightShowNotesInvisible = true;
			   }
			   lightShowStep %= 3;
		   } else {			
			   bLightShowNotesInvisible = false;
		   }
		   lastLightShowUpdate = curSongTime;
	   }
   }
   
   
   private boolean flicker() {
	   return true;
   }
   
   
   private final boolean debugInterpolator = false;
   /**
    * Draw order matters. The fretboard background comes first and the venue images over it, so the
    * bottom venue strips cover the fretboard's sides. The player, notes with hit effects, HUD and
    * pre-game text follow, then either the level-over box or the game messages, and the error box
    * last.
    */
   public void paint(GraphicsHelper gh) {
	   final int curSongTime = tl.getSongTime();

		textFont.setCurrentColor(5);
		gh.setFont(textFont);
      if(localScore.notesNeeded == 0) {
    	  return; // redundant
      }
      if(flicker()) {
          gh.clearClip();
          paintBackground(gh);
      }	

      if(flicker()) {
          gh.clearClip();

         if(imgVenue_length > 0)       {
                   
            // With two or more complete views, the venue switches view every Util.rnd(4000,6000)
            // ticks, wrapping through imgVenue_length.
            if (imgVenue_length > 1 && tl.tickCount > imgVenueTick)
            {
               imgVenueTick = tl.tickCount + Util.rnd(4000,6000);
                 imgVenueIndex = (imgVenueIndex + 1) % imgVenue_length;
            }


          // The top image starts at bgY and the two bottom strips start at the seam, the left one
          // at bgX and the right one flush with the right edge of the top image.
          gh.drawImage(imgVenueT[imgVenueIndex], bgX, bgY);
          gh.drawImage(imgVenueBL[imgVenueIndex], bgX, bgY+bgMidH);
            gh.drawImage(imgVenueBR[imgVenueIndex], bgX + bgW - imgVenueBR[this.imgVenueIndex].getWidth(), bgY+bgMidH);
         }
      }
      paintedVenue=true;

      if(flicker()) {
          gh.clearClip();
          paintPlayerOnStage(gh);
      }

      if(flicker()) {
          gh.clearClip();
          // Notes are hidden outright only in the light-show blank step; the invisible-notes power
          // instead limits them to the lower half in paintNoteEvent.
          paintForeground(gh, curSongTime, starPowerUnleashed, curSongTime < bp_invisibleNotesTimeout, lightShowInEffect);
      }
      if(flicker()) {
      }

         // Star-power drain runs here, so it advances only on painted frames. It ends once the
         // percent goes below zero, which puts the multiplier back to 1 and refreshes the
         // multiplier sprite.
         if(flicker() && starPowerUnleashed && curSongTime > starPowerTick) {
              starPowerTick = curSongTime + STAR_POWER_TIME;
              localScore.starPowerPercent--;
              if(localScore.starPowerPercent < 0) {
                   localScore.starPowerPercent = 0;
                   starPowerUnleashed = false;
                   localScore.setStarPowerMultiplier(1,curSongTime);
                   localScore.fixSprMultiFrames();                
              }               
         }
         
         if(flicker()) {
             gh.clearClip();
             paintScore(gh, localScore, false);
         }

      if(flicker()) {          
         gh.clearClip();
         paintPreGameSongInfo(gh);
      }

      // Once the level is over, the closing box replaces the game messages and the error box.
      if(levelOver) {
         buildAndDisplayDynamicMessageBoxText(gh, RealioCanvas.getText(90), COLOR_ORANGE, COLOR_GRAY, false);
         return;
      }      
      
      if (flicker()) {
    	  drawGameMessages(gh,localScore);
      }
           
      // The error box keeps drawing on every frame until the level-over box takes its place.
      if(null != errorMessage) {
    	  buildAndDisplayDynamicMessageBoxText(gh, errorMessage, COLOR_RED, COLOR_WHITE, true);
      }
   }
   
   /**
    * The first call with startTick 0 schedules the start at now + 4000 ticks. For startTick 100 +
    * 4000 = 4100, ticks up to 2100 show the venue title, ticks 2101 to 4100 show the song title,
    * and after that single player starts the music.
    */
   private void paintPreGameSongInfo(GraphicsHelper gh) {
	   if (!started) {
		   // In multiplayer, started is never set here, so this block keeps running and the titles
		   // are shown without starting the music.
		   if (tl.tickCount > startTick) {
			   if (startTick == 0) {
				   startTick = tl.tickCount + SONG_TITLE_DISPLAY_TIME + VENUE_TITLE_DISPLAY_TIME;
			   } else {
				   if (!isMultiplayer()) {
					   startMIDI();
					   started = true;
				   }
			   }
		   } else if(tl.tickCount > startTick - SONG_TITLE_DISPLAY_TIME) {
			   // The song title shows in the dynamic box during the last SONG_TITLE_DISPLAY_TIME
			   // ticks before the start.
			   buildAndDisplayDynamicMessageBoxText(gh, songInfo.getFamousTitle(venueID, songInVenueID), COLOR_ORANGE, COLOR_GRAY, false);
		   } else {
			   if(isMultiplayer()) return;
			   
			   final String venueText = RealioCanvas.getText(17) + ":\n" + songInfo.getVenueTitle(currentNonBonusVenue);
			   final byte[] byteMsg = gh.getFromString(venueText); // my format has '\n' in it
			   final int textWidth = gh.getFont().getMaxWidth(byteMsg);
			   // The popup image leaves 8 pixels of margin on each side; text wider than the rest
			   // falls back to the dynamic box.
			   final int spaceWidth = null != imgTextBackground ? imgTextBackground.getWidth() - 16 : 0; 
			   final boolean tooWide = textWidth > spaceWidth;
			   final int top = 40;
			   
			   if(imgTextBackground != null && !tooWide) {
				   gh.drawImage(imgTextBackground, top);
				   gh.getFont().doLinebreaks(byteMsg, spaceWidth);
				   gh.drawText(byteMsg, top+gh.getFontHeight());		       
				   
			   } else {
			       buildAndDisplayDynamicMessageBoxText(gh, venueText, COLOR_ORANGE, COLOR_GRAY, false);
			   }
		   }
      }
   }

   static private int COLOR_ORANGE = 0xe06919;
    static private int COLOR_RED = 0xFF0000;
    static private int COLOR_WHITE = 0x0fffff;
    static private int COLOR_GRAY = 0xafafaf;
    private int overCount = 0;
   /**
    * Draws a centred box sized to the wrapped message. The width is the text width capped at
    * screen width minus 40: a 300-pixel message on a 240-pixel screen wraps at 200 and gets a
    * 240-wide box at x 0. The bat logo is centred on the box's top edge and jitters by
    * Util.rnd(-2,2) when vibrate is set.
    */
   private void buildAndDisplayDynamicMessageBoxText(GraphicsHelper gh, String msgString, int backColor, int outlineColor, boolean vibrate) {
      int lineSpacing = textFont.getLineSpacing();
      byte[] msgByteArray = textFont.getFromString(msgString);
    final int boxWidthPadding = 40;
      int width = textFont.getMaxWidth(msgByteArray);
      
      if (width >= gh.WIDTH - boxWidthPadding)
         width = gh.WIDTH - boxWidthPadding;
      
      final int boxTop;
      if (isMultiplayer())
    	  boxTop = 10;
      else
    	  boxTop = 40;      
   // doLinebreaks changes the font's wrapping, which is why the line spacing read above is put
   // back at the end.
   int numLines = textFont.doLinebreaks(msgByteArray, width);
      int height = numLines*textFont.getHeight();

      // The box gets 20 pixels of padding each side and 12 above and below the text lines; six
      // nested outline rectangles then grow a 6-pixel border outward from it.
      final int boxX = gh.WIDTH/2 - width/2 - boxWidthPadding/2;
      final int boxY = boxTop + textFont.getHeight() - 12;
      final int boxWidth = width+boxWidthPadding;
      final int boxHeight = height+24;
      // dialog background
   gh.drawFillRect(backColor, boxX,boxY, boxWidth, boxHeight);
// dialog border
      for (int i=0;i<6;i++)
   gh.drawRect(outlineColor, boxX-i, boxY-i, boxWidth+i*2, boxHeight+i*2);
      // dialog text
   gh.drawText(msgString, boxTop+gh.getFontHeight()+gh.getFontHeight()/2);
      
      // icon
      if (imgBatLogo != null) {
    	  int vibrateX = 0;
    	  int vibrateY = 0;
    	  if (vibrate) {
    		  vibrateX += Util.rnd(-2,2);
    		  vibrateY += Util.rnd(-2,2);
    	  }
          gh.drawImage(imgBatLogo, gh.WIDTH/2 - imgBatLogo.getWidth()/2+vibrateX, boxY-imgBatLogo.getHeight()/2+vibrateY);
      }
   
   gh.getFont().setLineSpacing(lineSpacing);
   }
   
   /**
    * Shows the current message until msgTick, centring the text vertically on the popup image; the
    * image sits 40 pixels down, or 10 in multiplayer.
    */
   private void drawGameMessages(GraphicsHelper gh, Score score) {
    gh.clearClip();     
    //Similar to starPowerTick & others, this is an expiration timer
    if(msgTick > tl.tickCount) {   
       if (imgTextBackground != null) {
          int backgroundTopYPos = 40;
          if (isMultiplayer()) {
        	  backgroundTopYPos = 10;
          }
          gh.drawImage(imgTextBackground, backgroundTopYPos);     
          
          backgroundTopYPos += imgTextBackground.getHeight()/2;
      	  gh.drawText(msg, backgroundTopYPos-gh.getFontHeight()/2);
       } else {
           buildAndDisplayDynamicMessageBoxText(gh, new String(msg), COLOR_ORANGE, COLOR_GRAY, false);
       }       
    }
   }

   static int buttonPaintStep = 0;
   Object bpCurrentBrokenButton = null;
   
   public void paintButtonPressAnimation(GraphicsHelper gh, int hitx, int hity) { }

   
   private int nextBattlePowerType = -1;
   private int battlePowerGainedFlicker = 0;
   
   /**
    * While notes play, every Util.rnd(2500,5000) ticks the player moves to the next animation row.
    * Outside drum mode, with Util.rnd(100) above 80, it also jumps PLAYER_MOVE_RANGE pixels to one
    * side and then slides one pixel per frame back toward the centre.
    */
   private void paintPlayerOnStage(GraphicsHelper gh) {
      
      if(sprPlayer != null) {
     if(!paused && notesStarted) {
        if(tl.tickCount > sprPlayerTick) {
           sprPlayerTick = tl.tickCount + Util.rnd(2500,5000);
           sprPlayer.anim = Util.croll(sprPlayer.anim + 1, 0, maxPlayerAnim);
             if(!sprPlayerMove && gameplayMode != 1 && Util.rnd(100) > 80) {
                sprPlayerMove = true;
                if(Util.rnd(100) > 50) {
                   sprPlayer.x = gh.CX - PLAYER_MOVE_RANGE;
                } else {
                   sprPlayer.x = gh.CX + PLAYER_MOVE_RANGE;
                }
             }
        }
       
        if(sprPlayerMove) {
           if(sprPlayer.x < gh.CX)
            sprPlayer.x = Util.croll(sprPlayer.x + 1, gh.CX  - PLAYER_MOVE_RANGE, gh.CX);
           else
            sprPlayer.x = Util.croll(sprPlayer.x - 1, gh.CX, gh.CX + PLAYER_MOVE_RANGE);
           // Sliding ends at the centre, or at CX + PLAYER_MOVE_RANGE as the code checks it.
           if(sprPlayer.x == gh.CX || sprPlayer.x == gh.CX + PLAYER_MOVE_RANGE)
            sprPlayerMove = false;
        }
       
        sprPlayer.paint(gh);
     }else {
        // Before notes start or while paused, the sprite holds its current frame.
        sprPlayer.paintCurrentFrame(gh);
     }
      }
   }
   
   private void setMsgText(String text) {
   setMsgText(text,SONG_TITLE_DISPLAY_TIME);
   }
   
   /**
    * Messages use tl.tickCount, so time means ticks here, not song milliseconds.
    */
   private void setMsgText(String text, int time) {
	   msg = textFont.getFromString(text);
	   msgTick = tl.tickCount + time;
   }

	private void setBattlePowerGainedMsg(int time) {
	}
   
   private void setDebugMsgText(String text) {
    msg = textFont.getFromString(text);
        msgTick = tl.tickCount + SONG_TITLE_DISPLAY_TIME;
   }
   
   /**
    * Entry point for a battle power received from outside, stamped with the current song time.
    */
   public void addBattlePowerEffect(int bpType) {
	   activateBattlePowerEffects(bpType, tl.getSongTime());
   }
   
   
   private void paintScore(GraphicsHelper gh, Score score, boolean opponentScore) {
      if (imgAmp != null) {
         gh.clearClip();
         gh.drawImage(imgAmp, score.xAmp, score.yAmp);
         int x;
         int y;
         // set amp bulb glow history
         {
            // One bulb for every two hits of the streak's last digit: a streak of 7 lights bulbs
            // at steps 0, 2, 4 and 6, which is four. When the base multiplier (score multiplier
            // over star-power multiplier) is 4, the digit is forced to 9, lighting five bulbs.
            int hsm10 = score.getHitStreak()%10;
            // special case
            if (score.getScoreMultiplier()/score.getStarPowerMultiplier() == 4) {
               hsm10 = 9;
            }
	         y = score.yAmpBulb;
	         x = score.xAmpBulb;
            // todo: support very high score multipliers
            if (imgAmpBulb != null) {
               for(int i = 0; i < hsm10; i+=2) {
                  gh.drawImage(imgAmpBulb, x, y);
                  // Bulbs are spaced by hAmpBulb pixels.
                  x += score.hAmpBulb;
               }
            }
         }
      }
      
         final Image imgMeter = opponentScore ? imgEnemyMeter : imgPlayerMeter;
         if (null != imgMeter) {
        	 gh.drawImage(imgMeter, score.xMeter, score.yMeter);
             // The star-power meter is drawn only in single player and only together with a meter
             // image.
             if (!isMultiplayer()) {
                paintStarPowerMeter(gh,score);
             }
         }
         if (null != score.sprMulti) {		 
        	 score.sprMulti.paintCurrentFrame(gh);    	 
         }         
         if (null != score.sprNeedle) {
        	 score.sprNeedle.paintCurrentFrame(gh);
         } else {
        	 score.drawPrimativesNeedle(gh);        	 
         }
         if (imgScore != null) {
        	 String s = score.toString();
        	 final int len = s.length();
        	 // Digits are drawn right-aligned so the last ends at xScore, inside a clip one glyph
        	 // tall. Each character is taken as a digit d and the strip is drawn d *
        	 // scoreClipHeight pixels higher, so with height 9 a '3' is drawn 27 pixels up.
        	 int x = score.xScore - len*scoreCharacterSpacing;
		     gh.setClip(x,
		    		 	score.yScore,
		    		 	score.xScore - x,
		    		 	scoreClipHeight);
        	 for(int i=0;i<len;i++) {
        		 char c = s.charAt(i);
        		 final int sy = (c-'0')*scoreClipHeight;
        		 gh.drawImage(imgScore, x, score.yScore - sy);
        		 x += scoreCharacterSpacing;
        	 }
         }
      return;
   }
   
   /**
    * The meter image holds the border in its top half and the fill in its bottom half. The fill is
    * drawn first, to a width that follows starPowerPercent and is capped at the image width, and
    * the border goes over it.
    */
   private void paintStarPowerMeter(GraphicsHelper gh, Score score) {
      if (score.starPowerPercent > 0 && null != imgSPMeter) {
         int spWidth = Util.PERCENT(score.starPowerPercent, 100,imgSPMeter.getWidth());
         if (spWidth > imgSPMeter.getWidth()) 
            spWidth = imgSPMeter.getWidth();
         if (spWidth > 0) {
        	 gh.blt(imgSPMeter, score.xSPMeter, score.ySPMeter, spWidth, imgSPMeter.getHeight()/2, 0, imgSPMeter.getHeight()/2); 	                       
         }
         // draw border of meter        
 	    gh.blt(imgSPMeter, score.xSPMeter, score.ySPMeter, imgSPMeter.getWidth(),imgSPMeter.getHeight()/2, 0, 0);
      }
   }
   
   
   private void drawBattlePowerThrown(GraphicsHelper gh, Score score, int curSongTime) {
   }

   /**
    * Static and reset by each constructor, so every Scene uses the last "Note-Time" value read.
    */
   private static int FRETBOARD_LOOKAHEAD_MS    = 1200; // how far in advance notes start due to chart
   private static final int FRETBOARD_LOOKBEHIND_MS = 200    ; // how far past "now" the fretboard extends
   
   /**
    * Each note can be hit from 200 ms early to 200 ms late; loadNotes splits overlapping windows
    * between neighbours.
    */
   private static final int HIT_SENSITIVITY_EARLY_MS = 200;
   private static final int HIT_SENSITIVITY_LATE_MS  = 200;
   /**
    * Losing a hold with no more than this many milliseconds left does not mute the foreground.
    */
   private static final byte NOTE_HOLD_PADDING_MS = 50;
   
   /**
    * True once playback has started or been unmuted; playGuitar acts only while it is still false.
    */
   private boolean playing = false;
   private Player clip = null;  
   private MIDIControl control = null;
   private VolumeControl vControl = null;
   
   /**
    * Milliseconds per screen pixel on the fretboard, fixed at construction; transform, tile
    * scrolling and beat lines all divide by it.
    */
   private final int rate;
   private final int top;
   /**
    * Screen y of the current song time, the now line; notes cross it at their chart time.
    */
   private final int bottom;
   private final int screenBottom;
   private final int height;
   private final int oneThird;
   private final int twoThird;
   private final int CY1;
   private final int CY2;
   private final int[][] lines;
   private final int[][] drumLines;
   /**
    * tileMod is the song time, rate * tileHeight, over which the background tile scrolls one full
    * tile height.
    */
   private Image tile = null;
   private int tileMod = 0;
   private int tileHeight = 0;
   private BCollisionBox hitBox = new BCollisionBox();
   
   /**
    * Notes are kept in chart order. Retiring from notesDead, getHotNote and the painting loop all
    * scan forward and expect times to increase.
    */
   private NoteEvent[] notes = null;
   
   /**
    * The hit note whose hold is being paid. It can remain active after its own hit window has
    * retired it, which is why paintForeground draws it separately.
    */
   private NoteEvent activeSustainedNote = null;
   /**
    * Song time up to which the active hold has been paid; updateFret advances it in 20 ms steps.
    */
   private int activeSustainedNoteStartSongTime = 0;
   
   /**
    * Start times of the tempo segments and the beat spacing in milliseconds for each;
    * paintBackground draws a beat line at every spacing from a segment's start.
    */
   private int[] tempoTimes = null;
   private int[] tempoTempos = null;
   /**
    * First tempo segment that still has a visible beat line; paintBackground moves it forward so
    * earlier segments are not scanned again.
    */
   private int tempoIndex = 0;
   /**
    * Song time at which update ends the song; zero disables the check.
    */
   private int maxSongTime = 0;
   
        
   /**
    * Blocks judging and freezes the scrolling background.
    */
   private boolean paused = true;

   /**
    * Notes before this index are retired; every scan of notes starts here.
    */
   private int notesDead = 0;    
   /**
    * Set once the first unretired note comes within the lookahead; it lets the player sprite
    * animate.
    */
   private boolean notesStarted = false;
	   
	public Player getPlayer() {
		return clip;
	}
   
   /**
    * Static, so all Scenes share one set, indexed by lane colour 0 to 3.
    */
   private static Image[] imgNoteLG = null;
   
   /**
    * Chunk type codes for loadNotes. Types without a case there are skipped by their declared
    * size.
    */
   private static final int CHUNK_TYPE_FINISHED = 0;
   private static final int CHUNK_TYPE_NUM_NOTES = 1;
   private static final int CHUNK_TYPE_NOTE = 2;
   private static final int CHUNK_TYPE_NUM_TEMPOS = 3;
   private static final int CHUNK_TYPE_TEMPO = 4;
   private static final int CHUNK_TYPE_NUM_STAR_POWERS_retired = 5;
   private static final int CHUNK_TYPE_STAR_POWER_retired = 6;
   private static final int CHUNK_TYPE_NUM_SAMPLES = 7;
   private static final int CHUNK_TYPE_SAMPLE = 8;
   private static final int CHUNK_TYPE_NUM_STAR_OR_BATTLE_POWERS = 9;
   private static final int CHUNK_TYPE_STAR_OR_BATTLE_POWER = 10;
   
   
   private long lastLog = System.currentTimeMillis();
   private int numPaint = 0;
   int drumLineCount = 0;

   /**
    * Six colours for the six stacked rows of a kick note, from top to bottom; the second set is
    * used while star power is unleashed.
    */
   int[] drumNoteLineColorsNormal = new int[] {0xC735DE, 
   											   0xFFFFFF, 
   											   0xD585DE, 
   											   0x7F0099, 
											   0xC735DE, 
   											   0xC735DE};
   
   int[] drumNoteLineColorsStarPower = new int[] {0x1B9FDD, 
		   									      0xFFFFFF, 
												      0x6CC1E9, 
												      0x105B77, 
												      0x1B9FDD, 
												      0x1B9FDD};
   
   /**
    * Messages from all failures build up here, separated by a blank line; errorMessageTime is the
    * wall-clock time of the first, from which update's 15-second timeout runs.
    */
   private String errorMessage = null;
   private long errorMessageTime = -1;
   private static final boolean debugMUTE = true;
    
   /**
    * On a missing image, tileMod stays 0 and paintBackground fills the fretboard with a solid
    * rectangle instead.
    */
   private boolean setTile(String tileImage)
   {
      tileMod = 0;
      tile = OptionsViscount.createImage(tileImage);
      if(tile != null)
      {
         tileHeight = tile.getHeight();
         // For example, rate 7 and a 32-pixel tile give a 224 ms scroll period.
         tileMod = rate * tileHeight;
         return true;
      }
      else
      {
         return false;
      }
   }
    
   private void setHits(String[] imageFileNames, int c, int r)
   {
      if(imageFileNames == null)
         return;
      // c and r give the columns and rows of each hit image's frame grid; the hits are placed on
      // the string lines at the now line.
      hitBox.addHit(imageFileNames, lines, bottom, c, r);
   }
   
   private void setDrumHits(String[] imageFileNames, int c, int r)
   {
      if(imageFileNames == null)
         return;
      hitBox.addDrumHits(imageFileNames, drumLines, bottom, c, r);
   }
    
   private void setLightning(String imageFileName, int c, int r)
   {
      BImage img = buildEffect("LIGHTNING", imageFileName, c, r, 2);
      hitBox.addLightning(img, lines.length);
   }
   private void setFlame(String imageFileName, int c, int r)
   {
      BImage img = buildEffect("FLAME", imageFileName, c, r, 1);
      hitBox.addFlame(img, lines.length);
   }
   private void setDrumFlame(String imageFileName, int c, int r)
   {
      BImage img = buildEffect("DF", imageFileName, c, r, 1);
      hitBox.addDrumFlame(img, drumLines.length);
   }
   
   private void setSpark(String imageFileName, int c, int r)
   {
      BImage img = buildEffect("SPARK", imageFileName, c, r, 1);
      hitBox.addSpark(img, lines.length);
   }
   /**
    * Cuts the sheet into c columns by r rows of equal frames under the given animation name; seven
    * columns on a 140-pixel-wide sheet give 20-pixel frames.
    */
   private static BImage buildEffect(String name, String imageFileName, int c, int r, int repeat)
   {
	      BImage img = new BImage(imageFileName);
	      int w = img.getImageWidth();
	      int h = img.getImageHeight();
	      img.createColumnByRow(name, c, r, 0, 0, w / c, h / r, repeat);
	      return img;
   }
   private void setNoteData()
   {
      // One star sprite per lane colour, each with three frames stacked in one column; the last
      // entry also serves every lane while star power is unleashed.
      NoteEvent.sprStarPower = new Sprite[]{
            new Sprite(BImage.CreateColumnByRow("star_g",1,3)),
            new Sprite(BImage.CreateColumnByRow("star_r",1,3)),
            new Sprite(BImage.CreateColumnByRow("star_y",1,3)),
            new Sprite(BImage.CreateColumnByRow("star_b",1,3))
      };
     
      String[] lgNotes = { "n_g_l","n_r_l","n_y_l", "n_b_l"};
      imgNoteLG = new Image[lgNotes.length];
      for(int i= 0; i<lgNotes.length;++i)
         imgNoteLG[i] = OptionsViscount.createImage(lgNotes[i]);
   }
   
    
   // reads a MIDI-style variable-length quantity
   private static int readVarLen(InputStream is) throws IOException {
    // Each byte carries 7 bits, most significant first, and a set high bit means another byte
    // follows. Bytes 0x81 0x00 give (1 << 7) + 0 = 128, and a single 0x40 gives 64.
    int value = is.read();
    if(-1 == value) throw new IOException();
    if(0 != (value & 0x80)) {
      value &= 0x7f;
      int c = 0;
      do {
        c = is.read();
        if(-1 == c) throw new IOException();
        value = (value << 7) + (c & 0x7f);
      } while(0 != (c & 0x80));
    }
    // End of stream or a value beyond 28 bits fails as IOException, which the constructor treats
    // as a failed chart.
    if(value < 0 || value > 0x0FFFFFFF) throw new IOException();
    return value;
  }
 
  private int loadNotes(DataInputStream din) throws IOException {
	  if (null == din)
		  return 0;
    notes = null;
    int firstNoteTime = 0;
    // skip the header
    din.readByte();
    // The header is four bytes, then one unused variable-length value, then the chunk count.
    din.readByte();
    din.readByte();
    din.readByte();
    readVarLen(din);
    int numChunks = readVarLen(din);
    // Each chunk stores the time since the previous chunk; this running total turns it into an
    // absolute song time.
    int runningTime = 0;
    int starPowerBattlePower = -1;
    // Notes before this time are star-power notes; a star-or-battle-power chunk sets it.
    int starPowerActiveUntilTime = -1;
    
    int numTemposSeen = 0;
    int numNotesSeen = 0;
    for(int i = 0; i < numChunks; i++)
    {
      int chunkType = readVarLen(din);
      int deltaTime = readVarLen(din);
      int absolTime = runningTime + deltaTime;
      runningTime = absolTime;
      // The size is used only to skip unknown chunks; a handled chunk must contain exactly the
      // fields its case reads, or later chunks are read out of step.
      int chunkSize = readVarLen(din);
      switch(chunkType) {
        case CHUNK_TYPE_NUM_NOTES: {
          int numNotes = readVarLen(din);
          // The count chunk must come before any note chunk, or storing a note fails and the whole
          // chart counts as failed. The same holds for tempos below.
          notes = new NoteEvent[numNotes];
          break;
        }
        // Four duration fields follow each note; NoteEvent receives them in chart order.
        case CHUNK_TYPE_NOTE: {      	        		
            int noteDuration_a = readVarLen(din), 
            	noteDuration_b = readVarLen(din),
            	noteDuration_c = readVarLen(din),
            	noteDuration_d = readVarLen(din);
            if (numNotesSeen<=0) {
            	firstNoteTime = absolTime;
            }
            // A power chunk at 5000 with a duration of 2000 makes every note at 5000 to 6999 a
            // star-power note carrying that battle power.
            final boolean isStarPower = absolTime < starPowerActiveUntilTime;
            final byte type;
            if (isStarPower) {
               type = 1; // star power
            } else {
               type = 0; // open
            }
            notes[numNotesSeen] = new NoteEvent(numNotesSeen, absolTime, type, 
            		noteDuration_a, 
            		noteDuration_b, 
            		noteDuration_c, 
            		noteDuration_d);
            if (isStarPower) {
            	notes[numNotesSeen].setBattlePowerType(starPowerBattlePower);
            }
            // Raw hit window of plus or minus 200 ms around the note; overlaps are trimmed after
            // all chunks are read.
            notes[numNotesSeen].time_with_slack_start = absolTime - HIT_SENSITIVITY_EARLY_MS;
            notes[numNotesSeen].time_with_slack_end = absolTime + HIT_SENSITIVITY_LATE_MS;
          ++numNotesSeen;
          break;
        }
        case CHUNK_TYPE_STAR_OR_BATTLE_POWER: {
          final int starDuration = readVarLen(din);
          starPowerBattlePower = readVarLen(din);

          starPowerActiveUntilTime = absolTime + starDuration;
          break;
        }            
        case CHUNK_TYPE_NUM_TEMPOS: {
          int numTempos = readVarLen(din);
          tempoTimes = new int[numTempos];
          tempoTempos = new int[numTempos];
          tempoIndex = 0;
          break;
        }
        case CHUNK_TYPE_TEMPO: {
          tempoTimes[numTemposSeen] = absolTime;
          tempoTempos[numTemposSeen] = readVarLen(din);
          ++numTemposSeen;
          break;
        }
        default: {
          for(int j = 0; j < chunkSize; j++) din.read();
          break;
        }
      }
      
      // Overwritten on each chunk, so the song ends one more delta after the last chunk; a last
      // chunk at 60000 with delta 500 gives 60500.
      maxSongTime = absolTime + deltaTime;
    }   

    // split overlapping hit windows halfway between neighbouring notes
    for(int i = 0; i < notes.length - 1; ++i) {
       NoteEvent note = notes[i];
       NoteEvent next = notes[i+1];
       // When windows overlap, both are cut at their midpoint. A note at 1000 ends its window at
       // 1200 and a note at 1300 starts at 1100, so both switch over at 1150.
       if(note.time_with_slack_end > next.time_with_slack_start) {
          final int ave = (note.time_with_slack_end + next.time_with_slack_start) / 2;
          note.time_with_slack_end = ave;
          next.time_with_slack_start = ave;       
       }
    }
    return notes.length;
  }
   
  /**
   * True when this star-power note follows an open note, which marks the first note of a run.
   */
  private boolean starPowerStart(NoteEvent note) {
     if(note.getType() == 1) // star power
     {
        int i = note.getIndex();
        i--;
        if(i >= 0 && i < notes.length)
        {
           if(notes[i].getType() == 0) // open
            return true;
          else if(i == 0)
           return true;
        }
     }
     return false;
  }
 
  /**
   * True when the note after this star-power note is open, which marks the last note of a run.
   */
  private boolean starPowerEnd(NoteEvent note) {
     if(note.getType() == 1) // star power
     {
        int i = note.getIndex();
        i++;
        if(i >= 0 && i < notes.length) {
           if(notes[i].getType() == 0) // open
            return true;
           else if(i == notes.length - 1)
            return true;
        }
     }
     return false;
  }
  
  private void playLightning(int pos) {
     hitBox.playLightning(pos);
  }
 
  private int getNumStrings()
  {
     return lines.length;
  }
 
  /**
   * Linear position along string i at screen y, scaled by (y - top) / height through Util.MUL and
   * Util.DIV; a y past bottom lands beyond the string's bottom x.
   */
  private int interpolate(int i, int y)
  {
     int x1 = lines[i][0];
     int x2 = lines[i][2];
     return x1 + Util.MUL(x2-x1, Util.DIV(y-top, height));
  }
 
  // maps a note time to a screen y, with "now" at bottom
  private int transform(int time, int curSongTime) {
	  // With rate 7 and bottom 171, a note 700 ms in the future gives (1197 - 700) / 7 = 71, which
	  // is 100 pixels above the now line. Past notes land below it.
	  return (curSongTime - time + bottom * rate) / rate;
  }
 
  /**
   * Clamped to the fretboard's top and now line; sustain tails use this so they never draw past
   * either edge.
   */
  private int transformClipped(int time, int curSongTime) {
     return Util.clamp(transform(time, curSongTime), top, bottom);
  }

  /**
   * hitBox stays disabled until toggleHits(true) is called by startMIDI, a finished reset code or
   * an exhausted dead fret.
   */
  private void disableHits() {
	  if (null != hitBox)
		  hitBox.toggleHits(false);
  }
  
  /**
   * Called once per key event and once per keyless tick. Passed notes are retired first, then the
   * active hold is paid, then a press is judged against the note whose hit window holds the
   * current time.
   */
  private void updateFret(int noteKeyType, boolean pressed, int curSongTime) {
    // With Env variable 6 set, results are swapped: unhit notes that pass count as hits, and
    // completed hits count as misses.
    boolean bizarroMode = Env.isVarTrue(6);
     // The hit effect reacts to every call, including releases and the keyless tick.
     hitBox.playHit(noteKeyType, pressed);
     
     // have the notes reached the fretboard yet?
     if(!notesStarted) {
        for(int i = notesDead; i < notes.length; ++i)
           if(notes[i].time < curSongTime + FRETBOARD_LOOKAHEAD_MS) {
              notesStarted = true;
              break;
           }
     }
     
     // retire notes whose hit window has passed
     while(notesDead < notes.length) {
        // Notes leave the board once their window has passed; any still unhit is scored as a miss
        // here.
        NoteEvent note = notes[notesDead];
        if(note.time_with_slack_end >= curSongTime) {
        	break;
        }
        if(!note.hasBeenHit()) {
        	if (bizarroMode) {
        		noteHit(note, curSongTime);
        	} else {
        		noteMissed(curSongTime);
        	}
        }
        notesDead++;
     }
     
     if(null != activeSustainedNote) {
        final int SUSTAIN_SCORE_STEP_MS = 20;
        final int NOTES_PER_UNIT_TIME = 1;
        // Holds are paid up to the note's time plus its length.
        final int endTime = activeSustainedNote.time + activeSustainedNote.len;
        final boolean isEnd = curSongTime > endTime;        
        final int scoreTime;
        if (isEnd) {
        	scoreTime = endTime-activeSustainedNoteStartSongTime;
        } else {
        	// Payment is rounded down to whole 20 ms steps, and the remainder carries to the next
        	// call. For example, 130 ms since the last payment pays for 120.
        	scoreTime = SUSTAIN_SCORE_STEP_MS*((curSongTime-activeSustainedNoteStartSongTime)/SUSTAIN_SCORE_STEP_MS);
        }
        final int mult = localScore.getScoreMultiplier() * activeSustainedNote.getNumNotesForScoringPurposes();
        // For 120 ms at multiplier 2 on a one-note event, the hold pays 120 * 2 / 20 = 12 points.
        final int points = scoreTime*mult*NOTES_PER_UNIT_TIME/SUSTAIN_SCORE_STEP_MS;
        if (points > 0) {
        	localScore.score += points;
        }
        // The hold ends at the note's end, on any press, or on releasing one of the note's own
        // lanes; a keyless tick or an unrelated release keeps it.
        final boolean killIt;
        if (isEnd) {
        	killIt = true;
        } else if (-1 == noteKeyType) {
        	killIt = false;
        } else if (pressed) {
        	killIt = true;
        } else if (activeSustainedNote.isNoteKeyTypeActive(noteKeyType)) {
            killIt = true;
        } else {
        	killIt = false;
        }
        if (killIt) {
           noteLostHold(activeSustainedNote,endTime-activeSustainedNoteStartSongTime);
           activeSustainedNote = null;
           activeSustainedNoteStartSongTime = 0;
        } else {
           noteHeld(activeSustainedNote);
          // Moves the paid-up mark forward by the time just paid, keeping the remainder under one
          // step.
          activeSustainedNoteStartSongTime += scoreTime;
        }        
      }
     
      if(-1 == noteKeyType){// is just a sustain tick therefore no need to do any more processing here
          return;
      }
      
      if(!pressed) {
         // is only note up, no need to handle score/clicking here.
         return;
      }
     
     /*
      * find hot note 
     */
     NoteEvent hotNote = getHotNote(curSongTime);
     
     // A press with no note in its window counts as a miss, as does a press on the wrong lane or
     // on a note already hit.
     if(null == hotNote) { // no note in its hit window
    	noteMissed(curSongTime);
    	return;
     }
     
     /*
      *  determine note type 
     */     
     if(!hotNote.isNoteKeyTypeActive(noteKeyType)) {
    	// wrong key for this note
		noteMissed(curSongTime);
		return;
    }
     
    /*
     * check note status otherwise (catch double clicks) 
    */
    if(hotNote.hasBeenHit()){
    	noteMissed(curSongTime);
    	return;
    }
    
    // Records this lane on the note. If the note still does not report hasBeenHit, for example a
    // chord waiting for its other lanes, nothing is scored yet.
    hotNote.setNoteKeyTypeUpOrDown(noteKeyType, pressed);
    
    if (hotNote.hasBeenHit()) {
        if (bizarroMode) {
        	noteMissed(curSongTime);
        } else {
        	noteHit(hotNote, curSongTime);
	    	if (hotNote.hasSustain()) {
	    		activeSustainedNote = hotNote;
	    		// A late hit pays the hold from the press time; an early or on-time hit pays from
	    		// the note's chart time, so a note at 5000 hit at 4900 is paid from 5000.
	    		if (curSongTime > hotNote.time) { // hit late
	    			activeSustainedNoteStartSongTime = curSongTime;
	    		} else { // hit early or on time
	    			activeSustainedNoteStartSongTime = hotNote.time;
	    		}
	    	}        	
        }
    	return;
    } 
    return;
  }
 
  private void noteHit(NoteEvent note, int curSongTime) {
	 if (note==null) {
		 return;
	 }
	 // Each hit adds 1 to the rock meter and 100 × multiplier × notes in the event to the score;
	 // at multiplier 2 a two-note chord earns 400.
	 localScore.setNoteHit(curSongTime);
     localScore.deltaRockMeterPercent(1,curSongTime);
     int hitStreak = localScore.getHitStreak();
     // Streak messages post at 20 and at every multiple of 50.
     if(hitStreak == 20) setMsgText(RealioCanvas.getText(101));
     else if((hitStreak % 50) == 0) setMsgText(hitStreak + " " + RealioCanvas.getText(102));
     if(!achievement100 && hitStreak > 100) {
        achievement100 = true;
     }
     if (null != localScore) {
    	 localScore.fixSprMultiFrames();
     }
     localScore.score += 100 * localScore.getScoreMultiplier() * note.getNumNotesForScoringPurposes();
     /*
      * update hit streaks 
     */       
     if(note.getType() == 1) { // is starpower note
        // A run is awarded only when every star-power note in it is hit in order. For a run at
        // indices 10 to 12, hitting 10 sets the sequence to 10 and each later hit adds 1, so
        // reaching 12 on the last note awards it. A one-note run is awarded at once.
        if(!starPowerActive) {
           if(starPowerStart(note)) {
              if(starPowerEnd(note)) {
                 // this is a special case where the person is awarded starpower
                 // for 1 note
                 logStarPower(note);
              } else {
                starPowerSequence = note.getIndex();
                starPowerActive = true;
              }
           }
        } else {
           starPowerSequence++;
           if(starPowerEnd(note)) {
              if(starPowerSequence == note.getIndex()) {
                 logStarPower(note);
              }
              starPowerActive = false;
           }
        }
     } else {
        // Hitting an open note while a run is open means the run's last note was never hit, so the
        // run is dropped.
        if(starPowerActive) {
           /*
            * if we were not able to close starpower... then the autohit should
            * be truncated 
           */          
           starPowerActive = false;
        }
     }
     
     playGuitar();
     
     hitBox.playFlame(note);
  }
 
  /**
   * Turns the rest of the current star-power run, from notesDead up to the next open note, into
   * open notes so the run can no longer be awarded.
   */
  private void noteMissed(int curSongTime) {
     // the rest of the current star power run is lost
     for(int i = notesDead; i < notes.length; ++i) {
       NoteEvent n = notes[i];
       if(0 == n.getType()) {
         break;
       } else {
         n.setType(0);
       }
     }

     muteForeground();
     
     localScore.setNoteMissed(curSongTime);
     // A miss costs 5 meter percent normally but only 2 while star power is unleashed.
     if(starPowerUnleashed)
        localScore.deltaRockMeterPercent(-2,curSongTime);
     else
        localScore.deltaRockMeterPercent(-5,curSongTime);
     // The warning posts on exactly the third miss in a row.
     if(localScore.getMissStreak() == 3)
        setMsgText(RealioCanvas.getText(104));
     
    starPowerActive = false;
    localScore.fixSprMultiFrames();
 }

 /**
  * Each paying tick of a hold shows the spark effect and calls playGuitar.
  */
 private void noteHeld(NoteEvent note) {
	 if (levelOver) {
		 return;
	 }
	 if (note==null) {
		 return;
	 }
	 hitBox.playSpark(note);
     playGuitar();
  }
 
 private void noteLostHold(NoteEvent note, int millisLeft) {
    hitBox.stopSpark();
    // Letting go with more than NOTE_HOLD_PADDING_MS left mutes the foreground, and with more than
    // half the lookahead left, 600 ms at the default, it also posts a message.
    if(millisLeft > NOTE_HOLD_PADDING_MS)
    	muteForeground();
    if(millisLeft > FRETBOARD_LOOKAHEAD_MS/2)
       setMsgText(RealioCanvas.getText(103));
  }

  /**
   * Returns the earliest unretired note whose window holds the time. After loadNotes the windows
   * only meet at shared end points, where the earlier note wins.
   */
  private NoteEvent getHotNote(int curSongTime) {
    for(int i = notesDead; i < notes.length; ++i) {
    final NoteEvent note = notes[i];
     if(curSongTime >= note.time_with_slack_start && curSongTime <= note.time_with_slack_end) {
     return note;
       }
     }
    return null;
 }

  private boolean paintedVenue=false;
  private void paintBackground(GraphicsHelper gh) {
  int curSongTime = tl.getSongTime();
  // The clip starts one pixel above the fretboard top so the venue art above stays untouched.
  int clipTop = top - 1;
        gh.setClip(0, clipTop, gh.WIDTH, gh.HEIGHT - clipTop);   
		// A paused song scrolls nothing, because the tile and beat lines are placed at time 0.
		int te = paused ? 0 : curSongTime;
		if(tileMod > 0 && tile != null)
        {
        		// Gives a tile offset of 1 to tileHeight pixels. With tileMod 224 and rate 7, time
        		// 1000 gives (104 + 7) / 7 = 15.
        		int y = (te %  tileMod+ rate) / rate;
        		if( y > top    )
        				gh.drawImage(tile, y - tileHeight);        		
        		if(y + tileHeight < bottom) {
        		  gh.drawImage(tile, y + tileHeight);
        		}
        		gh.drawImage(tile, y);
        }
        else
        {
        	gh.drawFillRect(0,0,top,gh.WIDTH,gh.HEIGHT-top);
        }
        for(int i=0;i<lines.length;++i) {
          int[] line = lines[i]; 
          if (null!= line) {
        	// Strings wider than one pixel use a gradient line; otherwise a plain grey line.
        	if (STRING_WIDTH>1)
        		gh.drawGradLine(line[0],line[1],line[2],line[3], 0x404040, STRING_WIDTH);
        	else {  gh.setColor(0x404040); gh.drawLine(line[0],line[1],line[2],line[3]); }
          }                
    	}
 
        
        int fretBarLeftX;
        if (imgVenueBL != null) {
        	fretBarLeftX=imgVenueBL[imgVenueIndex].getWidth();
        } else {
        	fretBarLeftX = gh.WIDTH/3;
        }
        
        final int fretBarwidth = gh.WIDTH - fretBarLeftX;
        // Beat lines need tempo arrays of equal length; a failed chart has none, and then none are
        // drawn.
        boolean drawFretBars = null!=tempoTempos && null!=tempoTimes && tempoTempos.length == tempoTimes.length;
        if(drawFretBars) {// array parity
           gh.clearClip();
           gh.setColor(0x606060);
           int num = tempoTimes.length;
           boolean drewOneYet = false;
           boolean drewAny = false;
           // Starting at tempoIndex, each segment places a line every tempoTempos[i] ms until the
           // next segment or the song end, using the same mapping as transform. A segment stops at
           // its first line above the top.
           for(int i = tempoIndex; i < num; ++i) {
        	  int tt = tempoTimes[i];
        	  int lim;
        	  if (i<num-1) { lim=tempoTimes[i+1]; }
        	  else { lim=maxSongTime; }
        	  
			  boolean drewAnyThisTime = false;
              for(int j = tt; j < lim; j += tempoTempos[i]) {
            	  int y = (te-j + bottom * rate)/rate;
            	  if (y <= top)
            		  break;
                  if (y < bottom) {
	                  gh.drawLine(0,y,gh.WIDTH,y);
	                  // The first segment that draws a visible line becomes tempoIndex, so later
	                  // frames skip the earlier ones.
	                  if (!drewOneYet) {
	                	  tempoIndex=i;
	                	  drewOneYet=true;
	                  }
	                   drewAny = true;
	                   drewAnyThisTime = true;
                  }
              }
              // Once an earlier segment has drawn, a segment that draws nothing ends the whole
              // pass.
              if (drewAny && !drewAnyThisTime)
            	  return;
           }
        }
  }
  
  private void paintForeground(GraphicsHelper gh, int curSongTime, boolean starPowered, boolean invisibleNotesInEffect, boolean lightShowInEffect) {
	 
      if(null == notes) {
         return;
      }
      
      // Notes are hidden while paused or during the light show's blank step; hit effects are still
      // painted below.
      if (!paused && !bLightShowNotesInvisible) {         
    	  NoteEvent hotNote = getHotNote(curSongTime);
    	  
    	  // The held note is painted first because it may already be before notesDead; the loop
    	  // below skips it so it is not drawn twice.
    	  if (null != activeSustainedNote) {
    		  NoteEvent note = activeSustainedNote;
    		  paintNoteEvent(gh, note, curSongTime, hotNote == note, starPowered, invisibleNotesInEffect, lightShowInEffect);
    	  }
    	  
    	  final int start = notesDead;
    	  
    	  for (int i=start;i<notes.length;i++) {
    		  NoteEvent note = notes[i];
    		  if (note != activeSustainedNote) {
    			  boolean done = paintNoteEvent(gh, note, curSongTime, hotNote == note, starPowered, invisibleNotesInEffect, lightShowInEffect);
    			  // The first note above the fretboard top ends the loop, since every later note
    			  // is later in time.
    			  if (done)
    				  break;
    		  }
    	  }
      }
      
      hitBox.paint(gh,false);
   }
   
   /**
    * @return true when the note is above the fretboard and painting can stop
    */
   private boolean paintNoteEvent(GraphicsHelper gh, NoteEvent note, int curSongTime, boolean isHotNote,boolean starPowered,boolean invisibleNotesInEffect,boolean lightShowInEffect) {
	   
	   final boolean showBowties = OptionsViscount.SHOW_BOWTIES;
	   final int frigginYellow=0xFFFF00;
       
       // Head of the note. Its tail ends at note.time + note.len, clamped to the fretboard.
       final int y1 = transform(note.time, curSongTime);
       if (y1 < top) {
    	   return true;
       }
       final int y2 = transformClipped(note.time + note.len, curSongTime);
        
       final int trailWidth;
       if(note.isSustained()) {
    	   trailWidth = SUSTAIN_HELD_WIDTH;
       } else {
       	trailWidth = SUSTAIN_NOTE_WIDTH;
       }
         
       /*
        * paint sliders 
      */
       int clipY = top;
       int clipH = screenBottom-top;
       // The invisible-notes power shrinks the clip to the lower half, so notes appear only
       // shortly before they must be hit.
       if (invisibleNotesInEffect) {
    	   clipH /= 2;
    	   clipY = (screenBottom + top)/2;
       }
       // A hit note is clipped at the now line so its head does not show below it.
       if (note.hasBeenHit()) {
    	   clipH -= screenBottom - bottom;
       }
       for (int i=4;i>=0;i--) {
           if(note.isNoteKeyTypeActive(i)) {
        	   gh.setClip(0, clipY+1, gh.WIDTH, clipH -2); // clip to the fretboard
	    	   // Lane 3 is drawn as a kick bar across strings 0 to 2, extended on each side by
	    	   // interpolate(1,y1)/8. Its six rows grow one pixel wider on each side per row, with
	    	   // the last two the same width.
	    	   if(3 == i) {
	           final int x1 = interpolate(0,y1);
	           final int x2  = interpolate(2,y1);
	           final int quarterLaneSize = interpolate(1,y1)/8;
	           final int drumBoxXLeft = x1-quarterLaneSize;
	           final int drumBoxXRight = x2+quarterLaneSize;

	           int color = showBowties && isHotNote ? frigginYellow : starPowered ? 0xFF : 0xFF00FF;
	           //do the side markings
              if (showBowties) {
         	      gh.drawFillRect(color, drumBoxXLeft, transform(note.time_with_slack_start, curSongTime),drumBoxXRight - drumBoxXLeft,1);
                   gh.drawFillRect(color, drumBoxXLeft, transform(note.time_with_slack_end, curSongTime),drumBoxXRight - drumBoxXLeft,1);
              }
	           
	            /*
	             * paint drum note as stacked coloured lines
	            */
	            int[]drumNoteLineColors = starPowered ? drumNoteLineColorsStarPower : drumNoteLineColorsNormal;	            
	            gh.drawFillRect(drumNoteLineColors[0], drumBoxXLeft, y1, 
	                 drumBoxXRight - drumBoxXLeft, 1);
	            gh.drawFillRect(drumNoteLineColors[1], drumBoxXLeft-1, y1+1, 
	                 drumBoxXRight - drumBoxXLeft + 2, 1);
	            gh.drawFillRect(drumNoteLineColors[2], drumBoxXLeft-2, y1+2, 
	                 drumBoxXRight - drumBoxXLeft + 4, 1);
	            gh.drawFillRect(drumNoteLineColors[3], drumBoxXLeft-3, y1+3, 
	                 drumBoxXRight - drumBoxXLeft + 6, 1);
	            gh.drawFillRect(drumNoteLineColors[4], drumBoxXLeft-4, y1+4, 
	                 drumBoxXRight - drumBoxXLeft + 8, 1);
	            gh.drawFillRect(drumNoteLineColors[5], drumBoxXLeft-4, y1+5, 
	                 drumBoxXRight - drumBoxXLeft + 8, 1);
	           } else {
			    final int x1 = interpolate(i,y1);
				final int x2 = interpolate(i,y2);
		        // The colour index is the lane itself, the last star sprite while star power is
		        // unleashed, or the lane shifted by lightShowStep and wrapped to 3 during the
		        // light show.
		        int n;
		        if (starPowered) {
		        	n = NoteEvent.sprStarPower.length-1;
		        } else
		        if (lightShowInEffect) {
		                 n = (i+lightShowStep)%3;        	
		        } else {
		        	n = i;
		        }
		        if (note.hasSustain())
	           gh.drawGradLine(x1, y1, x2, y2, NoteEvent.color[n], trailWidth, 0xA4);           
	         Image img = imgNoteLG[n];
	         final int w = img.getWidth();
	         final int h = img.getHeight();
	         final int x = x1-w/2;
	         final int y = y1-h/2;  
	         // Star-power notes use the star sprite, whose paint honours the clip. Under the
	         // invisible-notes power, a head above the visible half is skipped.
	         if( note.getType() == 1) {
	           if(NoteEvent.sprStarPower != null && n < NoteEvent.sprStarPower.length) {
	                 if (invisibleNotesInEffect) {
	                	 if (y1 < clipY) {
	                	 	continue;
	                	 } else {
	                		 gh.setClip(0, clipY, gh.WIDTH, clipH);
	                	 }
	                 }
	                 gh.bltObeyClip(true);
	                 NoteEvent.sprStarPower[n].paint(gh, x1, y1);
	                 gh.bltObeyClip(false);
	              gh.clearClip();
	           }
	         } else {
	            // Open notes draw their lane image centred on the head.
	            gh.drawImage(img, x, y);               
                 if (showBowties) {
                	 gh.drawFillRect(frigginYellow,x-2, y-2, 4, 4);
                	 gh.drawFillRect(0xFFFFFF,x1, y1, 4, 4);
                 }
	         }
                
                // Debug overlay: an X between the lines at the two ends of the note's hit window,
                // yellow for the hot note.
                if (showBowties) {
				int color = isHotNote ? frigginYellow : 0xFF00FF;
				 int y_a = transform(note.time_with_slack_start, curSongTime);
			     int x_a_1= interpolate(i, y_a) - w/2;
			     int x_a_2=x_a_1+w; 
				 int y_b = transform(note.time_with_slack_end, curSongTime);
				 int x_b_1= interpolate(i, y_b) - w/2;
				 int x_b_2=x_b_1+w;
				 
				// a and b draw over hit note
				gh.drawLine(x_a_1, y_a, x_a_2, y_a, color);
				gh.drawLine(x_b_1, y_b, x_b_2, y_b, color);
				gh.drawLine(x_a_1, y_a, x_b_2, y_b, color);
				gh.drawLine(x_b_1, y_b, x_a_2, y_a, color);
                }

	           }	   
           }
       }
      return false;
   }
   
   private boolean checkPlayerState() {
		   try {
			// In sound builds, a player that is not started while notes remain counts as a bad
			// state. Any exception, including a null clip with notes left, also reports false.
			if (OptionsViscount.HAS_SOUND && notesDead < notes.length && clip.getState() != Player.STARTED) {
			  return false;
			} else {
			  return true;
			}
		   } catch (Exception e) {
			   return false;		   		   
	       }				   
   }

 /**
  * "started" begins the song clock and judging. "deviceUnavailable" only sets paused, leaving the
  * TimeLord clock running; other events are ignored.
  */
 public void playerUpdate(Player player, String event, Object eventData){
	if (event.equals("started")) {
		songStart();
		} else if (event.equals("volumeChanged")) {
			// the volume changed; nothing to do
		} else if (event.equals("deviceUnavailable")) {
			paused = true;
		} else if (event.equals("error")) {
	}
  }


private void songStart() {
   paused = false;        
   tl.startSongTime();
}
 
  /**
   * Only creates the Player; startClip realizes, prefetches and starts it later. Builds without
   * sound keep clip null.
   */
  private void loadMusic(InputStream is, String mimeType) throws IOException, MediaException {
   Log.allowLogging(true);
   playing = false;
   clip = null;
   control = null;
   if(!OptionsViscount.HAS_SOUND) {
    return;
  }
   clip = Manager.createPlayer(is, mimeType);  
  }

  /**
   * The first message starts the 15-second error timeout that update checks; later messages are
   * appended and keep that start time.
   */
  private void setErrorMessage(String msg) {
	  if (null!=msg) {
		  if (null==errorMessage) {
			  errorMessage = msg;
			  errorMessageTime = System.currentTimeMillis();
		  } else {
			  errorMessage += "\n\n"+msg;
		  }
	  }		   
  }
   
  /**
   * Without a Player this reports error 174. Otherwise it realizes and prefetches, takes
   * MIDIControl, and asks for VolumeControl only when no MIDIControl exists and master mute is on.
   * Any failure reports error 175 and returns false.
   */
  private boolean startClip() {
	   if (clip == null) {
		   setErrorMessage(RealioCanvas.getText(174));
		   return false;
	   }
   try {	   
       clip.addPlayerListener(this);
   clip.realize();
   clip.prefetch();
       control = (MIDIControl)clip.getControl("MIDIControl");
       
       if (control == null && OptionsViscount.getMasterMute()) {
    	   // attempt fallback to VolumeControl
	       vControl = (VolumeControl)clip.getControl("VolumeControl");
       }
       
   // Muting first and then applying the master setting leaves the player muted exactly when master
   // mute is on.
   if (vControl != null) {
    vControl.setMute(true);
    vControl.setMute(OptionsViscount.getMasterMute());
   }
       
	   // Wall-clock start time that setMIDITime uses to seek the Player.
	   CLIP_START=System.currentTimeMillis();
   clip.start();
   
   return true;
   } catch (Throwable e) {
	   setErrorMessage(RealioCanvas.getText(175));
   }
   return false;
  }
 
  private void startMIDI() {
   try {
    // Without sound, no "started" event will come, so the song clock starts here directly. The
    // finally block turns hits on whether or not starting succeeded.
    if(OptionsViscount.HAS_SOUND) {
        playing = startClip();
    } else {
      playing = true;
      songStart();
    }  
   } finally {
	   if (null != hitBox)
		   hitBox.toggleHits(true);
   }
  }
 
  /**
   * Player durations are in microseconds; this returns milliseconds, and 0 when unknown, without
   * sound or on failure.
   */
  private long getMIDIDuration() {
   if(OptionsViscount.HAS_SOUND) {
	long time = 0;
    if(clip != null) {
      try {        
        time = clip.getDuration();
        if(time == Player.TIME_UNKNOWN)time = 0;
        else time /= 1000;
      } catch(Exception e) {
    	  e.printStackTrace();
       }
      }
    return time;
   } else
   return 0;
  }
 
   
   private long CLIP_START = 0;
   /**
    * Seeks the Player to the wall-clock time since startClip, converting milliseconds to
    * microseconds, and returns that time.
    */
   private long setMIDITime() {
   if(OptionsViscount.HAS_SOUND) {
     long time = 0;
     if(clip != null) {
        try {
			time = System.currentTimeMillis()- CLIP_START;
			clip.setMediaTime(time*1000);
        } catch(Exception e) {
        	e.printStackTrace();
        }
      }
      return time;
     } else
   return 0;
   
  }
   
  /**
   * Current media time in milliseconds; 0 when unknown, without sound or on failure.
   */
  private long getMIDITime() {
    if(OptionsViscount.HAS_SOUND) {
     long time = 0;
     if(clip != null) {
      try {
          time = clip.getMediaTime();
          if(time == Player.TIME_UNKNOWN)time = 0;
          else
          time /= 1000;
      } catch(Exception e) {
     	 e.printStackTrace();
      }
     }
     return time;
    }
    return 0;
  }
 
  private void muteForeground() {
  }
   
  /**
   * Runs only while not paused and while playing is false. It raises MIDI channel 0 to full volume
   * or unmutes the volume control, then sets playing so it happens once.
   */
  private void playGuitar() {
   if(!paused && OptionsViscount.HAS_SOUND)
   {
      if (control != null) {
          if (!playing) {
              control.setChannelVolume(0, 127);
              playing = true;
          }
      } else if (vControl != null) {
     if(!playing) {
      vControl.setMute(false);
      playing = true;
           }
      }
   }          
  }
}
