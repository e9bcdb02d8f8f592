import javax.microedition.lcdui.Graphics;

// a node of the scene: an animation at a position, with timers, a lifetime, a blink state and animators
public class Cell
{
    public int[] position;
    public short[] attributes;
    public Listener owner;
    // paint order among siblings, ascending; 20 by default, above the backgrounds below it
    public int priority;
    public Animation animation;
    public Animator animator;
    public Object label;
    public Object userData;
    // the rectangle {x, y, width, height} the position is kept in
    public int[] limits;
    // ticks left: 0 until the scheduled code is sent, 1 until the cell's lifetime runs out
    public int[] delays;
    Cell next;
    private Animator[] animators;
    private byte code;
    private int flags;
    private int state;
    private int blinkTicks;
    private boolean hidden;
    private boolean stopped;
    boolean dead;
    private int[] bounds;

    public Cell() {
        this(null);
    }

    public Cell(final Animation animation) {
        this.position = new int[2];
        this.attributes = new short[3];
        this.priority = 20;
        this.delays = new int[2];
        this.animators = new Animator[0];
        // Flag 1024 is on by default; a parent advances and paints only children that have it.
        this.flags = 1024;
        this.bounds = new int[4];
        this.animation = animation;
    }

    public Cell(final int x, final int y, final Animation animation) {
        this(animation);
        this.position[0] = x;
        this.position[1] = y;
    }

    public void setAnimation(final Animation animation) {
        this.animation = animation;
    }

    public final void attachAnimator(final Animator animator) {
        // The array grows by one per call, so animators run in the order attached; the public
        // field keeps only the last.
        final Animator[] list = new Animator[this.animators.length + 1];
        System.arraycopy(this.animators, 0, list, 0, this.animators.length);
        list[this.animators.length] = animator;
        this.animators = list;
        this.animator = animator;
    }

    public final void setFlag(final int flag, final boolean on) {
        this.flags = on ? (this.flags | flag) : (this.flags & ~flag);
    }

    public final boolean hasFlag(final int flag) {
        return (this.flags & flag) != 0;
    }

    // 0 steady, n > 0 blinks every n ticks
    public final void setState(final int state) {
        this.state = state;
        // Restarting the count means the cell starts a blink cycle in its shown half.
        this.blinkTicks = 0;
    }

    /**
     * A count of 0 or less never sends the code; it reaches the owner's apply when the count falls
     * to 0.
     */
    public final void schedule(final int ticks, final byte code) {
        this.delays[0] = ticks;
        this.code = code;
    }

    /**
     * When it runs out, the owner gets onEnter and the cell is killed.
     */
    public final void setLifetime(final short ticks) {
        this.delays[1] = ticks;
    }

    public void kill() {
        this.dead = true;
    }

    public final void hide() {
        this.hidden = true;
    }

    public final void show() {
        this.hidden = false;
    }

    public void stop() {
        this.stopped = true;
    }

    public void start() {
        this.stopped = false;
    }

    public boolean update() {
        return true;
    }

    final boolean isShown() {
        // With state n the cell is shown n ticks, then hidden n ticks; n = 3 shows ticks 0-2 and
        // hides 3-5.
        return !this.dead && !this.hidden && (this.state == 0 || (this.blinkTicks / this.state) % 2 == 0);
    }

    void advance(final int tick) {
        // Both countdowns run before the stopped and dead check, so a stopped cell still sends its
        // code and still expires.
        if (this.delays[0] > 0 && --this.delays[0] == 0 && this.owner != null) {
            this.owner.apply(this, this.code);
        }
        // An expired lifetime ends the tick here: no animators, clamping or update.
        if (this.delays[1] > 0 && --this.delays[1] == 0) {
            this.finish();
            return;
        }
        if (this.stopped || this.dead) {
            return;
        }
        if (this.state > 0) {
            this.blinkTicks++;
        }
        for (int i = 0; i < this.animators.length; i++) {
            this.animators[i].advance();
        }
        if (this.limits != null) {
            // The upper end is included: limits {0, 0, 100, 50} keep x in 0..100 and y in 0..50.
            this.position[0] = Math.max(this.limits[0], Math.min(this.position[0], this.limits[0] + this.limits[2]));
            this.position[1] = Math.max(this.limits[1], Math.min(this.position[1], this.limits[1] + this.limits[3]));
        }
        // An animation whose tick returns false ends the cell like an expired lifetime; a paused
        // one never does.
        if (this.animation != null && !this.animation.paused && !this.animation.tick(tick)) {
            this.finish();
            return;
        }
        // A false update kills the cell without telling the owner through onEnter.
        if (!this.update()) {
            this.kill();
        }
        // isReady reaches only cells still alive after this tick.
        if (this.owner != null && !this.dead) {
            this.owner.isReady(this);
        }
    }

    private void finish() {
        if (this.owner != null) {
            this.owner.onEnter(this);
        }
        this.kill();
    }

    public boolean paint(final int x, final int y, final Graphics g) {
        if (this.animation == null || !this.isShown()) {
            return true;
        }
        return this.animation.draw(g, x + this.position[0], y + this.position[1]);
    }

    // the animation's extent moved to the position
    public int[] getBounds() {
        // The same array is refilled on every call, so a caller keeping a result must copy it
        // before the next call.
        final int[] extent = (this.animation != null) ? this.animation.getExtent() : Defaults.emptyBounds;
        this.bounds[0] = this.position[0] + extent[0];
        this.bounds[1] = this.position[1] + extent[1];
        this.bounds[2] = extent[2];
        this.bounds[3] = extent[3];
        return this.bounds;
    }

    public final int[] getCollisionRect() {
        // Unlike getBounds, this needs an animation.
        final int[] rect = this.animation.bounds;
        return Game.createRect(this.position[0] + rect[0], this.position[1] + rect[1], rect[2], rect[3]);
    }

    public final int getRight() {
        final int[] b = this.getBounds();
        return b[0] + b[2];
    }

    public final int getBottom() {
        final int[] b = this.getBounds();
        return b[1] + b[3];
    }

    public final void setX(final int x) {
        // Moves so the left edge of the bounds lands on x: an extent starting at -8 with position
        // 20 has its left at 12, so setX(0) moves the position to 8.
        this.position[0] += x - this.getBounds()[0];
    }

    public final void setY(final int y) {
        this.position[1] += y - this.getBounds()[1];
    }

    public final void setRight(final int right) {
        this.position[0] += right - this.getRight();
    }

    public final void setBottom(final int bottom) {
        this.position[1] += bottom - this.getBottom();
    }
}
