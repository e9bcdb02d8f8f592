/*
 * Holds the frames of an animated sprite as an array of Shape objects and plays them by frame
 * index. tick() moves the index at most once per distinct tick number, once every frameDelay
 * ticks. It either loops forward or ping-pongs, and when maxLoops is reached it sets frame to
 * 65535 and running to false, after which draw() returns false. Every change to the frames goes
 * through reset(), which rebuilds extent as the union of the frame bounds, copies it into bounds
 * while bounds is still empty, and pauses one-frame animations. The sliced-image constructor cuts
 * a sprite sheet into equal-sized ImageShape frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {

    /**
     * Index into shapes of the frame drawn now; 65535 marks a finished animation and makes draw()
     * return false.
     */
    private int frame = 0;
    /**
     * Position in a frame sequence, read only by the sequence branch of tick(); rewind() clears
     * it.
     */
    private int cursor = 0;
    boolean paused = false;
    /**
     * Loops completed since the last rewind or setOnce, compared against maxLoops.
     */
    private transient int loopCount = 0;
    /**
     * Number of distinct ticks per frame step; 1 steps on every tick, and setSlow makes it 2.
     */
    private int frameDelay = 1;
    /**
     * Selects the branch in tick(): 0 loops forward, 1 ping-pongs, 2 follows a frame sequence.
     */
    private int mode = 0;
    /**
     * Loop limit; 65535 means play forever, and setOnce lowers it to 1.
     */
    private transient int maxLoops = 65535;
    /**
     * Ping-pong direction used in mode 1: 3 is forward, 4 is backward.
     */
    private transient int direction = 3;
    /**
     * Ticks counted since the last frame step; reset to 0 on each step.
     */
    private transient int tickCount = 0;
    private transient boolean visible = true;
    Animation owner = null;
    /**
     * Frames in play order; it starts empty and is replaced by a new array rather than grown in
     * place.
     */
    private Shape[] shapes = new Shape[0];
    /**
     * Box as x, y, width, height; updateBounds fills it from extent while its width and height are
     * both 0.
     */
    int[] bounds = new int[4];
    /**
     * Last tick number processed, so repeated tick() calls with the same number step only once.
     */
    private transient int lastTick;
    /**
     * Cleared when the loop limit is reached; tick() returns it while the game is paused or the
     * tick number repeats.
     */
    private boolean running = true;
    /**
     * Union of all frame bounds as x, y, width, height; allocated by the first computeBounds call.
     */
    private int[] extent;
    /**
     * Shared placeholder built from DEFAULT_SHAPE; clear() leaves it untouched.
     */
    static Animation EMPTY;
    private static Shape DEFAULT_SHAPE;

    static {
        // Must be assigned before EMPTY is built, because the no-argument constructor passes
        // DEFAULT_SHAPE on; as a sizeless RectShape it is marked invalid and draws nothing.
        DEFAULT_SHAPE = new RectShape();
        EMPTY = new Animation();
    }

    public Animation() {
        this(DEFAULT_SHAPE);
    }

    public Animation(final Image image) {
        this(new ImageShape(image));
    }

    /**
     * Defaults to layout direction 15 and column count 127, so all frames are cut from one
     * horizontal strip.
     */
    public Animation(final Image image, final int xOffset, final int yOffset, final int frameWidth, final int frameHeight, final int frameCount) {
        this(image, xOffset, yOffset, frameWidth, frameHeight, frameCount, 15, 127);
    }

    /**
     * Cuts frameCount frames of frameWidth by frameHeight from a sheet, starting at xOffset,
     * yOffset. Direction 15 steps across a row and 16 steps down a column; after every columns
     * frames the cursor starts a new row or column. Example: direction 15, columns 3 and five
     * 16x16 frames at 0,0 give frames at (0,0), (16,0), (32,0), (0,16) and (16,16).
     */
    public Animation(final Image image, final int xOffset, final int yOffset, final int frameWidth, final int frameHeight, final int frameCount, final int layoutDirection, final int columns) {
        int currentX = xOffset;
        int currentY = yOffset;
        for (int i = 0; i < frameCount; ++i) {
            // 127 means the frames are laid out in a single row or column
            if (columns != 127 && i > 0 && i % columns == 0) {
                switch (layoutDirection) {
                    case 15: {
                        currentX = xOffset;
                        currentY += frameHeight;
                        break;
                    }
                    case 16: {
                        currentY = yOffset;
                        currentX += frameWidth;
                        break;
                    }
                }
            }
            // Each frame is an ImageShape at the animation origin, given this sheet rectangle;
            // addShape reruns reset() after every frame.
            final int[] rect = Game.createRect(currentX, currentY, frameWidth, frameHeight);
            this.addShape(new ImageShape(0, 0, image, rect, null));
            // After each frame the cursor moves one frame along the layout direction; any other
            // direction value leaves it where it is, so every frame gets the same rectangle.
            switch (layoutDirection) {
                case 15: {
                    currentX += frameWidth;
                    continue;
                }
                case 16: {
                    currentY += frameHeight;
                    continue;
                }
            }
        }
    }

    /**
     * Single-frame animation; addShape has already paused it because there is only one frame.
     */
    public Animation(final Shape shape) {
        this.addShape(shape);
        this.computeBounds();
        this.updateBounds();
    }

    /**
     * Builds an animation with no frames and an all-zero extent.
     */
    public Animation(final boolean onlyShape) {
        this.computeBounds();
    }

    /**
     * Returns false when the animation has finished (frame 65535) or when the current shape's draw
     * fails, and returns true without drawing when hidden. In every other case frame must be a
     * valid index into shapes.
     */
    public final boolean draw(final Graphics g, final int x, final int y) {
        if (this.frame == 65535) {
            return false;
        }
        if (!this.visible) {
            return true;
        }
        if (!this.shapes[this.frame].draw(g, x, y)) {
            return false;
        }
        return true;
    }

    public final void pause() {
        this.paused = true;
    }

    public final Shape getShape(final int index) {
        return this.shapes[index];
    }

    public final void resume() {
        this.paused = false;
    }

    /**
     * Selects mode 1, the ping-pong branch of tick().
     */
    public final void setMode(final int newMode) {
        this.mode = 1;
    }

    public final int getFrame() {
        return this.frame;
    }

    /**
     * Returns null instead of throwing when frame is out of range, which includes the finished
     * marker 65535.
     */
    public final Shape currentShape() {
        if (this.shapes != null && this.frame < this.shapes.length && this.frame >= 0) {
            return this.shapes[this.frame];
        }
        return null;
    }

    /**
     * Out-of-range values are ignored and the frame stays as it was.
     */
    public final void setFrame(final int newFrame) {
        if (newFrame >= 0 && newFrame <= this.shapes.length - 1) {
            this.frame = newFrame;
        }
    }

    /**
     * Grows the array by one, copying it on every call, then rebuilds the bounds and the paused
     * flag through reset().
     */
    public final void addShape(final Shape shape) {
        final Shape[] newShapes = new Shape[this.shapes.length + 1];
        System.arraycopy(this.shapes, 0, newShapes, 0, this.shapes.length);
        newShapes[this.shapes.length] = shape;
        this.shapes = newShapes;
        this.reset();
    }

    /**
     * Needed after any change to shapes: it rebuilds extent, fills bounds if it is still empty,
     * and pauses exactly when there is one frame; zero or several frames unpause.
     */
    final void reset() {
        this.computeBounds();
        this.updateBounds();
        if (this.shapes.length == 1) {
            this.paused = true;
        }
        else {
            this.paused = false;
        }
    }

    /**
     * Starts playback over from the first frame; running and direction keep their current values.
     */
    public final void rewind() {
        this.frame = 0;
        this.cursor = 0;
        this.loopCount = 0;
    }

    public final void unlink(final Animation parent) {
        this.owner = null;
    }

    /**
     * Advances playback for one game tick and returns false only on the tick that ends the last
     * allowed loop.
     */
    final boolean tick(final int currentTick) {
        // While the game is paused nothing advances, and the stored running state is reported.
        if (Game.pauseState != 0) {
            return this.running;
        }
        if (this.lastTick == currentTick) {
            return this.running;
        }
        this.lastTick = currentTick;
        // The frame steps once every frameDelay distinct ticks; with frameDelay 2 it changes on
        // every second new tick.
        if (++this.tickCount < this.frameDelay) {
            return true;
        }
        this.tickCount = 0;
        // a frame of 65535 marks the animation as finished
        switch (this.mode) {
            // Forward loop: after the last frame the index wraps to 0 and one loop is counted.
            // Example: 3 frames with maxLoops 1 play 0, 1, 2 and then reach the finished marker.
            case 0: {
                ++this.frame;
                if (this.frame >= this.shapes.length) {
                    this.frame = 0;
                    if (++this.loopCount >= this.maxLoops && this.maxLoops != 65535) {
                        this.frame = 65535;
                        this.running = false;
                        return false;
                    }
                    break;
                }
                break;
            }
            case 1: {
                // ping-pong: 3 plays forward, 4 plays backward
                switch (this.direction) {
                    case 3: {
                        // At the end the index turns back one frame rather than repeating the last
                        // one, so 4 frames play 0, 1, 2, 3, 2, 1, 0, 1; a single frame stays at 0.
                        if (this.frame >= this.shapes.length - 1) {
                            this.frame = ((this.shapes.length - 2 > 0) ? (this.shapes.length - 2) : 0);
                            this.direction = 4;
                            break;
                        }
                        ++this.frame;
                        break;
                    }
                    case 4: {
                        if (this.frame <= 0) {
                            this.frame = ((this.shapes.length >= 2) ? 1 : 0);
                            this.direction = 3;
                            // A ping-pong loop is counted only when the sequence returns to the
                            // start.
                            if (++this.loopCount >= this.maxLoops && this.maxLoops != 65535) {
                                this.frame = 65535;
                                this.running = false;
                                return false;
                            }
                            break;
                        }
                        --this.frame;
                        break;
                    }
                }
                break;
            }
            case 2: {
                ++this.cursor;
                if (this.cursor >= ((Object[])null).length) {
                    this.cursor = 0;
                    if (++this.loopCount >= this.maxLoops && this.maxLoops != 65535) {
                        this.frame = 65535;
                        this.running = false;
                        return false;
                    }
                }
                this.frame = ((int[])null)[this.cursor];
                break;
            }
        }
        return true;
    }

    public final Shape[] getShapes() {
        return this.shapes;
    }

    /**
     * Keeps the caller's array itself, restarts at frame 0 and reruns reset(); a later clear()
     * nulls the slots of whatever array is held.
     */
    public final void setShapes(final Shape[] shapes) {
        this.frame = 0;
        this.shapes = shapes;
        this.reset();
    }

    /**
     * Limits playback to one more loop from the current frame. A frame outside the shapes, such as
     * the finished marker 65535, is sent to the start with forward direction.
     */
    public final void setOnce(final int area) {
        this.maxLoops = 1;
        this.loopCount = 0;
        if (this.frame > this.shapes.length - 1 || this.frame < 0) {
            this.direction = 3;
            this.frame = 0;
        }
    }

    /**
     * Makes tick() step the frame on every second distinct tick.
     */
    public final void setSlow(final int fps) {
        this.frameDelay = 2;
    }

    /**
     * Copies exactly four values, so the argument needs at least four elements; a later
     * updateBounds keeps them unless width and height are both 0.
     */
    public final void setBounds(final int[] bounds) {
        System.arraycopy(bounds, 0, this.bounds, 0, 4);
    }

    /**
     * Only an empty box (width and height both 0) is replaced, so bounds set by setBounds survive
     * frame changes.
     */
    public final void updateBounds() {
        if (this.bounds[2] == 0 && this.bounds[3] == 0) {
            System.arraycopy(this.getExtent(), 0, this.bounds, 0, 4);
        }
    }

    public final int[] getExtent() {
        if (this.extent == null) {
            return null;
        }
        return this.extent;
    }

    /**
     * Writes into the existing extent array, which computeBounds allocates; the next computeBounds
     * overwrites these values.
     */
    public final void setExtent(final int[] extent) {
        this.extent[0] = extent[0];
        this.extent[1] = extent[1];
        this.extent[2] = extent[2];
        this.extent[3] = extent[3];
    }

    /**
     * Rebuilds extent after frames have changed their own bounds; bounds is left as it is.
     */
    public final void refresh() {
        this.computeBounds();
    }

    // the extent is the union of the bounds of all frames
    private final void computeBounds() {
        if (this.extent == null) {
            this.extent = new int[4];
        }
        if (this.shapes.length == 0) {
            this.extent[0] = 0;
            this.extent[1] = 0;
            this.extent[2] = 0;
            this.extent[3] = 0;
            return;
        }
        // Starts from the first frame's box; if that frame has no bounds, the previous extent is
        // kept.
        final Shape firstShape = this.shapes[0];
        final int[] frameBounds = firstShape.getBounds();
        if (frameBounds == null) {
            return;
        }
        this.extent[0] = frameBounds[0];
        this.extent[1] = frameBounds[1];
        this.extent[2] = frameBounds[2];
        this.extent[3] = frameBounds[3];
        for (int i = 1; i < this.shapes.length; ++i) {
            final Shape shape = this.shapes[i];
            final int[] shapeBounds = shape.getBounds();
            // Moving the left or top edge out widens the box by the same amount so the far edge
            // stays put; the far edge is then extended if needed. Example: (0,0,10,10) joined with
            // (-5,2,10,20) gives (-5,0,15,22).
            if (shapeBounds[0] < this.extent[0]) {
                this.extent[2] += this.extent[0] - shapeBounds[0];
                this.extent[0] = shapeBounds[0];
            }
            if (shapeBounds[1] < this.extent[1]) {
                this.extent[3] += this.extent[1] - shapeBounds[1];
                this.extent[1] = shapeBounds[1];
            }
            if (shapeBounds[0] + shapeBounds[2] - this.extent[0] > this.extent[2]) {
                this.extent[2] = shapeBounds[0] + shapeBounds[2] - this.extent[0];
            }
            if (shapeBounds[1] + shapeBounds[3] - this.extent[1] > this.extent[3]) {
                this.extent[3] = shapeBounds[1] + shapeBounds[3] - this.extent[1];
            }
        }
    }

    /**
     * Nulls the old array's slots before replacing it, so any holder of that array also sees it
     * emptied, then rebuilds an all-zero extent; reset unpauses.
     */
    public final void clear() {
        if (this == Animation.EMPTY) {
            return;
        }
        for (int i = 0; i < this.shapes.length; ++i) {
            this.shapes[i] = null;
        }
        this.shapes = new Shape[0];
        this.computeBounds();
        this.reset();
    }
}
