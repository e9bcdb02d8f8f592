/*
 * Shape that draws text with a BitmapFont under a Cursor format; it builds on RectShape so a
 * padded background rectangle can be painted behind the text. layout() sets the bounds from the
 * measured width, the line count the font holds after layoutLines, and the cursor's horizontal,
 * line and block alignment, then adds padding. setText() reapplies the font's case rule and the
 * layout. draw() paints the optional background first, then the text.
 */
import javax.microedition.lcdui.Graphics;

public final class TextShape extends RectShape
{
    private String text;
    private BitmapFont font;
    private Cursor textFormat;
    private int[] padding;
    
    /**
     * The implicit RectShape constructor leaves bounds at zero and valid false. The font is copied
     * field by field into a private BitmapFont, whose lines list layout() then reads for this
     * text.
     */
    public TextShape(final BitmapFont font, final Cursor format, final String text, final int[] padding) {
        this.text = text;
        this.textFormat = format;
        this.font = new BitmapFont(font.image, font.ascent, font.descent, font.charWidths, font.charTable, font.hasAccents, font.accentOffset, font.rowWidths, font.rowCharCounts, font.glyphMetrics, font.leadingFlag, font.trailingFlag, font.accentsOnI);
        this.padding = padding;
        // Case rule: lowercase when leadingFlag is off, otherwise uppercase when trailingFlag is
        // off, otherwise unchanged.
        if (!font.leadingFlag) {
            this.text = text.toLowerCase();
        }
        else if (!font.trailingFlag) {
            this.text = text.toUpperCase();
        }
        this.layout();
    }
    
    private void layout() {
        final int ascent = this.font.ascent;
        final int descent = this.font.descent;
        this.bounds[2] = this.font.measureWidth(this.text, this.textFormat);
        this.font.layoutLines(this.text, this.textFormat);
        // The height spans all lines only for a bounded cursor width with more than one line,
        // otherwise it is one line's height. Example: 3 lines with ascent 8, descent 2 and spacing
        // 1 give 2 * 11 + 10 = 32.
        this.bounds[3] = (this.textFormat.width < Integer.MAX_VALUE && font.lines.size() > 1) ? (Math.max(0, font.lines.size() - 1) * (this.textFormat.lineSpacing + font.ascent + font.descent) + font.ascent + font.descent) : (font.ascent + font.descent);
        // Horizontal align 0 starts the box at the origin, 1 ends it there, and 2 centres it.
        switch (this.textFormat.getHorizontalAlign()) {
            case 0: {
                this.bounds[0] = 0;
                break;
            }
            case 1: {
                this.bounds[0] = 0 - this.bounds[2];
                break;
            }
            case 2: {
                this.bounds[0] = 0 - this.bounds[2] / 2;
                break;
            }
        }
        this.bounds[1] = 0;
        // Line align 0 puts the origin on the baseline, 16 at the bottom of the line and 48
        // halfway down it; other values leave the top at the origin.
        switch (this.textFormat.getLineAlign()) {
            case 0: {
                this.bounds[1] -= ascent;
                break;
            }
            case 16: {
                this.bounds[1] -= ascent + descent;
                break;
            }
            case 48: {
                this.bounds[1] -= (ascent + descent) / 2;
                break;
            }
        }
        // Block align 4 lifts the box by its whole height and 8 by half, so multi-line text ends
        // at or centres on the origin.
        switch (this.textFormat.getBlockAlign()) {
            case 4: {
                this.bounds[1] -= this.bounds[3];
                break;
            }
            case 8: {
                this.bounds[1] -= this.bounds[3] / 2;
                break;
            }
        }
        // Padding is read as left, top, right, bottom. It is applied, and the background made
        // drawable, only when a colour is also set; otherwise valid stays false.
        if (this.padding != null && this.color != null) {
            this.bounds[0] -= this.padding[0];
            this.bounds[2] += this.padding[2] + this.padding[0];
            this.bounds[1] -= this.padding[1];
            this.bounds[3] += this.padding[3] + this.padding[1];
            this.valid = true;
        }
    }
    
    /**
     * Recomputes the bounds in place, so holders of the getBounds array see the new size.
     */
    public final void setText(final String text) {
        this.text = text;
        if (!this.font.leadingFlag) {
            this.text = this.text.toLowerCase();
        }
        else if (!this.font.trailingFlag) {
            this.text = this.text.toUpperCase();
        }
        this.layout();
    }
    
    public final boolean draw(final Graphics g, final int x, final int y) {
        if (this.padding != null) {
            // The background goes first so the text paints over it; RectShape.draw still skips it
            // while valid is false.
            if (this.filled) {
                super.draw(g, x, y);
            }
            // Left-aligned text is shifted by the left padding and right-aligned text by the right
            // padding; centred text is not moved.
            switch (this.textFormat.getHorizontalAlign()) {
                case 0: {
                    this.font.drawText(g, this.text, x + this.padding[0], y, this.textFormat);
                    break;
                }
                case 1: {
                    this.font.drawText(g, this.text, x - this.padding[2], y, this.textFormat);
                    break;
                }
                case 2: {
                    this.font.drawText(g, this.text, x, y, this.textFormat);
                    break;
                }
            }
        }
        else {
            this.font.drawText(g, this.text, x, y, this.textFormat);
        }
        return true;
    }
    
    public final int[] getBounds() {
        return this.bounds;
    }
}
