/*
 * Displays a numbered item on a Board as a Cell that shares the board's ball animation, using kind
 * as its frame index. When count is non-negative, the constructor pre-renders the frame and the
 * count into an image borrowed from the board, through one static TextShape. paint() overlays that
 * image and kill() hands it back. moveTo() starts a fixed-point slide that update() advances on
 * each call until it reaches the target; the item then snaps into place, clears the slide state
 * and calls the board's slideDone().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemSprite extends Cell
{
    private Board screen;
    int kind;
    int count;
    private String label;
    private Image icon;
    private static TextShape labelShape;
    /**
     * Slide position in fixed point, kept separate from the integer position the cell draws with.
     */
    private int[] pos;
    /**
     * Fixed-point increment added on each update.
     */
    private int[] step;
    /**
     * Fixed-point destination; both components at 0 means no slide is running.
     */
    private int[] target;
    boolean moving;
    /**
     * Set for kinds 6, 7 and 8, whose count is shown only while the board's blink flag is on.
     */
    boolean iconOnly;
    boolean onCard;
    
    public ItemSprite(final Board screen, final int kind, final int count) {
        super(screen.ballAnim);
        this.screen = screen;
        this.kind = kind;
        this.count = count;
        this.label = String.valueOf(count);
        this.pos = new int[2];
        this.step = new int[2];
        this.target = new int[2];
        this.attributes[2] = 2;
        this.setFlag(256, false);
        switch (kind) {
            case 6:
            case 7:
            case 8: {
                this.iconOnly = true;
                break;
            }
        }
        if (count > -1) {
            // The label shape is static and is created once, with the first board's font and
            // cursor; each item only swaps its text before drawing.
            if (ItemSprite.labelShape == null) {
                ItemSprite.labelShape = new TextShape(screen.scoreFont, screen.scoreCursor, this.label, null);
            }
            ItemSprite.labelShape.setText(this.label);
            // pre-render the item frame with its count into an icon image
            this.icon = screen.takeImage();
            final Graphics ig = this.icon.getGraphics();
            // Changes the shared animation's frame; paint() sets it again before each draw for the
            // same reason.
            screen.ballAnim.setFrame(kind);
            screen.ballAnim.draw(ig, Board.NUMBER_WIDTH / 2, Board.NUMBER_HEIGHT / 2);
            ItemSprite.labelShape.draw(ig, Board.NUMBER_WIDTH / 2, 0);
        }
    }
    
    @Override
    public final boolean update() {
        // A slide whose fixed-point target is exactly (0,0) cannot be told apart from no slide.
        if (this.target[0] == 0 && this.target[1] == 0) {
            return true;
        }
        this.pos[0] += this.step[0];
        this.pos[1] += this.step[1];
        // The slide ends once either moving axis reaches or passes its target, so a diagonal move
        // stops on whichever axis arrives first.
        if ((this.step[0] > 0 && this.pos[0] >= this.target[0]) || (this.step[1] > 0 && this.pos[1] >= this.target[1]) || (this.step[0] < 0 && this.pos[0] <= this.target[0]) || (this.step[1] < 0 && this.pos[1] <= this.target[1])) {
            this.position[0] = Game.fromFixed(this.target[0]);
            this.position[1] = Game.fromFixed(this.target[1]);
            this.snapToTarget();
            this.screen.slideDone();
        }
        // After a finished slide, pos holds the snapped position, so these lines keep the item at
        // the target.
        this.position[0] = Game.fromFixed(this.pos[0]);
        this.position[1] = Game.fromFixed(this.pos[1]);
        return true;
    }
    
    @Override
    public final boolean paint(final int x, final int y, final Graphics g) {
        // The animation is shared by every item, so its frame must be set to this kind right
        // before drawing.
        this.screen.ballAnim.setFrame(this.kind);
        final boolean result = super.paint(x, y, g);
        if (this.count > -1 && (!this.iconOnly || this.screen.blink)) {
            // Centres the count image horizontally on the item and vertically within the ball
            // height.
            g.drawImage(this.icon, x + this.position[0], y + this.getBounds()[1] + (Board.BALL_HEIGHT - Board.NUMBER_HEIGHT) / 2, Graphics.TOP | Graphics.HCENTER);
        }
        return result;
    }
    
    /**
     * Cancels any running slide before jumping, without calling slideDone.
     */
    public final void setPosition(final int[] pos) {
        this.snapToTarget();
        this.position[0] = pos[0];
        this.position[1] = pos[1];
    }
    
    public final void moveTo(final int[] pos) {
        this.pos[0] = Game.toFixed(this.position[0]);
        this.pos[1] = Game.toFixed(this.position[1]);
        this.target[0] = Game.toFixed(pos[0]);
        this.target[1] = Game.toFixed(pos[1]);
        final int[] delta = Game.subtract(this.target, this.pos);
        // Steps are derived from the full distance through Game.scale with Board.SPEED_FIXED.
        this.step[0] = Game.scale(delta[0], Board.SPEED_FIXED);
        this.step[1] = Game.scale(delta[1], Board.SPEED_FIXED);
        // A move to the current position finishes at once and still reports slideDone to the
        // board.
        if (this.position[0] == pos[0] && this.position[1] == pos[1]) {
            this.snapToTarget();
            this.screen.slideDone();
        }
    }
    
    private void snapToTarget() {
        this.pos[0] = Game.toFixed(this.position[0]);
        this.pos[1] = Game.toFixed(this.position[1]);
        this.target[0] = 0;
        this.target[1] = 0;
        this.step[0] = 0;
        this.step[1] = 0;
    }
    
    @Override
    public final void kill() {
        super.kill();
        this.screen.releaseImage(this.icon);
    }
    
    public final void returnToScreen() {
        this.screen.remove(this);
        this.screen.add(this);
    }
}
