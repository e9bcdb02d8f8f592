/*
 * Runs a bingo game screen: a mode menu, a time-trial level picker, an adventure map, and a play
 * field where numbered items move along a 40-point path toward a portal while the player marks
 * numbers on a 5x5 card. The integer field state decides what update() advances each tick and how
 * handleKey() reads input. The Listener callbacks apply() and onEnter() react to cells tagged
 * through attributes[2], which is how timed messages, flashes and map travel hand control back.
 * Most drawing goes straight onto screenImage, shown by one full-screen cell, so panels and card
 * text stay until repainted.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board extends BaseScreen implements Frame, Listener {

	/**
	 * Shared sprite sheet for balls, card, cursor, blockers, explosions, portal and panel borders;
	 * getBlastImage loads it on first use.
	 */
	private static Image blastImage;

	/**
	 * RGB triple for the filled dot of a visited map marker; markerOutlineColor colours its ring.
	 */
	private static int[] markerColor = { 33 , 157 , 245 };

	private static int[] markerOutlineColor = { 69 , 103 , 180 };

	/**
	 * Sound handles stay -1 until loadSounds fills them from the menu.
	 */
	private static int faSound = -1;

	private static int smartBombSound = -1;

	private static int explosionSound = -1;

	private static int levelUpSound = -1;

	private static int foulSound = -1;

	private static int themeSound = -1;

	/**
	 * These constants are source rectangles inside blast.png; the static block derives several
	 * from others so the strips stack without gaps.
	 */
	public static final int BALL_X;

	public static final int BALL_Y;

	public static final int BALL_WIDTH;

	public static final int BALL_HEIGHT;

	private static int cardX;

	private static int cardY;

	private static int cardWidth;

	private static int cardHeight;

	public static final int NUMBER_WIDTH;

	public static final int NUMBER_HEIGHT;

	private static int cellWidth;

	private static int cellHeight;

	private static int highlightX;

	private static int highlightY;

	private static int highlightWidth;

	private static int highlightHeight;

	private static int cursorSpriteX;

	private static int cursorSpriteY;

	private static int cursorSpriteWidth;

	private static int cursorSpriteHeight;

	private static int explosionX;

	private static int explosionY;

	private static int explosionWidth;

	private static int explosionHeight;

	public static final int PORTAL_X;

	public static final int PORTAL_Y;

	public static final int PORTAL_WIDTH;

	public static final int PORTAL_HEIGHT;

	public static final int BLOCKER_X;

	public static final int BLOCKER_Y;

	public static final int BLOCKER_WIDTH;

	public static final int BLOCKER_HEIGHT;

	private static int iconX;

	private static int iconY;

	private static int iconWidth;

	private static int iconHeight;

	private static int softKeyWidth;

	private static int softKeyHeight;

	private static int travellerX;

	private static int travellerY;

	private static int travellerWidth;

	private static int travellerHeight;

	private static int tileX;

	private static int tileY;

	private static int tileWidth;

	private static int tileHeight;

	private static int gateX;

	private static int gateY;

	private static int gateWidth;

	private static int gateHeight;

	private static int statueWidth;

	private static int statueHeight;

	private static int wallX;

	private static int wallY;

	private static int wallWidth;

	private static int wallHeight;

	private static int extraWidth;

	private static int extraHeight;

	private static int borderX;

	private static int borderY;

	private static int borderWidth;

	private static int borderHeight;

	public static final int ARROW_X;

	public static final int ARROW_Y;

	public static final int ARROW_WIDTH;

	public static final int ARROW_HEIGHT;

	public static final int MARK_X;

	public static final int MARK_Y;

	public static final int MARK_WIDTH;

	public static final int MARK_HEIGHT;

	public static final int MARK_COLOR;

	public static final int MARK_FRAMES;

	private static int levelTextY;

	private static int scoreTextY;

	private static int gridTop;

	private static int gridLeft;

	private static int cellGapX;

	private static int cellGapY;

	private static int cursorLeft;

	private static int cursorTop;

	private static int gridOffset;

	private static int scoreFontColor;

	private static int textColor;

	private static int spareOffset;

	private static int pickerWidth;

	private static int pickerHeight;

	/**
	 * Fixed-point form of 4, made through Game.toFixed.
	 */
	public static final int SPEED_FIXED = Game.toFixed( 4 );

	private Animation pickerAnim;

	private Animation tileAnim;

	Animation ballAnim;

	private Animation cardAnim;

	private Animation cursorAnim;

	private Animation explosionAnim;

	private Animation screenAnim;

	private Animation boardAnim;

	private Animation highlightAnim;

	private Animation highlightAltAnim;

	private Animation portalAnim;

	private Animation blockerAnim;

	private Animation travellerAnim;

	private Animation borderAnim;

	private TextShape levelText;

	private TextShape scoreText;

	private TextShape[][] cellTexts;

	private TextShape leftKeyText;

	private TextShape rightKeyText;

	private TextShape locationText;

	private RectShape softKeyBox;

	/**
	 * Pool of NUMBER_WIDTH x NUMBER_HEIGHT images; takeImage moves one to usedImages and
	 * releaseImage moves it back.
	 */
	private Vector freeImages;

	private Vector usedImages;

	/**
	 * Snapshot of the tiled background, decorations and blockers taken in startLevel; redrawBoard
	 * copies it back over screenImage to erase messages and panels.
	 */
	private Image boardImage;

	private Graphics boardGraphics;

	/**
	 * Off-screen canvas that the full-screen screenCell displays; drawGraphics paints on it.
	 */
	private Image screenImage;

	Graphics drawGraphics;

	private Image pickerImage;

	private Graphics pickerGraphics;

	/**
	 * One slot per path point: sprites[p] is the item at point p, null for a gap. Slot 0 is the
	 * entry and the last slot sits on the portal.
	 */
	private ItemSprite[] sprites;

	private Cell levelTextCell;

	private Cell scoreTextCell;

	private Cell cursorCell;

	private Cell screenCell;

	private Cell boardCell;

	private Cell portalCell;

	private Defaults leftKeyGroup;

	private Defaults rightKeyGroup;

	/**
	 * Preview item parked at the first path point; spawnItem promotes it into slot 0 and makes a
	 * new one.
	 */
	private ItemSprite nextBall;

	private Defaults messageGroup;

	/**
	 * Decoration cells grouped by kind while a level loads; drawBackground paints them all once
	 * and then drops the array.
	 */
	private Vector[] elementsVector;

	/**
	 * Blocker cells of the current level; loadLevel takes them off the screen again, so they are
	 * only painted into boardImage and used for hit tests.
	 */
	private Vector blockers;

	private Cell travellerCell;

	private Cell locationCell;

	BitmapFont scoreFont;

	Cursor scoreCursor;

	private BitmapFont cellFont;

	private Cursor cellCursor;

	private BitmapFont menuFont;

	private Cursor menuCursor;

	private Cursor pickerCursor;

	private BitmapFont keyFont;

	private Cursor keyCursor;

	/**
	 * The 40 path points in screen pixels, already shifted by BaseScreen.offsetX; index 39 is the
	 * portal.
	 */
	private int[][] boardPos;

	/**
	 * Current row of cellPosAll, giving the pixel position of every slot at the present
	 * interpolation step.
	 */
	private int[][] cellPos;

	/**
	 * Indexed [step][slot]; row m holds each slot's position m steps of the way toward the next
	 * path point.
	 */
	private int[][][] cellPosAll;

	/**
	 * Level start in milliseconds; setPaused moves it forward by each pause so levelTime leaves
	 * paused time out.
	 */
	private long startTime;

	private long pausedAt;

	private long levelTime;

	/**
	 * Score at the start of the current level; score minus baseScore is the level score kept in
	 * records.
	 */
	private int baseScore;

	private int score;

	/**
	 * Card numbers as grid[column][row]; 0 means marked or the free centre, so any value above 0
	 * is still open.
	 */
	private int[][] grid;

	/**
	 * Count of live items in sprites, kept in step by spawnItem and destroyItem.
	 */
	private int itemCount;

	/**
	 * Next slot of order to draw from; advanceOrder keeps it on a non-negative entry.
	 */
	private int orderIndex;

	/**
	 * Slide steps still to run; update lowers it after each step finishes.
	 */
	private int slideSteps;

	/**
	 * Line-highlight flashes still alive; onEnter restores the card title when it drops back to 0.
	 */
	private int highlightCount;

	/**
	 * 1 for a slide toward the portal, -1 for a slide back toward the entry.
	 */
	private int slideDirection;

	/**
	 * Item moves started through moveTo and not yet balanced by slideDone; update only advances a
	 * slide when it is 0.
	 */
	private int movingCount;

	private int cursorX;

	private int cursorY;

	/**
	 * Top-left corner of the card in screen pixels, read from the level data.
	 */
	private int[] origin;

	private String levelTitle;

	/**
	 * {column, row} of the current level, column = index % 5 and row = index / 5; records,
	 * unlocked and mapPoints are indexed by it.
	 */
	private int[] levelPos = new int[ 2 ];

	private int maxLevel;

	/**
	 * Card number of the last mark attempt; destroyItem uses it to decide whether a destroyed item
	 * can set off a blocker.
	 */
	private int selectedNumber;

	/**
	 * Updates in play state since the last successful mark; a mark within 48 grows the chain, and
	 * once past 48 update ends it.
	 */
	private int chainTimer;

	/**
	 * Number of chains ended with at least one mark, counted by endChain.
	 */
	private int chainCount;

	private int bestChain;

	/**
	 * Current chain length; markNumber multiplies the 25-point score by it once it exceeds 1.
	 */
	private int chain;

	/**
	 * Interpolation step between path points, from 0 to pathSteps - 1.
	 */
	private int stepCounter;

	boolean blink;

	/**
	 * Action handleExitCode runs when a slide ends: 1 slides back 3, 2 ends the level, 3 slides
	 * forward 3, 4 slides by pendingSlide, 5 asks the menu to exit.
	 */
	private byte exitCode;

	/**
	 * Net slide from blocker hits, +2 per numbered item and -6 per kind 8 item; used when exitCode
	 * is 4.
	 */
	private int pendingSlide;

	/**
	 * True while item sprites are stopped; setPaused keeps it in wasPaused so a resume does not
	 * restart items that were already stopped.
	 */
	private boolean itemsPaused;

	/**
	 * Forward steps a missed mark costs; startLevel sets it to 7 and each miss adds one.
	 */
	private int penaltySlide;

	/**
	 * Interpolation steps per path segment, which is also the number of qualifying ticks an item
	 * needs to advance one point; raiseDifficulty lowers it but never below 10.
	 */
	private int pathSteps = 15;

	private int pathStepsFixed = Game.toFixed( pathSteps );

	private int initialSlide = 10;

	/**
	 * Width of the window dealCard picks each row from; raiseDifficulty widens it up to 18.
	 */
	private int numberSpread = 10;

	/**
	 * Every specialInterval-th spawned item is special, and the random chance of a special also
	 * depends on it; raiseDifficulty never takes it below 5.
	 */
	private int specialInterval = 20;

	/**
	 * Shuffled draw order of the numbers 1 to 90; a taken number is replaced by -1 and
	 * returnNumber writes numbers back into taken slots.
	 */
	private int[] order;

	/**
	 * 1 is time trial, 2 adventure; 3 before a mode is chosen, which makes init paint the splash
	 * image.
	 */
	private int mode = 3;

	private GridPicker picker;

	private int markerX;

	private int markerY;

	private int mapTop;

	private int mapHeight;

	private static String[] worldNames;

	/**
	 * records[column][row][0] is the best level score and [1] the best time in seconds, with
	 * Integer.MAX_VALUE meaning no time yet.
	 */
	private int[][][] records;

	/**
	 * Indexed like records; only the first level starts unlocked.
	 */
	private boolean[][] unlocked;

	/**
	 * Map pixel position of each level as [world][level in world], relative to the map image's
	 * left edge and top.
	 */
	private int[][][] mapPoints;

	private int width;

	private int height;

	private int level;

	/**
	 * Running balance that rises after kinds 8, 9 and 10 and falls after 5, 6 and 7, narrowing the
	 * range of specials createItem picks from.
	 */
	private int specialBalance;

	/**
	 * Blockers in the level; each one doubles the factor that raises the chance of a special.
	 */
	private int blockerCount;

	/**
	 * Items created this level, used for the every-specialInterval special.
	 */
	private int spawnCount;

	/**
	 * Special kind chosen last, so createItem can avoid repeating it.
	 */
	private int lastSpecial;

	private boolean themePlaying;

	private boolean wasPaused;

	/**
	 * Key sequence handleKey compares typed against.
	 */
	private String password = "*24646#";

	/**
	 * Prefix of password typed so far; reset on a key outside the sequence.
	 */
	private String typed = "";

	/**
	 * Sheet layout: balls at the top, the card below two ball rows, highlights under the card,
	 * then blockers, explosions and cursor stacked downward at x 0.
	 */
	static
	{
		BALL_X = 0;
		BALL_Y = 0;
		BALL_WIDTH = 14;
		BALL_HEIGHT = 14;
		cardX = 0;
		// Two ball rows high: 14 << 1 = 28.
		cardY = BALL_HEIGHT << 1;
		cardWidth = 73;
		cardHeight = 89;
		highlightX = 0;
		// 28 + 89 = 117, directly under the card.
		highlightY = cardY + cardHeight;
		highlightWidth = 13;
		highlightHeight = 11;
		BLOCKER_X = 0;
		BLOCKER_Y = 128;
		BLOCKER_WIDTH = 20;
		BLOCKER_HEIGHT = 20;
		explosionX = 0;
		// 128 + 20 = 148, under the blocker frames.
		explosionY = BLOCKER_Y + BLOCKER_HEIGHT;
		explosionWidth = 20;
		explosionHeight = 20;
		cursorSpriteX = 0;
		// 148 + 20 = 168, under the explosion frames.
		cursorSpriteY = explosionY + explosionHeight;
		cursorSpriteWidth = 17;
		cursorSpriteHeight = 15;
		PORTAL_X = 73;
		PORTAL_Y = 0;
		PORTAL_WIDTH = 29;
		PORTAL_HEIGHT = 29;
		// 13 * 5 = 65, right of the five highlight frames.
		iconX = highlightWidth * 5;
		iconY = highlightY;
		iconWidth = 19;
		iconHeight = 19;
		softKeyWidth = 62;
		softKeyHeight = 12;
		NUMBER_WIDTH = 11;
		NUMBER_HEIGHT = 7;
		travellerX = 65;
		travellerY = 117;
		travellerWidth = 7;
		travellerHeight = 7;
		cellWidth = 13;
		cellHeight = 11;
		tileX = 0;
		tileY = 0;
		tileWidth = 48;
		tileHeight = 48;
		gateX = tileWidth;
		gateY = 0;
		gateWidth = 28;
		gateHeight = 28;
		statueWidth = 20;
		statueHeight = 20;
		wallX = 0;
		wallY = tileHeight;
		wallWidth = 14;
		wallHeight = 14;
		extraWidth = 32;
		extraHeight = 32;
		borderX = 86;
		borderY = 116;
		borderWidth = 16;
		borderHeight = 17;
		ARROW_X = 68;
		ARROW_Y = 168;
		ARROW_WIDTH = 8;
		ARROW_HEIGHT = 8;
		MARK_X = 68;
		MARK_Y = 176;
		MARK_WIDTH = 8;
		MARK_HEIGHT = 7;
		MARK_COLOR = -1;
		MARK_FRAMES = 3;
		levelTextY = 4;
		scoreTextY = 77;
		gridTop = 16;
		cursorTop = 15;
		gridLeft = 2;
		cellGapX = 1;
		cellGapY = 1;
		gridOffset = 0;
		cursorLeft = 2;
		scoreFontColor = -1;
		textColor = -1;
		pickerWidth = 88;
		pickerHeight = 72;
		spareOffset = 0;
	}

	/**
	 * A failed load leaves the image null, so the next call tries again.
	 */
	public static Image getBlastImage()
	{
		if( blastImage == null )
		{
			try
			{
				blastImage = Game.createImage( "blast.png" );
			}
			catch( Exception e )
			{
			}
		}
		return blastImage;
	}

	/**
	 * themePlaying stops a second start while the theme already plays; setPaused clears it on
	 * pause.
	 */
	private void playTheme()
	{
		if( !this.themePlaying )
		{
			this.themePlaying = true;
			GameMenuScreen.playSound( themeSound , 0 );
		}
	}

	public final int getScore()
	{
		return this.score;
	}

	/**
	 * Builds the world names, then loads bests and unlock flags. The defaults set first survive if
	 * the store is missing: only level 0 unlocked and every best time Integer.MAX_VALUE. The read
	 * order, y outer and x inner with a boolean and two ints each, must match saveRecords; a read
	 * failing midway keeps the values read so far.
	 */
	public Board( GameMenuScreen menu )
	{
		super( menu );

		worldNames = new String[] { menu.getProperty( "M_LOST_PYRAMID" ) , menu.getProperty( "M_BURIED_PALACE" ) , menu.getProperty( "M_DEAD_CITY" ) , menu.getProperty( "M_SUNKEN_TOMB" ) , menu.getProperty( "M_OVERGROWN_TEMPLE" ) };

		this.records = new int[ 5 ][ 5 ][ 2 ];

		this.unlocked = new boolean[ 5 ][ 5 ];

		this.unlocked[ 0 ][ 0 ] = true;

		for( int y = 0 ; y < 5 ; y++ )
		{
			for( int x = 0 ; x < 5 ; x++ )
			{
				this.records[ x ][ y ][ 1 ] = Integer.MAX_VALUE;
			}
		}

		try
		{
			// maxLevel comes first in the stream, then 25 level entries.
			DataInputStream dis = GameMenuScreen.openRecordStream( "BingoBlastData" );
			this.maxLevel = dis.readInt();
			for( int y = 0 ; y < 5 ; y++ )
			{
				for( int x = 0 ; x < 5 ; x++ )
				{
					this.unlocked[ x ][ y ] = dis.readBoolean();
					this.records[ x ][ y ][ 0 ] = dis.readInt();
					this.records[ x ][ y ][ 1 ] = dis.readInt();
				}
			}
			dis.close();
		}
		catch( Exception e )
		{
		}

		// maxWidth and maxHeight give the layout size used to centre cells and soft keys.
		this.width = GameMenuScreen.maxWidth;
		this.height = GameMenuScreen.maxHeight;
	}

	/**
	 * Uses the M_LOC_ property for the index and falls back to the G_LEVEL text with a 1-based
	 * number when it is missing or empty, so index 7 gives the level word followed by 8.
	 */
	private final String levelName( int levelIndex )
	{
		String name;
		if( ( name = super.menu.getProperty( "M_LOC_" + levelIndex ) ) == null || name.length() == 0 )
		{
			name = super.menu.getProperty( "G_LEVEL" ) + " " + ( levelIndex + 1 );
		}
		return name;
	}

	/**
	 * Keeps the theme, the level clock and item motion in step with the menu's pause. Menu and map
	 * states return early; in play, pausing hides the card numbers and stores a beaten best score
	 * right away, and resuming moves startTime by the pause length.
	 */
	public final void setPaused( boolean paused )
	{
		super.setPaused( paused );

		// The state value 23010805 is excluded from restarting the theme.
		if( !paused && this.state != 23010805 )
		{
			this.playTheme();
		}
		else if( paused )
		{
			this.themePlaying = false;
		}
		// Map, menu, picker and prompt states have no running level to freeze.
		switch( this.state )
		{
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 16:
		case 17:
		case 23010805:
		case 23010806:
		{
			return;
		}
		}

		if( paused )
		{
			// pausedAt lets the resume branch work out how long the pause lasted.
			this.pausedAt = System.currentTimeMillis();
			int newScore = this.score - this.baseScore;
			// Remember whether items were already stopped, as while a score popup shows, so
			// resuming doesn't start them early.
			this.wasPaused = this.itemsPaused;
			if( !this.itemsPaused )
			{
				this.pauseItems();
			}

			// drawCard(false) repaints the card without its numbers.
			this.drawCard( false );

			// Saves the level score so far when it beats the stored best.
			if( newScore > this.records[ this.levelPos[ 0 ] ][ this.levelPos[ 1 ] ][ 0 ] )
			{
				this.records[ this.levelPos[ 0 ] ][ this.levelPos[ 1 ] ][ 0 ] = newScore;
				this.saveRecords();
			}
			return;
		}

		// Example: paused at 10,000 ms and resumed at 13,000 ms moves startTime 3,000 ms later, so
		// levelTime skips the pause.
		long delta = System.currentTimeMillis() - this.pausedAt;
		this.startTime += delta;
		if( !this.wasPaused )
		{
			this.resumeItems();
		}
		this.drawCard( true );
		if( this.state == 23010805 )
		{
			this.drawCard( false );
		}
	}

	/**
	 * Key 2 is the left soft key, any other value the right one. Empty text only clears the
	 * TextShape; nothing already painted on screenImage is erased.
	 */
	private void setSoftKey( int key , String txt )
	{
		if( key == 2 )
		{
			this.leftKeyText.setText( txt );
			if( txt.length() > 0 )
			{
				this.drawPanel( this.drawGraphics , new int[] { 0 , Game.height - softKeyHeight , softKeyWidth , softKeyHeight } );
				this.leftKeyGroup.paint( 0 , 0 , this.drawGraphics );
				this.softKeyBox.draw( this.drawGraphics , 0 , Game.height - softKeyHeight );
			}
		}
		else
		{
			this.rightKeyText.setText( txt );
			if( txt.length() > 0 )
			{
				this.drawPanel( this.drawGraphics , new int[] { Game.width - softKeyWidth , Game.height - softKeyHeight , softKeyWidth , softKeyHeight } );
				this.rightKeyGroup.paint( 0 , 0 , this.drawGraphics );
				this.softKeyBox.draw( this.drawGraphics , Game.width - softKeyWidth , Game.height - softKeyHeight );
			}
		}
	}

	/**
	 * Creates fonts, the off-screen screen image, every sprite animation from the sheet, card text
	 * shapes, the number image pool, soft-key cells and map points. pathSteps is reset here but
	 * numberSpread and specialInterval are not. A font failure sets scoreFont to null and prints
	 * the trace.
	 */
	private void init()
	{
		this.pathSteps = 15;
		this.pathStepsFixed = Game.toFixed( this.pathSteps );

		try
		{
			this.scoreFont = new BitmapFont( "/04b038px.gfnt" );
			this.scoreCursor = new Cursor( scoreFontColor , 3 , 34 , 32767 );
			this.cellFont = this.scoreFont;
			this.cellCursor = new Cursor( -1 , 3 , 34 , 32767 );
			this.menuFont = GameMenuScreen.getMenuFont();
			this.menuCursor = new Cursor( textColor , 3 , 58 , Game.width - Game.width / 4 );
			this.pickerCursor = new Cursor( textColor , 3 , 58 , pickerWidth );
			this.keyFont = this.menuFont;
			this.keyCursor = new Cursor( -1 , 3 , 34 , 0 );
		}
		catch( Exception e )
		{
			this.scoreFont = null;
			e.printStackTrace();
		}

		// Full-screen image that later paints target; screenCell is the one cell showing it.
		this.screenImage = Game.createImage( Game.width , Game.height , 0 );
		this.drawGraphics = this.screenImage.getGraphics();
		this.screenAnim = new Animation( this.screenImage );

		Image image = getBlastImage();

		this.ballAnim = new Animation( image , 0 , 0 , BALL_WIDTH , BALL_HEIGHT , 10 , 15 , 5 );
		this.ballAnim.reset();
		this.cardAnim = new Animation( image , 0 , cardY , cardWidth , cardHeight , 1 );
		this.cursorAnim = new Animation( image , 0 , cursorSpriteY , cursorSpriteWidth , cursorSpriteHeight , 4 );
		this.explosionAnim = new Animation( image , 0 , explosionY , explosionWidth , explosionHeight , 4 );
		this.highlightAnim = new Animation( image , 0 , highlightY , highlightWidth , highlightHeight , 5 );
		this.highlightAltAnim = new Animation( image , 0 , highlightY + highlightHeight , highlightWidth , highlightHeight , 5 );
		this.portalAnim = new Animation( image , PORTAL_X , 0 , PORTAL_WIDTH , PORTAL_HEIGHT , 4 , 16 , 127 );
		this.portalAnim.setMode( 1 );
		this.portalAnim.setSlow( 2 );
		new Animation( image , iconX , iconY , iconWidth , iconHeight , 1 );
		this.travellerAnim = new Animation( image , travellerX , travellerY , travellerWidth , travellerHeight , 3 , 15 , 127 );
		this.travellerAnim.setSlow( 2 );
		this.blockerAnim = new Animation( image , 0 , BLOCKER_Y , BLOCKER_WIDTH , BLOCKER_HEIGHT , 4 );
		this.blockerAnim.setMode( 1 );
		this.blockerAnim.setSlow( 2 );
		// Collision box for blockers: a 14-pixel square centred on the cell, from -7 to +7.
		this.blockerAnim.setBounds( new int[] { 0 - BALL_WIDTH / 2 , 0 - BALL_WIDTH / 2 , BALL_WIDTH , BALL_WIDTH } );
		this.borderAnim = new Animation( image , borderX , borderY , borderWidth , borderHeight , 3 , 16 , 127 );

		this.levelText = new TextShape( this.cellFont , this.cellCursor , super.menu.getProperty( "G_LEVEL" ) , null );
		this.scoreText = new TextShape( this.cellFont , this.cellCursor , pad( 0 , 7 ) , null );
		this.cellTexts = new TextShape[ 5 ][ 5 ];
		for( int x = 0 ; x < 5 ; x++ )
		{
			for( int y = 0 ; y < 5 ; y++ )
			{
				this.cellTexts[ x ][ y ] = new TextShape( this.cellFont , this.cellCursor , "0000000" , null );
			}
		}

		this.usedImages = new Vector();
		this.freeImages = new Vector();
		// 40 images, one per path slot.
		for( int p = 0 ; p < 40 ; p++ )
		{
			Image numberImage = Game.createImage( NUMBER_WIDTH , NUMBER_HEIGHT , 0 );
			this.freeImages.addElement( numberImage );
		}

		RectShape cellBox = new RectShape( 0 , 0 , cellWidth + cellGapX , cellHeight + cellGapY );
		cellBox.filled = false;
		new Animation( cellBox );

		this.softKeyBox = new RectShape( 0 , 0 , softKeyWidth - 1 , softKeyHeight - 1 );
		this.softKeyBox.setColor( Game.panelColor );
		this.softKeyBox.filled = false;

		this.leftKeyText = new TextShape( this.keyFont , this.keyCursor , "" , null );
		this.leftKeyGroup = new Defaults();
		Cell leftKeyCell = new Cell( new Animation( this.leftKeyText ) );
		leftKeyCell.position[ 0 ] = softKeyWidth / 2;
		leftKeyCell.setBottom( this.height );
		this.leftKeyGroup.add( leftKeyCell );

		this.rightKeyText = new TextShape( this.keyFont , this.keyCursor , "" , null );
		this.rightKeyGroup = new Defaults();
		Cell rightKeyCell = new Cell( new Animation( this.rightKeyText ) );
		rightKeyCell.position[ 0 ] = this.width - softKeyWidth / 2;
		rightKeyCell.setBottom( this.height );
		this.rightKeyGroup.add( rightKeyCell );

		this.screenCell = new Cell( this.screenAnim );
		this.screenCell.setY( 0 );
		this.screenCell.position[ 0 ] = this.width / 2;
		this.screenCell.priority = 0;
		this.add( this.screenCell );

		// The splash is painted onto the screen image only while no mode has been chosen.
		if( this.mode == 3 )
		{
			try
			{
				new Animation( Game.createImage( "splash_2.png" ) ).draw( this.drawGraphics , this.width / 2 , this.height / 2 );
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		this.levelTextCell = new Cell( new Animation( this.levelText ) );
		this.levelTextCell.setY( levelTextY );
		this.levelTextCell.position[ 0 ] = cardWidth / 2;

		this.scoreTextCell = new Cell( new Animation( this.scoreText ) );
		this.scoreTextCell.setY( scoreTextY );
		this.scoreTextCell.position[ 0 ] = cardWidth / 2;

		this.cursorCell = new Cell( this.cursorAnim );
		this.cursorCell.attributes[ 2 ] = (short) 9;
		this.cursorCell.owner = this;
		this.cursorCell.stop();
		this.add( this.cursorCell );

		// loadLevel fills origin later.
		this.origin = new int[ 2 ];
		this.grid = new int[ 5 ][ 5 ];
		// Room for all 90 numbers; shuffleOrder fills it.
		this.order = new int[ 90 ];
		this.levelPos = new int[] { 0 , 0 };

		// map positions of every level, per world
		this.mapPoints = new int[ 5 ][][];
		this.mapPoints[ 0 ] = new int[][] { { 25 , 28 } , { 38 , 33 } , { 46 , 35 } , { 55 , 34 } , { 63 , 33 } };
		this.mapPoints[ 1 ] = new int[][] { { 68 , 45 } , { 86 , 56 } , { 78 , 55 } , { 69 , 53 } , { 60 , 52 } };
		this.mapPoints[ 2 ] = new int[][] { { 21 , 66 } , { 41 , 76 } , { 49 , 77 } , { 58 , 77 } , { 66 , 76 } };
		this.mapPoints[ 3 ] = new int[][] { { 71 , 91 } , { 83 , 100 } , { 74 , 101 } , { 65 , 100 } , { 57 , 100 } };
		this.mapPoints[ 4 ] = new int[][] { { 24 , 109 } , { 71 , 116 } , { 80 , 117 } , { 89 , 118 } , { 97 , 120 } };
	}

	/**
	 * Restores the clean board picture and draws portal frame 0 on the last path point; does
	 * nothing before the first startLevel has created boardCell.
	 */
	private void redrawBoard()
	{
		if( this.boardCell != null )
		{
			this.boardCell.paint( 0 , 0 , this.drawGraphics );
			this.portalAnim.setFrame( 0 );
			if( this.boardPos != null )
			{
				this.portalAnim.draw( this.drawGraphics , this.boardPos[ this.boardPos.length - 1 ][ 0 ] , this.boardPos[ this.boardPos.length - 1 ][ 1 ] );
			}
		}
	}

	/**
	 * Writes 1 to 90 in order, then swaps each slot with a slot picked by Game.random(90),
	 * shuffling in place.
	 */
	private void shuffleOrder()
	{
		for( int p = 0 ; p < 90 ; p++ )
		{
			this.order[ p ] = p + 1;
		}

		for( int p = 0 ; p < 90 ; p++ )
		{
			int b = Game.random( 90 );

			int tN = this.order[ p ];
			this.order[ p ] = this.order[ b ];
			this.order[ b ] = tN;
		}
	}

	/**
	 * Deals the 25 card numbers from a copy v of the draw order. Each row of five picks from a
	 * window of numberSpread entries starting at p1; picks are removed, and adding the remaining c
	 * to p1 skips the window's leftovers. With spread 10 the rows draw from v[0..9], v[5..14] and
	 * so on up to v[20..29]. The card thus holds numbers from the front part of order, which come
	 * onto the path early.
	 */
	private void dealCard()
	{
		Vector v = new Vector();
		for( int p = 0 ; p < this.order.length ; p++ )
		{
			v.addElement( new Integer( this.order[ p ] ) );
		}

		int[] t = new int[ 25 ];

		int p1 = 0;
		int y1 = 0;

		// The five rows run in one pass; y1 reaches 25 and ends the loop.
		while( y1 < 25 )
		{
			for( int y2 = 0 ; y2 < 5 && y1 < 25 ; y2++ )
			{
				int c = this.numberSpread;
				for( int x2 = 0 ; x2 < 5 && y1 < 25 ; y1++ , x2++ )
				{
					// At the cap of 18 the last row reaches p1 + 17 = 52 + 17 = 69, the last index
					// of the 70 entries left after 20 removals, so the window stays in range.
					int index = p1 + Game.random( c );
					t[ y1 ] = ( (Integer) v.elementAt( index ) ).intValue();
					c--;
					v.removeElementAt( index );
				}
				p1 += c;
			}
		}

		// Shuffles the 25 picks so each window's numbers spread across the card.
		for( int n = 0 ; n < 25 ; n++ )
		{
			int b = Game.random( 25 );
			int tN = t[ n ];
			t[ n ] = t[ b ];
			t[ b ] = tN;
		}

		// t[x * 5 + y] becomes grid[x][y], so each group of five fills one column.
		for( int x1 = 0 ; x1 < 5 ; x1++ )
		{
			for( int y2 = 0 ; y2 < 5 ; y2++ )
			{
				this.grid[ x1 ][ y2 ] = t[ x1 * 5 + y2 ];
				this.cellTexts[ x1 ][ y2 ].setText( pad( this.grid[ x1 ][ y2 ] , 2 ) );
			}
		}

		// The centre is the free cell: 0 and blank text, which markNumber ignores.
		this.grid[ 2 ][ 2 ] = 0;

		this.cellTexts[ 2 ][ 2 ].setText( "" );
	}

	/**
	 * Builds decoration animations from the current world's image, named from levelPos[1] % 5.
	 * Slots 1 and 8 to 11 stay null; 13 and 14 come from the optional extra image or become empty
	 * animations. If the main image fails, all 25 slots hold empty animations.
	 */
	private Animation[] loadLevelAnimations()
	{
		Animation[] elements;
		try
		{
			Image charImage = Game.createImage( "l" + ( this.levelPos[ 1 ] % 5 ) + ".png" );

			Animation[] _e = new Animation[ 25 ];

			this.tileAnim = new Animation( charImage , 0 , 0 , tileWidth , tileHeight , 1 );
			_e[ 0 ] = new Animation( charImage , gateX , 0 , gateWidth , gateHeight , 1 );
			_e[ 2 ] = new Animation( charImage , 0 , wallY , wallWidth , wallHeight , 1 );
			_e[ 3 ] = new Animation( charImage , wallWidth , wallY , wallWidth , wallHeight , 1 );
			_e[ 4 ] = new Animation( charImage , wallWidth << 1 , wallY , wallWidth , wallHeight , 1 );
			_e[ 5 ] = new Animation( charImage , wallWidth * 3 , wallY , wallWidth , wallHeight , 1 );
			_e[ 6 ] = new Animation( charImage , wallWidth << 2 , wallY , wallWidth , wallHeight , 1 );
			_e[ 7 ] = new Animation( charImage , wallWidth * 5 , wallY , wallWidth , wallHeight , 1 );
			_e[ 12 ] = new Animation( charImage , tileWidth , gateHeight , statueWidth , statueHeight , 1 );
			_e[ 15 ] = new Animation( charImage , 68 , 30 , 24 , 12 , 1 );
			_e[ 16 ] = new Animation( charImage , 76 , 6 , 24 , 12 , 1 );
			_e[ 17 ] = new Animation( charImage , 100 , 6 , 24 , 12 , 1 );
			_e[ 18 ] = new Animation( charImage , 92 , 18 , 20 , 24 , 1 );
			_e[ 19 ] = new Animation( charImage , 112 , 18 , 12 , 12 , 1 );
			_e[ 20 ] = new Animation( charImage , 112 , 30 , 12 , 12 , 1 );
			_e[ 21 ] = new Animation( charImage , 86 , 42 , 20 , 20 , 1 );
			_e[ 22 ] = new Animation( charImage , 106 , 42 , 20 , 20 , 1 );
			_e[ 23 ] = new Animation();
			_e[ 24 ] = new Animation();
			elements = _e;

			// A null image and an exception both end with empty animations in slots 13 and 14.
			charImage = Game.createImage( "l" + ( this.levelPos[ 1 ] % 5 ) + "x.png" );
			if( charImage == null )
			{
				elements[ 13 ] = new Animation();
				elements[ 14 ] = new Animation();
			}
			else
			{
				try
				{
					elements[ 13 ] = new Animation( charImage , 0 , 0 , extraWidth , extraHeight , 1 );
					elements[ 14 ] = new Animation( charImage , extraWidth , 0 , extraWidth , extraHeight , 1 );
				}
				catch( Exception e )
				{
					elements[ 13 ] = new Animation();
					elements[ 14 ] = new Animation();
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			elements = new Animation[ 25 ];
			for( int x1 = 0 ; x1 < 25 ; x1++ )
			{
				elements[ x1 ] = new Animation();
			}
		}

		return elements;
	}

	/**
	 * Paints the level background into screenImage: a red fill, tiles of tileAnim, then every
	 * decoration cell through one group. Needs tileAnim and elementsVector from startLevel;
	 * elementsVector is cleared afterwards.
	 */
	private void drawBackground()
	{
		this.drawGraphics.setColor( 255 , 0 , 0 );
		this.drawGraphics.fillRect( 0 , 0 , this.width , this.height );

		int x1 = 0;
		int y1 = 0;

		// Rows also step by tileWidth, so tiles are treated as squares; a 176-pixel width gives
		// 176 / 48 + 1 = 4 columns, enough to reach the edge.
		int xTiles = ( this.width / tileWidth ) + 1;
		int yTiles = ( this.height / tileWidth ) + 1;

		Cell boardBackgroundCell = new Cell( this.tileAnim );

		for( int r = 0 ; r < yTiles ; r++ )
		{
			for( int c = 0 ; c < xTiles ; c++ )
			{
				boardBackgroundCell.setX( x1 );
				boardBackgroundCell.setY( y1 );

				boardBackgroundCell.paint( 0 , 0 , this.drawGraphics );

				x1 += tileWidth;
			}
			x1 = 0;
			y1 += tileWidth;
		}

		// A temporary group paints all decoration cells together on the canvas.
		Defaults boardBackgroundGroup = new Defaults();

		for( int i = 0 ; i < 25 ; i++ )
		{
			if( this.elementsVector[ i ] != null )
			{
				Enumeration e = this.elementsVector[ i ].elements();
				while( e.hasMoreElements() )
				{
					boardBackgroundGroup.add( (Cell) e.nextElement() );
				}
			}
		}

		boardBackgroundGroup.paint( 0 , 0 , this.drawGraphics );

		this.elementsVector = null;
	}

	/**
	 * Paints the card at origin: its image, level and score texts and, when drawInfo is true, each
	 * cell's number. Cell centres step by cellWidth + cellGapX = 14 and cellHeight + cellGapY = 12
	 * from gridLeft + 6 and gridTop, so column 3 row 1 sits at origin + (50, 28). placeCursor runs
	 * at the end to keep the cursor on the card.
	 */
	private void drawCard( boolean drawInfo )
	{
		final int elementX = this.origin[ 0 ];
		final int elementY = this.origin[ 1 ];

		this.cardAnim.draw( this.drawGraphics , elementX + ( cardWidth / 2 ) , elementY + ( cardHeight / 2 ) );

		this.levelTextCell.paint( elementX , elementY , this.drawGraphics );
		this.scoreTextCell.paint( elementX , elementY , this.drawGraphics );

		int xStart = gridLeft + ( cellWidth / 2 );

		int tx = xStart;
		int ty = gridTop;

		int savedX = this.cursorX;
		int savedY = this.cursorY;

		for( int y = 0 ; y < 5 ; y++ )
		{
			for( int x = 0 ; x < 5 ; x++ )
			{
				if( drawInfo )
				{
					this.cellTexts[ x ][ y ].draw( this.drawGraphics , tx + elementX , ty + elementY );
				}
				tx += cellWidth + cellGapX;
			}
			tx = xStart;
			ty += cellHeight + cellGapY;
		}

		this.cursorX = savedX;
		this.cursorY = savedY;

		this.placeCursor();
	}

	/**
	 * Hands out the last free image; with an empty pool elementAt(-1) throws, so at most 40 can be
	 * out at once.
	 */
	public final Image takeImage()
	{
		Image img = (Image) this.freeImages.elementAt( this.freeImages.size() - 1 );
		this.freeImages.removeElementAt( this.freeImages.size() - 1 );
		this.usedImages.addElement( img );
		return img;
	}

	/**
	 * A null image is ignored.
	 */
	public final void releaseImage( Image img )
	{
		if( img != null )
		{
			this.usedImages.removeElement( img );
			this.freeImages.addElement( img );
		}
	}

	/**
	 * Stops each cell on the screen whose attributes[2] tag is 2, walking the list from firstCell.
	 */
	private void pauseItems()
	{
		for( Cell t = this.firstCell() ; t != null ; t = t.next )
		{
			if( t.attributes[ 2 ] == 2 )
			{
				t.stop();
			}
		}
		this.itemsPaused = true;
	}

	/**
	 * Repaints the board and the full card, then restarts each item in sprites while keeping the
	 * preview ball stopped.
	 */
	private void resumeItems()
	{
		this.redrawBoard();
		this.drawCard( true );
		if( this.nextBall != null )
		{
			this.nextBall.stop();
		}
		for( int p = 0 ; p < this.sprites.length ; p++ )
		{
			if( this.sprites[ p ] != null )
			{
				this.sprites[ p ].start();
			}
		}
		this.itemsPaused = false;
	}

	/**
	 * Entry point for a new session: builds everything through init and shows the mode menu, left
	 * soft key for time trial and right for adventure; state 10 lets handleKey read the choice.
	 */
	public final void start()
	{
		this.level = 0;

		this.init();

		this.setSoftKey( 2 , super.menu.getProperty( "M_TIME_TRIAL" ) );
		this.setSoftKey( 5 , super.menu.getProperty( "M_ADVENTURE" ) );

		this.messageGroup = new Defaults();

		TextShape descText = new TextShape( this.menuFont , this.menuCursor , super.menu.getProperty( "M_CHOOSE_GAME_MODE" ) , null );

		Cell menuCell = new Cell( new Animation( descText ) );
		menuCell.position[ 0 ] = Game.width / 2;
		// 24 pixels above the bottom, clear of the soft-key row.
		menuCell.position[ 1 ] = Game.height - 24;
		this.messageGroup.add( menuCell );

		this.add( this.messageGroup );

		this.state = 10;
	}

	/**
	 * Draws a two-frame marker, a filled dot then an outline ring, at the level's map point. It
	 * calls setLevelIndex, so levelPos moves to levelIndex, and markerX and markerY keep this
	 * point for the traveller.
	 */
	private final void drawMapMarker( int levelIndex )
	{
		this.setLevelIndex( levelIndex );

		this.markerX = this.mapPoints[ this.levelPos[ 1 ] ][ this.levelPos[ 0 ] ][ 0 ];
		this.markerY = this.mapPoints[ this.levelPos[ 1 ] ][ this.levelPos[ 0 ] ][ 1 ];

		ArcShape dot = new ArcShape( -1 , -1 , 2 , 2 , 0 , 360 );
		dot.setColor( markerColor );
		Animation marker = new Animation( dot );
		ArcShape ring = new ArcShape( -1 , -1 , 2 , 2 , 0 , 360 );
		ring.setColor( markerOutlineColor );
		ring.filled = false;
		marker.addShape( ring );
		marker.setFrame( 0 );
		marker.draw( this.drawGraphics , this.markerX + BaseScreen.offsetX , this.markerY + this.mapTop );
		marker.setFrame( 1 );
		marker.draw( this.drawGraphics , this.markerX + BaseScreen.offsetX , this.markerY + this.mapTop );
	}

	/**
	 * Blanks the screen and centres map.png vertically; a load failure leaves mapTop 0 over a
	 * black screen. Example: a 208-pixel screen and a 160-pixel image give mapTop 24.
	 */
	private void drawMap()
	{
		this.setSoftKey( 2 , "" );
		this.setSoftKey( 5 , "" );
		this.mapTop = 0;
		try
		{
			this.drawGraphics.setColor( 0 , 0 , 0 );
			this.drawGraphics.fillRect( 0 , 0 , this.width , this.height );
			Image image = Game.createImage( "map.png" );
			this.mapTop = ( Game.height - image.getHeight() ) / 2;
			this.mapHeight = image.getHeight();
			this.drawGraphics.drawImage( image , BaseScreen.offsetX , this.mapTop , Graphics.TOP | Graphics.LEFT );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * State 12 waits on the traveller cell tagged 14; its code 6 schedule leads to apply case 14,
	 * which closes the map and starts the level, and any key in state 12 does the same sooner.
	 */
	private final void startTravel()
	{
		this.state = 12;
		this.travellerCell.attributes[ 2 ] = (short) 14;
		this.travellerCell.schedule( 100 , (byte) 6 );
		this.travellerCell.owner = this;
	}

	/**
	 * Adds a title cell just below the map, moved up to the screen bottom if it would overflow,
	 * then fills it with the world name for levelIndex.
	 */
	private final void showLocationTitle( int levelIndex )
	{
		System.out.println( "Hello, world!" );

		this.locationText = new TextShape( this.menuFont , GameMenuScreen.getSmallFont() , "hello, world!" , null );

		this.locationCell = new Cell( new Animation( this.locationText ) );
		this.locationCell.setY( this.mapTop + this.mapHeight );
		this.locationCell.position[ 0 ] = Game.width / 2;
		if( this.locationCell.getBottom() > Game.height )
		{
			this.locationCell.setBottom( Game.height );
		}

		this.add( this.locationCell );

		this.setLocationTitle( levelIndex );
	}

	/**
	 * Draws markers for the levels already played and puts the traveller on the last of them.
	 * Level 0 goes straight to startTravel; otherwise the traveller, tagged 12, waits 24 before
	 * apply moves it to the new level's point.
	 */
	private void showMap()
	{
		this.playTheme();
		this.drawMap();
		System.out.println( "Multi_Lingual is true" );
		this.showLocationTitle( this.level );

		// Marker 0 is drawn first so level 0 also has one; the loop leaves markerX and markerY on
		// level - 1, and levelPos on that level too.
		int p = 0;
		this.drawMapMarker( 0 );
		for( ; p < this.level ; p++ )
		{
			this.drawMapMarker( p );
		}

		this.travellerCell = new Cell( this.markerX + BaseScreen.offsetX , this.markerY + this.mapTop , this.travellerAnim );
		this.add( this.travellerCell );

		if( this.level == 0 )
		{
			this.startTravel();
			return;
		}

		this.state = 13;
		this.travellerCell.schedule( 24 , (byte) 6 );
		this.travellerCell.attributes[ 2 ] = (short) 12;
		this.travellerCell.owner = this;
	}

	/**
	 * Maps the level index to a world name in bands of five: 0 to 4 the first world up to 20 to 23
	 * the fifth, and 24 or more the M_EXIT text. Example: 17 gives the fourth world.
	 */
	private final void setLocationTitle( int levelIndex )
	{
		if( levelIndex < 5 )
		{
			this.locationText.setText( super.menu.getProperty( "M_LOST_PYRAMID" ) );
		}
		else if( levelIndex < 10 )
		{
			this.locationText.setText( super.menu.getProperty( "M_BURIED_PALACE" ) );
		}
		else if( levelIndex < 15 )
		{
			this.locationText.setText( super.menu.getProperty( "M_DEAD_CITY" ) );
		}
		else if( levelIndex < 20 )
		{
			this.locationText.setText( super.menu.getProperty( "M_SUNKEN_TOMB" ) );
		}
		else if( levelIndex < 24 )
		{
			this.locationText.setText( super.menu.getProperty( "M_OVERGROWN_TEMPLE" ) );
		}
		else
		{
			this.locationText.setText( super.menu.getProperty( "M_EXIT" ) );
		}
	}

	/**
	 * Used when continuing a save: starts at marker 0 and, for a saved level above 0, walks the
	 * traveller one marker per schedule through apply case 13, carrying the step reached in
	 * userData.
	 */
	private void showSavedMap()
	{
		this.drawMap();
		this.drawMapMarker( 0 );

		this.travellerCell = new Cell( this.markerX + BaseScreen.offsetX , this.markerY + this.mapTop , this.travellerAnim );

		this.showLocationTitle( 0 );

		if( this.level > 0 )
		{
			this.state = 13;

			this.travellerCell.schedule( 6 , (byte) 6 );

			this.travellerCell.attributes[ 2 ] = (short) 13;

			this.travellerCell.userData = new Integer( 0 );

			this.travellerCell.owner = this;
		}
		else
		{
			this.startTravel();
		}

		this.add( this.travellerCell );
	}

	/**
	 * Takes the traveller and the location title away once the map is done.
	 */
	private void closeMap()
	{
		this.setRegion( null );

		this.remove( this.travellerCell );

		if( this.locationCell != null )
		{
			this.locationCell.kill();
		}
	}

	/**
	 * Clears both soft-key texts and removes the mode prompt.
	 */
	private void closeModeMenu()
	{
		this.setSoftKey( 2 , "" );
		this.setSoftKey( 5 , "" );

		this.messageGroup.kill();

		this.messageGroup = null;
	}

	/**
	 * Sets up the time-trial picker with 5 columns and one row per counted world; state 9 routes
	 * keys to it.
	 */
	private void showLevelPicker()
	{
		this.playTheme();

		this.pickerImage = Game.createImage( pickerWidth , pickerHeight , 0 );

		this.pickerGraphics = this.pickerImage.getGraphics();

		this.pickerAnim = new Animation( this.pickerImage );

		// Counts world 0 plus each later world whose first level is unlocked.
		int worlds = 1;

		for( int p = 1 ; p < 5 ; p++ )
		{
			if( this.unlocked[ 0 ][ p ] )
			{
				worlds++;
			}
		}

		this.picker = new GridPicker( 10 , this , 5 , worlds , 0 , 0 , this.width / 2 , this.height / 2 );

		this.picker.showHorizontalArrows( 2 );
		this.picker.showVerticalArrows( 2 );

		this.state = 9;
	}

	/**
	 * Builds one picker entry: level number, world name, level title or the locked text, and for
	 * unlocked levels the best score and, when set, the best time. It paints this onto the shared
	 * pickerImage and returns a group of that image plus a frame, so each call repaints the same
	 * image.
	 */
	public final Cell createItem( int id , int column , int row )
	{
		Defaults g = new Defaults();

		// The level number is row * 5 + column + 1, so column 2 row 1 shows 8.
		TextShape n_1 = new TextShape( this.menuFont , this.pickerCursor , String.valueOf( ( row * 5 ) + column + 1 ) , null );

		Cell numberCell = new Cell( new Animation( n_1 ) );
		numberCell.setBottom( -16 );

		g.add( numberCell );

		n_1 = new TextShape( this.menuFont , this.pickerCursor , worldNames[ row ] , null );

		Cell worldCell = new Cell( new Animation( n_1 ) );
		worldCell.setY( numberCell.getBottom() + 2 );

		g.add( worldCell );

		String title;

		if( this.unlocked[ column ][ row ] )
		{
			title = this.levelName( ( row * 5 ) + column );
		}
		else
		{
			title = super.menu.getProperty( "M_LOCKED" );
		}

		n_1 = new TextShape( this.menuFont , this.pickerCursor , title , null );

		Cell titleCell = new Cell( new Animation( n_1 ) );
		titleCell.setY( 4 );

		g.add( titleCell );

		if( this.unlocked[ column ][ row ] )
		{
			n_1 = new TextShape( this.menuFont , this.pickerCursor , super.menu.getProperty( "G_SCORE" ) + ": " + pad( this.records[ column ][ row ][ 0 ] , 7 ) , null );

			Cell scoreCell = new Cell( new Animation( n_1 ) );
			scoreCell.setY( titleCell.getBottom() + 2 );

			g.add( scoreCell );

			// Integer.MAX_VALUE marks a level never finished, so no time line is shown.
			if( this.records[ column ][ row ][ 1 ] < Integer.MAX_VALUE )
			{
				n_1 = new TextShape( this.menuFont , this.pickerCursor , super.menu.getProperty( "M_TIME" ) + ": " + this.records[ column ][ row ][ 1 ] + "s" , null );

				Cell timeCell = new Cell( new Animation( n_1 ) );
				timeCell.setY( scoreCell.getBottom() + 2 );

				g.add( timeCell );
			}
		}

		final int[] hitArea = new int[ 4 ];
		hitArea[ 0 ] = 0 - pickerWidth / 2;
		hitArea[ 1 ] = 0 - pickerHeight / 2;
		hitArea[ 2 ] = pickerWidth;
		hitArea[ 3 ] = pickerHeight;

		// Places the text block a third of the way into the spare height; 42 pixels of text in the
		// 72-pixel panel gives (72 - 42) / 3 = 10.
		g.setY( ( pickerHeight - g.getBounds()[ 3 ] ) / 3 );
		g.position[ 0 ] = pickerWidth / 2;

		// The panel background goes into the picker image before the text.
		this.drawPanel( this.pickerGraphics , new int[] { 0 , 0 , pickerWidth , pickerHeight } );
		g.paint( 0 , 0 , this.pickerGraphics );

		Defaults grp = new Defaults();

		grp.add( new Cell( this.pickerAnim ) );

		final RectShape border = new RectShape( hitArea[ 0 ] , hitArea[ 1 ] , hitArea[ 2 ] , hitArea[ 3 ] );
		border.filled = false;

		grp.add( new Cell( new Animation( border ) ) );

		return grp;
	}

	/**
	 * Accepts only unlocked levels: the chosen cell gets tag 11 and lifetime 24, and onEnter case
	 * 11 then starts level y * 5 + x. A locked level returns false and changes nothing.
	 */
	public final boolean checkCell( int id , Cell cell , int x , int y )
	{
		if( this.unlocked[ x ][ y ] )
		{
			cell.setState( 1 );
			cell.setLifetime( (short) 24 );
			cell.attributes[ 2 ] = (short) 11;
			cell.owner = this;
			this.level = ( y * 5 ) + x;
			return true;
		}
		return false;
	}

	public final void onAction( int id )
	{
	}

	/**
	 * Starts adventure from level 0 with zero score.
	 */
	private void resetGame()
	{
		this.score = 0;
		this.baseScore = 0;
		this.level = 0;
		this.setLevelIndex( this.level );
	}

	/**
	 * Stores the level score (score - baseScore) and the time in seconds when they beat the
	 * record, then advances baseScore so the next level counts from zero; relies on levelPos still
	 * pointing at the finished level.
	 */
	private final void updateRecords()
	{
		int newScore;
		if( ( newScore = this.score - this.baseScore ) > this.records[ this.levelPos[ 0 ] ][ this.levelPos[ 1 ] ][ 0 ] )
		{
			this.records[ this.levelPos[ 0 ] ][ this.levelPos[ 1 ] ][ 0 ] = newScore;
		}
		this.baseScore = this.score;
		if( this.levelTime / 1000L < this.records[ this.levelPos[ 0 ] ][ this.levelPos[ 1 ] ][ 1 ] )
		{
			this.records[ this.levelPos[ 0 ] ][ this.levelPos[ 1 ] ][ 1 ] = (int) this.levelTime / 1000;
		}
		this.saveRecords();
	}

	/**
	 * Removes every path item and the portal from the screen before a new level.
	 */
	private final void removeItems()
	{
		for( int p = 0 ; p < this.sprites.length ; p++ )
		{
			if( this.sprites[ p ] != null )
			{
				this.remove( this.sprites[ p ] );
			}
		}
		this.remove( this.portalCell );
	}

	/**
	 * Builds and starts one level. Order matters: levelPos first because loadLevelAnimations picks
	 * the world image from it; elementsVector before loadLevel fills it; boardPos from loadLevel
	 * before buildPath; drawBackground before the snapshot into boardImage. The card is dealt
	 * after shuffleOrder, the first item spawned, and items slide in by initialSlide.
	 */
	private void startLevel()
	{
		this.playTheme();

		this.setLevelIndex( this.level );

		this.stepCounter = 0;

		this.elementsVector = new Vector[ 25 ];

		this.blockers = new Vector();

		this.penaltySlide = 7;

		this.spawnCount = 0;

		Animation[] elements = this.loadLevelAnimations();

		this.loadLevel( this.level , elements );

		this.buildPath();

		this.drawBackground();

		System.gc();

		// The board image is made once and reused by later levels.
		if( this.boardImage == null )
		{
			this.boardImage = Game.createImage( Game.width , Game.height , 0 );

			this.boardGraphics = this.boardImage.getGraphics();

			this.boardAnim = new Animation( this.boardImage );

			this.boardCell = new Cell( this.boardAnim );

			this.boardCell.setY( 0 );

			this.boardCell.position[ 0 ] = this.width / 2;

			this.boardCell.setAnimation( this.boardAnim );
		}

		// Copies the fresh background, then paints blockers on top, so redrawBoard can restore
		// both.
		this.boardGraphics.drawImage( this.screenImage , 0 , 0 , Graphics.TOP | Graphics.LEFT );

		Enumeration e = this.blockers.elements();

		while( e.hasMoreElements() )
		{
			final Cell t = (Cell) e.nextElement();
			t.paint( 0 , 0 , this.boardGraphics );
		}

		// One slot per path point, 40 after loadLevel.
		this.sprites = new ItemSprite[ this.boardPos.length ];
		this.nextBall = null;
		this.itemCount = 0;
		this.orderIndex = 0;
		this.slideSteps = 0;
		this.movingCount = 0;
		this.itemsPaused = false;

		// State 2 is normal play; startSlide below switches to 1 until the opening slide ends.
		this.state = 2;
		this.cursorX = 2;
		this.cursorY = 2;
		this.levelTitle = this.levelName( ( this.levelPos[ 1 ] * 5 ) + this.levelPos[ 0 ] );
		this.levelText.setText( this.levelTitle );

		this.shuffleOrder();
		this.dealCard();

		this.redrawBoard();
		this.drawCard( true );

		// Adds nothing but refreshes the score text and the card.
		this.addScore( 0 );

		this.spawnItem();
		this.placeCursor();

		this.portalCell = new Cell( this.boardPos[ 39 ][ 0 ] , this.boardPos[ 39 ][ 1 ] , this.portalAnim );

		this.portalCell.priority = 12;

		this.add( this.portalCell );

		this.portalCell.stop();

		this.cursorCell.start();

		// A forward slide of initialSlide steps puts several items on the path at once.
		this.startSlide( this.initialSlide );

		this.startTime = System.currentTimeMillis();

		// tileAnim is only needed by drawBackground, so its reference is dropped here.
		this.tileAnim = null;
	}

	/**
	 * Applies the change for the current level index, so it must run once per level in rising
	 * order, as the replay loops do. Level % 5 == 1 shortens pathSteps toward 10 and
	 * specialInterval toward 5; level % 5 == 2 widens numberSpread toward 18. Example from the
	 * field defaults up to level 7: levels 1, 2, 6 and 7 apply, giving pathSteps 13,
	 * specialInterval 18 and numberSpread 12.
	 */
	private final void raiseDifficulty()
	{
		if( this.level == 0 )
		{
			return;
		}
		switch( this.level % 5 )
		{
		case 1:
		{
			if( this.pathSteps > 10 )
			{
				this.pathSteps--;
				this.pathStepsFixed = Game.toFixed( this.pathSteps );
			}
			if( this.specialInterval > 5 )
			{
				this.specialInterval--;
				return;
			}
			break;
		}
		case 2:
		{
			if( this.numberSpread < 18 )
			{
				this.numberSpread++;
			}
			break;
		}
		}
	}

	/**
	 * Negative input becomes 0; 13 gives row 2 and column 3.
	 */
	private void setLevelIndex( int levelIndex )
	{
		if( levelIndex < 0 )
		{
			levelIndex = 0;
		}

		this.levelPos[ 1 ] = levelIndex / 5;
		this.levelPos[ 0 ] = levelIndex - ( this.levelPos[ 1 ] * 5 );
	}

	// precomputes the item positions for every step between two path points
	private void buildPath()
	{
		// For each segment n the per-step delta is (next point - point) / pathSteps in fixed
		// point, and row m stores the point plus m deltas. Example with pathSteps 15 from (10, 20)
		// to (40, 20): the delta is 2, so row 3 holds (16, 20). The last slot has no next point
		// and keeps the portal position in every row.
		this.cellPosAll = new int[ this.pathSteps ][ this.boardPos.length ][ 2 ];

		// Row 0 puts every slot exactly on its path point.
		this.cellPos = this.cellPosAll[ 0 ];

		final int p_src[] = new int[ 2 ];
		final int p_dest[] = new int[ 2 ];
		final int c[] = new int[ 2 ];
		for( int n = 0 ; n < this.boardPos.length - 1 ; n++ )
		{
			p_src[ 0 ] = Game.toFixed( this.boardPos[ n ][ 0 ] );
			p_src[ 1 ] = Game.toFixed( this.boardPos[ n ][ 1 ] );

			p_dest[ 0 ] = Game.toFixed( this.boardPos[ n + 1 ][ 0 ] );
			p_dest[ 1 ] = Game.toFixed( this.boardPos[ n + 1 ][ 1 ] );

			final int[] vel = Game.subtract( p_dest , p_src );

			c[ 0 ] = Game.divide( vel[ 0 ] , this.pathStepsFixed );
			c[ 1 ] = Game.divide( vel[ 1 ] , this.pathStepsFixed );
			for( int m = 0 ; m < this.pathSteps ; m++ )
			{
				this.cellPosAll[ m ][ n ][ 0 ] = Game.fromFixed( p_src[ 0 ] );
				this.cellPosAll[ m ][ n ][ 1 ] = Game.fromFixed( p_src[ 1 ] );
				p_src[ 0 ] += c[ 0 ];
				p_src[ 1 ] += c[ 1 ];
			}
		}
		for( int n = 0 ; n < this.pathSteps ; n++ )
		{
			this.cellPosAll[ n ][ this.boardPos.length - 1 ][ 0 ] = this.boardPos[ this.boardPos.length - 1 ][ 0 ];
			this.cellPosAll[ n ][ this.boardPos.length - 1 ][ 1 ] = this.boardPos[ this.boardPos.length - 1 ][ 1 ];
		}
	}

	/**
	 * Centres the cursor on card cell cursorX, cursorY: columns 14 pixels apart and rows 12,
	 * offset by cursorLeft and cursorTop plus half a cell, so cell (2, 2) lands at origin + (36,
	 * 44).
	 */
	private void placeCursor()
	{
		final int hOff = cellWidth / 2;
		final int colSize = cellWidth + cellGapX;
		final int vOff = cellHeight / 2;
		final int rowSize = cellHeight + cellGapY;

		this.cursorCell.position[ 0 ] = this.origin[ 0 ] + cursorLeft + ( this.cursorX * colSize ) + hOff;
		this.cursorCell.position[ 1 ] = this.origin[ 1 ] + cursorTop + ( this.cursorY * rowSize ) + vOff;
	}

	/**
	 * Promotes the preview into slot 0 at the first interpolation position and starts it, then
	 * parks a new preview on the first path point. The first call creates both items. Callers run
	 * it when slot 0 is empty, since slot 0 is overwritten.
	 */
	private void spawnItem()
	{
		ItemSprite previous = this.nextBall;
		this.nextBall = this.createItem();
		this.nextBall.priority = 40;
		this.nextBall.setPosition( this.boardPos[ 0 ] );
		this.nextBall.stop();

		if( previous == null )
		{
			previous = this.createItem();
		}

		previous.priority = 50;
		this.sprites[ 0 ] = previous;
		previous.setPosition( this.cellPos[ 0 ] );
		this.add( previous );

		this.itemCount++;

		previous.start();
	}

	/**
	 * Picks the kind and number of a new item. A special kind, 5 and up, comes every
	 * specialInterval-th spawn or by chance. Kinds 5 and 9 carry no number; 6, 7 and 8 take a
	 * number still on the card; 10 becomes an ordinary item with a card number; ordinary items
	 * take the next number in order. A number on the card gives its card column as the kind, any
	 * other a random kind 0 to 4.
	 */
	private ItemSprite createItem()
	{
		int type = -1;
		int n = -1;
		boolean onCard = false;
		this.spawnCount++;

		int interval = this.specialInterval;

		// factor is 2 to the power of blockerCount.
		int factor = 1;
		for( int p = 0 ; p < this.blockerCount ; p++ )
		{
			factor <<= 1;
		}

		// The chance denominator is interval minus factor, never below 5. Example: interval 20
		// with 2 blockers gives 20 - 4 = 16, so a special comes when Game.random(16) returns 0.
		int c;
		if( ( c = interval - factor ) < 5 )
		{
			c = 5;
		}

		if( ( this.spawnCount % this.specialInterval ) == 0 || Game.random( c ) == 0 )
		{
			int range;
			// range limits specials to kinds 5 up to 5 + range - 1; it grows with the level,
			// shrinks with specialBalance and blockerCount, is capped at 5 and clamped at 0.
			if( ( range = Math.min( this.level + 1 - this.specialBalance - this.blockerCount , 5 ) ) < 0 )
			{
				range = 0;
			}
			// Repeating the last special steps the kind down by one; stepping below 5 uses
			// min(level + 1, 8) instead.
			if( ( type = 5 + Game.random( range ) ) == this.lastSpecial && --type < 5 )
			{
				type = Math.min( this.level + 1 , 8 );
			}

			// From level 19 a kind 5 is replaced by the result of Game.random(3): 10, 5 again, or
			// -1, which makes an ordinary item.
			if( this.level >= 19 && type == 5 )
			{
				switch( Game.random( 3 ) )
				{
				case 0:
				{
					type = 10;
					break;
				}
				case 1:
				{
					type = 5;
					break;
				}
				case 2:
				{
					type = -1;
					break;
				}
				}
			}
			// From level 23, kinds 6 and 7 turn into 9 or 10 when Game.random(3) is 0, and from 19
			// when Game.random(4) is 0; from 17 and from 14 only kind 6 is affected, with
			// Game.random(3) and Game.random(4). Each turn to 9 raises specialBalance.
			if( this.level >= 23 )
			{
				if( ( type == 6 || type == 7 ) && Game.random( 3 ) == 0 )
				{
					if( Game.random( 2 ) == 0 )
					{
						type = 9;
						this.specialBalance++;
					}
					else
					{
						type = 10;
					}
				}
			}
			else if( this.level >= 19 )
			{
				if( ( type == 6 || type == 7 ) && Game.random( 4 ) == 0 )
				{
					if( Game.random( 2 ) == 0 )
					{
						type = 9;
						this.specialBalance++;
					}
					else
					{
						type = 10;
					}
				}
			}
			else if( this.level >= 17 )
			{
				if( type == 6 && Game.random( 3 ) == 0 )
				{
					if( Game.random( 2 ) == 0 )
					{
						type = 9;
						this.specialBalance++;
					}
					else
					{
						type = 10;
					}
				}
			}
			else if( this.level >= 14 && type == 6 && Game.random( 4 ) == 0 )
			{
				if( Game.random( 2 ) == 0 )
				{
					type = 9;
					this.specialBalance++;
				}
				else
				{
					type = 10;
				}
			}
			// Kind 8 needs blockers; without any it becomes 5.
			if( type == 8 && this.blockerCount == 0 )
			{
				type = 5;
			}
			// Kinds 5 to 7 lower specialBalance toward 0, other specials raise it, and -1 changes
			// nothing.
			switch( type )
			{
			case -1:
			{
				break;
			}
			case 5:
			case 6:
			case 7:
			{
				if( this.specialBalance > 0 )
				{
					this.specialBalance--;
				}
				break;
			}
			default:
			{
				this.specialBalance++;
				break;
			}
			}
			if( type != -1 )
			{
				this.lastSpecial = type;
			}
		}

		// Below here n is filled in; kinds 5 and 9 skip it and keep n = -1.
		if( type != 5 && type != 9 )
		{
			if( type != 6 && type != 7 && type != 8 )
			{
				if( type == 10 )
				{
					n = this.takeDrawableNumber();
					type = -1;
				}
				else
				{
					// Ordinary draw: take the current slot, mark it -1 and move orderIndex on.
					int p = this.order[ this.orderIndex ];
					this.order[ this.orderIndex ] = -1;
					this.advanceOrder();
					n = p;
				}
				// No drawable number was found, so the whole choice is made again with the next
				// spawn count.
				if( n == -1 )
				{
					return this.createItem();
				}
				// The item's kind becomes the card column holding its number.
				int column;
				if( ( column = this.findColumn( n ) ) >= 0 )
				{
					type = column;
					onCard = true;
				}
			}
			else
			{
				// Specials 6, 7 and 8 carry a number still on the card, or the choice is made
				// again.
				if( ( n = this.takeDrawableNumber() ) == -1 )
				{
					return this.createItem();
				}
				onCard = true;
			}
			// A number not on the card gets a random ordinary kind.
			if( type == -1 )
			{
				type = Game.random( 5 );
			}
		}

		final ItemSprite r = new ItemSprite( this , type , n );

		r.onCard = onCard;

		return r;
	}

	/**
	 * Returns the card column holding number, or -1; marked cells hold 0, which no drawn number
	 * equals.
	 */
	private final int findColumn( int number )
	{
		for( int x = 0 ; x < 5 ; x++ )
		{
			for( int y = 0 ; y < 5 ; y++ )
			{
				if( this.grid[ x ][ y ] == number )
				{
					return x;
				}
			}
		}
		return -1;
	}

	/**
	 * Scans order circularly from orderIndex for the first non-negative number still on the card,
	 * takes it by writing -1, and moves orderIndex on only when the taken slot was the current
	 * one. Returns -1 after a full circle without a match.
	 */
	private final int takeDrawableNumber()
	{
		int n = this.order[ this.orderIndex ];
		int p = this.orderIndex;

		while( n < 0 || this.findColumn( n ) < 0 )
		{
			p++;
			if( p == this.order.length )
			{
				p = 0;
			}
			if( p == this.orderIndex )
			{
				return -1;
			}
			n = this.order[ p ];
		}
		this.order[ p ] = -1;

		if( p == this.orderIndex )
		{
			this.advanceOrder();
		}
		return n;
	}

	/**
	 * Moves orderIndex forward, wrapping at 90, to the next slot holding a number; needs at least
	 * one non-negative slot or the loop never ends.
	 */
	private void advanceOrder()
	{
		do
		{
			this.orderIndex++;
			if( this.orderIndex == this.order.length )
			{
				this.orderIndex = 0;
			}
		}
		while( this.order[ this.orderIndex ] < 0 );
	}

	/**
	 * Gives a number back to the draw: walks orderIndex backward, wrapping, to the nearest taken
	 * slot and stores the number there, so it is drawn next. Example: orderIndex 5 with slot 4
	 * taken puts the number in slot 4 and leaves orderIndex at 4.
	 */
	private void returnNumber( int number )
	{
		do
		{
			this.orderIndex--;
			if( this.orderIndex < 0 )
			{
				this.orderIndex = this.order.length - 1;
			}
		}
		while( this.order[ this.orderIndex ] > 0 );

		this.order[ this.orderIndex ] = number;
	}

	/**
	 * Destroys up to min(m, itemCount) items, spreading out from slot p in both directions.
	 * Numbers of destroyed card items other than the one at p go back to the draw. Example with m
	 * = 3 at p = 10 and full neighbours: slot 10 first, then slots 9 and 11.
	 */
	private void destroyAround( int p , int m )
	{
		int c = Math.min( m , this.itemCount );
		int r = p;
		int g = p;

		// f counts actual destructions; empty slots are skipped, and the loop ends once both ends
		// run off 0..39.
		for( int f = 0 ; f < c ; )
		{
			if( r >= 0 )
			{
				if( this.sprites[ r ] != null )
				{
					if( r != p && this.sprites[ r ].onCard )
					{
						this.returnNumber( this.sprites[ r ].count );
					}
					this.destroyItem( r );
					f++;
				}
				r--;
			}
			if( g < 40 )
			{
				if( this.sprites[ g ] != null )
				{
					if( g != p && this.sprites[ g ].onCard )
					{
						this.returnNumber( this.sprites[ g ].count );
					}
					this.destroyItem( g );
					f++;
				}
				g++;
			}
			if( r < 0 && g >= 40 )
			{
				break;
			}
		}
	}

	/**
	 * Removes the item in slot q with an explosion cell and sets state 3. If the item matched the
	 * selected number, shows only an icon or has no number, each blocker its bounds overlap starts
	 * a one-shot blocker animation and sets exitCode 4 with a slide amount.
	 */
	private void destroyItem( int q )
	{
		if( this.sprites[ q ] != null )
		{
			this.sprites[ q ].kill();

			final int[] coord = this.sprites[ q ].getBounds();

			if( this.sprites[ q ].count == this.selectedNumber || this.sprites[ q ].iconOnly || this.sprites[ q ].count == -1 )
			{
				Enumeration e = this.blockers.elements();
				while( e.hasMoreElements() )
				{
					final Cell olCell = (Cell) e.nextElement();

					if( Game.intersects( coord , olCell.getCollisionRect() ) )
					{
						// userData links the blocker and its animation cell both ways, so one
						// animation runs per blocker at a time; onEnter case 7 clears the link
						// when it ends.
						if( olCell.userData == null )
						{
							final Animation lAnim2 = new Animation( false );

							lAnim2.setShapes( this.blockerAnim.getShapes() );

							lAnim2.setMode( 1 );

							lAnim2.setOnce( 1 );

							lAnim2.setSlow( 2 );

							final Cell lCl = new Cell( olCell.position[ 0 ] , olCell.position[ 1 ] , lAnim2 );

							lCl.priority = 35;

							lCl.attributes[ 2 ] = (short) 7;

							lCl.owner = this;

							olCell.userData = lCl;

							lCl.userData = olCell;

							this.add( lCl );
						}

						// The hit turns into a slide once motion ends: +2 per numbered item below
						// kind 5, -6 for kind 8.
						this.exitCode = 4;

						if( this.sprites[ q ].kind == 8 )
						{
							this.pendingSlide -= 6;
							continue;
						}
						if( this.sprites[ q ].kind < 5 )
						{
							this.pendingSlide += 2;
						}
					}
				}
			}

			// State 3 stays after a mark; the slide code that also calls this method sets its own
			// state right afterwards.
			this.state = 3;

			final Animation burst = new Animation( false );
			burst.setShapes( this.explosionAnim.getShapes() );

			burst.setOnce( 1 );

			final Cell tC2 = new Cell( this.sprites[ q ].position[ 0 ] , this.sprites[ q ].position[ 1 ] , burst );

			tC2.attributes[ 2 ] = (short) 1;

			this.add( tC2 );

			this.sprites[ q ] = null;
			this.itemCount--;
		}
	}

	/**
	 * True when the cell's bounds overlap the bounds of any blocker in this level.
	 */
	final boolean hitsBlocker( Cell cell )
	{
		int[] t = cell.getBounds();

		Enumeration e = this.blockers.elements();

		while( e.hasMoreElements() )
		{
			if( Game.intersects( t , ( (Cell) e.nextElement() ).getBounds() ) )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets up a slide of |steps| steps, forward for positive and backward otherwise, in state 1,
	 * and runs the first step now; update runs the rest as moves finish.
	 */
	private void startSlide( int steps )
	{
		this.slideSteps = Math.abs( steps );

		this.slideDirection = ( steps > 0 ? 1 : -1 );

		this.state = 1;

		this.slideStep();
	}

	/**
	 * One slide step. Forward: every item moves up one slot toward the portal, each move counted
	 * in movingCount. Backward: the item in slot 0 is destroyed, its number returned to the draw,
	 * and the rest move down one slot.
	 */
	private void slideStep()
	{
		if( this.slideDirection > 0 ) // shuffle forward
		{
			// A forward slide with nothing on the path first spawns an item so there is something
			// to push.
			if( this.itemCount == 0 )
			{
				this.spawnItem();
			}

			// Copies from the top down so each item moves exactly once.
			for( int p = this.sprites.length - 1 ; p > 0 ; p-- )
			{
				this.sprites[ p ] = this.sprites[ p - 1 ];

				if( this.sprites[ p ] != null )
				{
					this.movingCount++;

					this.sprites[ p ].moveTo( this.cellPos[ p ] );
				}
			}

			this.sprites[ 0 ] = null;
			return;
		}

		// shuffle back
		if( this.sprites[ 0 ] != null )
		{
			// The number is read before destroyItem clears the slot.
			final int sO = this.sprites[ 0 ].count;

			this.destroyItem( 0 );

			this.returnNumber( sO );
		}

		this.state = 1;

		// Nothing left to pull back, so play resumes and any stored exit action runs, such as the
		// end of a cleared level.
		if( this.itemCount == 0 )
		{
			this.state = 2;
			this.handleExitCode();
			return;
		}
		// Copies from the bottom up so each item moves exactly once.
		for( int p = 0 ; p < this.sprites.length - 1 ; p++ )
		{
			this.sprites[ p ] = this.sprites[ p + 1 ];
			if( this.sprites[ p ] != null )
			{
				this.sprites[ p ].moveTo( this.cellPos[ p ] );

				this.movingCount++;
			}
		}
	}

	/**
	 * Final adventure screen: paints the message panel onto the screen image and waits in state
	 * 15, where any key leads on to the game-over screen.
	 */
	private void showAdventureComplete()
	{
		this.redrawBoard();
		this.drawCard( true );

		StringBuffer sB = new StringBuffer();

		sB.append( super.menu.getProperty( "M_ADVENTURE_COMPLETE" ) );
		sB.append( " \n " );
		sB.append( super.menu.getProperty( "M_ALL_LEVELS_UNLOCKED" ) );

		this.messageGroup = new Defaults();

		final TextShape descText = new TextShape( this.menuFont , this.menuCursor , sB.toString() , new int[] { 8 , 8 , 8 , 8 } );
		descText.filled = false;

		Cell t = new Cell( new Animation( descText ) );

		t.position[ 0 ] = Game.width / 2;
		t.position[ 1 ] = Game.height / 3;

		this.drawPanel( this.drawGraphics , t.getBounds() );
		t.paint( 0 , 0 , this.drawGraphics );
		this.add( this.messageGroup );

		this.state = 15;
	}

	/**
	 * Shows the final score and whether updateScore reported a new high score. The message group,
	 * tagged 15, is scheduled so apply case 15 later calls handleKey itself if no key is pressed.
	 */
	private void showGameOver()
	{
		this.redrawBoard();
		this.drawCard( true );

		StringBuffer sB = new StringBuffer();

		sB.append( super.menu.getProperty( "G_GAME_OVER" ) );
		sB.append( " \n " );
		sB.append( super.menu.getProperty( "G_SCORE" ) + ": " + this.score );
		sB.append( " \n " );
		if( super.menu.updateScore( this.score ) )
		{
			sB.append( super.menu.getProperty( "G_NEW_HIGH_SCORE" ) );
		}
		else
		{
			// G_NO_HIGH_SCORE may be missing, in which case nothing is added.
			String property;
			if( ( property = super.menu.getProperty( "G_NO_HIGH_SCORE" ) ) != null )
			{
				sB.append( property );
			}
		}

		this.messageGroup = new Defaults();

		final TextShape descText = new TextShape( this.menuFont , this.menuCursor , sB.toString() , new int[] { 8 , 8 , 8 , 8 } );
		descText.filled = false;

		Cell t = new Cell( new Animation( descText ) );

		t.position[ 0 ] = Game.width / 2;
		t.position[ 1 ] = Game.height / 3;

		this.drawPanel( this.drawGraphics , t.getBounds() );
		t.paint( 0 , 0 , this.drawGraphics );
		this.add( this.messageGroup );

		this.messageGroup.attributes[ 2 ] = (short) 15;
		this.messageGroup.schedule( 128 , (byte) 0 );
		this.messageGroup.owner = this;

		this.state = 5;
	}

	/**
	 * Asks whether to replay the same level; state 11 reads the soft keys, right for yes and left
	 * for no.
	 */
	private void showPlayAgain()
	{
		this.redrawBoard();
		this.drawCard( true );

		final TextShape descText = new TextShape( this.menuFont , this.menuCursor , super.menu.getProperty( "M_PLAY_AGAIN" ) , new int[] { 8 , 8 , 8 , 8 } );
		descText.filled = false;

		this.messageGroup = new Defaults();

		Cell t = new Cell( new Animation( descText ) );

		t.position[ 0 ] = Game.width / 2;
		t.position[ 1 ] = Game.height / 3;

		this.drawPanel( this.drawGraphics , t.getBounds() );
		t.paint( 0 , 0 , this.drawGraphics );
		this.add( this.messageGroup );

		this.setSoftKey( 5 , super.menu.getProperty( "G_YES" ) );
		this.setSoftKey( 2 , super.menu.getProperty( "G_NO" ) );

		this.state = 11;
	}

	// tiles the border frames over the area: fill, then top and bottom edges
	private void drawPanel( Graphics graphics , int[] area )
	{
		// Tiling starts half a frame from the screen's top-left corner, not from area, and the
		// clip trims it to the area. Frame 1 fills everything, then frame 0 runs along the top and
		// frame 2 along the bottom; the caller's clip is restored at the end.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		// Example: a 16-pixel frame gives half 8, so columns are drawn at x = 8, 24, 40 and onward
		// until x - 8 reaches the right edge.
		int half = this.borderAnim.getExtent()[ 2 ] / 2;

		graphics.setClip( area[ 0 ] , area[ 1 ] , area[ 2 ] , area[ 3 ] );

		int x = half;
		int y = half;
		int right = area[ 0 ] + area[ 2 ];
		int bottom = area[ 1 ] + area[ 3 ];

		this.borderAnim.setFrame( 1 );
		while( y - half < bottom )
		{
			for( ; x - half < right ; x += this.borderAnim.getExtent()[ 2 ] )
			{
				this.borderAnim.draw( graphics , x , y );
			}
			y += this.borderAnim.getExtent()[ 3 ];
			x = half;
		}

		int topX = half;
		int topY = area[ 1 ] + half;
		this.borderAnim.setFrame( 0 );
		for( ; topX - half < right ; topX += this.borderAnim.getExtent()[ 2 ] )
		{
			this.borderAnim.draw( graphics , topX , topY );
		}

		int bottomX = half;
		int bottomY = bottom - half;
		this.borderAnim.setFrame( 2 );
		for( ; bottomX - half < right ; bottomX += this.borderAnim.getExtent()[ 2 ] )
		{
			this.borderAnim.draw( graphics , bottomX , bottomY );
		}

		graphics.setClip( clipX , clipY , clipWidth , clipHeight );
	}

	/**
	 * Runs the action stored in exitCode, then clears it and pendingSlide; startSlide reads
	 * pendingSlide before the reset.
	 */
	private void handleExitCode()
	{
		switch( this.exitCode )
		{
		case 1:
			this.startSlide( -3 );
			break;
		case 2:
			// Level finished: the cursor is scheduled with code 2, which apply case 9 turns into
			// the level-complete panel.
			this.cursorCell.schedule( 24 , (byte) 2 );
			this.state = 8;
			break;
		case 3:
			this.startSlide( 3 );
			break;
		case 4:
			this.startSlide( this.pendingSlide );
			break;
		case 5:
			super.menu.requestExit();
			break;
		default:
			break;
		}
		this.exitCode = 0;
		this.pendingSlide = 0;
	}

	/**
	 * Balances one movingCount increment; update waits for the count to reach 0.
	 */
	final void slideDone()
	{
		this.movingCount--;
	}

	/**
	 * Snaps every item to its slot in the current cellPos row.
	 */
	private void positionItems()
	{
		for( int p = 0 ; p < this.sprites.length ; p++ )
		{
			if( this.sprites[ p ] != null )
			{
				this.sprites[ p ].setPosition( this.cellPos[ p ] );
			}
		}
	}

	/**
	 * Closes the first gap below itemCount by moving every later item down one slot and switching
	 * to a backward state 1; returns false when the first itemCount slots are full. update calls
	 * it again after each round, so several gaps close one per round.
	 */
	private boolean closeGap()
	{
		for( int p = 0 ; p < this.itemCount ; p++ )
		{
			if( this.sprites[ p ] == null )
			{
				for( ; p < this.sprites.length - 1 ; p++ )
				{
					this.sprites[ p ] = this.sprites[ p + 1 ];
					if( this.sprites[ p ] != null )
					{
						this.sprites[ p ].moveTo( this.cellPos[ p ] );
						this.movingCount++;
					}
				}
				this.sprites[ p ] = null;
				this.state = 1;
				this.slideDirection = -1;
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a decoration cell tagged kind + 100 and records it in elementsVector[kind];
	 * loadLevel takes it off the screen at once, so it lives only in the painted background.
	 */
	private Cell addDecoration( Animation[] elements , int kind , int x , int y , int priority )
	{
		Cell cell = new Cell( elements[ kind ] );
		cell.position[ 0 ] = x;
		cell.position[ 1 ] = y;
		cell.priority = priority;
		cell.attributes[ 2 ] = (short) ( kind + 100 );
		this.elementsVector[ kind ].addElement( cell );
		this.add( cell );
		return cell;
	}

	/**
	 * Reads the card origin, path, decorations and blockers from the packed resource entry
	 * (levelIndex % 25).dat, shifting every x by BaseScreen.offsetX. An IOException is printed and
	 * leaves whatever was read so far.
	 */
	private void loadLevel( int levelIndex , Animation[] elements )
	{
		this.boardPos = new int[ 40 ][ 2 ];
		try
		{
			InputStream resourceAsStream = getClass().getResourceAsStream( "/8px.dat" );
			byte[] data = GameMenuScreen.findResource( resourceAsStream , ( levelIndex % 25 ) + ".dat" );
			DataInputStream stream = new DataInputStream( new ByteArrayInputStream( data ) );
			// An int and two strings of the header are skipped.
			stream.readInt();
			stream.readUTF();
			stream.readUTF();
			this.origin[ 0 ] = stream.readShort() + BaseScreen.offsetX;
			this.origin[ 1 ] = stream.readShort();
			// boardPos holds 40 points; points the data doesn't set stay (0, 0).
			int pointCount = stream.readInt();
			for( int p = 0 ; p < pointCount ; p++ )
			{
				this.boardPos[ p ][ 0 ] = stream.readShort() + BaseScreen.offsetX;
				this.boardPos[ p ][ 1 ] = stream.readShort();
			}
			int kindCount = stream.readInt();
			for( int kind = 0 ; kind < kindCount ; kind++ )
			{
				this.elementsVector[ kind ] = new Vector( 10 );
				// A signed byte, so a count is read in the range -128 to 127.
				byte count = stream.readByte();
				for( int c = 0 ; c < count ; c++ )
				{
					int x = stream.readShort() + BaseScreen.offsetX;
					short y = stream.readShort();
					byte priority = stream.readByte();
					// Kinds 2 to 11 get priority 25; other kinds are capped at 19, below the
					// gate's 20.
					switch( kind )
					{
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
						priority = 25;
						break;
					default:
						if( priority > 19 )
						{
							priority = 19;
						}
						break;
					}
					this.remove( this.addDecoration( elements , kind , x , y , priority ) );
				}
			}
			// Blockers are kept in blockers; startLevel paints them into boardImage.
			byte blockerTotal = stream.readByte();
			this.blockerCount = blockerTotal;
			for( int p = 0 ; p < blockerTotal ; p++ )
			{
				int x = stream.readShort() + BaseScreen.offsetX;
				short y = stream.readShort();
				Cell blocker = new Cell( this.blockerAnim );
				blocker.position[ 0 ] = x;
				blocker.position[ 1 ] = y;
				blocker.attributes[ 2 ] = (short) 7;
				blocker.priority = 35;
				this.blockers.addElement( blocker );
				this.add( blocker );
				blocker.priority = 35;
				this.remove( blocker );
			}
			// The gate decoration, kind 0, sits on the portal point 39.
			this.remove( this.addDecoration( elements , 0 , this.boardPos[ 39 ][ 0 ] , this.boardPos[ 39 ][ 1 ] , 20 ) );
			stream.close();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Handles FIRE on the card. The number under the cursor is looked for on the path; if absent,
	 * a kind 5 item acts as a wildcard. A hit marks the card, scores lines through that cell,
	 * destroys items and pauses the rest until the score popup ends. A miss ends the chain and
	 * slides the path forward by penaltySlide.
	 */
	private void markNumber()
	{
		int number = this.grid[ this.cursorX ][ this.cursorY ];
		this.selectedNumber = number;
		boolean found = false;
		String message = "";
		ItemSprite hit = null;
		int index = -1;
		// The free centre and marked cells do nothing, not even a penalty.
		if( number == 0 )
		{
			return;
		}
		for( int p = 0 ; p < this.sprites.length ; p++ )
		{
			if( this.sprites[ p ] != null && this.sprites[ p ].count == number )
			{
				hit = this.sprites[ p ];
				index = p;
				found = true;
				break;
			}
		}
		if( !found )
		{
			// If the number or a kind 5 wildcard is still the preview, the press is ignored
			// without penalty.
			if( this.nextBall != null && ( this.nextBall.count == number || this.nextBall.kind == 5 ) )
			{
				return;
			}
			// The wildcard search runs from the portal end, so the item nearest the portal is
			// used.
			for( int p = 39 ; p >= 0 ; p-- )
			{
				if( this.sprites[ p ] != null && this.sprites[ p ].kind == 5 )
				{
					hit = this.sprites[ p ];
					index = p;
					found = true;
					break;
				}
			}
		}
		if( found )
		{
			this.cellTexts[ this.cursorX ][ this.cursorY ].setText( "" );
			this.grid[ this.cursorX ][ this.cursorY ] = 0;
			int column = this.cursorX;
			int row = this.cursorY;
			int lines = 0;
			boolean complete = true;
			boolean[][] marked = new boolean[ 5 ][ 5 ];
			// Only lines through the marked cell are checked: its row, its column and its
			// diagonal; complete is set back to true before each next check.
			for( int p = 0 ; p < 5 ; p++ )
			{
				if( this.grid[ p ][ row ] > 0 )
				{
					complete = false;
				}
			}
			if( complete )
			{
				for( int p = 0 ; p < 5 ; p++ )
				{
					marked[ p ][ row ] = true;
				}
				lines++;
			}
			else
			{
				complete = true;
			}
			for( int p = 0 ; p < 5 ; p++ )
			{
				if( this.grid[ column ][ p ] > 0 )
				{
					complete = false;
				}
			}
			if( complete )
			{
				for( int p = 0 ; p < 5 ; p++ )
				{
					marked[ column ][ p ] = true;
				}
				lines++;
			}
			else
			{
				complete = true;
			}
			// Cells with column == row check only the main diagonal and cells with column == 4 -
			// row only the other; the centre lies on both but is never marked here.
			if( column == row )
			{
				for( int p = 0 ; p < 5 ; p++ )
				{
					if( this.grid[ p ][ p ] > 0 )
					{
						complete = false;
					}
				}
				if( complete )
				{
					for( int p = 0 ; p < 5 ; p++ )
					{
						marked[ p ][ p ] = true;
					}
				}
			}
			else if( column == 4 - row )
			{
				for( int p = 0 ; p < 5 ; p++ )
				{
					if( this.grid[ p ][ 4 - p ] > 0 )
					{
						complete = false;
					}
				}
				if( complete )
				{
					for( int p = 0 ; p < 5 ; p++ )
					{
						marked[ p ][ 4 - p ] = true;
					}
				}
			}
			else
			{
				complete = false;
			}
			if( complete )
			{
				lines++;
			}
			// Flashes each cell of every completed line, moving the cursor to get each cell's
			// position and restoring it afterwards. highlightCount counts the flashes that onEnter
			// case 4 waits for.
			if( lines > 0 )
			{
				int savedX = this.cursorX;
				int savedY = this.cursorY;
				int count = 0;
				for( this.cursorX = 0 ; this.cursorX < 5 ; this.cursorX++ )
				{
					for( this.cursorY = 0 ; this.cursorY < 5 ; this.cursorY++ )
					{
						if( marked[ this.cursorX ][ this.cursorY ] )
						{
							this.placeCursor();
							Cell flash = new Cell( this.cursorCell.position[ 0 ] , this.cursorCell.position[ 1 ] , new Animation( this.highlightAnim.getShape( this.cursorX ) ) );
							flash.animation.addShape( this.highlightAltAnim.getShape( this.cursorX ) );
							flash.animation.setSlow( 2 );
							flash.attributes[ 2 ] = (short) 4;
							flash.owner = this;
							// count runs over all 25 cells in order, so neighbouring flashes start
							// on different frames.
							if( count % 2 == 0 )
							{
								flash.animation.setFrame( 1 );
							}
							flash.setLifetime( (short) 16 );
							this.add( flash );
							this.highlightCount++;
						}
						count++;
					}
				}
				this.cursorCell.stop();
				this.cursorX = savedX;
				this.cursorY = savedY;
				this.placeCursor();
			}
			int bingoLines = lines;
			int points;
			int multiplier;
			// A bingo scores 200 per line and destroys lines * 2 + extra items around the hit,
			// extra being 3 for kind 7 and 1 otherwise. Example: two lines with an ordinary item
			// give 400 points and up to 5 items destroyed.
			if( lines > 0 )
			{
				int extra;
				if( hit.kind == 7 )
				{
					extra = 3;
				}
				else
				{
					extra = 1;
				}
				points = 200;
				multiplier = bingoLines;
				this.destroyAround( index , ( bingoLines << 1 ) + extra );
				message = "bingo x " + bingoLines;
			}
			else
			{
				// A plain mark scores 25 times the chain from earlier marks once it exceeds 1;
				// kind 7 triples that and destroys 3 items. Example: chain 3 with kind 7 gives 25
				// * 9 = 225.
				points = 25;
				multiplier = this.chain > 1 ? this.chain : 1;
				if( hit.kind == 7 )
				{
					multiplier *= 3;
					this.destroyAround( index , 3 );
				}
				else
				{
					this.destroyItem( index );
				}
				if( this.chain > 1 )
				{
					message = super.menu.getProperty( "M_CHAIN" ) + " x " + this.chain;
				}
			}
			// The chain grows only when this mark came within 48 updates of the last; the value
			// used above is read before this increment.
			if( this.chainTimer < 48 )
			{
				this.chain++;
			}
			this.chainTimer = 0;
			int[] position = hit.position;
			String label = points + ( multiplier > 1 ? "x" + multiplier : "" );
			TextShape popupText = new TextShape( this.scoreFont , this.scoreCursor , label , null );
			// Score popup at the hit's position, tagged 3 and scheduled with code 3; apply case 3
			// swaps it to an explosion and onEnter case 3 resumes play.
			Cell popup = new Cell( position[ 0 ] , position[ 1 ] , new Animation( popupText ) );
			popup.attributes[ 2 ] = (short) 3;
			popup.owner = this;
			if( popup.limits == null )
			{
				popup.limits = new int[ 4 ];
			}
			popup.limits[ 0 ] = 0;
			popup.limits[ 1 ] = 0;
			popup.limits[ 2 ] = Integer.MAX_VALUE;
			popup.limits[ 3 ] = Integer.MAX_VALUE;
			if( popup.limits == null )
			{
				popup.limits = new int[ 4 ];
			}
			popup.delays[ 1 ] = 19;
			popup.schedule( 12 , (byte) 3 );
			this.add( popup );
			Mover mover = new Mover( popup , 16 );
			mover.setAttr( 3 , -2 );
			popup.attachAnimator( mover );
			if( message.length() > 1 )
			{
				this.levelText.setText( message );
			}
			// destroyItem has already run, so an exitCode 4 from a blocker hit takes precedence
			// over kinds 6 and 8.
			if( hit.kind == 6 && this.exitCode == 0 )
			{
				this.exitCode = 1;
			}
			else if( hit.kind == 8 && this.exitCode == 0 )
			{
				this.exitCode = 3;
			}
			this.addScore( points * multiplier );
			// Items stay stopped until onEnter case 3 resumes them.
			this.pauseItems();
			return;
		}
		this.endChain();
		this.startSlide( this.penaltySlide );
		this.penaltySlide++;
	}

	/**
	 * Adds points, pads the score to 7 digits and repaints the card.
	 */
	private void addScore( int points )
	{
		this.score += points;
		this.scoreText.setText( pad( this.score , 7 ) );
		this.drawCard( true );
	}

	/**
	 * Returns false while any card number is open. When all are marked, the preview is killed and
	 * levelTime fixed; remaining items are pulled back one slot per step with exitCode 2, or with
	 * none left the cursor is scheduled for the level-complete panel at once.
	 */
	private boolean checkCardCleared()
	{
		for( int x = 0 ; x < 5 ; x++ )
		{
			for( int y = 0 ; y < 5 ; y++ )
			{
				if( this.grid[ x ][ y ] > 0 )
				{
					return false;
				}
			}
		}
		this.redrawBoard();
		this.nextBall.kill();
		this.drawCard( true );
		this.cursorCell.stop();
		if( this.itemCount > 0 )
		{
			this.exitCode = 2;
			this.startSlide( 0 - this.itemCount );
		}
		else
		{
			this.cursorCell.schedule( 24 , (byte) 2 );
			this.state = 8;
		}
		this.levelTime = System.currentTimeMillis() - this.startTime;
		return true;
	}

	/**
	 * Called when an item reaches the last slot, which loses the level. The item there is
	 * destroyed and a 40-step forward slide in state 6 pushes the rest off; update then schedules
	 * game over.
	 */
	private void overflow()
	{
		this.redrawBoard();
		this.nextBall.kill();
		this.drawCard( true );
		this.cursorCell.stop();
		this.destroyItem( this.sprites.length - 1 );
		this.startSlide( 40 );
		this.state = 6;
	}

	/**
	 * Counts a finished chain and keeps the longest in bestChain.
	 */
	private void endChain()
	{
		if( this.chain > 0 )
		{
			this.chainCount++;
			if( this.chain > this.bestChain )
			{
				this.bestChain = this.chain;
			}
		}
		this.chain = 0;
	}

	/**
	 * Per-tick work. In play states it toggles blink and animates the portal only with more than
	 * 33 items or during an overflow. States 1 and 6 run slides step by step once all moves have
	 * ended; state 2 advances items along the path and times the chain.
	 */
	public final boolean update()
	{
		switch( this.state )
		{
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 16:
		case 17:
			break;
		default:
			if( super.menu.isTick( 12 ) )
			{
				this.blink = !this.blink;
			}
			// At 33 items the portal stays still; at 34 it starts.
			if( this.itemCount <= 33 && this.state != 6 )
			{
				this.portalCell.stop();
				break;
			}
			this.portalCell.start();
			break;
		}
		switch( this.state )
		{
		case 1:
		case 6:
			if( this.movingCount == 0 )
			{
				if( this.slideDirection > 0 )
				{
					// Forward step with the last slot filled: in state 1 that is an overflow; in
					// state 6 each step destroys the item there until none remain, then state 7
					// schedules the cursor with code 5 for game over.
					if( this.sprites[ this.sprites.length - 1 ] != null )
					{
						if( this.state == 1 )
						{
							this.positionItems();
							this.overflow();
							return true;
						}
						this.destroyItem( this.sprites.length - 1 );
						this.state = 6;
						if( this.itemCount == 0 )
						{
							this.state = 7;
							this.cursorCell.schedule( 24 , (byte) 5 );
							return true;
						}
					}
					else if( this.state == 1 )
					{
						// In a normal forward slide each step brings a new item in through slot 0.
						this.spawnItem();
					}
				}
				this.positionItems();
				this.slideSteps--;
				if( this.slideSteps > 0 )
				{
					this.slideStep();
					break;
				}
				// With the steps done, gaps close first, then any exit action runs, then play
				// resumes and the card is checked.
				if( !this.closeGap() )
				{
					if( this.exitCode > 0 )
					{
						this.handleExitCode();
						break;
					}
					this.state = 2;
					this.checkCardCleared();
				}
			}
			break;
		// Normal play: each time isTick(3) is true the interpolation row advances; after pathSteps
		// rows all items shift one slot and stepCounter wraps to 0. With pathSteps 15 an item
		// moves one path point per 15 such ticks.
		case 2:
			if( super.menu.isTick( 3 ) )
			{
				this.stepCounter++;
				if( this.stepCounter == this.pathSteps )
				{
					this.stepCounter = 0;
					for( int p = this.sprites.length - 1 ; p > 0 ; p-- )
					{
						this.sprites[ p ] = this.sprites[ p - 1 ];
					}
					this.sprites[ 0 ] = null;
					// The shift put an item on the portal point, so the level is lost.
					if( this.sprites[ this.sprites.length - 1 ] != null )
					{
						this.cellPos = this.cellPosAll[ this.stepCounter ];
						this.positionItems();
						this.overflow();
					}
					else
					{
						this.spawnItem();
						this.cellPos = this.cellPosAll[ this.stepCounter ];
						this.positionItems();
					}
				}
				else
				{
					this.cellPos = this.cellPosAll[ this.stepCounter ];
					this.positionItems();
				}
			}
			// chainTimer counts every update in this state, not only ticks.
			this.chainTimer++;
			if( this.chainTimer > 48 )
			{
				this.endChain();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Left-pads with zeros to digits characters; pad(42, 7) is "0000042" and longer values come
	 * back whole.
	 */
	private static String pad( int value , int digits )
	{
		String s;
		for( s = String.valueOf( value ) ; s.length() < digits ; s = '0' + s )
		{
		}
		return s;
	}

	/**
	 * Runs the follow-up for a cell chosen by its attributes[2] tag.
	 */
	public final void onEnter( Cell cell )
	{
		switch( cell.attributes[ 2 ] )
		{
		// Score popup finished: restore the title if no line flash remains, resume items and play,
		// then close a gap or test for a cleared card.
		case 3:
			if( this.highlightCount == 0 )
			{
				this.levelText.setText( this.levelTitle );
				this.drawCard( true );
				this.cursorCell.start();
			}
			this.resumeItems();
			this.state = 2;
			if( !this.closeGap() )
			{
				this.checkCardCleared();
			}
			break;
		// A line flash ended; when the last one ends the card title and cursor come back.
		case 4:
			this.highlightCount--;
			if( this.highlightCount == 0 )
			{
				this.levelText.setText( this.levelTitle );
				this.drawCard( true );
				this.cursorCell.start();
				return;
			}
			break;
		// Blocker animation ended: unlink it from its blocker so the next hit can start another.
		case 7:
			( (Cell) cell.userData ).userData = null;
			return;
		// Picker choice made: frees the picker image, replays raiseDifficulty from level 1 up to
		// the chosen level, and starts it.
		case 11:
		{
			this.picker.kill();
			this.pickerAnim.clear();
			this.pickerAnim = null;
			this.pickerGraphics = null;
			this.pickerImage = null;
			int target = this.level;
			this.score = 0;
			this.level = 0;
			while( this.level < target )
			{
				this.level++;
				this.raiseDifficulty();
			}
			this.startLevel();
			return;
		}
		default:
			break;
		}
	}

	public final boolean isReady( Cell cell )
	{
		return true;
	}

	public final boolean handleTouch( Cell cell , int axis , int event )
	{
		return true;
	}

	/**
	 * Reacts to a cell and a code, dispatching on the cell's attributes[2] tag.
	 */
	public final void apply( Cell cell , int code )
	{
		switch( cell.attributes[ 2 ] )
		{
		// The popup's scheduled code: swap the text for a one-shot explosion.
		case 3:
		{
			Animation burst = new Animation( false );
			burst.setShapes( this.explosionAnim.getShapes() );
			burst.unlink( null );
			burst.setOnce( 1 );
			cell.setAnimation( burst );
			break;
		}
		// Cursor codes: in this class the cursor is scheduled with code 2 after a cleared level
		// and code 5 after an overflow empties the path.
		case 9:
			switch( code )
			{
			case 2:
			{
				StringBuffer sB = new StringBuffer();
				sB.append( super.menu.getProperty( "G_LEVEL_COMPLETE" ) );
				sB.append( " \n " );
				sB.append( super.menu.getProperty( "M_BEST_CHAIN" ) + ": " + this.bestChain );
				sB.append( " \n " );
				sB.append( super.menu.getProperty( "G_LEVEL_SCORE" ) + ": " + ( this.score - this.baseScore ) );
				sB.append( " \n " );
				sB.append( super.menu.getProperty( "M_TIME" ) + ": " + ( this.levelTime / 1000L ) + "s" );
				// A best is flagged when the level score beats the stored record or the time in
				// seconds is below it; updateRecords writes the records later.
				boolean bestScore = false;
				boolean bestTime = false;
				if( this.score - this.baseScore > this.records[ this.levelPos[ 0 ] ][ this.levelPos[ 1 ] ][ 0 ] )
				{
					bestScore = true;
				}
				if( this.levelTime / 1000L < this.records[ this.levelPos[ 0 ] ][ this.levelPos[ 1 ] ][ 1 ] )
				{
					bestTime = true;
				}
				if( bestScore && bestTime )
				{
					sB.append( " \n " );
					sB.append( super.menu.getProperty( "M_BEST_SCORE_TIME" ) );
				}
				else if( bestTime )
				{
					sB.append( " \n " );
					sB.append( super.menu.getProperty( "M_BEST_TIME" ) );
				}
				else if( bestScore )
				{
					sB.append( " \n " );
					sB.append( super.menu.getProperty( "M_BEST_SCORE" ) );
				}
				this.messageGroup = new Defaults();
				final TextShape descText = new TextShape( this.menuFont , this.menuCursor , sB.toString() , new int[] { 8 , 8 , 8 , 8 } );
				descText.filled = false;
				Cell t = new Cell( new Animation( descText ) );
				t.position[ 0 ] = Game.width / 2;
				t.position[ 1 ] = Game.height / 2;
				this.drawPanel( this.drawGraphics , t.getBounds() );
				t.paint( 0 , 0 , this.drawGraphics );
				this.messageGroup.attributes[ 2 ] = (short) 15;
				this.messageGroup.schedule( 128 , (byte) 0 );
				this.messageGroup.owner = this;
				this.add( this.messageGroup );
				this.state = 4;
				this.cursorCell.stop();
				this.target = null;
				break;
			}
			// Game over: adventure saves the current level with baseScore 0, so a resumed game
			// restarts this level from zero points.
			case 5:
				this.baseScore = 0;
				if( this.mode == 2 )
				{
					this.saveProgress();
				}
				this.showGameOver();
				this.cursorCell.stop();
				this.target = null;
				return;
			default:
				break;
			}
			return;
		// After the wait on the previous marker, mark the new level and move the traveller onto
		// it.
		case 12:
			this.drawMapMarker( this.level );
			this.travellerCell.position[ 0 ] = this.markerX + BaseScreen.offsetX;
			this.travellerCell.position[ 1 ] = this.markerY + this.mapTop;
			this.startTravel();
			return;
		// userData holds the last marker reached; each round draws the next one until step equals
		// level, updating the title as it goes.
		case 13:
		{
			int step = ( (Integer) cell.userData ).intValue();
			step++;
			this.drawMapMarker( step );
			this.travellerCell.position[ 0 ] = this.markerX + BaseScreen.offsetX;
			this.travellerCell.position[ 1 ] = this.markerY + this.mapTop;
			if( step == this.level )
			{
				this.startTravel();
			}
			else
			{
				this.travellerCell.userData = new Integer( step );
				this.travellerCell.schedule( 6 , (byte) 6 );
			}
			this.setLocationTitle( step );
			return;
		}
		// Travel wait over: leave the map and play.
		case 14:
			this.closeMap();
			this.startLevel();
			return;
		// The message timer acts as a press of the 5 key.
		case 15:
			this.handleKey( Canvas.KEY_NUM5 );
			return;
		default:
			break;
		}
	}

	/**
	 * Feeds the unlock sequence first, then turns keyCode into a game action and dispatches by
	 * state. Pound and star keep their own key codes as actions; the values 15 and 17 are accepted
	 * beside LEFT and star, and RIGHT and pound, in the yes/no prompts.
	 */
	public final void handleKey( int keyCode )
	{
		// cheat code typed on the keypad unlocks the adventure levels
		switch( keyCode )
		{
		case Canvas.KEY_POUND:
			this.typed = this.typed + "#";
			break;
		case Canvas.KEY_STAR:
			this.typed = this.typed + "*";
			break;
		case Canvas.KEY_NUM2:
			this.typed = this.typed + "2";
			break;
		case Canvas.KEY_NUM3:
			this.typed = this.typed + "3";
			break;
		case Canvas.KEY_NUM4:
			this.typed = this.typed + "4";
			break;
		case Canvas.KEY_NUM5:
			this.typed = this.typed + "5";
			break;
		case Canvas.KEY_NUM6:
			this.typed = this.typed + "6";
			break;
		case Canvas.KEY_NUM7:
			this.typed = this.typed + "7";
			break;
		case Canvas.KEY_NUM8:
			this.typed = this.typed + "8";
			break;
		case Canvas.KEY_NUM9:
			this.typed = this.typed + "9";
			break;
		default:
			this.typed = "";
			break;
		}
		// typed must stay a prefix of password; any mismatch starts over.
		if( this.typed.length() > 0 && !this.typed.equals( this.password.substring( 0 , this.typed.length() ) ) )
		{
			this.typed = "";
		}
		else if( this.typed.length() == this.password.length() )
		{
			// Full sequence: unlock level indexes 0 to 23, clear every best time, and save
			// adventure data for level 24 with base score 1000.
			TextShape noticeText = new TextShape( GameMenuScreen.getDefaultFont() , GameMenuScreen.getSmallFont() , "Levels 1-24 Unlocked!" , null );
			Cell notice = new Cell( Game.width / 2 , Game.height / 2 , new Animation( noticeText ) );
			this.add( notice );
			notice.setLifetime( (short) 48 );
			for( int y = 0 ; y < 5 ; y++ )
			{
				for( int x = 0 ; x < 5 ; x++ )
				{
					this.records[ x ][ y ][ 1 ] = Integer.MAX_VALUE;
					if( y * 5 + x < 24 )
					{
						this.unlocked[ x ][ y ] = true;
					}
				}
			}
			this.saveRecords();
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream( bytes );
				// Same layout saveProgress writes: level, then baseScore.
				out.writeInt( 24 );
				out.writeInt( 1000 );
				out.close();
				super.menu.saveData( bytes.toByteArray() );
			}
			catch( Exception e )
			{
			}
			this.typed = "";
		}

		// The key is still handled below, so the last key of the sequence also acts normally.
		int gameAction = super.menu.getGameAction( keyCode );
		if( keyCode == Canvas.KEY_POUND )
		{
			gameAction = Canvas.KEY_POUND;
		}
		else if( keyCode == Canvas.KEY_STAR )
		{
			gameAction = Canvas.KEY_STAR;
		}

		switch( this.state )
		{
		case 1:
		case 2:
		case 3:
			// Card cursor moves wrap around the 5x5 card; FIRE marks only in state 2, not during a
			// slide or while a mark is pending.
			switch( gameAction )
			{
			case Canvas.UP:
				this.cursorY--;
				if( this.cursorY < 0 )
				{
					this.cursorY = 4;
				}
				this.placeCursor();
				return;
			case Canvas.LEFT:
				this.cursorX--;
				if( this.cursorX < 0 )
				{
					this.cursorX = 4;
				}
				this.placeCursor();
				return;
			case Canvas.RIGHT:
				this.cursorX++;
				if( this.cursorX > 4 )
				{
					this.cursorX = 0;
				}
				this.placeCursor();
				return;
			case Canvas.DOWN:
				this.cursorY++;
				if( this.cursorY > 4 )
				{
					this.cursorY = 0;
				}
				this.placeCursor();
				return;
			case Canvas.FIRE:
				if( this.state == 2 )
				{
					this.markNumber();
				}
				return;
			default:
				return;
			}
		// Level-complete panel dismissed.
		case 4:
			this.messageGroup.kill();
			if( this.mode == 2 )
			{
				// Index 24 is the final level, so the completion panel shows instead of the map.
				if( this.level == 24 )
				{
					this.redrawBoard();
					this.pauseItems();
					this.showAdventureComplete();
					this.unlocked[ this.levelPos[ 0 ] ][ this.levelPos[ 1 ] ] = true;
					this.saveProgress();
					this.updateRecords();
					return;
				}
				// unlocked is set for the finished level before level moves on; updateRecords runs
				// while levelPos still points at it, then raiseDifficulty applies the new level's
				// change and progress is saved.
				this.removeItems();
				this.unlocked[ this.levelPos[ 0 ] ][ this.levelPos[ 1 ] ] = true;
				this.level++;
				if( this.level > this.maxLevel )
				{
					this.maxLevel = this.level;
				}
				this.updateRecords();
				this.raiseDifficulty();
				this.saveProgress();
				super.menu.updateScore( this.score );
				this.setLevelIndex( this.level );
				this.showMap();
				return;
			}
			this.updateRecords();
			this.showPlayAgain();
			return;
		// Game over dismissed: adventure offers to carry on with the same level in state 17; time
		// trial offers a replay.
		case 5:
			if( this.mode == 2 )
			{
				this.messageGroup.kill();
				this.redrawBoard();
				this.drawCard( true );
				TextShape carryOnText = new TextShape( this.menuFont , this.menuCursor , super.menu.getProperty( "M_CARRY_ON" ) , new int[] { 8 , 8 , 8 , 8 } );
				carryOnText.setFilled( false );
				this.messageGroup = new Defaults();
				Cell t = new Cell( new Animation( carryOnText ) );
				t.position[ 0 ] = Game.width / 2;
				t.position[ 1 ] = Game.height / 3;
				this.drawPanel( this.drawGraphics , t.getBounds() );
				t.paint( 0 , 0 , this.drawGraphics );
				this.add( this.messageGroup );
				this.setSoftKey( 5 , super.menu.getProperty( "G_YES" ) );
				this.setSoftKey( 2 , super.menu.getProperty( "G_NO" ) );
				this.state = 17;
				return;
			}
			this.messageGroup.kill();
			this.showPlayAgain();
			return;
		// Picker state: keys go to the GridPicker.
		case 9:
			this.picker.handleKey( keyCode );
			return;
		// Mode menu: left, star or 15 choose time trial; right, pound or 17 choose adventure,
		// going to the map when no saved level exists or to the erase warning in state 16
		// otherwise.
		case 10:
			if( gameAction != 15 && gameAction != Canvas.LEFT && keyCode != Canvas.KEY_STAR )
			{
				if( gameAction == 17 || gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_POUND )
				{
					this.mode = 2;
					this.closeModeMenu();
					if( this.readSavedLevel() == 0 )
					{
						this.resetGame();
						this.showMap();
						return;
					}
					TextShape warningText = new TextShape( this.menuFont , this.menuCursor , super.menu.getProperty( "G_ERASE_WARNING" ) , new int[] { 8 , 8 , 8 , 8 } );
					warningText.filled = false;
					this.messageGroup = new Defaults();
					Cell t = new Cell( new Animation( warningText ) );
					t.position[ 0 ] = Game.width / 2;
					t.position[ 1 ] = Game.height / 3;
					this.drawPanel( this.drawGraphics , t.getBounds() );
					t.paint( 0 , 0 , this.drawGraphics );
					this.add( this.messageGroup );
					this.setSoftKey( 5 , super.menu.getProperty( "G_START_NEW" ) );
					this.setSoftKey( 2 , super.menu.getProperty( "G_USE_SAVED" ) );
					this.state = 16;
				}
				return;
			}
			this.mode = 1;
			this.closeModeMenu();
			this.showLevelPicker();
			return;
		// Replay prompt: left-side keys exit; right-side keys restart the same level with score
		// and baseScore 0.
		case 11:
			if( gameAction != 15 && gameAction != Canvas.LEFT && keyCode != Canvas.KEY_STAR )
			{
				if( gameAction == 17 || gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_POUND )
				{
					this.setSoftKey( 2 , "" );
					this.setSoftKey( 5 , "" );
					this.score = 0;
					this.baseScore = 0;
					this.removeItems();
					this.startLevel();
					this.messageGroup.kill();
				}
				return;
			}
			super.menu.requestExit();
			return;
		// Any key skips the travel wait.
		case 12:
			this.closeMap();
			this.startLevel();
			return;
		case 15:
			this.messageGroup.kill();
			this.showGameOver();
			return;
		// Erase warning: 15 or star continue the saved game; 17 or pound, or a failure while
		// loading the save, clear the save and start adventure at level 0. Other keys are ignored.
		case 16:
			switch( gameAction )
			{
			case 15:
			case Canvas.KEY_STAR:
				try
				{
					this.loadSavedGame();
					return;
				}
				catch( Exception e )
				{
					break;
				}
			case 17:
			case Canvas.KEY_POUND:
				break;
			default:
				return;
			}
			super.menu.clearSaveData();
			this.resetGame();
			this.showMap();
			return;
		// Carry-on prompt: left-side keys exit, right-side keys restart the level from zero.
		case 17:
			switch( gameAction )
			{
			case Canvas.LEFT:
			case 15:
			case Canvas.KEY_STAR:
				super.menu.requestExit();
				return;
			case Canvas.RIGHT:
			case 17:
			case Canvas.KEY_POUND:
				this.setSoftKey( 2 , "" );
				this.setSoftKey( 5 , "" );
				this.score = 0;
				this.baseScore = 0;
				this.removeItems();
				this.startLevel();
				this.messageGroup.kill();
				break;
			default:
				break;
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Reads the saved level and baseScore, setting baseScore as a side effect; any failure gives
	 * level 0.
	 */
	private final int readSavedLevel()
	{
		int savedLevel;
		try
		{
			DataInputStream stream = super.menu.openSaveStream();
			savedLevel = stream.readInt();
			this.baseScore = stream.readInt();
			stream.close();
		}
		catch( Exception e )
		{
			savedLevel = 0;
		}
		return savedLevel;
	}

	/**
	 * Restores an adventure from save data on a screen not yet built: init first, then difficulty
	 * replayed up to the saved level and the map walked to it. score is set again after
	 * showSavedMap.
	 */
	public final void resumeSavedGame()
	{
		int savedLevel;
		try
		{
			DataInputStream stream = super.menu.openSaveStream();
			savedLevel = stream.readInt();
			this.baseScore = stream.readInt();
			stream.close();
		}
		catch( Exception e )
		{
			savedLevel = 0;
		}
		this.init();
		this.mode = 2;
		this.score = this.baseScore;
		this.level = 0;
		while( this.level < savedLevel )
		{
			this.level++;
			this.raiseDifficulty();
		}
		this.setLevelIndex( this.level );
		this.showSavedMap();
		this.score = this.baseScore;
	}

	/**
	 * Same as resumeSavedGame for a screen already built by start, so init does not run again.
	 */
	private void loadSavedGame()
	{
		int savedLevel;
		try
		{
			DataInputStream stream = super.menu.openSaveStream();
			savedLevel = stream.readInt();
			this.baseScore = stream.readInt();
			stream.close();
		}
		catch( Exception e )
		{
			savedLevel = 0;
		}
		this.mode = 2;
		this.score = this.baseScore;
		this.level = 0;
		while( this.level < savedLevel )
		{
			this.level++;
			this.raiseDifficulty();
		}
		this.setLevelIndex( this.level );
		this.showSavedMap();
		this.score = this.baseScore;
	}

	/**
	 * Writes level and baseScore to the menu's save data; failures are ignored.
	 */
	private void saveProgress()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			out.writeInt( this.level );
			out.writeInt( this.baseScore );
			out.close();
			super.menu.saveData( bytes.toByteArray() );
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Drops the large off-screen images and saves records before the screen goes away.
	 */
	public final void release()
	{
		this.screenAnim.clear();
		this.screenImage = null;
		this.drawGraphics = null;
		if( this.boardAnim != null )
		{
			this.boardAnim.clear();
		}
		this.boardImage = null;
		this.boardGraphics = null;
		System.gc();
		this.saveRecords();
	}

	/**
	 * Only some handles are kept; click, gameover and bonus are loaded without storing theirs.
	 */
	public final void loadSounds()
	{
		faSound = super.menu.loadSound( "j_fa" );
		super.menu.loadSound( "click" );
		smartBombSound = super.menu.loadSound( "smartbomb" );
		explosionSound = super.menu.loadSound( "explosion" );
		levelUpSound = super.menu.loadSound( "levelup" );
		foulSound = super.menu.loadSound( "foul" );
		super.menu.loadSound( "gameover" );
		super.menu.loadSound( "bonus" );
		themeSound = super.menu.loadSound( "theme" );
	}

	/**
	 * Writes maxLevel, then for y outer and x inner the unlock flag, best score and best time of
	 * each level, the layout the constructor reads; failures are ignored.
	 */
	private void saveRecords()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			out.writeInt( this.maxLevel );
			for( int y = 0 ; y < 5 ; y++ )
			{
				for( int x = 0 ; x < 5 ; x++ )
				{
					out.writeBoolean( this.unlocked[ x ][ y ] );
					out.writeInt( this.records[ x ][ y ][ 0 ] );
					out.writeInt( this.records[ x ][ y ][ 1 ] );
				}
			}
			out.close();
			GameMenuScreen.writeRecord( "BingoBlastData" , bytes.toByteArray() );
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Closes the screen and returns false.
	 */
	public final boolean exit()
	{
		this.close();
		return false;
	}

	/**
	 * This screen's default shape is an empty RectShape.
	 */
	public final Shape createShape()
	{
		return new RectShape();
	}
}
