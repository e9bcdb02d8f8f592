import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// an image, or a region {x, y, width, height} of one, drawn centred on its anchor
public final class ImageShape implements Shape
{
    private Image image;
    private int[] region;
    private int[] bounds;

    /**
     * The whole image, centred on the anchor.
     */
    public ImageShape(final Image image) {
        this(0, 0, image, null, null);
    }

    public ImageShape(final int x, final int y, final Image image, final int[] region, final int[] bounds) {
        this.image = image;
        this.region = region;
        final int width = (region != null) ? region[2] : image.getWidth();
        final int height = (region != null) ? region[3] : image.getHeight();
        // Integer halving puts odd sizes one pixel right: width 15 at x 0 spans -7..8. Given
        // bounds are used as they are, and drawing starts at their top-left.
        this.bounds = (bounds != null) ? bounds : Game.createRect(x - width / 2, y - height / 2, width, height);
    }

    public final boolean draw(final Graphics g, final int x, final int y) {
        if (this.region == null) {
            g.drawImage(this.image, x + this.bounds[0], y + this.bounds[1], Graphics.TOP | Graphics.LEFT);
        }
        else {
            g.drawRegion(this.image, this.region[0], this.region[1], this.region[2], this.region[3], Sprite.TRANS_NONE, x + this.bounds[0], y + this.bounds[1], Graphics.TOP | Graphics.LEFT);
        }
        return true;
    }

    public final int[] getBounds() {
        return this.bounds;
    }
}
