import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameMenuScreen extends Game implements Frame,
		Listener {

	public static int maxWidth = -1;
	public static int maxHeight = -1;
	private static int cellWidth, cellHeight;
	private static boolean initialized = false;
	public static int visibleItems = -1;

	private static int[] colorCache = null;

	private static int menuLayoutMode = 1;

	private static int screenHeight = Game.height;

	public static int menuAlignment = 1;

	private static int itemGap = 1;

	private static int menuLabelOffset = 2;

	private static boolean debugMode = false;

	/** Prefixes the quit dialog answers with their keys */
	public static boolean useMarkers = true;

	private static boolean hasHighlight = true;

	private static boolean showSubItems = true;

	/** This optional option displays 'get more games' in the main menu */
	public static boolean moreGamesEnabled = false;

	private static boolean showInstructions = true;

	private boolean paused = false;

	private boolean resumePending = false;

	private static int itemWidth;

	private static int itemPadding;

	private static byte arrowFrame = GridPicker.arrowFrame;

	private GridPicker renderer;

	private Defaults overlay;

	private GridPicker displayRef;

	private Animation[] optionIcons;

	public Animation cursorSprite;

	private HighScoreScreen highScores;

	private boolean pendingTransition;

	private boolean returnToMenu;

	private String moreGamesUrl = "";

	private boolean propertiesLoaded = false;

	/** Saved Clip {x,y,w,h} */
	private int[] savedClip;

	private Hashtable soundCache = new Hashtable();

	private static int clickSoundId = -1;

	protected Defaults suspendedScreen;

	private static int[] menuBackground = { 0, 0, 24 };

	/** Saved Background Color */
	private static int[] savedBackground;

	private Font plainFont = Font
			.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	private int pageIndex;

	private int pageCount;

	private Vector pageTexts;

	/** Instructions Controls */
	private Defaults infoLayer;

	private Cell topArrow;

	private Cell bottomArrow;

	private Cell leftArrow;

	private Cell rightArrow;

	/** Instructions Text Height */
	private int contentHeight;

	private static int[] backgroundColor;

	private static int[] textColor;

	private static int menuOffset = 88;

	private static int scaledUnit = Game.scale(8);

	private static int optionCount = 8;

	private int slot = 0;

	private int levelIndex = 0;

	private int scores[] = new int[1];

	/** properties */
	private Hashtable properties = null;

	public Animation[] arrowImages;

	// Screens
	public Defaults currentScreen;

	private Defaults dialogScreen;

	private Defaults pageScreen;

	private Defaults backgroundScreen;

	private Defaults quitDialog;

	private Defaults sizeWarning;

	/**
	 * Menu State: 1/2 splash, 3 main menu, 4 instructions, 7/20 game,
	 * 8 about, 10/11 menu, 12 quit dialog, 13 highscores, 14 name entry,
	 * 15 landscape warning, 16 language choice, 17 more games dialog,
	 * 18 menu choice in progress
	 */
	private int mode;

	private int savedMode;

	/** Settings */
	public static boolean hasAbout = false;

	public static int soundVolume = 100;

	private Cell selectionHighlight;

	private Vector menuItems;

	private String languageSuffix;

	private int selectedItem;

	private short languageId = 12041;

	private int[] screenRect = new int[] { 0, 0, Game.width, Game.height};

	private static Image optionsImage;

	private static int[] selectionColors = { 244, 230, 68 };

	private static int[] frameColors = { 203, 45, 6 };

	private static int[] shadowColors = { 161, 121, 74 };

	private static BitmapFont menuFont;

	private static Cursor smallFont;

	private static int[] baseBackgroundColor;

	private static int[] baseTextColor;

	static {
		baseBackgroundColor = new int[] { 203, 45, 6 };
		baseTextColor = new int[] { 244, 230, 68 };
	}

	/**
	 * Initializes the Menu Screen
	 */
	public GameMenuScreen(MIDlet midlet, int fps, int musicVolume) {
		super(midlet, -1, -1);
		itemWidth = 60;
		itemPadding = 2;
		cellWidth = 8;
		cellHeight = 8;
		screenHeight = Game.height;
		maxWidth = maxHeight = -1;
		if (maxWidth > Game.width) {
			maxWidth = width;
		}
		if (maxHeight > Game.height) {
			maxHeight = height;
		}
		maxWidth = Game.width;
		maxHeight = Game.height;
	}

	/**
	 * Initialize Screen
	 */
	private void initScreen() {
		setBackground(null);
		Game.soundPlayer.stopAll();
		currentScreen = createInitialScreen();
	}

	/**
	 * Request to Exit the Game & Return to the Default Menu
	 */
	public final void requestExit() {
		pendingTransition = true;
	}

	/**
	 * Marks the language item with the given id as selected
	 */
	private final void selectLanguage(short lId) {
		Cell cell;
		int i = 0;
		for (Enumeration e = menuItems.elements(); e.hasMoreElements();) {
			cell = (Cell) e.nextElement();
			// Items match on attributes[2]. With no match the selection is left unchanged.
			if (cell.attributes[2] == lId) {
				// The item label, e.g. "_FR", becomes the suffix for string lookups.
				languageSuffix = cell.label.toString();
				languageId = lId;
				selectionHighlight.position[0] = cell.position[0];
				selectionHighlight.position[1] = cell.position[1];
				selectedItem = i;
				return;
			}
			i++;
		}
	}

	private final void selectItem(int i) {
		Cell cell = (Cell) menuItems.elementAt(i);
		selectLanguage(cell.attributes[2]);
	}

	/**
	 * @return a 4 int Array {x,y,w,h} specifying the Area of the Screen
	 */
	public final int[] getBounds() {
		return screenRect;
	}

	/**
	 * Cell Factory Method
	 */
	public final Cell createItem(int id, int column, int row) {
		switch (id) {
			case 12046: {
				levelIndex = row + column;
				Defaults content = new Defaults();
				((Animation) null).setFrame(levelIndex);
				Cell label = new Cell((Animation) null);
				content.add(label);
				if (showSubItems) {
					((Animation) null).setFrame(levelIndex);
					Cell score = new Cell((Animation) null);
					if (hasHighlight) {
						score.setBottom(label.getBottom());
						score.setX(label.getBounds()[0]);
					} else {
						score.setBottom(label.getBottom());
						score.position[0] = 0;
					}
					content.add(score);
				}
				return content;
			}
			case 12047:
				slot = column;
				((Animation) null).setFrame(slot);
				return new Cell((Animation) null);
			case 12048:
				pageIndex = column;
				return createPageItem(pageIndex);
			default:
				return null;
		}
	}

	/**
	 * Event Handler
	 */
	public final boolean checkCell(int id, Cell cell, int column,
			int row) {
		switch (id) {
			case 12046:
				cell.attributes[2] = (short) 14;
				cell.owner = this;
				cell.setState(1);
				cell.schedule(23, (byte) 15);
				return true;

			case 12047:
				cell.attributes[2] = (short) 16;
				cell.owner = this;
				cell.setState(1);
				cell.schedule(24, (byte) 18);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Action Listener
	 */
	public final void onAction(int id) {
		switch (id) {
			case 12048:
				updateScroll();
				break;
			default:
				break;
		}
	}

	/**
	 * Mode Switch Handler
	 *
	 * @param newMode
	 */
	public final void setMode(byte newMode) {
		switch (newMode) {
			case 3:
				currentScreen = new Defaults();
				if (!SelectionList.isInitialized()) {
					Image image = loadOptionsImage();
					Animation background = new Animation(image, 0, 0, image.getWidth(), image.getHeight() / 2, 2, 16, 127);
					SelectionList list = new SelectionList(this, background, getMenuFont());
					// 7 base entries, plus one each for about and more games.
					int capacity = 7;
					if (hasAbout) {
						capacity++;
					}
					if (moreGamesEnabled) {
						capacity++;
					}
					list.ensureCapacity(capacity);
				}
				// The menu background is set only when the menu is not over a paused game.
				if (suspendedScreen == null) {
					setBackground(menuBackground);
					afterShow();
				}
				showMainMenu();
				break;
			case 4:
				buildInstructions();
				return;
			case 7:
				initScreen();
				break;
			case 8: {
				// about screen
				backgroundColor = baseBackgroundColor;
				textColor = baseTextColor;
				savedBackground = getRoot().getColor();
				backgroundScreen = new Defaults(0, 0, Game.width, Game.height);
				backgroundScreen.setColor(backgroundColor);
				backgroundScreen.priority = 10;
				add(backgroundScreen);
				pageScreen = new Defaults(0, 0, Game.width, Game.height);
				mode = 8;
				if (suspendedScreen != null) {
					suspendedScreen.setState(0);
				}
				pageTexts = new Vector();
				pageIndex = 0;
				// The about screen is always a single page.
				pageCount = 1;
				mode = 8;
				setBackground(backgroundColor);
				String gameId = getGameId();
				String aboutText = getProperty(gameId + "AboutText");
				String version = Game.getMIDlet().getAppProperty("MIDlet-Version");
				// '*' in the about text is replaced by the version
				int marker = aboutText.indexOf('*');
				String text = aboutText.indexOf('*') == -1 ? aboutText
						: marker > 0 && marker < aboutText.length()
						? aboutText.substring(0, marker) + version + aboutText.substring(marker + 1)
						: marker == 0
						? version + aboutText.substring(marker + 1)
						: aboutText.substring(0, marker) + version;
				pageTexts.addElement(text);
				infoLayer = new Defaults();
				topArrow = new Cell(arrowImages[0]);
				topArrow.position[0] = Game.width / 2;
				topArrow.position[1] = 4;
				infoLayer.add(topArrow);
				bottomArrow = new Cell(arrowImages[2]);
				bottomArrow.position[0] = Game.width / 2;
				bottomArrow.position[1] = Game.height - 4;
				infoLayer.add(bottomArrow);
				RectShape bar = new RectShape(0, 0, Game.width, 8);
				bar.setColor(backgroundColor);
				Animation barImage = new Animation(bar);
				Cell barShape = new Cell(barImage);
				Cell barShape2 = new Cell(0, Game.height - 8, barImage);
				infoLayer.setState(arrowFrame);
				pageScreen.add(barShape);
				pageScreen.add(barShape2);
				showPage(0);
				infoLayer.setState(arrowFrame);
				pageScreen.add(infoLayer);
				updateScroll();
				add(pageScreen);
				Cell backButton = createBackButton();
				pageScreen.add(backButton);
				return;
			}
			case 13:
				showHighScores();
				return;
			case 16: {
				// language choice
				try {
					loadSettings();
				} catch (Exception ex) {
				}
				currentScreen = new Defaults(0, 0, Game.width, Game.height);
				currentScreen.setColor(frameColors);
				Vector itemTexts = Game.split("en,fr,it,de,es", ',');

				menuItems = new Vector();
				Defaults controls = new Defaults();
				String itemText, value;
				int pos = 0;
				int itemId;
				Cell cell = null;
				for (Enumeration enumeration = itemTexts.elements(); enumeration
						.hasMoreElements();) {
					itemText = enumeration.nextElement().toString();
					languageSuffix = "_XX";
					value = lookupString("M_ENGLISH", false);
					// Unknown codes fall back to English.
					itemId = 12041;
					String labelTag = "_EN";
					if (itemText.equals("en")) {
						value = lookupString("M_ENGLISH", false);
						labelTag = "_EN";
						itemId = 12041;
					} else if (itemText.equals("fr")) {
						value = lookupString("M_FRENCH", false);
						labelTag = "_FR";
						itemId = 12042;
					} else if (itemText.equals("it")) {
						value = lookupString("M_ITALIAN", false);
						labelTag = "_IT";
						itemId = 12043;
					} else if (itemText.equals("de")) {
						value = lookupString("M_GERMAN", false);
						labelTag = "_DE";
						itemId = 12044;
					} else if (itemText.equals("es")) {
						value = lookupString("M_SPANISH", false);
						labelTag = "_ES";
						itemId = 12045;
					}
					Defaults item = new Defaults();
					item.label = labelTag;
					// Ids 12041..12045 follow the list order en, fr, it, de, es. selectLanguage
					// matches on them.
					item.attributes[2] = (short) itemId;
					item.owner = this;
					RectShape label = new TextShape(menuFont, smallFont, value, null);
					label.setColor(frameColors);
					item.add(new Cell(new Animation(label)));
					int[] textBounds = label.bounds;
					RectShape frame = new RectShape(0 - itemWidth / 2, textBounds[1] - itemPadding,
							itemWidth,
							textBounds[3] + (itemPadding << 1));
					frame.filled = true;
					frame.setColor(frameColors);
					// Three frames go under the label at indices 0..2: fill, selection outline,
					// and a border 1 px larger on every side.
					item.insertChild(new Cell(new Animation(frame)), 0);
					frame = new RectShape(0 - itemWidth / 2, textBounds[1] - itemPadding,
							itemWidth,
							textBounds[3] + (itemPadding << 1));
					frame.filled = false;
					frame.setColor(selectionColors);
					item.insertChild(new Cell(new Animation(frame)), 1);
					frame = new RectShape(0 - itemWidth / 2 - 1, textBounds[1] - itemPadding
							- 1, itemWidth + 2,
							textBounds[3] + (itemPadding << 1) + 2);
					frame.filled = false;
					frame.setColor(Game.borderColor);
					item.insertChild(new Cell(new Animation(frame)), 2);
					cell = item;
					cell.setY(pos);
					controls.add(cell);
					menuItems.addElement(cell);
					// Items are stacked top to bottom with itemPadding between them.
					pos += cell.getBounds()[3] + itemPadding;
				}
				controls.position[0] = width / 2;
				controls.setY((height - controls.getBounds()[3]) / 2);
				currentScreen.add(controls);

				// selection rectangle behind the chosen language
				int[] bounds = cell.getBounds();
				// Built from the last item's size relative to its position. All items share
				// itemWidth, so it fits any of them.
				RectShape rect = new RectShape(bounds[0] - itemPadding - cell.position[0],
						bounds[1] - itemPadding - cell.position[1],
						bounds[2] + (itemPadding << 1),
						bounds[3] + (itemPadding << 1));
				rect.filled = true;
				rect.setColor(selectionColors);
				selectionHighlight = new Cell(new Animation(rect));
				controls.insertChild(selectionHighlight, 0);

				// Preselects the language read by loadSettings above, or English when nothing was
				// saved.
				selectLanguage(languageId);
				Cell up = new Cell(arrowImages[0]);
				up.setBottom(0 - (itemPadding << 1));
				up.setState(arrowFrame);
				controls.add(up);
				Cell down = new Cell(arrowImages[2]);
				down.setY(pos + itemPadding);
				down.setState(arrowFrame);
				controls.add(down);
				break;
			}
			case 20:
				initScreen();
				break;
			default:
				break;
		}

		mode = newMode;
		// A main menu request that already has an overlay is tracked as mode 11.
		if (mode == 3 && overlay != null) {
			mode = 11;
		}
		currentScreen.priority = 10;
		// The screen is tagged with the requested mode, not the adjusted one.
		currentScreen.attributes[2] = (short) newMode;
		if (currentScreen.owner == null) {
			currentScreen.owner = this;
		}
		add(currentScreen);
		if (newMode == 20) {
			// Mode 20 tries to resume the saved game and falls back to a fresh start on any
			// failure.
			try {
				((Behavior)currentScreen).resumeSavedGame();
			} catch (Exception ex) {
				((Behavior)currentScreen).start();
			} catch (Throwable ex) {
				((Behavior)currentScreen).start();
				return;
			}
		} else if (newMode == 7) {
			((Behavior)currentScreen).start();
		}
	}

	final void showHighScores() {
		mode = 13;
		setBackground(backgroundColor);
		dialogScreen = highScores.buildTable(levelIndex);
		dialogScreen.attributes[2] = (short) 12052;
		dialogScreen.owner = this;
		add(dialogScreen);
		add(createBackButton());
	}

	/**
	 * Dialog was Rendered Notification
	 */
	public final void onDialogShown() {
		dialogScreen.owner = this;
		dialogScreen.schedule(240, (byte) 1);
	}

	protected void beforeBuild() {
	}

	/**
	 * Builds the instruction pages from the game's properties
	 */
	private void buildInstructions() {
		backgroundColor = baseBackgroundColor;
		textColor = baseTextColor;
		savedBackground = getRoot().getColor();
		backgroundScreen = new Defaults(0, 0, Game.width, Game.height);
		backgroundScreen.setColor(backgroundColor);
		backgroundScreen.priority = 10;
		add(backgroundScreen);

		beforeBuild();

		pageScreen = new Defaults(0, 0, Game.width, Game.height);

		if (suspendedScreen != null) {
			suspendedScreen.setState(0);
		}

		pageIndex = 0;
		mode = 4;
		setBackground(backgroundColor);
		pageCount = 0;
		pageTexts = new Vector();
		String gameid = getGameId();
		String itemText;
		// Pages come from the properties gameId+"0", gameId+"1", and so on. Reading stops at the
		// first missing or empty one, so pageCount is the number found.
		while ((itemText = getProperty(gameid + pageCount)) != null && itemText.length() > 0) {
			// A page ending in "Version: " gets the MIDlet-Version property appended.
			if (itemText.endsWith("Version: ")) {
				itemText += Game.getMIDlet().getAppProperty("MIDlet-Version");
			}
			pageTexts.addElement(itemText);
			pageCount++;
		}

		infoLayer = new Defaults();

		// Arrows
		topArrow = new Cell(arrowImages[0]);
		topArrow.position[0] = Game.width / 2;
		topArrow.position[1] = 4;
		infoLayer.add(topArrow);
		bottomArrow = new Cell(arrowImages[2]);
		bottomArrow.position[0] = Game.width / 2;
		bottomArrow.position[1] = Game.height - 4;
		infoLayer.add(bottomArrow);
		RectShape bar = new RectShape(0, 0, Game.width, 8);
		bar.setColor(backgroundColor);
		Animation barImage = new Animation(bar);
		Cell barShape = new Cell(barImage);
		Cell barShape2 = new Cell(0, Game.height - 8, barImage);

		infoLayer.setState(arrowFrame);
		pageScreen.add(barShape);
		pageScreen.add(barShape2);

		// page arrows
		if (pageCount > 1) {
			leftArrow = new Cell(arrowImages[1]);
			leftArrow.position[0] = 8;
			leftArrow.position[1] = Game.height / 2;
			leftArrow.setState(arrowFrame);
			pageScreen.add(leftArrow);
			rightArrow = new Cell(arrowImages[3]);
			rightArrow.position[0] = Game.width - 8;
			rightArrow.position[1] = Game.height / 2;
			rightArrow.setState(arrowFrame);
			pageScreen.add(rightArrow);
		}

		// show instructions
		showPage(0);

		infoLayer.setState(arrowFrame);
		pageScreen.add(infoLayer);
		updateScroll();

		add(pageScreen);

		// create back button
		Cell backButton = createBackButton();
		pageScreen.add(backButton);
	}

	private Cell createBackButton() {
		int[] rect = cursorSprite.getExtent();
		// A 4 px margin left and top, 6 px added to each size. Placed at the bottom-left with id
		// 12037.
		Defaults cell = new Defaults(rect[0] - 4, rect[1] - 4,
				rect[2] + 2 + 4, rect[3] + 2 + 4);
		cell.setColor(frameColors);
		cell.add(new Cell(cursorSprite));
		cell.attributes[2] = (short) 12037;
		cell.owner = this;
		cell.setX(0);
		cell.setBottom(Game.height);
		return cell;
	}

	/**
	 * Shows the page with the given index
	 */
	private void showPage(int index) {
		if (currentScreen != null) {
			currentScreen.kill();
		}
		currentScreen = (Defaults)createPageItem(index);
		currentScreen.position[0] = Game.width / 2;
		currentScreen.setY(8);
		currentScreen.priority = 10;
		add(currentScreen);
	}

	private Cell createPageItem(int index) {
		Defaults cell = new Defaults();
		String text = pageTexts.elementAt(index).toString();
		TextLabel textController;
		Cell textCell = null;

		// The title, e.g. "instructions (2/3)", with a 1-based page number, is shown in every mode
		// except about (8).
		if (mode != 8) {
			textController = new TextLabel(getStringOr("G_INSTRUCTIONS", "instructions")
					+ " (" + (index + 1) + "/" + pageCount + ")");
			textController.setFont(boldFont);
			textController.setColor(textColor);
			textCell = new Cell(new Animation(textController));
			textCell.setY(0);
			cell.add(textCell);
		}

		Vector lines = new Vector();

		int position = 0;
		int lineEnd;
		// the character before each line break is dropped as well
		for (; position < text.length() && (lineEnd = text.indexOf("\n", position)) != -1; position = lineEnd + 1) {
			lines.addElement(text.substring(position, Math.max(position, lineEnd - 1)));
		}
		// Text after the last break, or all of it when there is none, is kept whole.
		if (position < text.length()) {
			lines.addElement(text.substring(position, text.length()));
		}

		Enumeration enumeration = lines.elements();
		int lineBreak;
		if (textCell != null) {
			lineBreak = textCell.getBottom() + 8;
		} else {
			lineBreak = 0;
		}
		while (enumeration.hasMoreElements()) {
			String line = enumeration.nextElement().toString();
			// Empty lines are skipped and add no 8 px gap.
			if (line.length() == 0) {
				continue;
			}
			Cell lineCell;
			// Lines wrapped in "<" and ">" are handed to createTextItem, which subclasses can
			// override.
			if (line.startsWith("<") && line.endsWith(">")) {
				lineCell = createTextItem(line);
			} else {
				textController = new TextLabel(line);
				textController.setFont(plainFont);
				textController.setColor(textColor);
				// Wrapping at width - 16 leaves an 8 px margin on each side.
				textController.wrap(Game.width - 16);
				lineCell = new Cell(new Animation(textController));
			}
			lineCell.setY(lineBreak);
			cell.add(lineCell);

			lineBreak = lineCell.getBottom() + 8;
		}

		// Bottom of the last line plus 8. This drives both scrolling and the scroll arrows.
		contentHeight = lineBreak;

		cell.layoutChildren();

		cell.layoutChildren();

		return cell;
	}

	public Cell createTextItem(String text) {
		return new Cell(new Animation(new TextLabel("undefined")));
	}

	protected void afterShow() {
	}

	private void restoreScreen() {
		Game.canvas.viewRect = new int[] { 0, 0, Game.width, Game.height};
		if (currentScreen instanceof BaseScreen) {
			((Behavior)currentScreen).reset();
		} else if (suspendedScreen != null) {
			((Behavior)suspendedScreen).reset();
		}
		syncState();
	}

	/**
	 * Release some memory
	 */
	public void releaseResources() {
		if (currentScreen != null) {
			currentScreen.kill();
		}
		// Restores the color saved when the pages were opened.
		setBackground(savedBackground);
		pageScreen.clear();
		pageScreen.kill();
		infoLayer.kill();
		pageScreen = null;
		displayRef = null;
		System.gc();
	}

	private void closeCurrentScreen() {
		releaseSplash();
		if (overlay != null) {
			overlay.kill();
		}
		overlay = null;
		renderer = null;
		if (suspendedScreen == null && currentScreen != null) {
			currentScreen.kill();
		}
	}

	public abstract void releaseSplash();

	/**
	 * Loads the Base Image for the Menu
	 */
	public void loadImages() {
		arrowImages = new Animation[4];
		Image image = null;
		try {
			image = Game.createImage("arrows.png");
		} catch(Exception ex) {
			arrowImages[3] = new Animation();
			arrowImages[1] = new Animation();
			arrowImages[0] = new Animation();
			arrowImages[2] = new Animation();
			// cursorSprite is not set on this path.
			return;
		}
		// arrows.png holds cellWidth x cellHeight cells. Row 0: left, right, cursor. Row 1: up,
		// down. Indexes are 0 up, 1 left, 2 down, 3 right.
		arrowImages[1] = new Animation(image, 0, 0, cellWidth, cellHeight, 1);
		arrowImages[3] = new Animation(image, cellWidth, 0, cellWidth, cellHeight, 1);
		arrowImages[0] = new Animation(image, 0, cellHeight, cellWidth, cellHeight, 1);
		arrowImages[2] = new Animation(image, cellWidth, cellHeight, cellWidth, cellHeight, 1);
		cursorSprite = new Animation(image, (cellWidth<<1), 0, cellWidth, cellHeight, 1);
	}

	private static Image loadOptionsImage() {
		if(optionsImage == null) {
			try {
				optionsImage = Game.createImage("options.png");
			} catch(Exception ex) {
			}
		}
		return optionsImage;
	}

	/**
	 * Retrieve a Menu Font
	 *
	 * @return Font
	 */
	public static BitmapFont getMenuFont() {
		if(menuFont == null) {
			loadMenuFont();
		}
		return menuFont;
	}

	private final void createOverlay() {
		try {
			Image image = loadOptionsImage();
			Animation background = new Animation(image, 0, 0, image.getWidth(), image.getHeight() / 2, 2, 16, 127);
			SelectionList menuControls = new SelectionList(this, background,
					getMenuFont());
			menuControls.attributes[2] = (short) 12050;
			menuControls.setMargin(2);
			menuControls.setLabelOffset(menuLabelOffset);
			menuControls.setSpacing(itemGap);
			menuControls.setAlignment(menuAlignment);
			menuControls.setLayoutMode(menuLayoutMode);
			menuControls.setColors(null);
			overlay = menuControls;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a Sound
	 *
	 * @param soundFile
	 * @return internal identifier of the sound (to be used by play)
	 */
	public final int loadSound(String soundFile) {
		// Sounds are cached by name. A failed load is not cached, so it is retried, and -1 is
		// returned.
		if (soundCache.containsKey(soundFile)) {
			return ((Integer)soundCache.get(soundFile)).intValue();
		}
		int soundId = -1;
		try {
			byte[] data = findResource(getClass().getResourceAsStream("/audio.dat"), soundFile);
			soundId = Game.soundPlayer.addPlayer(data, 0, 1);
			soundCache.put(soundFile, new Integer(soundId));
		} catch(Exception ex) {
			System.out.println("Error Loading Sound '"+soundFile+"'");
		}
		return soundId;
	}

	public void onStart() {
	}

	public static void playSound(int id, int loop) {
		Game.soundPlayer.play(id, loop);
	}

	/**
	 * Initializes the Game by Loading the used Sounds, Fonts and Settings
	 * & Setting up the Menu
	 */
	public void initGame() {
		setFrameRate(24);
		Game.soundOn = true;
		Game.soundPlayer.setVolume(soundVolume);
		onStart();
		clickSoundId = loadSound("click");
		loadImages();
		loadMenuFont();
		loadSmallFont();

		highScores = new HighScoreScreen(this, 1, 10);

		loadSettings();

		if (moreGamesEnabled) {
			String gamesmode = Game.getMIDlet()
					.getAppProperty("GMG-Mode");
			moreGamesUrl = Game.getMIDlet()
					.getAppProperty("GMG-URL");
			// if gmg is off, display no gmg-entry
			if (gamesmode == null || moreGamesUrl == null
					|| gamesmode.toLowerCase().equals("off")) {
				moreGamesEnabled = false;
			}
		}
		if (moreGamesEnabled) {
			// One more icon slot for the extra menu item.
			optionCount++;
		}

		String defaultLang = Game.getMIDlet()
				.getAppProperty("Default-Language");
		// Without Default-Language the language picker is shown. Otherwise the JAD value forms the
		// suffix, e.g. "EN" gives "_EN".
		if (defaultLang == null) {
			setMode((byte) 16);
			// Checked after the first screen is added, so the warning lies over it.
			if(checkWideScreen()) {
				showLandscapeWarning(getWidth(), getHeight());
			}
		} else {
			languageSuffix = "_" + Game.getMIDlet()
					.getAppProperty("Default-Language");
			setMode((byte) 3);
			if(checkWideScreen()) {
				showLandscapeWarning(getWidth(), getHeight());
			}
		}
	}


	/**
	 * Main Frame Update Method
	 *
	 */
	public final void updateFrame() {
		Cell current;

		if (pendingTransition) {
			// When the game was not paused, the running screen itself is the one to end.
			if (suspendedScreen == null) {
				suspendedScreen = currentScreen;
			}
			// The score must be read before release() and kill().
			int result = ((Behavior)suspendedScreen).getScore();
			updateScore(result);

			((Behavior)suspendedScreen).release();

			// delete screen
			if (overlay != null) {
				overlay.kill();
			}
			suspendedScreen.kill();
			remove(suspendedScreen);
			suspendedScreen = null;
			currentScreen = null;
			pendingTransition = false;

			// A new high score leads to name entry (mode 14). Otherwise the main menu is shown.
			if (highScores.isNewHighScore(levelIndex, result, false)) {
				resumeMusic();

				mode = 14;
				highScores.showNameEntry(levelIndex, result);
			} else {
				setMode((byte) 3);
				// Overrides the mode set by setMode(3): after menu item 4 it is 10, otherwise 11.
				if (returnToMenu) {
					mode = 10;
				} else {
					mode = 11;
				}
				returnToMenu = false;
			}
		}

		if (mode == 4 || mode == 8) {
			current = currentScreen;
			if (isKeyDown(Game.UP) || isKeyDown(Game.KEY_NUM2)) {
				// Scrolling happens only when the content is taller than the space between the two
				// 8 px bars, Game.height - 16.
				if (contentHeight > Game.height - 16) {
					if (current.getBounds()[1] < 8) {
						// Moves 8 px per frame while the key is held. The top stops at y = 8.
						current.setY(Math.min(current.getBounds()[1] + 8, 8));
						return;
					}
				}
			} else if (isKeyDown(Game.DOWN) || isKeyDown(Game.KEY_NUM8)) {
				if (contentHeight > Game.height - 16) {
					// The bottom stops 8 px above the screen edge: with height 320 and
					// contentHeight 400, the lowest y is 320 - 8 - 400 = -88.
					if (current.getBounds()[1] + contentHeight > Game.height - 8) {
						current.setY(Math.max(current.getBounds()[1] - 8,
								Game.height - 8 - contentHeight));
					}
				}
			}
			return;
		}
		// Held up/down keys are repeated to the list only when visibleItems is set.
		if (mode == 11 && visibleItems > -1) {
			if (isKeyDown(Game.UP)) {
				handleKey(Game.UP);
				return;
			}
			if (isKeyDown(Game.DOWN)) {
				handleKey(Game.DOWN);
			}
		}
	}

	private void showQuitConfirm(String message) {
		mode = 12;
		quitDialog = new Defaults(0, 0, Game.width, Game.height);
		Cell cell;
		// Colors are reset each time, since other code may replace these arrays.
		selectionColors = new int[] { 244, 230, 68 };
		frameColors = new int[] { 203, 45, 6 };
		shadowColors = new int[] { 161, 121, 74 };
		createDialog(quitDialog, message, (short) 0, 0);
		// "#" marks yes (bottom right) and "*" marks no (bottom left), matching the keys handled
		// in mode 12.
		cell = createDialog(quitDialog, (useMarkers ? ("# " + getStringOr(
				"G_YES", "yes")) : getStringOr("G_YES", "yes")),
				(short) 0, 0);
		cell.setBottom(Game.height);
		cell.setRight(Game.width);
		cell.attributes[2] = (short) 25071;
		cell.owner = this;

		cell = createDialog(quitDialog, (useMarkers ? ("* " + getStringOr(
				"G_NO", "no")) : getStringOr(
				"G_NO", "no")), (short) 0, 0);
		cell.setBottom(Game.height);
		cell.setX(0);
		cell.attributes[2] = (short) 25072;
		cell.owner = this;
		add(quitDialog);
	}

	private boolean checkWideScreen() {
		return isWideScreen(getWidth(), getHeight());
	}

	private static boolean isWideScreen(int width, int height) {
		// Wide means more than 12 px wider than tall: 320x240 is wide, 240x230 is not (240 > 242
		// is false).
		if(width > height+12) {
			return true;
		}
		return false;
	}

	private void showLandscapeWarning(int width, int height) {
		// Kept so sizeChanged can restore the clip.
		savedClip = clip;
		clip = new int[]{0,0,width,height};
		Game.canvas.clipChanged = false;
		if(currentScreen!=null) {
			currentScreen.setFlag(1024, false);
		}
		if(overlay!=null) {
			overlay.setFlag(1024, false);
		}
		savedMode = mode;
		mode = 15;
		sizeWarning = new Defaults(0, 0, width, height);
		sizeWarning.setColor(Game.borderColor);
		createDialog(sizeWarning, getStringOr("G_LANDSCAPE", "Landscape mode not supported."), (short) 0, 0);
		add(sizeWarning);
	}

	public final void quitApp() {
		Game.soundPlayer.stopAll();
		Game.getMIDlet().notifyDestroyed();
	}

	/**
	 * Called on Screen Size Changed Request
	 *
	 * @param width the new Screen Width
	 * @param height the new Screen Height
	 */
	public void sizeChanged(int width, int height) {
		// The mode check keeps warnings from stacking.
		if(isWideScreen(width, height) && mode != 15) {
			showLandscapeWarning(width, height);
			return;
		}
		// Cleared only when height >= width, so sizes up to 12 px wider keep the warning.
		if(height >= width && mode == 15) {
			clip = savedClip;
			Game.canvas.clipChanged = false;
			restoreScreen();
			mode = savedMode;
			if(currentScreen!=null) {
				currentScreen.setFlag(1024, true);
			}
			if(overlay!=null) {
				overlay.setFlag(1024, true);
			}
			sizeWarning.kill();
			sizeWarning = null;
			// A splash interrupted by the warning is skipped; the main menu is shown instead.
			if(mode == 1 || mode == 2) {
				currentScreen.owner = null;
				currentScreen.kill();
				resetClip();
				currentScreen.flush();
				setMode((byte) 3);
				return;
			}
			if(currentScreen instanceof BaseScreen) {
				((BaseScreen)currentScreen).reset();
			}
		}
	}

	/**
	 * Notify the Screen it Should Resume from the Pause State
	 */
	public final void resume() {
		flushState();
		// In menu modes with no suspended game, resuming only plays the click.
		if (mode != 0 && mode != 7 && mode != 20 && mode != 2 && mode != 1
				&& suspendedScreen == null) {
			resumeMusic();
			return;
		}
		restoreScreen();
		if (currentScreen == null || !(currentScreen instanceof Behavior)
				|| ((Behavior)currentScreen).isPausable()) {
			Game.soundPlayer.stopAll();
		}
	}

	/**
	 * Notifies the Screen it should enter it's Paused State
	 */
	public final void pause() {
		flushState();
		Game.soundPlayer.stopAll();
		// Non-pausable screens keep running; only sound is stopped.
		if (currentScreen instanceof Behavior
				&& !((Behavior)currentScreen).isPausable()) {
			return;
		}
		setPaused(true);
	}

	/**
	 * Sets the Game's Paused State If the Game is Paused then a Menu Interface
	 * is Displayed.
	 *
	 * @param set the value to set
	 */
	public final void setPaused(boolean set) {
		if (set) {
			// Only a running game (mode 7 or 20) with nothing suspended is paused. Elsewhere only
			// sound stops.
			if (suspendedScreen == null && (mode == 7 || mode == 20)) {
				System.gc();
				savedClip = clip;
				clip = new int[]{0,0,Game.width,Game.height};
				Game.canvas.clipChanged = false;
				Game.soundPlayer.stopAll();
				((Behavior)currentScreen).setPaused(true);
				currentScreen.setFlag(1024, false);
				// The game moves to suspendedScreen and the menu is built over it.
				suspendedScreen = currentScreen;
				currentScreen = null;
				showMainMenu();
				return;
			}
			Game.soundPlayer.stopAll();
			return;
		}
		// Unpausing needs a suspended screen. Mode returns to 7 even if the game started as 20.
		if (overlay != null) {
			overlay.kill();
		}
		clip = savedClip;
		Game.canvas.clipChanged = false;

		suspendedScreen.setFlag(1024, true);
		currentScreen = suspendedScreen;
		restoreScreen();

		super.repaintPending = false;
		((Behavior)currentScreen).setPaused(false);
		suspendedScreen = null;
		mode = 7;
	}

	/**
	 * Main Keyhandling Event
	 *
	 * @param keyCode
	 */
	public final void handleKey(int keyCode) {
		int gameAction = getGameAction(keyCode);
		switch (mode) {
			// Any key advances a splash screen: 1 to 2, then 2 to the main menu.
			case 1:
				remove(currentScreen);
				resetClip();
				setMode((byte) 2);
				return;
			case 2:
				remove(currentScreen);
				resetClip();
				setMode((byte) 3);
				return;
			case 3:
			case 10:
				renderer.handleKey(keyCode);
				break;
			case 4:
			case 8:
				switch (gameAction) {
					case Game.UP:
					case Game.DOWN:
					case Game.KEY_NUM2:
					case Game.KEY_NUM8:
						// Ignored here because scrolling is polled in updateFrame.
						return;
					case Game.LEFT:
					case Game.KEY_NUM4:
						// Pages wrap around: with 3 pages, left on page 0 goes to page 2.
						if (pageIndex == 0) {
							pageIndex = (pageCount - 1);
						} else {
							pageIndex--;
						}
						showPage(pageIndex);
						updateScroll();
						return;
					case Game.RIGHT:
					case Game.KEY_NUM6:
						if (pageIndex == (pageCount - 1)) {
							pageIndex = 0;
						} else {
							pageIndex++;
						}
						showPage(pageIndex);
						updateScroll();
						return;
					// Any other key leaves the pages. If a game is suspended, its pause menu is
					// shown again.
					default:
						// goto menu
						releaseResources();
						backgroundScreen.kill();
						if (suspendedScreen == null) {
							setMode((byte) 3);
							return;
						}
						suspendedScreen.refresh();
						restoreScreen();
						showMainMenu();
						return;
				}
			case 7:
			case 20:
				// Key 0 pauses; every other key goes to the game.
				if (keyCode != Game.KEY_NUM0 && gameAction != Game.KEY_NUM0) {
					currentScreen.handleKey(keyCode);
					return;
				}
				pause();
				return;
			case 11: {
				SelectionList list = (SelectionList)overlay;
				// The volume item (id 8) takes left/right before the list sees the key.
				if (list.getCurrentId() == 8) {
					switch (gameAction) {
						case Game.LEFT:
							// Volume moves in steps of 10 within 0..100 and is shown in tenths, so
							// 70 displays "volume: 7". Reaching 0 switches sound off.
							soundVolume -= 10;
							if (soundVolume <= 0) {
								soundVolume = 0;
								Game.soundOn = false;
								list.setItemText(8, null,
										getStringOr("G_SOUND_IS_OFF",
												"sound is off"));
								Game.soundPlayer.stopAll();
								saveSettings();
								return;
							}
							list.setItemText(8, null,
									getStringOr("G_VOLUME", "volume")
											+ ": " + (soundVolume / 10));
							Game.soundPlayer.setVolume(soundVolume);
							saveSettings();
							break;
						case Game.RIGHT:
							// Right caps at 100 and turns sound back on. The click plays only when
							// no game is suspended.
							soundVolume += 10;
							if (soundVolume > 100) {
								soundVolume = 100;
							}
							boolean soundWasOn = Game.soundOn;
							Game.soundOn = true;
							if (!soundWasOn && suspendedScreen == null) {
								resumeMusic();
							}
							list.setItemText(8, null,
									getStringOr("G_VOLUME", "volume")
											+ ": " + (soundVolume / 10));
							Game.soundPlayer.setVolume(soundVolume);
							saveSettings();
							break;
						default:
							break;
					}
				}
				overlay.handleKey(keyCode);
				return;
			}
			case 12:
			case 17:
				// Action 15, star or 1 cancels, matching the "* no" answer. Action 17, pound or 3
				// confirms, matching "# yes". Any other key is ignored.
				if (gameAction != 15 && keyCode != Game.KEY_STAR
						&& keyCode != Game.KEY_NUM1) {
					if (gameAction != 17 && keyCode != Game.KEY_POUND
							&& keyCode != Game.KEY_NUM3) {
						break;
					}
					if (mode == 12) {
						quitApp();
						return;
					}
					// In the more-games dialog a successful request quits. On failure an error
					// dialog is shown and the confirm dialog closes.
					if (openUrl()) {
						quitApp();
						mode = 11;
						break;
					}
					closeQuitConfirm();
					return;
				}
				closeQuitConfirm();
				return;
			case 13:
				closeHighScores();
				return;
			case 14:
				// key pressed .. send keyinput to the name entry
				highScores.handleKey(keyCode);
				return;
			// The landscape warning swallows keys until sizeChanged clears it.
			case 15:
				return;
			case 16:
				// Up and down wrap around the language list.
				if (gameAction == Game.UP) {
					selectedItem--;
					if (selectedItem < 0) {
						selectedItem = menuItems.size() - 1;
					}
					selectItem(selectedItem);
					return;
				}
				if (gameAction == Game.DOWN) {
					selectedItem++;
					if (selectedItem == menuItems.size()) {
						selectedItem = 0;
					}
					selectItem(selectedItem);
					return;
				}
				// The chosen id is saved, then strings are reloaded with the new suffix before the
				// menu is built, so its labels use that language.
				if (gameAction == Game.FIRE) {
					saveSettings();
					currentScreen.kill();
					getRoot().remove(currentScreen);
					menuItems = null;
					selectionHighlight = null;
					System.gc();
					loadStrings(true);
					setMode((byte) 3);
					return;
				}
				break;
			case 18:
				if (gameAction == Game.KEY_POUND) {
					quitApp();
					return;
				}
				break;
			default:
				break;
		}
	}

	private void closeQuitConfirm() {
		// remove quit dialog
		quitDialog.kill();
		showMainMenu();
	}

	private void closeHighScores() {
		dialogScreen.flush();
		dialogScreen.kill();
		dialogScreen = null;
		getRoot().clear();
		setMode((byte) 3);
		// Forced after setMode so keys go to the menu list.
		mode = 11;
	}

	private final void resetClip() {
		clip[0] = 0;
		clip[1] = 0;
		clip[2] = Game.width;
		clip[3] = Game.height;
		clipChanged = false;
	}

	/**
	 * Called when a splash screen is left
	 *
	 * @param cell
	 */
	public final void onEnter(Cell cell) {
		switch (cell.attributes[2]) {
			// The splash chain runs 1, then 2, then the main menu.
			case 1:
				resetClip();
				currentScreen.setColor(null);
				currentScreen.flush();
				Game.setSplash("splash_1.png");
				setMode((byte) 2);
				return;
			case 2:
				resetClip();
				currentScreen.flush();
				Game.setSplash("splash_2.png");
				setMode((byte) 3);
				break;
			default:
				break;
		}
	}

	/**
	 * Called every tick for a cell this screen owns
	 *
	 * @param cell the cell that advanced
	 * @return true
	 */
	public final boolean isReady(Cell cell) {
		return true;
	}

	/**
	 * Animator Event Handler
	 *
	 * @param cell
	 * @param axis
	 * @param event
	 * @return true if the animator goes on
	 */
	public final boolean handleTouch(Cell cell, int axis, int event) {
		return true;
	}

	private final void updateScroll() {
		// Scroll arrows show only when the content can scroll.
		if (contentHeight > Game.height - 16) {
			infoLayer.setState(arrowFrame);
			return;
		}
		infoLayer.setState(0);
	}

	/**
	 * Event Handler
	 *
	 * @param cell
	 * @param code
	 */
	public final void apply(Cell cell, int code) {
		switch (cell.attributes[2]) {
			case 14:
				switch (code) {
					case 15:
						cell.setState(0);
						showMainMenu();
						return;
					default:
						return;
				}
			case 16:
				switch (code) {
					case 18: {
						Shape shape = ((Animation) null).currentShape();
						int index;
						for (index = 0; index < ((Object[]) null).length && null != shape; index++) {
						}
						cell.setState(0);
						handleMenuChoice(index);
						break;
					}
					default:
						break;
				}
				return;
			case 12050:
				handleMenuChoice(code);
				return;
			case 12052:
				closeHighScores();
				return;
			default:
				break;
		}
	}

	private void handleMenuChoice(int choice) {
		// 18 marks a choice in progress. Each branch sets the next mode.
		mode = 18;
		switch (choice) {
			case 0: // new game
				closeCurrentScreen();
				setMode((byte) 7);
				return;
			case 1: // continue game
				// Without a suspended game, continue starts mode 20, which loads the save. With
				// one, it simply unpauses.
				if (suspendedScreen == null) {
					closeCurrentScreen();
					setMode((byte) 20);
					return;
				}
				returnToMenu = false;
				setPaused(false);
				return;
			case 2: // instructions
				if (suspendedScreen == null) {
					closeCurrentScreen();
				} else {
					overlay.kill();
				}
				setMode((byte) 4);
				return;
			case 3: // sound off
				Game.soundOn = false;
				Game.soundPlayer.stopAll();
				((Animation) null).getShapes()[((Animation) null).getFrame()] = null;
				((Listener)overlay).apply(null, 12051);
				mode = 11;
				saveSettings();
				return;
			case 4:
				if (suspendedScreen != null) {
					// Makes the end-of-game transition in updateFrame land in mode 10.
					returnToMenu = true;
					((Behavior)suspendedScreen).exit();
					Defaults temp = suspendedScreen;
					setPaused(false);
					temp.setFlag(1024, false);
					return;
				}
				slot = 0;
				overlay.kill();
				mode = 10;
				renderer.resetMode();
				return;
			case 5: // exit game
				returnToMenu = false;
				if (suspendedScreen != null) {
					((Behavior)suspendedScreen).exit();
					Defaults temp = suspendedScreen;
					setPaused(false);
					temp.setFlag(1024, false);
					return;
				}
				showQuitConfirm(getStringOr("G_QUIT",
						"Are you sure you want to quit?"));
				break;
			case 6: // sound on
				Game.soundOn = true;
				((Animation) null).getShapes()[((Animation) null).getFrame()] = null;
				((Listener)overlay).apply(null, 12051);
				mode = 11;
				saveSettings();
				if (!(currentScreen instanceof BaseScreen)
						&& suspendedScreen == null) {
					resumeMusic();
					return;
				}
				break;
			case 7: // about
				if (suspendedScreen == null) {
					closeCurrentScreen();
				} else {
					overlay.kill();
				}
				setMode((byte) 8);
				return;
			case 8: // toggle sound
				if (Game.soundOn) {
					((SelectionList)overlay)
							.setItemText(8, null,
									getStringOr("G_SOUND_IS_OFF",
											"sound is off"));
					Game.soundOn = false;
					Game.soundPlayer.stopAll();
				} else {
					// Turning sound on from volume 0 starts at 10, so the label does not read 0.
					if (soundVolume < 10) {
						soundVolume = 10;
					}
					((SelectionList)overlay)
							.setItemText(8, null,
									getStringOr("G_VOLUME", "volume")
											+ ": " + (soundVolume / 10));
					Game.soundOn = true;
					if (suspendedScreen == null) {
						resumeMusic();
					}
				}
				saveSettings();
				mode = 11;
				return;
			case 9: // highscores
				closeCurrentScreen();
				setMode((byte) 13);
				return;
			case 10: // get more games
				showQuitConfirm(getStringOr(
						"G_GMG",
						"Are you sure you want to quit the application to get more games?"));
				// set new mode for keyhandling
				mode = 17;
				return;
			default:
				break;
		}
	}

	/**
	 * Called to Display the Main Menu
	 */
	public final void showMainMenu() {
		createOverlay();
		Animation[] previews = getOptionIcons();
		SelectionList controls = (SelectionList)overlay;
		// no running game
		if (suspendedScreen == null) {
			controls.addItem(getStringOr("G_NEW_GAME", "new game"),
					previews[0], 0);
		}
		if (suspendedScreen == null) {
			// offer continue only if save data exists
			try {
				// Throws when the store named by getGameId is missing or has no record 1. In that
				// case no continue item is added.
				openRecordStream(getGameId());
				controls.addItem(
						getStringOr("G_CONTINUE_GAME", "continue game"),
						previews[1], 1);
			} catch (Exception rnfe) {
			}
		} else if (suspendedScreen != null) {
			controls.addItem(
					getStringOr("G_CONTINUE_GAME", "continue game"),
					previews[1], 1);
		}
		// During a pause, instructions are hidden only when showInstructions is false.
		if (showInstructions || suspendedScreen == null) {
			controls.addItem(
					getStringOr("G_INSTRUCTIONS", "instructions"),
					previews[2], 2);
		}
		if (Game.soundOn) {
			// Id 8 is the sound item that handleKey and handleMenuChoice look for.
			controls.addItemFull(
					getStringOr("G_VOLUME", "volume") + ": "
							+ (soundVolume / 10), previews[3], 8, true, false);
		} else {
			controls.addItemFull(
					getStringOr("G_SOUND_IS_OFF", "sound is off"),
					previews[3], 8, true, false);
		}
		if (suspendedScreen == null) {
			controls.addItem(
					getStringOr("G_HIGHSCORES", "highscores"),
					previews[7], 9);
		}
		if (hasAbout && (showInstructions || suspendedScreen == null)) {
			controls.addItem(getStringOr("G_ABOUT_GAME", "about game"),
					previews[4], 7);
		}
		controls.addItem(getStringOr("G_EXIT_GAME", "exit game"),
				previews[5], 5);

		if (moreGamesEnabled) {
			controls.addItem(getStringOr("G_GET_MORE_GAMES",
					"get more games"), previews[5], 10);
		}

		// centerItems is used only for a positive visibleItems.
		if (visibleItems > 0) {
			controls.centerItems(visibleItems);
		}

		controls.position[0] = width / 2;
		controls.startTransition(2, screenHeight);
		controls.prepareExit(2);
		mode = 11;

		add(overlay);
	}

	private Animation[] getOptionIcons() {
		if (optionIcons == null) {
			// Sized by optionCount: 8, or 9 once more games is enabled. Indexes up to 7 are used.
			optionIcons = new Animation[optionCount];
			try {
				Game.createImage("options.png");
				for (int i = 0; i < optionCount; i++) {
					optionIcons[i] = new Animation();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return optionIcons;
	}

	private boolean openUrl() {
		boolean commFailed = false;
		try {
			Game.getMIDlet().platformRequest(moreGamesUrl);
			Game.soundPlayer.stopAll();
		} catch (ConnectionNotFoundException cnfe) {
			commFailed = true;
		} catch (Throwable t) {
			t.printStackTrace();
			commFailed = true;
		}
		if (commFailed) {
			// The error dialog goes on the root with a lifetime of 36.
			createDialog(getRoot(), getStringOr(
					"G_CONNECTION_ERROR", "Connection Error"), (short) 0,
					36);
		}

		if (commFailed) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the named entry from a resource archive. Each header holds the
	 * name length, the name, the data offset and the data length.
	 */
	public static byte[] findResource(InputStream is, String name) throws IOException {
		// The archive is a run of headers: a short name length, the name bytes, then an int offset
		// and an int length. The offset is skipped from just after the matching header, so it
		// counts from there, not from the start of the stream.
		DataInputStream dataIn = new DataInputStream(is);
		// Only a match returns. An unknown name reads past the last header and ends with an
		// EOFException, which loadSound catches.
		while (true) {
			short strLen = dataIn.readShort();
			byte[] raw = new byte[strLen];
			readFully(is, raw, raw.length);
			// Name bytes are decoded with the platform default encoding and must match exactly,
			// including case.
			if (name.equals(new String(raw))) {
				int offset = dataIn.readInt();
				int len = dataIn.readInt();
				is.skip(offset);
				byte[] data = new byte[len];
				readFully(is, data, data.length);
				// The stream is closed only on this path.
				is.close();
				return data;
			}
			// A non-matching header still carries its offset and length, 8 bytes, which must be
			// skipped to reach the next header.
			is.skip(8L);
		}
	}

	private static int readFully(InputStream is, byte[] in, int length) {
		// Returns the count actually read. It can fall short of length on end of stream or an
		// error, and the rest of the buffer then keeps its zeros.
		int total = 0;
		try {
			while (total < length) {
				int read;
				if ((read = is.read(in, total, length - total)) >= 0) {
					total += read;
				} else if (read < 0) {
					return total;
				}
			}
			return total;
		} catch (Exception e) {
			return total;
		}
	}

	private void loadStrings(boolean giveLanguage) {
		DataInputStream dataIn = new DataInputStream(Game.canvas.getClass()
				.getResourceAsStream("/properties.txt"));
		try {
			// properties.txt is a sequence of UTF key/value pairs, ended by an empty key.
			while (true) {
				String key = dataIn.readUTF();
				if (key.length() == 0) {
					dataIn.close();
					if (giveLanguage) {
						// Only a load with the language suffix counts as complete. A load without
						// it leaves propertiesLoaded false, so the next miss reads the file again.
						propertiesLoaded = true;
					}
					return;
				}
				// Only keys for the current language suffix, or shared keys ending in "_ML", are
				// kept. Language keys keep their suffix, e.g. "G_YES_FR". The 3-character "_ML" is
				// stripped, so "G_TITLE_ML" is stored as "G_TITLE".
				if ((giveLanguage && key.endsWith(languageSuffix))
						|| key.endsWith("_ML")) {
					if (key.endsWith("ML")) {
						key = key.substring(0, key.length() - 3);
					}
					String value = dataIn.readUTF();
					properties.put(key, value);
					continue;
				}
				// A skipped value must still be read to keep the stream on key/value boundaries.
				dataIn.readUTF();
			}
		} catch (Exception ex) {
			// Running off the end of the file also counts as a finished load.
			if (giveLanguage) {
				propertiesLoaded = true;
			}
		}
	}

	public final String getStringOr(String key, String def) {
		String result = languageSuffix == null ? lookupString(key, false) : lookupString(key, true);
		// Null and empty both yield the default, so keys cached as "" still show their default
		// text.
		if(result == null || result.length() <= 0) {
			return def;
		}
		return result;
	}

	public final String getProperty(String key) {
		return languageSuffix == null ? lookupString(key, false) : lookupString(key, true);
	}


	private String lookupString(String key, boolean giveLanguage) {
		String key2 = key;
		if (giveLanguage) {
			key2 = key + languageSuffix;
		}
		// The first lookup creates the table, loads it, then retries.
		if (properties == null) {
			properties = new Hashtable();
			loadStrings(giveLanguage);
			return lookupString(key, giveLanguage);
		}
		String result = (String)properties.get(key2);
		if (result != null) {
			return result;
		}
		// Before a full load, a miss triggers one more load. A key still missing and not starting
		// with "G_" is cached as "" so it is not searched again.
		if (!propertiesLoaded) {
			loadStrings(giveLanguage);
			result = (String)properties.get(key2);
			if (result != null) {
				return result;
			}
			// "G_" keys fall back to the "M_" key with the same tail, including any language
			// suffix, looked up without adding a suffix again: "G_YES_EN" becomes "M_YES_EN".
			if (key2.startsWith("G_")) {
				String key3 = key2.substring(2);
				result = lookupString("M_" + key3, false);
				return result;
			}
			properties.put(key2, "");
			return "";
		} else if (key2.startsWith("G_")) {
			String key3 = key2.substring(2);
			result = lookupString("M_" + key3, false);
			return result;
		}
		// Once loaded, a miss on a non-"G_" key gives null.
		return null;
	}

	public final SoundPlayer createHelper() {
		return new SoundPlayer(this);
	}

	public abstract Behavior createInitialScreen();

	public abstract String getGameId();

	/**
	 * Stores the result as the level's score if it is higher
	 *
	 * @param result
	 * @return true if the result is a new highscore
	 */
	public final boolean updateScore(int result) {
		boolean newHighscore = false;
		// Game screens take the return value from highScores. Either way the stored score changes
		// only when result is higher.
		if (currentScreen instanceof BaseScreen) {
			newHighscore = highScores.isNewHighScore(
					levelIndex, ((Behavior)currentScreen).getScore(), false);
			if (scores[levelIndex] < result) {
				scores[levelIndex] = result;
				saveSettings();
			}
			return newHighscore;
		}

		// An equal score does not count as new.
		if (scores[levelIndex] >= result) {
			return false;
		}

		scores[levelIndex] = result;
		saveSettings();

		return true;
	}

	private void loadSettings() {
		int max = 1;
		RecordStore file = null;
		// Scores are reset first, so a failed read leaves them at zero.
		scores = new int[max];
		try {
			// Record layout: one int score per level (1 level), boolean sound, int volume, short
			// language id. It must match saveSettings field for field.
			file = RecordStore.openRecordStore("save_game", false);
			RecordEnumeration enu =
					file.enumerateRecords(null, null, false);
			int id = enu.nextRecordId();
			byte[] data = file.getRecord(id);
			DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
			// read highscores etc..
			for (int i = 0; i < max; i++) {
				scores[i] = dataIn.readInt();
			}
			Game.soundOn = dataIn.readBoolean();
			soundVolume = dataIn.readInt();
			Game.soundPlayer.setVolume(soundVolume);
			languageId = dataIn.readShort();
			file.closeRecordStore();
			dataIn.close();
			file = null;
			System.gc();
		} catch (Exception ignore) {
			// With no save or a bad one, sound is on. Volume and language keep their current
			// values.
			Game.soundOn = true;
		}
		if (file != null) {
			try {
				file.closeRecordStore();
			} catch (Exception er) {
			}
		}
	}

	private boolean saveSettings() {
		RecordStore file = null;
		DataOutputStream dout = null;
		ByteArrayOutputStream out = null;
		try {
			// "save_game" holds settings only. Game saves live in the store named by getGameId.
			file = RecordStore.openRecordStore("save_game", true);
			dout = new DataOutputStream(out = new ByteArrayOutputStream());
			for (int i = 0; i < 1; i++) {
				dout.writeInt(scores[i]);
			}
			dout.writeBoolean(Game.soundOn);
			dout.writeInt(soundVolume);
			dout.writeShort(languageId);
			dout.close();
			byte[] data = out.toByteArray();
			RecordEnumeration enu =
					file.enumerateRecords(null, null, false);
			// All old records are deleted so only one remains. loadSettings reads the first one
			// enumerated.
			while (enu.hasNextElement()) {
				file.deleteRecord(enu.nextRecordId());
			}
			file.addRecord(data, 0, data.length);
			out.close();
			file.closeRecordStore();
			file = null;
			return true;
		} catch (Exception ignore) {
		}
		if (file != null) {
			try {
				file.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Plays the click sound
	 */
	public void resumeMusic() {
		playSound(clickSoundId, 1);
	}

	public static Cell createDialog(Defaults panel, String value, short action,
			int option) {
		return createDialogWithColors(panel, value, action, option, null);
	}

	public static Cell createDialogWithColors(Defaults panel, String value,
			short action, int option, int[] colors) {
		// Message
		int textWidth = (panel.getBounds()[2] / 8) * 7;
		Defaults dialog = new Defaults();
		Cursor format = new Cursor(-1, 3, 26, textWidth);
		RectShape message = new TextShape(menuFont,
				format, value, colors==null?new int[]{4,4,4,4}:colors);
		message.setColor(frameColors);
		dialog.add(new Cell(new Animation(message)));

		dialog.position[0] = panel.getBounds()[2] / 2;
		dialog.position[1] = panel.getBounds()[3] / 2;
		// Tall messages are pushed down so the top stays at least 4 px from the edge.
		if (dialog.getBounds()[1] < 4) {
			dialog.setY(4);
		}
		int[] rect = message.bounds;
		RectShape frame = new RectShape(rect[0], rect[1], rect[2], rect[3]);
		frame.filled = false;
		frame.setColor(selectionColors);
		dialog.add(new Cell(new Animation(frame)));
		frame = new RectShape(rect[0] - 1, rect[1] - 1,
				rect[2] + 2, rect[3] + 2);
		frame.filled = false;
		frame.setColor(Game.borderColor);
		dialog.add(new Cell(new Animation(frame)));

		// Only a positive option sets a lifetime.
		if (option > 0) {
			dialog.setLifetime((short) option);
		}

		dialog.attributes[2] = action;
		// The owner is set only when the panel can listen.
		if (panel instanceof Listener) {
			dialog.owner = (Listener)panel;
		}

		panel.add(dialog);

		return dialog;
	}

	private static void loadMenuFont() {
		try {
			menuFont = new BitmapFont("/04b038px.gfnt");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadSmallFont() {
		// Parses as (Game.width / 5) << 2: 240 gives 192.
		smallFont = new Cursor(-1, 3, 26, Game.width / 5 << 2);
	}

	public static BitmapFont getDefaultFont() {
		return getMenuFont();
	}

	public static Cursor getSmallFont() {
		if (smallFont == null) {
			loadSmallFont();
		}
		return smallFont;
	}

	public static int[] getFrameColors() {
		return frameColors;
	}

	public final void clearSaveData() {
		try {
			RecordStore file = RecordStore.openRecordStore(getGameId(), true);
			try {
				// Overwrites record 1 with one byte. A store without record 1 is left as it is.
				file.setRecord(1, new byte[1], 0, 1);
			} catch (InvalidRecordIDException ex) {
			}
			file.closeRecordStore();
		} catch (Exception ise) {
		}
	}

	public final void saveData(byte[] data) throws RecordStoreException {
		writeRecord(getGameId(), data);
	}

	public static void writeRecord(String name, byte[] data) throws RecordStoreException {
		RecordStore file = RecordStore.openRecordStore(name, true);
		try {
			// Always record 1. In a new store addRecord is given id 1, which keeps later setRecord
			// calls valid.
			file.setRecord(1, data, 0, data.length);
		} catch (InvalidRecordIDException ex) {
			file.addRecord(data, 0, data.length);
		}
		file.closeRecordStore();
	}

	public final DataInputStream openSaveStream() throws RecordStoreException {
		return openRecordStream(getGameId());
	}

	public static DataInputStream openRecordStream(String name) throws RecordStoreException {
		// With create set to false, a missing store throws. The record is copied into memory and
		// the store closed before the stream is returned.
		RecordStore file = RecordStore.openRecordStore(name, false);
		byte[] data;
		try {
			data = file.getRecord(1);
		} finally {
			file.closeRecordStore();
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}

}
