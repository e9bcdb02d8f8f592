import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// the name entry: up/down change the letter at the caret, left/right move the caret
public final class TextField extends Cell
{
    /**
     * A letter not in this set steps to 'A' going up and to '8' going down, since indexOf gives
     * -1.
     */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private BitmapFont font;
    private Cursor format;
    private int[] colors;
    private int maxLength;
    private StringBuffer text;
    private int caret;

    public TextField(final Listener owner, final BitmapFont font, final Cursor format, final int[] colors, final int maxLength, final String text) {
        super(new Animation(new RectShape(0 - format.width / 2, 0, format.width, font.ascent + font.descent + 2)));
        this.owner = owner;
        this.font = font;
        this.format = format;
        this.colors = colors;
        this.maxLength = maxLength;
        this.setText(text);
    }

    public final void setText(final String text) {
        this.text = new StringBuffer((text == null) ? "" : text);
        if (this.text.length() > this.maxLength) {
            this.text.setLength(this.maxLength);
        }
        // The caret rests on the last letter; on empty text it is at 0, past the end, so the first
        // change appends.
        this.caret = Math.max(0, this.text.length() - 1);
    }

    public final String getText() {
        return this.text.toString();
    }

    public final void setColors(final int[] colors) {
        this.colors = colors;
    }

    public final void handleKey(final int keyCode) {
        switch (Game.canvas.getGameAction(keyCode)) {
            case Canvas.UP: {
                this.changeLetter(1);
                break;
            }
            case Canvas.DOWN: {
                this.changeLetter(-1);
                break;
            }
            case Canvas.LEFT: {
                if (this.caret > 0) {
                    this.caret--;
                }
                break;
            }
            case Canvas.RIGHT: {
                // past the last letter a new one is started
                if (this.caret < this.text.length() && this.caret < this.maxLength - 1) {
                    this.caret++;
                }
                break;
            }
        }
    }

    private void changeLetter(final int step) {
        if (this.caret == this.text.length()) {
            // The appended letter is the one that the step then wraps: up appends '9' and turns it
            // to 'A', down appends 'A' and turns it to '9'.
            this.text.append(step > 0 ? LETTERS.charAt(LETTERS.length() - 1) : LETTERS.charAt(0));
        }
        final int index = LETTERS.indexOf(Character.toUpperCase(this.text.charAt(this.caret)));
        // Adding the length keeps the remainder non-negative for a step of -1.
        this.text.setCharAt(this.caret, LETTERS.charAt((index + step + LETTERS.length()) % LETTERS.length()));
    }

    public final boolean paint(final int x, final int y, final Graphics g) {
        final int left = x + this.position[0] - this.format.width / 2;
        final int top = y + this.position[1];
        g.setColor(this.colors[0], this.colors[1], this.colors[2]);
        g.fillRect(left, top, this.format.width, this.font.ascent + this.font.descent + 2);
        this.font.drawText(g, this.getText(), x + this.position[0], top, this.format);
        // The text is centred on the position; the caret underlines the letter at the caret, or a
        // 4-pixel stub past the end.
        final int textLeft = x + this.position[0] - this.font.measureWidth(this.getText(), this.format) / 2;
        final int caretX = textLeft + this.font.measureWidth(this.getText().substring(0, this.caret), this.format);
        final int caretWidth = (this.caret < this.text.length()) ? this.font.measureWidth(this.getText().substring(this.caret, this.caret + 1), this.format) : 4;
        g.setColor(Game.defaultTextColor[0], Game.defaultTextColor[1], Game.defaultTextColor[2]);
        g.fillRect(caretX, top + this.font.ascent + this.font.descent, caretWidth, 1);
        return true;
    }
}
