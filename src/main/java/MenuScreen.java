/*
 * Sets up the game's menu screen. The constructor writes the shared GameMenuScreen options and the
 * player volume. afterShow restarts the theme and overlays a centred splash that releaseSplash
 * later frees. loadImages and beforeBuild cut arrow, cursor and help sprites from the sheet
 * returned by Board.getBlastImage. createTextItem turns placeholder labels into sprite cells and
 * passes every other label to the superclass, and createInitialScreen starts play with a Board.
 */
import javax.microedition.lcdui.Image;

public class MenuScreen extends GameMenuScreen {
	private Animation frameDefault;
	private Animation holeFrame;
	private Animation scarabZoneFrame;
	private Animation splashImage;
	private Defaults splashPane;
	/**
	 * Starts below the visible screen: with a 320-pixel height this is 320 + 320/4*3 = 560.
	 */
	private int bottomY = Game.height + Game.height / 4 * 3;

	public MenuScreen() {
		super(Game.getMIDlet(), -1, -1);
		// These are static fields, so they change the shared menu settings rather than this
		// instance only.
		GameMenuScreen.visibleItems = 3;
		GameMenuScreen.menuAlignment = 2;
		GameMenuScreen.hasAbout = true;
		GameMenuScreen.useMarkers = false;
		GameMenuScreen.soundVolume = 50;
		GameMenuScreen.moreGamesEnabled = true;
		// Applied after soundVolume is set so the player starts at the menu's volume.
		Game.soundPlayer.setVolume(GameMenuScreen.soundVolume);
	}

	@Override
	public final void initGame() {
		super.initGame();
	}

	@Override
	public final Behavior createInitialScreen() {
		return new Board(this);
	}

	@Override
	public final void resumeMusic() {
		// Stopping every sound first keeps the theme from overlapping whatever was playing.
		Game.soundPlayer.stopAll();
		GameMenuScreen.playSound(loadSound("theme"), 0);
	}

	@Override
	public final void onStart() {
		loadSound("theme");
	}

	protected final void afterShow() {
		resumeMusic();
		splashPane = new Defaults();
		// If the splash image fails to load, the trace is printed and the empty pane is still
		// added, so releaseSplash has a pane to dispose.
		try {
			splashImage = new Animation(Game.createImage("splash_2.png"));
			Cell splash = new Cell(Game.width / 2, Game.height / 2, splashImage);
			splashPane.add(splash);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.currentScreen.add(splashPane);
	}

	/**
	 * The four arrow tiles sit side by side at offsets of 0, 1, 2 and 3 widths. They fill slots 0,
	 * 2, 3 and 1, and SelectionList reads slot 0 as up, 2 as down, 1 as left and 3 as right.
	 */
	public final void loadImages() {
		Image sheet = Board.getBlastImage();
		super.arrowImages = new Animation[4];
		super.arrowImages[0] = new Animation(sheet, Board.ARROW_X, Board.ARROW_Y, Board.ARROW_WIDTH, Board.ARROW_HEIGHT,
				1);
		super.arrowImages[2] = new Animation(sheet, Board.ARROW_X + Board.ARROW_WIDTH, Board.ARROW_Y, Board.ARROW_WIDTH,
				Board.ARROW_HEIGHT, 1);
		super.arrowImages[3] = new Animation(sheet, Board.ARROW_X + (Board.ARROW_WIDTH << 1), Board.ARROW_Y,
				Board.ARROW_WIDTH, Board.ARROW_HEIGHT, 1);
		super.arrowImages[1] = new Animation(sheet, Board.ARROW_X + Board.ARROW_WIDTH * 3, Board.ARROW_Y, Board.ARROW_WIDTH,
				Board.ARROW_HEIGHT, 1);

		super.cursorSprite = new Animation(sheet, Board.MARK_X, Board.MARK_Y, Board.MARK_WIDTH, Board.MARK_HEIGHT,
				1);
	}

	public final void releaseSplash() {
		splashImage.clear();
		if (splashPane != null) {
			splashPane.flush();
			splashPane.clear();
			splashPane.kill();
		}
		getCache().clear();
		System.gc();
	}

	protected final void beforeBuild() {
		try {
			Image sheet = Board.getBlastImage();
			// If any Animation here throws, the method returns, and the frames not yet built stay
			// unset.
			frameDefault = new Animation(sheet, 0, 0, Board.BALL_WIDTH, Board.BALL_HEIGHT, 10, 15, 5);
			holeFrame = new Animation(sheet, Board.PORTAL_X, 0, Board.PORTAL_WIDTH, Board.PORTAL_HEIGHT, 4, 16, 127);
			scarabZoneFrame = new Animation(sheet, 0, Board.BLOCKER_Y, Board.BLOCKER_WIDTH, Board.BLOCKER_HEIGHT, 4);
		} catch (Exception e) {
			return;
		}
	}

	public final void releaseResources() {
		super.releaseResources();
	}

	/**
	 * Each ball-type placeholder selects a fixed frame of frameDefault and pauses it, so the help
	 * entry shows a still image; for example "<_bomb>" shows frame 7.
	 */
	public final Cell createTextItem(String label) {
		if (label.equals("<_scarab_zone>")) {
			return new Cell(scarabZoneFrame);
		}
		if (label.equals("<_hole>")) {
			return new Cell(holeFrame);
		}
		if (label.equals("<_joker>")) {
			frameDefault.setFrame(5);
			frameDefault.pause();
			return new Cell(frameDefault);
		}
		if (label.equals("<_indestructible>")) {
			frameDefault.setFrame(9);
			frameDefault.pause();
			return new Cell(frameDefault);
		}
		if (label.equals("<_backwards>")) {
			frameDefault.setFrame(6);
			frameDefault.pause();
			return new Cell(frameDefault);
		}
		if (label.equals("<_scarab_ball>")) {
			frameDefault.setFrame(8);
			frameDefault.pause();
			return new Cell(frameDefault);
		}
		if (label.equals("<_bomb>")) {
			frameDefault.setFrame(7);
			frameDefault.pause();
			return new Cell(frameDefault);
		}
		return super.createTextItem(label);
	}

	public final String getGameId() {
		return "BingoBlast";
	}
}
