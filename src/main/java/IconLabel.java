/*
 * A Cell that can draw an optional icon at its own origin before its animation, reporting bounds
 * from the animation's extent with a width of totalWidth minus spacing.
 */
import javax.microedition.lcdui.Graphics;

public final class IconLabel extends Cell
{
  public int extraHeight;
  private Animation icon;
  private int totalWidth;
  private int spacing;
  private Cell iconItem;
  private int[] bounds;
  
  public final void setAnimation(Animation animation)
  {
    super.setAnimation(animation);
    animation.updateBounds();
    totalWidth = animation.getExtent()[2];
    
    getBounds();
    bounds[2] = 0;
    bounds[3] = 
      animation.getExtent()[3];
    bounds = null;
    totalWidth = this.animation.getExtent()[2];
    totalWidth += spacing;
    if (icon != null) {
      iconItem = new Cell(icon);
      iconItem.setY(getBounds()[1]);
      bounds[2] = icon.getExtent()[2];
    }
  }
  
  public final boolean paint(int x, int y, Graphics g)
  {
    if (icon != null)
    {
      iconItem.setY(getBounds()[1]);
      icon.setFrame(3);
      // The icon is drawn at frame 3, raised by half the height difference: an animation 20 high
      // with an icon 10 high draws the icon at y-5.
      icon.draw(
        g, x, y - (animation.getExtent()[3] - icon.getExtent()[3]) / 2);
    }
    return super.paint(x, y, g);
  }
  
  /**
   * One array is reused per label, so each call overwrites the values a caller kept from an
   * earlier call.
   */
  public final int[] getBounds()
  {
    if (bounds == null) {
      bounds = new int[4];
    }
    bounds[0] = (position[0] + animation.getExtent()[0]);
    bounds[1] = (position[1] + animation.getExtent()[1]);
    bounds[2] = (totalWidth - spacing);
    bounds[3] = animation.getExtent()[3];
    return bounds;
  }
}
