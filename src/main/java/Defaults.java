import javax.microedition.lcdui.Graphics;

// a cell holding children, painted relative to it in ascending priority; with a rectangle it
// is a panel: filled with its colour and clipping its children
public class Defaults extends Cell
{
    /**
     * Shared by every cell without an animation, so it must never be written to.
     */
    public static int[] emptyBounds = new int[] { 0, 0, 0, 0 };
    private Cell first;
    private int[] rect;
    private int[] color;
    private int[] area = new int[4];

    public Defaults() {
        super();
    }

    public Defaults(final int x, final int y, final int width, final int height) {
        this();
        this.rect = Game.createRect(x, y, width, height);
    }

    public final Cell firstCell() {
        return this.first;
    }

    public void add(final Cell cell) {
        // Unlinking first keeps a cell from being in the list twice. It goes after every child of
        // equal priority: adding a 20 to 10, 20, 20 places it last.
        this.remove(cell);
        if (this.first == null || this.first.priority > cell.priority) {
            cell.next = this.first;
            this.first = cell;
            return;
        }
        Cell c = this.first;
        while (c.next != null && c.next.priority <= cell.priority) {
            c = c.next;
        }
        cell.next = c.next;
        c.next = cell;
    }

    /**
     * Ignores priority; an index past the end appends, and a later add or layoutChildren sorts the
     * cell again.
     */
    public final void insertChild(final Cell cell, final int index) {
        this.remove(cell);
        if (index == 0 || this.first == null) {
            cell.next = this.first;
            this.first = cell;
            return;
        }
        Cell c = this.first;
        for (int i = 1; i < index && c.next != null; i++) {
            c = c.next;
        }
        cell.next = c.next;
        c.next = cell;
    }

    /**
     * A cell not in the list is left as it is, its next link included.
     */
    public final void remove(final Cell cell) {
        if (this.first == cell) {
            this.first = cell.next;
        }
        else {
            Cell c = this.first;
            while (c != null && c.next != cell) {
                c = c.next;
            }
            if (c == null) {
                return;
            }
            c.next = cell.next;
        }
        cell.next = null;
    }

    // sorts the children again by priority
    public final void layoutChildren() {
        // Rebuilding with add keeps children of equal priority in their current order.
        Cell c = this.first;
        this.first = null;
        while (c != null) {
            final Cell n = c.next;
            c.next = null;
            this.add(c);
            c = n;
        }
    }

    public void clear() {
        // The children are neither killed nor unlinked from one another.
        this.first = null;
    }

    // kills every child
    public final void flush() {
        // The dead children are unlinked on this cell's next advance.
        for (Cell c = this.first; c != null; c = c.next) {
            c.kill();
        }
    }

    public final void refresh() {
        Game.canvas.refresh();
    }

    public final void setColor(final int[] color) {
        this.color = color;
    }

    public final int[] getColor() {
        return this.color;
    }

    public final void setBounds(final int x, final int y, final int width, final int height) {
        this.rect = Game.createRect(x, y, width, height);
    }

    public final int[] getRect() {
        return this.rect;
    }

    public void handleKey(final int keyCode) {
    }

    final void advance(final int tick) {
        super.advance(tick);
        // Advancing a snapshot lets children be removed or added during callbacks without breaking
        // the walk; children added now wait for the next tick.
        int count = 0;
        for (Cell c = this.first; c != null; c = c.next) {
            count++;
        }
        final Cell[] children = new Cell[count];
        count = 0;
        for (Cell c = this.first; c != null; c = c.next) {
            children[count++] = c;
        }
        for (int i = 0; i < children.length; i++) {
            if (children[i].dead) {
                this.remove(children[i]);
            }
            else if (children[i].hasFlag(1024) && !this.dead) {
                children[i].advance(tick);
            }
        }
    }

    public boolean paint(final int x, final int y, final Graphics g) {
        if (!this.isShown()) {
            return true;
        }
        // The clip is saved so the panel's clipping is undone for the siblings painted after it.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        if (this.rect != null) {
            // clipRect intersects with the current clip, so a panel never paints outside its
            // parent's clip.
            g.clipRect(x + this.position[0] + this.rect[0], y + this.position[1] + this.rect[1], this.rect[2], this.rect[3]);
        }
        if (this.color != null) {
            g.setColor(this.color[0], this.color[1], this.color[2]);
            // Without a rectangle this fills the whole clip inherited from the parent, not just
            // this cell's bounds.
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
        this.paintItems(x + this.position[0], y + this.position[1], g);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return true;
    }

    public boolean paintItems(final int x, final int y, final Graphics g) {
        for (Cell c = this.first; c != null; c = c.next) {
            if (!c.dead && c.hasFlag(1024)) {
                c.paint(x, y, g);
            }
        }
        return true;
    }

    // its rectangle, or the union of its children's bounds, moved to its position
    public int[] getBounds() {
        if (this.rect != null) {
            this.area[0] = this.position[0] + this.rect[0];
            this.area[1] = this.position[1] + this.rect[1];
            this.area[2] = this.rect[2];
            this.area[3] = this.rect[3];
            // The same array is refilled on every call, as in Cell.getBounds.
            return this.area;
        }
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (Cell c = this.first; c != null; c = c.next) {
            if (!c.dead) {
                final int[] b = c.getBounds();
                left = Math.min(left, b[0]);
                top = Math.min(top, b[1]);
                right = Math.max(right, b[0] + b[2]);
                bottom = Math.max(bottom, b[1] + b[3]);
            }
        }
        // With no live children the bounds are an empty box at the position.
        if (left == Integer.MAX_VALUE) {
            left = top = right = bottom = 0;
        }
        this.area[0] = this.position[0] + left;
        this.area[1] = this.position[1] + top;
        this.area[2] = right - left;
        this.area[3] = bottom - top;
        return this.area;
    }
}
