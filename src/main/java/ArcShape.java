/*
 * Draws an ellipse outline or a filled sector inside the inherited rectangle bounds, using MIDP
 * Graphics arc angles in degrees.
 */
import javax.microedition.lcdui.Graphics;

public final class ArcShape extends RectShape
{
    private int startAngle;
    private int arcAngle;
    
    /**
     * Sets a 2x2 box centred on the origin and a full 360-degree sweep starting at angle 0.
     */
    public ArcShape(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
        super(-1, -1, 2, 2);
        this.startAngle = 0;
        this.arcAngle = 360;
    }
    
    /**
     * The box is offset by x and y, and the method always returns true.
     */
    public final boolean draw(final Graphics g, final int x, final int y) {
        g.setColor(this.color[0], this.color[1], this.color[2]);
        if (this.filled) {
            g.fillArc(this.bounds[0] + x, this.bounds[1] + y, this.bounds[2], this.bounds[3], this.startAngle, this.arcAngle);
        }
        else {
            g.drawArc(this.bounds[0] + x, this.bounds[1] + y, this.bounds[2], this.bounds[3], this.startAngle, this.arcAngle);
        }
        return true;
    }
}
