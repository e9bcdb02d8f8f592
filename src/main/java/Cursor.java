// text layout: flags 0x03 horizontal align (0 left, 1 right, 2 centre), 0x0C block align
// (0 top, 4 bottom, 8 centre), 0x30 line align (0 baseline, 16 bottom, 32 top, 48 middle)
public final class Cursor
{
    public int letterGap;
    public int lineSpacing;
    public int flags;
    public int width;

    /**
     * Flags combine one value from each mask described above.
     */
    public Cursor(final int letterGap, final int lineSpacing, final int flags, final int width) {
        this.letterGap = letterGap;
        this.lineSpacing = lineSpacing;
        this.flags = flags;
        // a width of 0 or less means the text is not wrapped
        this.width = (width > 0) ? width : Integer.MAX_VALUE;
    }

    public final int getHorizontalAlign() {
        return this.flags & 0x03;
    }

    public final int getBlockAlign() {
        // Returned unshifted: compare with 0, 4 or 8, not 0, 1, 2.
        return this.flags & 0x0C;
    }

    public final int getLineAlign() {
        // Also unshifted: 0, 16, 32 or 48.
        return this.flags & 0x30;
    }
}
