/*
 * Shows one choice from a grid of hCount by vCount choices inside a parent frame and lets the
 * player step through the choices with directional keys. Arrow cells sit beside the item on each
 * axis that has more than one choice. A key press starts one of two Mover animators, which slide
 * the item group along that axis. Their callbacks arrive in handleTouch with axis 15 or 16,
 * matching the values the Movers were built with. handleTouch wraps the index, asks the parent to
 * create the item for the new cell, and finally returns the group to its origin and calls
 * parent.onAction. The mode field gates input: 2 accepts keys, 1 marks a slide in progress, and 3
 * waits after a selection until resetMode or apply sets 2 again.
 */
import javax.microedition.lcdui.Canvas;

public final class GridPicker extends Defaults implements Listener {

    private static int baseSpeed = Game.scale(8);
    /**
     * Static initialisers run once when the class loads, so later changes to Game.offsetX or
     * Game.offsetY do not change this value.
     */
    private static int slideSpeed = Game.combine(baseSpeed, Game.offsetX + Game.offsetY);
    private static int slideStep = Game.combine(baseSpeed, Game.scale(4));
    /**
     * State given to the arrow container whenever it is shown again; it is static, so every picker
     * shares it.
     */
    public static byte arrowFrame = 6;

    private int hCount;
    private int vCount;
    /**
     * Current column and row, kept in 0..count-1 by the wrap-around in handleTouch.
     */
    private int hIndex;
    private int vIndex;
    /**
     * Pixel distance between the group's edge and its arrows: 8 until a showXArrows call sets it
     * to 2.
     */
    private int hGap = 8;
    private int vGap = 8;
    private int originX;
    private int originY;
    private int width;
    private int height;
    private Defaults group;
    private Cell item;
    private Cell upArrow;
    private Cell downArrow;
    private Cell leftArrow;
    private Cell rightArrow;
    private Frame parent;
    private Defaults layoutFrame;
    /**
     * hAnim slides the group horizontally and vAnim vertically; isReady and handleTouch read and
     * change their attributes.
     */
    private Animator hAnim;
    private Animator vAnim;
    private int mode;
    /**
     * Signed increment that isReady adds to the moving animator's value; handleKey sets its sign
     * and each event 7 in handleTouch flips it.
     */
    private int step;
    private int itemId;

    public GridPicker(int itemId, Frame parent, int hCount, int vCount, int hStep, int vStep, int x, int y) {
        this.hCount = hCount;
        this.vCount = vCount;
        this.itemId = itemId;
        this.hIndex = 0;
        this.vIndex = 0;
        this.parent = parent;
        // The parent's width and height are the distances horizontal and vertical use to place the
        // far slide limits.
        width = parent.getBounds()[2];
        height = parent.getBounds()[3];
        item = parent.createItem(itemId, 0, 0);
        originX = x;
        originY = y;
        mode = 2;

        group = new Defaults();
        group.position[0] = x;
        group.position[1] = y;
        group.owner = this;
        group.add(item);
        // The group must be laid out before moveFrame, further down, reads its bounds to place the
        // arrows.
        group.layoutChildren();
        parent.add(group);
        hAnim = new Mover(group, 15);
        hAnim.setAttr(4, 7);
        hAnim.setAttr(10220222, 0);
        hAnim.setAttr(3, 0);
        group.attachAnimator(hAnim);
        vAnim = new Mover(group, 16);
        vAnim.setAttr(4, 7);
        vAnim.setAttr(10220222, 0);
        vAnim.setAttr(3, 0);
        group.attachAnimator(vAnim);
        // Passing true recomputes both limits of each animator from the first item's bounds.
        horizontal(true);
        vertical(true);

        layoutFrame = new Defaults();

        // Arrows are built only for an axis with more than one choice; moveFrame checks the same
        // counts, so it never touches an arrow that was not created.
        if (this.hCount > 1) {
            // The images are taken by index: 1 is left, 3 is right, 0 is up and 2 is down.
            leftArrow = new Cell(((GameMenuScreen)Game.canvas).arrowImages[1]);
            leftArrow.position[1] = y;
            layoutFrame.add(leftArrow);
            rightArrow = new Cell(((GameMenuScreen)Game.canvas).arrowImages[3]);
            rightArrow.position[1] = y;
            layoutFrame.add(rightArrow);
        }

        if (this.vCount > 1) {
            upArrow = new Cell(((GameMenuScreen)Game.canvas).arrowImages[0]);
            upArrow.position[0] = x;
            layoutFrame.add(upArrow);
            downArrow = new Cell(((GameMenuScreen)Game.canvas).arrowImages[2]);
            downArrow.position[0] = x;
            layoutFrame.add(downArrow);
        }

        moveFrame();

        parent.add(layoutFrame);
        layoutFrame.setState(arrowFrame);
    }

    public final void showHorizontalArrows(int index) {
        this.hGap = 2;

        moveFrame();
    }

    public final void showVerticalArrows(int index) {
        if (this.vCount > 1) {
            this.vGap = 2;

            moveFrame();
        }
    }

    // places the arrows just outside the group's edges
    private void moveFrame() {
        if (this.hCount > 1)
        {
            this.leftArrow.setRight(group.getBounds()[0] - this.hGap);
            this.rightArrow.setX(group.getRight() + this.hGap);
        }

        if (this.vCount > 1)
        {
            this.upArrow.setBottom(group.getBounds()[1] - this.vGap);
            this.downArrow.setY(group.getBottom() + this.vGap);
        }
    }

    /**
     * Only mode 2 reacts, so keys pressed during a slide or after a selection are ignored.
     */
    public final void handleKey(int keycode) {
        int action = Game.canvas.getGameAction(keycode);

        switch (mode) {
        case 2:
            int speed = slideSpeed;
            step = slideStep;
            switch (action) {
            // UP and LEFT negate speed and step, then fall through into DOWN and RIGHT, which
            // start the slide. Up and left therefore move with a negative speed, and down and
            // right with a positive one. With a count of 1 nothing is negated or started, and mode
            // stays 2.
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                if (vCount > 1) {
                    speed = 0 - speed;
                    step = 0 - step;
                }
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if (vCount > 1) {
                    vertical(true);
                    vAnim.setAttr(10220220, speed);
                    mode = 1;
                }
                break;
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                if (hCount > 1) {
                    speed = 0 - speed;
                    step = 0 - step;
                }
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                if (hCount > 1) {
                    horizontal(true);
                    hAnim.setAttr(10220220, speed);
                    mode = 1;
                }
                break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                // Mode becomes 3 whether or not the parent accepts the cell. On refusal, hAnim's
                // two limits are set one pixel either side of the current x and the group is
                // scheduled.
                if (parent.checkCell(itemId, group, hIndex, vIndex)) {
                    mode = 3;
                }
                else
                {
                    hAnim.setAttr(3, 2);
                    hAnim.setAttr(1, group.position[0] - 1);
                    hAnim.setAttr(0, group.position[0] + 1);
                    hAnim.setAttr(10220222, 127);
                    group.schedule(24, (byte)1);
                    mode = 3;
                }
                break;
            }
            // Arrows are hidden while sliding or after a selection; event 9 in handleTouch or
            // apply code 1 shows them again.
            if ((mode == 1) || (mode == 3))  layoutFrame.hide();
            break;
        }
    }

    public final void resetMode() {
        // Only the waiting state after a selection is left; during a slide this does nothing.
        if (mode == 3) {
            mode = 2;
            layoutFrame.setState(arrowFrame);
            group.owner = this;
        }
    }

    /**
     * Attribute 1 becomes the item's top and attribute 0 becomes height plus the item's bottom.
     * With reset false, a limit that handleTouch has just set to originY is kept and only the
     * other one is recomputed for the new item.
     */
    private void vertical(boolean reset) {
        if ((reset) || (vAnim.getAttr(1) != originY)) {
            vAnim.setAttr(1, 0 + item.getBounds()[1]);
        }
        if ((reset) || (vAnim.getAttr(0) != originY)) {
            vAnim.setAttr(0, height + item.getBottom());
        }
    }

    /**
     * For an item with left 10 and width 30 in a parent 160 wide, attribute 1 becomes -(10+30) =
     * -40 and attribute 0 becomes 160-10 = 150. Without reset, a limit equal to originX is left
     * alone.
     */
    private void horizontal(boolean reset) {
        if ((reset) || (hAnim.getAttr(1) != originX)) {
            hAnim.setAttr(1, 0 - (item.getBounds()[0] + item.getBounds()[2]));
        }
        if ((reset) || (hAnim.getAttr(0) != originX)) {
            hAnim.setAttr(0, width - item.getBounds()[0]);
        }
    }

    public final void onEnter(Cell item) {}

    /**
     * Cells other than the group are always ready. For the group in mode 1, the moving animator's
     * value changes by step unless the result would fall strictly inside (-slideSpeed,
     * slideSpeed). Example with slideSpeed 12 and step -3 after LEFT: -12 becomes -15, then -18.
     * Once event 7 flips step to +3, the value goes -15, then -12, then stays, because -9 is
     * inside the range. The result is true in every case.
     */
    public final boolean isReady(Cell item) {
        if (item != group) {
            return true;
        }
        if (mode == 1) {
            int hv = hAnim.getAttr(10220220);
            int vv = vAnim.getAttr(10220220);
            if (hv != 0) {
                if ((hv + step < slideSpeed) && (hv + step > 0 - slideSpeed)) {
                    return true;
                }
                hAnim.setAttr(10220220, hv + step);
            } else if (vv != 0) {
                if ((vv + step < slideSpeed) && (vv + step > 0 - slideSpeed)) {
                    return true;
                }
                vAnim.setAttr(10220220, vv + step);
            }
        }
        return true;
    }

    public final boolean handleTouch(Cell item, int axis, int event) {
        switch (event) {
        case 7:
            step = (0 - step);
            switch (axis) {
            case 15:
                // A negative attribute 3 advances the index and any other value moves it back,
                // wrapping at both ends. With hCount 3, index 2 becomes 0 going forward and index
                // 0 becomes 2 going back.
                if (hAnim.getAttr(3) < 0) {
                    hAnim.setAttr(1, originX);
                    this.hIndex += 1;
                    if (hIndex == hCount) hIndex = 0; 
                } else {
                    hAnim.setAttr(0, originX);
                    this.hIndex -= 1;
                    if (hIndex < 0)  hIndex = hCount - 1; 
                }
                hAnim.setAttr(4, 9);
                break;
            case 16:
                if (vAnim.getAttr(3) < 0) {
                    vAnim.setAttr(1, originY);
                    this.vIndex += 1;
                    if (vIndex == vCount)  vIndex = 0; 
                } else {
                    vAnim.setAttr(0, originY);
                    this.vIndex -= 1;
                    if (vIndex < 0)  vIndex = vCount - 1; 
                }
                vAnim.setAttr(4, 9);
                break;
            }
            group.hide();
            Game.canvas.refresh();
            group.show();
            // The old item is killed before the item for the new cell is created. The false calls
            // then keep the limit just set to the origin and recompute the opposite limit from the
            // new item.
            this.item.kill();
            this.item = parent.createItem(itemId, hIndex, vIndex);
            horizontal(false);
            vertical(false);
            group.clear();
            group.add(this.item);
            group.layoutChildren();
            break;
        // Event 9 ends the slide: the animators and position are restored, the arrows are shown
        // again and the parent is told which item changed.
        case 9:
            mode = 2;
            hAnim.setAttr(3, 0);
            hAnim.setAttr(4, 7);
            vAnim.setAttr(3, 0);
            vAnim.setAttr(4, 7);
            horizontal(true);
            vertical(true);
            group.position[0] = originX;
            group.position[1] = originY;
            layoutFrame.show();
            layoutFrame.setState(arrowFrame);
            moveFrame();
            parent.onAction(itemId);
        }
        return true;
    }

    /**
     * Code 1 restores the idle layout as event 9 does, but without calling parent.onAction. Code
     * 12051 only leaves the waiting state.
     */
    public final void apply(Cell item, int code) {
        switch (code) {
        case 1:
            group.position[0] = originX;
            group.position[1] = originY;
            horizontal(true);
            vertical(true);
            hAnim.setAttr(10220222, 0);
            hAnim.setAttr(3, 0);
            layoutFrame.show();
            layoutFrame.setState(arrowFrame);
            moveFrame();
            mode = 2;
            break;
        case 12051: resetMode();
        }
    }

    /**
     * The item lives inside group, so killing the two containers removes everything the picker
     * added to the parent.
     */
    public final void kill() {
        group.kill();
        layoutFrame.kill();
    }
}
