/*
 * A vertical menu list whose items are pre-rendered into reusable off-screen images, with arrow
 * cues and animated slide-in, scroll and slide-out. addItemFull draws each item's frame, icon and
 * text into an image from the static frameCache. handleKey moves or chooses the selection. The
 * Mover animators started in handleKey, startTransition and apply report each step through isReady
 * and their end through handleTouch. The mode field gates input; keys act only in mode 0, and
 * finishMove restores it.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SelectionList extends Defaults implements Listener {
	/**
	 * Read when the class loads; the constructor takes its arrow sprites from it, so Game.canvas
	 * must already be a GameMenuScreen with arrowImages filled.
	 */
	private static GameMenuScreen gameScreen = (GameMenuScreen) Game.canvas;
	/**
	 * Per-tick step of an item scroll in mode 2; it grows while the item is far from scrollAnchor
	 * and shrinks near it, never below 1.
	 */
	private int scrollStep;
	private int scrollAnchor;
	/**
	 * Speed of whole-list slides, starting at 4 and capped at maxSpeed.
	 */
	private int scrollSpeed;
	private static final int maxSpeed;
	private int[] colors;
	private int pendingDir;
	/**
	 * exitPos is the slide-out end, targetPos the start coordinate of a slide-in, phase its edge
	 * (0 to 3) and origin where it stops.
	 */
	private int exitPos;
	private int targetPos;
	private int phase;
	private int origin;
	private Listener listener;
	private Animation frameSprite;
	private BitmapFont font;
	private Cursor textFormat;
	private int alignment;
	private int letterGap;
	private int labelOffset;
	private int margin;
	private int padding;
	private int spacing;
	private Vector labels;
	private Vector frames;
	/**
	 * Static and indexed by item position, so images survive clear and kill and are reused by
	 * every list until clear() drops them.
	 */
	private static Vector frameCache;
	private Vector textBoxes;
	private Vector items;
	private Cell highlight;
	private RectShape highlightRect;
	private Defaults horizontalArrows;
	private Defaults verticalArrows;
	private Cell leftArrow;
	private Cell rightArrow;
	private Cell upArrow;
	private Cell downArrow;
	private Defaults root;
	private int count;
	private int height;
	private int itemWidth;
	private int itemHeight;
	private int current;
	private int selectedId;
	// 0 idle, 1 item chosen, 2 moving between items, 3 entering, 4 leaving
	private int mode;
	/**
	 * With bit 1 set, moves animate a wrapping scroll; with it clear, the selection jumps at once.
	 */
	private int layoutMode = 1;
	/**
	 * Becomes 1 after prepareExit, making the next choice slide the list out before notifying.
	 */
	private int pendingMode = 0;
	/**
	 * Set by every constructor and never reset in this class, so it stays true once any list has
	 * been built.
	 */
	private static boolean initialized;
	/**
	 * Scratch buffer for saving and restoring the clip in paintItems.
	 */
	private int[] savedClip = new int[4];

	static {
		maxSpeed = 16;
		initialized = false;
	}

	public SelectionList(Listener listener, Animation frameSprite, BitmapFont font) {
		initialized = true;
		this.listener = listener;
		this.frameSprite = frameSprite;
		this.font = font;

		// The item size comes from the frame sprite's extent, so every item image has exactly that
		// size.
		itemWidth = frameSprite.getExtent()[2];
		itemHeight = frameSprite.getExtent()[3];

		padding = 2;

		root = new Defaults();
		add(root);
		labels = new Vector();
		frames = new Vector();
		textBoxes = new Vector();
		items = new Vector();

		// Created only when absent, so a second list shares the first list's cached images.
		if (frameCache == null) {
			frameCache = new Vector();
		}

		alignment = 1;
		letterGap = -1;
		labelOffset = -1;
		margin = 0;
		mode = 0;

		leftArrow = new Cell(gameScreen.arrowImages[1]);
		rightArrow = new Cell(gameScreen.arrowImages[3]);
		upArrow = new Cell(gameScreen.arrowImages[0]);
		downArrow = new Cell(gameScreen.arrowImages[2]);

		verticalArrows = new Defaults();
		verticalArrows.add(upArrow);
		verticalArrows.add(downArrow);
		add(verticalArrows);
		verticalArrows.setState(GridPicker.arrowFrame);

		horizontalArrows = new Defaults();
		horizontalArrows.add(leftArrow);
		horizontalArrows.add(rightArrow);
		add(horizontalArrows);
		// Horizontal arrows start hidden; finishMove shows them only for items flagged 512.
		horizontalArrows.hide();

		// Built last because it reads alignment, letterGap and itemWidth, which are set above.
		rebuildFormat();
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Only records the direction; the slide runs later in apply when an item flagged 32768 is
	 * chosen.
	 */
	public final void prepareExit(int dirIndex) {
		pendingDir = dirIndex;
		pendingMode = 1;
	}

	/**
	 * Puts the list at one edge per phase and slides it to origin. targetPos holds the start,
	 * which isReady uses to speed up over the first half and slow down after.
	 */
	public final void startTransition(int dimension, int startCoord) {
		int animType = 0;
		int direction = 0;
		phase = dimension;
		origin = startCoord;
		verticalArrows.hide();
		horizontalArrows.hide();
		switch (phase) {
		case 0:
			setY(0);
			animType = 16;
			direction = 4;
			targetPos = position[1];
			break;
		case 1:
			setX(0);
			animType = 15;
			direction = 4;
			targetPos = position[0];
			break;
		case 2:
			setY(Game.height);
			animType = 16;
			direction = -4;
			// The bottom-edge entry stops higher by the down arrow's bottom plus spacing.
			origin -= (downArrow.getBottom() + spacing);
			targetPos = position[1];
			break;
		case 3:
			setRight(Game.width);
			animType = 15;
			direction = -4;
			targetPos = position[0];
			break;
		}
		scrollSpeed = 4;
		Animator slideOut = new Mover(this, animType);
		slideOut.setAttr(10220222, 0);
		slideOut.setAttr(4, 9);
		slideOut.setAttr(3, direction);
		// The stop coordinate goes in attribute 0 for positive motion and 1 for negative, which is
		// how handleTouch reads limits back.
		if (direction > 0) {
			slideOut.setAttr(0, origin);
		} else {
			slideOut.setAttr(1, origin);
		}
		attachAnimator(slideOut);
		owner = this;
		mode = 3;
	}

	/**
	 * Stacks items from the current one downward starting at paneY, moving any that overflow
	 * height up by height so the list wraps. With items 20 high, spacing 4 and height 72, starting
	 * at 36 puts the second item at 60; if its bottom passes 72 it goes to -12 and the third lands
	 * at 12. Icon cells then copy their item's y.
	 */
	private final void layoutItems(int paneY) {
		int itemIndex = current;
		int currentY = paneY;
		Cell cell;
		for (int placed = 0; placed < this.count; ++placed) {
			cell = (Cell) items.elementAt(itemIndex);
			cell.position[1] = currentY;
			if (cell.getBottom() > height) {
				cell.position[1] -= height;
				currentY -= height;
			}
			currentY += (itemHeight + spacing);
			++itemIndex;
			if (itemIndex >= this.count) {
				itemIndex = 0;
			}
		}
		for (int i = 0; i < count; ++i) {
			Cell item = (Cell) items.elementAt(i);
			cell = (Cell) frames.elementAt(i);
			cell.position[1] = item.position[1];
		}
	}

	public final void setLayoutMode(int mode) {
		this.layoutMode = mode;
	}

	public final void setAlignment(int align) {
		alignment = align;
		rebuildFormat();
	}

	public final void setLabelOffset(int offset) {
		labelOffset = offset;
		rebuildFormat();
	}

	public final void setMargin(int margin) {
		this.margin = margin;
		rebuildFormat();
	}

	/**
	 * Spacing is used when items are positioned in addItemFull, so set it before adding items.
	 */
	public final void setSpacing(int spacing) {
		this.spacing = spacing;
		rebuildFormat();
	}

	/**
	 * A null array kills the old highlight and adds no new one. Otherwise the highlight is rebuilt
	 * and then resized by updateClip to the root rectangle grown by 2 pixels per side.
	 */
	public final void setColors(int[] colors) {
		this.colors = colors;
		if (highlight != null) {
			highlight.kill();
		}

		highlightRect = new RectShape(0 - itemWidth / 2 - margin, 0 - margin,
				itemWidth + (margin << 1), height + (margin << 1));
		highlight = new Cell(new Animation(highlightRect));
		highlight.priority = 0;
		updateClip();
		if (colors != null) {
			highlightRect.setColor(colors);
			add(highlight);
		}
	}

	/**
	 * Each TextShape keeps the Cursor it was created with, so a new format reaches only items
	 * added afterwards.
	 */
	private final void rebuildFormat() {
		textFormat = new Cursor(letterGap, 0, alignment | 4 | 0x20, itemWidth);
	}
	private final void updateClip() {
		int[] clip;
		// Example: a root rect of (-50, 0, 100, 72) gives highlight bounds (-52, -2, 104, 76).
		if (highlightRect != null && (clip = root.getRect()) != null) {
			highlightRect.setBounds(clip[0] - 2, clip[1] - 2, clip[2] + 4, clip[3] + 4);
		}
	}
    /**
     * Places the side arrows padding outside the current item at its y, and the up and down arrows
     * padding above and below the visible root rectangle.
     */
    private void refreshCursor() {
		Cell cell = (Cell) items.elementAt(current);
		leftArrow.setX(cell.getBounds()[0] - padding);
		rightArrow.setRight(cell.getRight() + padding);
		horizontalArrows.position[1] = cell.position[1];
		upArrow.setBottom(root.getRect()[1] - padding);
		downArrow.setY(root.getRect()[1] + root.getRect()[3] + padding);
	}

	public final void addItem(String text, Animation sprite, int id) {
		addItemFull(text, sprite, id, false, true);
	}

	public final void addItemFull(String text, Animation sprite, int id, boolean hasScroll, boolean frameVisible) {
		if (sprite == null) {
			sprite = new Animation();
		}
		sprite.pause();
		// An image is allocated only when the cache has none for this index, so images from
		// earlier lists are reused.
		if (count >= frameCache.size()) {
			frameCache.addElement(Game.createImage(itemWidth, itemHeight, 0));
		}
		textBoxes.addElement(new TextShape(font, textFormat, text, null));
		Cell item = new Cell(new Animation((Image) frameCache.elementAt(count)));
		item.setFlag(512, hasScroll);
		item.setFlag(32768, frameVisible);
		// Items stack at multiples of itemHeight + spacing; with 20 and 4, the third item gets y
		// 48.
		item.setY(count * (itemHeight + spacing));
		// Stored as a short, so ids outside -32768..32767 wrap.
		item.attributes[2] = (short)id;
		root.add(item);
		Cell label = new Cell(sprite);
		label.setRight(item.getBounds()[0] + margin);
		label.position[1] = item.getBounds()[3] / 2;
		// The icon stays hidden and baked into the item image until layoutItem makes this item
		// current in idle mode.
		label.hide();
		root.add(label);
		labels.addElement(text);
		frames.addElement(label);
		items.addElement(item);
		layoutItem(count);
		++count;
		height += (itemHeight + spacing);
		// Each add resets the selection to the first item, so all images are redrawn below to move
		// the highlight frame.
		current = 0;
		if (current >= count) {
			current = count - 1;
		}
		for (int i = 0; i < count; ++i) {
			layoutItem(i);
		}
		if ((layoutMode & 1) > 0) {
			layoutItems(height / 2);
		}
		root.setBounds(0 - itemWidth / 2, 0, itemWidth, height);
		refreshCursor();
		updateClip();
	}
    public final void ensureCapacity(int desired) {
		for (; frameCache.size() < desired; frameCache.addElement(Game.createImage(itemWidth, itemHeight, 0))) {
		}
	}

	/**
	 * Narrows the visible window to visibleCount items centred in the list. For 3 items of 20 with
	 * spacing 4, the window is 68 high; with height 120 it starts at 60 - 34 = 26.
	 */
	public final void centerItems(int visibleCount) {
		int frameHeight = visibleCount * itemHeight + (visibleCount - 1) * spacing;
		int verticalOffset = height / 2 - frameHeight / 2;
		root.setBounds(0 - itemWidth / 2, verticalOffset, itemWidth, frameHeight);
		refreshCursor();
		updateClip();
	}
    /**
     * Redraws one item's cached image. The frame sprite uses frame 1 for the current item when it
     * has shapes, else frame 0. The icon is either left live on screen for the current idle item
     * or drawn into the image at frame 0. The text is placed by alignment, with its baseline at
     * itemHeight - labelOffset.
     */
    private void layoutItem(int index) {
		Graphics graphics = ((Image) frameCache.elementAt(index)).getGraphics();
		TextShape lbl = (TextShape) textBoxes.elementAt(index);
		Cell frame = (Cell) frames.elementAt(index);
		Animation sprite = frame.animation;
		if (index == current && frameSprite.getShapes().length > 0) {
			frameSprite.setFrame(1);
		} else {
			frameSprite.setFrame(0);
		}
		frameSprite.draw(graphics, itemWidth / 2, itemHeight / 2);
		if (index == current && mode == 0) {
			frame.show();
			sprite.resume();
		} else {
			frame.hide();
			sprite.pause();
			sprite.setFrame(0);
			sprite.draw(graphics, frame.position[0] + itemWidth / 2, frameSprite.getExtent()[3] / 2);
		}
		int textOffsetX = itemWidth / 2;
		switch (alignment) {
		case 0: // LEFT
			textOffsetX = margin;
			break;
		case 1: // RIGHT
			textOffsetX = itemWidth - margin;
			break;
		case 2: // HCENTER
			textOffsetX = itemWidth / 2;
			break;
		}
		lbl.draw(graphics, textOffsetX, itemHeight - labelOffset);
	}
	/**
	 * Keys act only in mode 0; left and right are ignored. Fire hides the cues, detaches item
	 * handlers and enters mode 1 with the chosen item scheduled.
	 */
	public final void handleKey(int keyCode) {
		if (mode != 0) {
			return;
		}
		int gameAction = Game.canvas.getGameAction(keyCode);
		int dir = 0;
		switch (gameAction) {
		case Canvas.UP:
			dir = -1;
			break;
		case Canvas.LEFT:
			return;
		case Canvas.RIGHT:
			return;
		case Canvas.DOWN:
			dir = 1;
			break;
		case Canvas.FIRE: {
			int oldIndex = current;
			setHandlers(false);
			verticalArrows.hide();
			horizontalArrows.hide();
			((Cell) frames.elementAt(oldIndex)).hide();
			((Cell) items.elementAt(oldIndex)).setState(1);
			((Cell) items.elementAt(oldIndex)).schedule(24, (byte) 0);
			((Cell) items.elementAt(oldIndex)).owner = this;
			mode = 1;
			layoutItem(oldIndex);
		}
			return;
		default:
			return;
		}
		if (dir == 0) {
			dir = 1;
		}
		// Without the scroll bit, the selection wraps instantly: the old image is redrawn plain,
		// and finishMove redraws the new one.
		if ((layoutMode & 1) == 0) {
			horizontalArrows.hide();
			int oldIndex = current;
			current += dir;
			if (current < 0) {
				current = labels.size() - 1;
			} else if (current >= labels.size()) {
				current = 0;
			}
			layoutItem(oldIndex);
			finishMove();
			return;
		}
		horizontalArrows.hide();
		verticalArrows.hide();
		gameScreen.resetInput();
		int oldIndex = current;
		// current is -1 for a moment so layoutItem draws the old item as unselected.
		current = -1;
		layoutItem(oldIndex);
		current = oldIndex + dir;
		if (current < 0) {
			current = labels.size() - 1;
		} else if (current >= labels.size()) {
			current = 0;
		}
		setHandlers(false);
		Cell cell = (Cell) items.elementAt(current);
		// The new current item scrolls against the key direction, starting at step 1. scrollAnchor
		// is one slot away and becomes the Mover's limit. For DOWN with itemHeight 20 and spacing
		// 4, the anchor is y - 24 and is stored as the lower limit.
		Animator anim = new Mover(cell, 16);
		scrollStep = 1;
		anim.setAttr(3, 0 - dir * scrollStep);
		anim.setAttr(10220222, 0);
		anim.setAttr(4, 9);
		if (dir < 0) {
			scrollAnchor = cell.position[1] + spacing + itemHeight;
			anim.setAttr(0, scrollAnchor);
		} else {
			scrollAnchor = cell.position[1] - spacing - itemHeight;
			anim.setAttr(1, scrollAnchor);
		}
		cell.attachAnimator(anim);
		cell.owner = this;
		mode = 2;
	}

	/**
	 * Updates only the first item with a matching id; if none matches, nothing changes.
	 */
	public final void setItemText(int itemId, Animation sprite, String newText) {
		Enumeration itemsEnum = items.elements();
		int index = 0;
		Cell item;
		while (itemsEnum.hasMoreElements()) {
			item = (Cell) itemsEnum.nextElement();
			if (item.attributes[2] == itemId) {
				((TextShape) textBoxes.elementAt(index)).setText(newText);
				if (sprite != null) {
					((Cell) frames.elementAt(index)).setAnimation(sprite);
				}
				layoutItem(index);
				return;
			}
			++index;
		}
	}

	/**
	 * Cached images stay in frameCache so the next items reuse them.
	 */
	private void clearItems() {
		Enumeration cellsEnum = items.elements();
		while (cellsEnum.hasMoreElements()) {
			((Cell) cellsEnum.nextElement()).kill();
		}
		labels.removeAllElements();
		frames.removeAllElements();
		textBoxes.removeAllElements();
		items.removeAllElements();
		horizontalArrows.hide();
		verticalArrows.hide();
		count = 0;
		height = 0;
	}

	public final void kill() {
		clearItems();
		super.kill();
	}

	public final void clear() {
		clearItems();
		// Drops the shared cache, so the next constructor or add allocates fresh images.
		frameCache = null;
	}

	/**
	 * An item wrapped above the top is painted a second time, shifted down by height and clipped
	 * to the root rectangle, so it shows at the bottom while scrolling. Only the first such item
	 * is drawn.
	 */
	public final boolean paintItems(int originX, int originY, Graphics graphics) {
		Enumeration cellsEnum = items.elements();
		Cell item;
		int[] clipValues;
		while (cellsEnum.hasMoreElements()) {
			item = (Cell) cellsEnum.nextElement();
			if (item.getBounds()[1] >= 0) {
				continue;
			}
			System.arraycopy(Game.defaultClip, 0, savedClip, 0, 4);
			clipValues = root.getRect();
			graphics.setClip(clipValues[0] + originX + root.position[0], clipValues[1] + originY + root.position[1],
					clipValues[2], clipValues[3]);
			item.paint(originX, originY + height, graphics);
			graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
			break;
		}
		return super.paintItems(originX, originY, graphics);
	}
	public final int getCurrentId() {
		// With no items, elementAt throws ArrayIndexOutOfBoundsException.
		Cell cell = (Cell) items.elementAt(current);
		return cell.attributes[2];
	}

	private final void notifyChosen(int itemId) {
		listener.apply(this, itemId);
	}

	private void finishMove() {
		Enumeration cellsEnum = items.elements();
		while (cellsEnum.hasMoreElements()) {
			((Cell) cellsEnum.nextElement()).setState(0);
		}
		Cell cell = (Cell) items.elementAt(current);
		verticalArrows.show();
		verticalArrows.setState(GridPicker.arrowFrame);
		if (cell.hasFlag(512)) {
			refreshCursor();
			horizontalArrows.show();
			horizontalArrows.setState(GridPicker.arrowFrame);
		}
		// mode must be 0 before the redraw so layoutItem shows the current item's live icon.
		mode = 0;
		layoutItem(current);
		setHandlers(true);
	}
	private final void setHandlers(boolean enable) {
		Cell item;
		Enumeration cellsEnum = items.elements();
		while (cellsEnum.hasMoreElements()) {
			item = (Cell) cellsEnum.nextElement();
			if (enable) {
				item.owner = this;
				continue;
			}
			item.owner = null;
		}
	}

	/**
	 * Adds 1 per step up to maxSpeed; at 16 it stays 16. applyAccel keeps the current direction's
	 * sign.
	 */
	private final void accelerate() {
		++scrollSpeed;
		if (scrollSpeed > maxSpeed) {
			scrollSpeed = maxSpeed;
		}
		applyAccel();
	}
	private final void applyAccel() {
		if (animator.getAttr(3) > 0) {
			animator.setAttr(3, scrollSpeed);
			return;
		}
		animator.setAttr(3, 0 - scrollSpeed);
	}
	/**
	 * Pushes the item toward scrollAnchor by the current step.
	 */
	private final void adjustScroll(Cell item) {
		if (item.position[1] < scrollAnchor) {
			item.animator.setAttr(3, scrollStep);
			return;
		}
		item.animator.setAttr(3, 0 - scrollStep);
	}
	@Override
	public final void onEnter(Cell cell) {
	}

	@Override
	public final boolean isReady(Cell cell) {
		// Items with these four ids skip all speed handling.
		switch (cell.attributes[2]) {
		case 12032:
		case 12033:
		case 12034:
		case 12035:
			return true;
		default:
			switch (mode) {
			case 2:
			{
				layoutItems(cell.position[1]);
				// With itemHeight 20 and spacing 4, the step grows while the item is more than 12
				// pixels from the anchor, then shrinks to no less than 1.
				if (Math.abs(cell.position[1] - scrollAnchor) > (itemHeight + spacing) / 2) {
					++scrollStep;
				} else {
					--scrollStep;
					if (scrollStep < 1) {
						scrollStep = 1;
					}
				}
				adjustScroll(cell);
				break;
			}
			case 3: {
				int pos;
				switch (phase) {
				case 1:
				case 3:
					pos = position[0];
					break;
				default:
					pos = position[1];
					break;
				}
				// Speeds up while more than half of the distance remains, then slows down but not
				// below 4.
				if (Math.abs(pos - origin) > Math.abs(targetPos - origin) / 2) {
					accelerate();
					break;
				}
				--scrollSpeed;
				if (scrollSpeed < 4) {
					scrollSpeed = 4;
				}
				applyAccel();
				break;
			}
			case 4:
				accelerate();
				break;
			}
			return true;
		}
	}
	/**
	 * Runs when a Mover ends. Mode 2 snaps the item to its limit and restores idle, and mode 3
	 * ends the slide-in. Mode 4 clamps the exit mover to its end, reports selectedId and returns
	 * false.
	 */
	public final boolean handleTouch(Cell cell, int axis, int event) {
		switch (mode) {
		case 2:
		{
			Animator anim = cell.animator;
			if (anim.getAttr(3) > 0) {
				cell.position[1] = anim.getAttr(0);
			} else {
				cell.position[1] = anim.getAttr(1);
			}
			layoutItems(cell.position[1]);
			cell.owner = null;
			finishMove();
			break;
		}
		case 3:
			finishMove();
			owner = null;
			break;
		case 4: {
			Mover mv = (Mover) cell.animator;
			if (mv.speed > 0) {
				mv.pos = mv.maxPos;
				mv.storePos();
			} else {
				mv.pos = mv.minPos;
				mv.storePos();
			}
			gameScreen.resetInput();
			notifyChosen(selectedId);
			owner = null;
			return false;
		}
		}
		return true;
	}
	@Override
	public final void apply(Cell cell, int code) {
		// Code 0 handles a chosen item: items without flag 32768 notify and return to idle at
		// once. Otherwise pendingMode decides between notifying directly and sliding out first.
		switch (code) {
		case 0:
			if (!cell.hasFlag(32768)) {
				cell.owner = null;
				notifyChosen(cell.attributes[2]);
				finishMove();
				return;
			}
			switch (pendingMode) {
			case 0:
				notifyChosen(cell.attributes[2]);
				break;
			case 1:
				cell.setState(0);
				selectedId = cell.attributes[2];
				verticalArrows.hide();
				horizontalArrows.hide();
				int animType = 0;
				int scroll = 0;
				switch (pendingDir) {
				case 0:
					exitPos = 0 - height - 8;
					animType = 16;
					scroll = -4;
					break;
				case 1:
					exitPos = 0 - itemWidth / 2 - 8;
					animType = 15;
					scroll = -4;
					break;
				case 2:
					exitPos = Game.height;
					animType = 16;
					scroll = 4;
					break;
				case 3:
					// With itemWidth 100 and screen width 240, the list exits at 240 + 50 + 8 =
					// 298.
					exitPos = Game.width + itemWidth / 2 + 8;
					animType = 15;
					scroll = 4;
					break;
				}
				scrollSpeed = 4;
				Animator anim = new Mover(this, animType);
				anim.setAttr(10220222, 0);
				anim.setAttr(4, 9);
				anim.setAttr(3, scroll);
				if (scroll > 0) {
					anim.setAttr(0, exitPos);
				} else {
					anim.setAttr(1, exitPos);
				}
				attachAnimator(anim);
				owner = this;
				mode = 4;
				break;
			}
			cell.owner = null;
			return;
		// This code only restores idle mode and the cues.
		case 12051:
			finishMove();
			break;
		}
	}
}
