// moves its target cell along an axis (15 x, 16 y); attributes: 0 upper bound, 1 lower bound, 4 end mode, 5 axis
public abstract class Animator
{
    public Cell target;
    public int targetAttr;
    public int progress;
    public int lowerBound;
    public int upperBound;
    public int mode;

    public Animator(final Cell target, final int targetAttr) {
        this.target = target;
        this.targetAttr = targetAttr;
    }

    public void configure(final Cell target, final int targetAttr) {
        this.target = target;
        this.targetAttr = targetAttr;
    }

    public abstract void advance();

    /**
     * Only fields 0, 1 and 5 can be read; any other id, including the writable 4, reads as 0.
     */
    public int getAttr(final int fieldId) {
        switch (fieldId) {
            case 0: {
                return this.upperBound;
            }
            case 1: {
                return this.lowerBound;
            }
            case 5: {
                return this.targetAttr;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Only field 4 can be set; false tells the caller the id was not taken and nothing changed.
     */
    public boolean setAttr(final int fieldId, final int value) {
        switch (fieldId) {
            case 4: {
                this.mode = value;
                return true;
            }
            default: {
                return false;
            }
        }
    }

    // tells the target's owner; its answer says whether the animator goes on
    public boolean fireEvent(final int event) {
        // A target with no owner lets the animator go on; the target itself must not be null.
        return this.target.owner == null || this.target.owner.handleTouch(this.target, this.targetAttr, event);
    }
}
