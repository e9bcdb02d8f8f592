/**
 * Drives one coordinate of a target Cell in fixed point: x when targetAttr is 15, y otherwise.
 * Each advance() adds a speed, which may accelerate, to pos and writes the whole-unit value back
 * through storePos(). When pos crosses minPos or maxPos it bounces and fires event 1 or 0. After
 * more than loopLimit bounces (127 means no limit), mode 7 wraps to the other end, mode 9 stops at
 * the edge, and any other mode, 10 by default, widens that edge to the game range. A false result
 * from fireEvent ends advance() before the position is stored.
 */
public final class Mover extends Animator {

    /**
     * Current coordinate in fixed point.
     */
    public int pos;
    /**
     * Whole-unit value last written to the target, used to detect moves made from outside.
     */
    private int lastValue;
    /**
     * Fixed-point lower and upper edges, defaulting to Game.minCoord and Game.maxCoord.
     */
    public int minPos;
    public int maxPos;
    /**
     * Fixed-point change per advance; its sign gives the direction, and 0 halts advance().
     */
    public int speed;
    /**
     * Fixed-point speed gained on each advance; it is added to the magnitude in either direction
     * and capped at maxSpeed.
     */
    private int accel;
    private int maxSpeed;
    private int loopLimit;
    /**
     * Edge hits so far; bouncing never resets it, only configure does.
     */
    private int bounceCount;

    public Mover(final Cell base, final int targetAttr) {
        super(base, targetAttr);
        this.loopLimit = 127;
        this.bounceCount = 0;
        this.configure(base, targetAttr);
    }

    /**
     * Resets all motion state and reads the starting position from the chosen axis; reusing the
     * Mover for another cell or axis goes through here.
     */
    public final void configure(final Cell base, final int targetAttr) {
        super.configure(base, targetAttr);
        this.progress = 0;
        this.speed = 0;
        this.lowerBound = Integer.MIN_VALUE;
        this.upperBound = Integer.MAX_VALUE;
        this.minPos = Game.minCoord;
        this.maxPos = Game.maxCoord;
        this.mode = 10;
        this.loopLimit = 127;
        this.bounceCount = 0;
        if (targetAttr == 15) {
            this.pos = Game.toFixed(base.position[0]);
        }
        else {
            this.pos = Game.toFixed(base.position[1]);
        }
    }

    public final void advance() {
        // With speed 0 nothing moves, so acceleration alone cannot start motion from rest.
        if (this.speed == 0 || this.target == null) {
            return;
        }
        // pick up position changes made to the target from outside
        if (this.targetAttr == 15) {
            // Reloading pos from the target drops any fractional part built up in fixed point.
            if (this.lastValue != this.target.position[0]) {
                this.pos = Game.toFixed(this.target.position[0]);
            }
        }
        else if (this.lastValue != this.target.position[1]) {
            this.pos = Game.toFixed(this.target.position[1]);
        }
        if (this.accel != 0) {
            // Speed grows in magnitude toward maxSpeed. Example: speed -3, accel 1 and maxSpeed 4
            // give -4, which then stays at -4.
            if (this.speed >= 0) {
                this.speed += this.accel;
                if (this.speed > this.maxSpeed) {
                    this.speed = this.maxSpeed;
                }
            }
            else {
                this.speed -= this.accel;
                if (this.speed < 0 - this.maxSpeed) {
                    this.speed = 0 - this.maxSpeed;
                }
            }
        }
        this.pos += this.speed;
        // A crossing counts only while moving toward that edge, so a position already outside the
        // edge that moves inward is left alone.
        if (this.pos <= this.minPos && this.speed < 0) {
            ++this.bounceCount;
            // 127 means bounce without limit
            if (this.bounceCount > this.loopLimit && this.loopLimit != 127) {
                switch (this.mode) {
                    // Wrap: after event 7 the position jumps to the opposite edge unless speed has
                    // changed sign in the meantime.
                    case 7: {
                        if (!this.fireEvent(7)) {
                            return;
                        }
                        if (this.speed < 0) {
                            this.pos = this.maxPos;
                        }
                        break;
                    }
                    // Stop: clamp to the edge and zero the speed, so later advance() calls return
                    // at once.
                    case 9: {
                        this.pos = this.minPos;
                        if (!this.fireEvent(9)) {
                            return;
                        }
                        this.speed = 0;
                        break;
                    }
                    default: {
                        // Other modes lift this edge to the game-wide limit, so motion continues
                        // past it.
                        this.minPos = Game.minCoord;
                        if (!this.fireEvent(10)) {
                            return;
                        }
                        break;
                    }
                }
            }
            else {
                // Normal bounce: clamp to the edge, turn the speed inward and fire event 1; the
                // upper edge fires 0.
                this.pos = this.minPos;
                this.speed = Math.abs(this.speed);
                if (!this.fireEvent(1)) {
                    return;
                }
            }
        }
        else if (this.pos >= this.maxPos && this.speed > 0) {
            ++this.bounceCount;
            if (this.bounceCount > this.loopLimit && this.loopLimit != 127) {
                switch (this.mode) {
                    case 7: {
                        if (!this.fireEvent(7)) {
                            return;
                        }
                        if (this.speed > 0) {
                            this.pos = this.minPos;
                        }
                        break;
                    }
                    case 9: {
                        this.pos = this.maxPos;
                        if (!this.fireEvent(9)) {
                            return;
                        }
                        this.speed = 0;
                        break;
                    }
                    default: {
                        this.maxPos = Game.maxCoord;
                        if (!this.fireEvent(10)) {
                            return;
                        }
                        break;
                    }
                }
            }
            else {
                this.pos = this.maxPos;
                this.speed = 0 - this.speed;
                if (!this.fireEvent(0)) {
                    return;
                }
            }
        }
        this.storePos();
    }

    /**
     * Converts pos to whole units and remembers the value for advance()'s outside-change check. It
     * writes x when attribute 5 reads 15, and y otherwise.
     */
    public final void storePos() {
        this.lastValue = Game.fromFixed(this.pos);
        if (this.getAttr(5) == 15) {
            this.target.position[0] = this.lastValue;
        }
        else {
            this.target.position[1] = this.lastValue;
        }
    }

    /**
     * Ids 2212041 and 10220220 read the raw fixed-point position and speed, 3 reads speed in whole
     * units, and 10220222 reads the loop limit; any other id goes to Animator.
     */
    public final int getAttr(final int fieldId) {
        switch (fieldId) {
            case 2212041: {
                return this.pos;
            }
            case 3: {
                return Game.fromFixed(this.speed);
            }
            case 10220220: {
                return this.speed;
            }
            case 10220222: {
                return this.loopLimit;
            }
            default: {
                return super.getAttr(fieldId);
            }
        }
    }

    /**
     * Ids 0 and 1 take whole-unit edges, stored both raw in upperBound or lowerBound and as
     * fixed-point maxPos or minPos. Id 3 takes a whole-unit speed, while 2212041, 10220220, 905071
     * and 905072 take raw fixed-point values. Returns true whatever the superclass reports.
     */
    public final boolean setAttr(final int fieldId, final int value) {
        switch (fieldId) {
            case 0: {
                this.upperBound = value;
                this.maxPos = Game.toFixed(value);
                break;
            }
            case 1: {
                this.lowerBound = value;
                this.minPos = Game.toFixed(value);
                break;
            }
            case 2212041: {
                this.pos = value;
                break;
            }
            case 3: {
                this.speed = Game.toFixed(value);
                break;
            }
            case 10220220: {
                this.speed = value;
                break;
            }
            case 905071: {
                this.accel = value;
                break;
            }
            case 905072: {
                this.maxSpeed = value;
                break;
            }
            case 10220222: {
                this.loopLimit = value;
                break;
            }
            default: {
                super.setAttr(fieldId, value);
                break;
            }
        }
        return true;
    }
}
