import javax.microedition.lcdui.Graphics;

public interface Shape
{
    public boolean draw(final Graphics g, final int x, final int y);

    /**
     * {x, y, width, height} relative to the anchor passed to draw.
     */
    public int[] getBounds();
}
