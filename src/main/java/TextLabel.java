/*
 * Draws a string in a MIDP system font at a baseline-anchored position. Text is aligned by align
 * (1 right, 2 centre, otherwise left), and padding is added to its bounds. measure() recomputes
 * the text width, the font metrics and the bounds whenever the font changes. Calling wrap() with a
 * positive width splits the text at spaces into child TextLabels, one per line, stacked and
 * centred vertically on the origin. draw() then paints only those children, and setColor and
 * layoutLines pass colour and offset down to them.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel implements Shape {

    private String text;
    /**
     * Left edge of the text relative to the origin, set by the alignment.
     */
    private int textX;
    /**
     * Vertical shift of this line within a wrapped parent; 0 otherwise.
     */
    private int textY;
    private int textWidth;
    private int mWidth;
    /**
     * Extra draw shift, copied into child lines by layoutLines.
     */
    private int[] offset;
    /**
     * Distance from the top of the font to its baseline; the origin's y is the baseline.
     */
    private int baseline;
    private int descent;
    private int[] bounds;
    /**
     * Maximum line width; Integer.MAX_VALUE means no wrapping.
     */
    private int wrapWidth;
    private static Font defaultFont;
    private static int[] defaultColor;
    private static int[] defaultPadding;
    private static int defaultAlign;
    private static int defaultIndent;
    private Font font;
    private int[] color;
    private int align;
    private int lineSpacing;
    /**
     * Read as top, left, bottom, right.
     */
    private int[] padding;
    private int[] margin;
    /**
     * Child labels, one per wrapped line; null until wrap() runs.
     */
    private Vector lines;

    public TextLabel(final String text) {
        this.textX = 0;
        this.textY = 0;
        this.wrapWidth = Integer.MAX_VALUE;
        this.textWidth = 0;
        this.offset = new int[] { 0, 0 };
        this.baseline = 0;
        this.descent = 0;
        this.bounds = new int[4];
        this.font = TextLabel.defaultFont;
        this.color = TextLabel.defaultColor;
        this.align = TextLabel.defaultAlign;
        this.lineSpacing = 0;
        this.padding = TextLabel.defaultPadding;
        this.margin = null;
        this.text = text;
        this.measure();
    }

    public final void setFont(final Font f) {
        this.font = f;
        this.measure();
    }

    public final void setColor(final int[] c) {
        this.color = c;
        if (this.lines != null) {
            final Enumeration e = this.lines.elements();
            while (e.hasMoreElements()) {
                ((TextLabel)e.nextElement()).setColor(c);
            }
        }
    }

    /**
     * Subtracting baseline turns the baseline origin into the top-left anchor that drawString
     * uses.
     */
    public final boolean draw(final Graphics g, final int x, final int y) {
        if (this.lines == null) {
            g.setFont(this.font);
            g.setColor(this.color[0], this.color[1], this.color[2]);
            g.drawString(this.text, x + this.textX + this.offset[0], y + this.textY + this.offset[1] - this.baseline, Graphics.TOP | Graphics.LEFT);
        }
        else {
            final Enumeration e = this.lines.elements();
            while (e.hasMoreElements()) {
                ((TextLabel)e.nextElement()).draw(g, x, y);
            }
        }
        return true;
    }

    public final int[] getBounds() {
        return this.bounds;
    }

    /**
     * Alignment 2 rounds the width down to an even number so the box is symmetric: a 15-pixel
     * string gets textX -7 and width 14. The method ends by re-running wrap with the stored width,
     * which does nothing until wrap has been given a real width.
     */
    private void measure() {
        this.textWidth = this.font.stringWidth(this.text);
        this.mWidth = this.font.stringWidth("M");
        final int fontHeight = this.font.getHeight();
        this.baseline = this.font.getBaselinePosition();
        this.descent = fontHeight - this.baseline;
        switch (this.align) {
            case 1: {
                this.textX = 0 - this.textWidth;
                break;
            }
            case 2: {
                this.textX = 0 - this.textWidth / 2;
                this.textWidth = 0 - (this.textX << 1);
                break;
            }
            default: {
                this.textX = 0;
                break;
            }
        }
        this.bounds[0] = this.textX - this.padding[1];
        this.bounds[1] = 0 - this.baseline - this.padding[0];
        this.bounds[2] = this.textWidth + this.padding[1] + this.padding[3];
        this.bounds[3] = this.baseline + this.descent + this.padding[0] + this.padding[2];
        this.wrap(this.wrapWidth);
    }

    public final void wrap(final int wrapWidth) {
        // Nothing happens for a non-positive width, the no-wrap value or empty text, and any
        // earlier lines are left in place.
        if (wrapWidth <= 0 || wrapWidth == Integer.MAX_VALUE || this.text.equals("")) {
            return;
        }
        this.wrapWidth = wrapWidth;
        this.lines = new Vector();
        final String origText = this.text;
        StringBuffer line = new StringBuffer();
        int pos = 0;
        final Vector words = new Vector();
        // Splits on single spaces, so two spaces in a row give an empty word; a line break is
        // recognised only as a word made of \n alone.
        while (pos < origText.length()) {
            final StringBuffer word = new StringBuffer();
            while (pos < origText.length() && origText.charAt(pos) != ' ') {
                word.append(origText.charAt(pos));
                ++pos;
            }
            words.addElement(word.toString());
            // skip the separating space
            ++pos;
        }
        final Enumeration e = words.elements();
        String word2 = e.nextElement().toString();
        while (true) {
            // A word joins the line if the line plus a space and the word stays under wrapWidth,
            // or if the line is empty. A word wider than the limit therefore gets a line of its
            // own instead of stalling the loop.
            if (this.font.stringWidth(line.toString() + " " + word2) < this.wrapWidth || line.length() == 0) {
                line.append(' ');
                line.append(word2);
                if (e.hasMoreElements()) {
                    word2 = e.nextElement().toString();
                    while (word2.equals("\n")) {
                        this.lines.addElement(new TextLabel(line.toString()));
                        line = new StringBuffer();
                        if (!e.hasMoreElements()) {
                            break;
                        }
                        word2 = e.nextElement().toString();
                    }
                    if (word2 != null) {
                        continue;
                    }
                }
                else {
                    word2 = null;
                }
            }
            // A word that did not fit closes the current line, and the loop then retries it on a
            // fresh line; a null word means the text is used up.
            this.lines.addElement(new TextLabel(line.toString()));
            if (word2 == null) {
                break;
            }
            line = new StringBuffer();
        }
        // stack the lines vertically, centred on the label's origin
        final int lineHeight = this.baseline + this.descent + this.lineSpacing;
        // Example: a line height of 12 and 3 lines give offsets of -18, -6 and 6.
        int yAdvance = 0 - lineHeight * this.lines.size() / 2;
        final Enumeration lineElements = this.lines.elements();
        while (lineElements.hasMoreElements()) {
            final TextLabel line2 = (TextLabel)lineElements.nextElement();
            line2.textY = yAdvance;
            // setFont measures with the child's default alignment, so measure runs again after
            // align is copied.
            line2.setFont(this.font);
            line2.align = this.align;
            line2.measure();
            line2.setColor(this.color);
            yAdvance += lineHeight;
        }
        switch (this.align) {
            case 1: {
                // The box width is the wrap width, not the width of the widest line.
                this.bounds[0] = 0 - this.wrapWidth;
                break;
            }
            case 2: {
                this.bounds[0] = 0 - this.wrapWidth / 2;
                break;
            }
            default: {
                this.bounds[0] = 0;
                break;
            }
        }
        this.bounds[0] -= this.padding[1];
        // The top matches the first line's top: its offset minus the baseline height, less the top
        // padding.
        this.bounds[1] = 0 - lineHeight * this.lines.size() / 2 - this.baseline - this.padding[0];
        this.bounds[2] = this.wrapWidth + this.padding[1] + this.padding[3];
        this.bounds[3] = lineHeight * this.lines.size() + this.padding[0] + this.padding[2];
        this.layoutLines();
    }

    private void layoutLines() {
        if (this.lines == null) {
            return;
        }
        final Enumeration e = this.lines.elements();
        while (e.hasMoreElements()) {
            final TextLabel line = (TextLabel)e.nextElement();
            // Offsets are copied by value, so later changes to this label's offset need another
            // layoutLines pass.
            line.offset[0] = this.offset[0];
            line.offset[1] = this.offset[1];
        }
    }

    static {
        // Defaults are shared: every label starts with the same padding array and the same colour
        // array.
        TextLabel.defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        TextLabel.defaultColor = Game.defaultTextColor;
        TextLabel.defaultPadding = new int[] { 0, 0, 0, 0 };
        TextLabel.defaultAlign = 2;
        TextLabel.defaultIndent = 0;
    }
}
