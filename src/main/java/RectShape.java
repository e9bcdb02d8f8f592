/*
 * Base Shape that draws a solid or outlined rectangle in a three-component RGB colour, with bounds
 * stored as x, y, width and height relative to the draw origin.
 */
import javax.microedition.lcdui.Graphics;

public class RectShape implements Shape
{
    /**
     * Returned directly by getBounds, so callers that keep it see later setBounds changes.
     */
    public int[] bounds;
    /**
     * Three components passed to Graphics.setColor; the array given is shared, not copied.
     */
    protected int[] color;
    public boolean filled;
    /**
     * False after the no-argument constructor until setBounds is called; draw() skips painting
     * while it is false.
     */
    boolean valid;
    
    public RectShape(final int x, final int y, final int width, final int height) {
        this.color = Game.defaultShapeColor;
        this.filled = true;
        this.bounds = Game.createRect(x, y, width, height);
        this.valid = true;
    }
    
    /**
     * Zero-size box marked invalid, so it draws nothing.
     */
    public RectShape() {
        this(0, 0, 0, 0);
        this.valid = false;
    }
    
    @Override
    public boolean draw(final Graphics g, final int x, final int y) {
        // Always returns true, whether or not anything was painted.
        if (this.valid && this.color != null) {
            g.setColor(this.color[0], this.color[1], this.color[2]);
            if (this.filled) {
                g.fillRect(this.bounds[0] + x, this.bounds[1] + y, this.bounds[2], this.bounds[3]);
            }
            else {
                g.drawRect(this.bounds[0] + x, this.bounds[1] + y, this.bounds[2], this.bounds[3]);
            }
        }
        return true;
    }
    
    public final void setBounds(final int leftX, final int topY, final int sizeX, final int sizeY) {
        this.bounds[0] = leftX;
        this.bounds[1] = topY;
        this.bounds[2] = sizeX;
        this.bounds[3] = sizeY;
        this.valid = true;
    }
    
    @Override
    public int[] getBounds() {
        if (this.bounds != null) {
            return this.bounds;
        }
        // Fallback for a null bounds, which none of this class's constructors leave behind.
        return Defaults.emptyBounds;
    }
    
    public final void setColor(final int[] color) {
        this.color = color;
    }
    
    public final void setFilled(final boolean fill) {
        this.filled = fill;
    }
}
