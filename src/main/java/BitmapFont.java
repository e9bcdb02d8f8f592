/*
 * Renders text from one image that packs every glyph left to right in rows, each row as tall as
 * ascent plus descent. Loading reads widths, metrics, the character table and the image, then
 * works out each glyph's source rectangle once. Drawing looks up a glyph index for each character,
 * clips to that rectangle and blits the image. Accented Latin-1 letters are drawn as a base letter
 * plus a separate accent glyph with a vertical shift. Word wrapping in layoutLines caches its
 * lines and a per-character glyph table against the last text and Cursor, and drawText then walks
 * those cached lines.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	public Image		image;			// font image
	private int			imageWidth;		// pre-calculated for speed

	public int			ascent;			// top of a capital letter
	public int			descent;		// bottom of a lower case letter with a lower descent than the tail on a y

	private int			height;			// pre-calculated for optimization

	/* Per-character data */
	public int[]	charWidths;
	/**
	 * Maps each glyph index to the character code it draws; charIndex searches it linearly.
	 */
	public byte[]	charTable;

	/* Per-row data */
	public int[]	rowWidths;
	public int[]	rowCharCounts;
	/**
	 * Indexed by glyph index; the x and y offsets are the glyph's top-left corner inside the
	 * image.
	 */
	public int[][]	glyphMetrics;		// 0: offset x, 1: offset y, 2: width

	/* Accents handling */
	public boolean	hasAccents;
	public int		accentOffset;
	public boolean	accentsOnI;

	public boolean	leadingFlag		= true;
	public boolean	trailingFlag	= true;

	/* Layout cache */
	private Cursor	cachedStyle;
	/**
	 * Lines from the last wrapped layout, without the spaces at which they were broken; set only
	 * when the Cursor width is below Integer.MAX_VALUE.
	 */
	public Vector	lines;
	/**
	 * Starts as an empty string so layoutLines can call equals on it before any text has been
	 * drawn.
	 */
	private String	lastText;
	
	/* Layout data: [charindex, accentindex, accent dy] */
	private byte[][]		layoutInfo;
	/**
	 * Widest line measured by the last layoutLines call; measureWidth returns it.
	 */
	private int				maxLineWidth;

	/**
	 * Reads the resource in order: a count and that many signed width bytes, the ascent and
	 * descent bytes, a count and that many character codes, a length and that many image bytes,
	 * then the optional accent and flag fields. Any failure, including a missing resource, is
	 * rethrown unchanged as an unchecked throwable.
	 */
	public BitmapFont(String filename) {
		try {
			InputStream inputstream = getClass().getResourceAsStream(filename);
			DataInputStream datainputstream = new DataInputStream(inputstream);

			// Read the character widths table
			int[] widths = new int[datainputstream.readInt()];
			for (int i = 0; i < widths.length; i++) {
				widths[i] = datainputstream.readByte();
			}

			// Read the ascent and descent
			byte ascentValue = datainputstream.readByte();
			byte descentValue = datainputstream.readByte();
			lastText = "";

			// Read the character table
			byte[] chars = new byte[datainputstream.readInt()];
			for (int i = 0; i < chars.length; i++) {
				chars[i] = datainputstream.readByte();
			}

			// Read the image
			byte[] imageData = new byte[datainputstream.readInt()];
			// Reads straight from the underlying stream, which is safe only because
			// DataInputStream adds no buffering, so the position is the same.
			readFully(inputstream, imageData, 0, imageData.length);
			Image image = Image.createImage(imageData, 0, imageData.length);

			// Read the optional flags
			hasAccents = false;
			leadingFlag = true;
			trailingFlag = true;
			accentsOnI = false;
			// Each field is read in turn; if the stream ends partway, the fields already read keep
			// their values and the rest keep the defaults set above.
			try {
				hasAccents = datainputstream.readBoolean();
				accentOffset = datainputstream.readInt();
				leadingFlag = datainputstream.readBoolean();
				trailingFlag = datainputstream.readBoolean();
				accentsOnI = datainputstream.readBoolean();
			} catch (Exception exception) {
				// The trailing fields are optional
			}

			inputstream.close();
			this.image = image;
			this.imageWidth = image.getWidth();
			this.ascent = ascentValue;
			this.descent = descentValue;
			this.height = ascentValue + descentValue;
			this.charWidths = widths;
			this.charTable = chars;
			// computeRows must run while widths still holds per-glyph widths. The loop below turns
			// them into running totals in place, which computeGlyphMetrics expects, so widths 3,
			// 4, 5 become 3, 7, 12.
			computeRows();
			for (int i = 1; i < widths.length; i++) {
				widths[i] += widths[i - 1];
			}
			computeGlyphMetrics();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Reads until len bytes have arrived or read returns -1; if the stream ends early, the rest of
	 * the buffer stays as it was.
	 */
	private static void readFully(InputStream inputstream, byte[] buffer, int off, int len) {
		try {
			int l = 0 + len;
			for (int i = 0, j = 0; i != l && j != -1; i += j) {
				j = inputstream.read(buffer, i, l - i);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Builds a font from data already derived and skips computeRows and computeGlyphMetrics.
	 * rowWidths, rowCharCounts and glyphMetrics are therefore used as given and must match the
	 * image.
	 */
	public BitmapFont(Image image, int ascent, int descent, int[] charWidths, byte[] charTable, boolean hasAccents,
			int accentOffset, int[] rowWidths, int[] rowCharCounts, int[][] glyphMetrics, boolean leadingFlag,
			boolean trailingFlag, boolean accentsOnI) {
		this.image = image;
		imageWidth = image.getWidth();
		this.ascent = ascent;
		this.descent = descent;
		height = ascent + descent;
		this.charWidths = charWidths;
		this.charTable = charTable;
		this.rowWidths = rowWidths;
		this.rowCharCounts = rowCharCounts;
		lastText = "";
		this.leadingFlag = leadingFlag;
		this.trailingFlag = trailingFlag;
		this.accentsOnI = accentsOnI;
		this.hasAccents = hasAccents;
		this.accentOffset = accentOffset;
		this.glyphMetrics = glyphMetrics;
	}

	/**
	 * Packs glyph widths into image rows left to right and starts a new row when the next glyph
	 * would pass imageWidth. With imageWidth 10 and widths 3, 4, 5, row 0 holds two glyphs of
	 * total width 7 and row 1 holds one glyph of width 5. A final row is always added, so an empty
	 * width table gives one row of width 0.
	 */
	private void computeRows() {
		Vector widths = new Vector();
		Vector counts = new Vector();
		int rowWidth = 0;
		int rowCount = 0;
		for (int k = 0; k < charWidths.length; k++) {
			if (rowWidth + charWidths[k] > imageWidth) {
				widths.addElement(new Integer(rowWidth));
				counts.addElement(new Integer(rowCount));
				rowWidth = 0;
				rowCount = 0;
			}
			rowWidth += charWidths[k];
			rowCount++;
		}

		widths.addElement(new Integer(rowWidth));
		counts.addElement(new Integer(rowCount));
		rowWidths = new int[widths.size()];
		for (int l = 0; l < rowWidths.length; l++) {
			rowWidths[l] = ((Integer) widths.elementAt(l)).intValue();
		}

		rowCharCounts = new int[counts.size()];
		for (int l = 0; l < rowCharCounts.length; l++) {
			rowCharCounts[l] = ((Integer) counts.elementAt(l)).intValue();
		}

	}

	/**
	 * Takes each glyph's width from the running totals and finds its row by peeling off whole
	 * rows. Each pass subtracts imageWidth and adds back the unused slack, which equals
	 * subtracting rowWidths[row]. In the example, glyph 2 ends at 12, which passes 10, so it
	 * becomes 12 - 7 = 5 on row 1; subtracting width 5 gives x 0, and y is one row height.
	 */
	private void computeGlyphMetrics() {
		glyphMetrics = new int[charTable.length][3];
		for (byte glyph = 0; glyph < glyphMetrics.length; glyph++) {
			if (glyph > 0) {
				glyphMetrics[glyph][2] = charWidths[glyph] - charWidths[glyph - 1];
			} else {
				glyphMetrics[glyph][2] = charWidths[0];
			}
			int startaccentdx = charWidths[glyph];
			int row = 0;
			// Walk down the image rows until the glyph's end falls inside one
			while (startaccentdx > imageWidth) {
				startaccentdx -= imageWidth;
				startaccentdx += imageWidth - rowWidths[row];
				row++;
			}
			startaccentdx -= glyphMetrics[glyph][2];
			glyphMetrics[glyph][0] = startaccentdx;
			glyphMetrics[glyph][1] = row * (ascent + descent);
		}
	}

	/**
	 * Narrows the clip to the glyph's cell at the destination, draws the whole image shifted so
	 * that cell lands there, then restores the caller's clip. clipRect intersects, so nothing is
	 * drawn outside the caller's clip either.
	 */
	private void drawGlyph(Graphics g, byte charIndex, int destX, int destY) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		g.clipRect(destX, destY, glyphMetrics[charIndex][2], ascent + descent);
		g.drawImage(image, destX - glyphMetrics[charIndex][0], destY - glyphMetrics[charIndex][1], Graphics.LEFT
				| Graphics.TOP);
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * With a finite Cursor width the text is wrapped and each line is aligned on its own;
	 * otherwise it is drawn as one line. The Cursor and text are remembered afterwards so a later
	 * call can reuse the layout.
	 */
	public final void drawText(Graphics g, String text, int destX, int destY, Cursor cursor) {
		int wrapWidth = cursor.width;
		int halign = cursor.getHorizontalAlign();
		int valign = cursor.getBlockAlign();
		int anchor = cursor.getLineAlign();
		int lineSpacing = cursor.lineSpacing;
		// Line alignment 0 treats destY as the baseline, 16 as the bottom of the line and 48 as
		// its middle; any other value leaves destY as the top.
		switch (anchor) {
		case 0:
			destY -= ascent;
			break;
		case 16:
			destY -= ascent + descent;
			break;
		case 48:
			destY -= (ascent + descent) / 2;
			break;
		}

		if (wrapWidth < Integer.MAX_VALUE) {

			int charOffset = 0;
			layoutLines(text, cursor);
			// n lines of height ascent plus descent, with spacing only between them: 3 lines with
			// ascent 8, descent 2 and spacing 1 give 2 * 11 + 10 = 32.
			int totalHeight = (lines.size() - 1) * (cursor.lineSpacing + ascent + descent) + ascent + descent;
			// Block alignment 4 puts the bottom at destY and 8 centres the block on it; other
			// values keep destY as the top.
			switch (valign) {
			case 4:
				destY -= totalHeight;
				break;
			case 8:
				destY -= totalHeight / 2;
				break;
			}
			Enumeration e = lines.elements();
			while (e.hasMoreElements()) {
				String line = e.nextElement().toString();
				int x = destX;
				// Alignment 1 ends the line at destX and 2 centres it on destX.
				switch (halign) {
				case 1:
					x = destX - measureLine(line, cursor);
					break;
				case 2:
					x = destX - measureLine(line, cursor) / 2;
					break;
				}
				// charOffset indexes into layoutInfo, which was built from the lines joined with
				// nothing between them, so it advances by each line's length.
				drawLine(g, line, x, destY, cursor, charOffset);
				charOffset += line.length();
				destY += lineSpacing + ascent + descent;
			}
		} else {
			int startX = destX;
			// Compares references, not contents, so an equal but distinct String rebuilds the
			// glyph table.
			if (cachedStyle != cursor || lastText != text) {
				buildGlyphs(text);
			}
			switch (halign) {
			case 1:
				startX = destX - measureLine(text, cursor);
				break;

			case 2:
				startX = destX - measureLine(text, cursor) / 2;
				break;
			}
			switch (valign) {
			case 4:
				destY -= ascent + descent;
				break;

			case 8:
				destY -= (ascent + descent) / 2;
				break;
			}
			drawLine(g, text, startX, destY, cursor, 0);
		}
		cachedStyle = cursor;
		lastText = text;
	}

	/**
	 * Returns the widest line of the layout for this style; with an unbounded width, that is the
	 * width of the whole text.
	 */
	public final int measureWidth(String text, Cursor style) {
		layoutLines(text, style);
		return maxLineWidth;
	}

	/**
	 * Joins the wrapped lines with nothing between them so their glyph indices line up with the
	 * offsets drawText passes to drawLine.
	 */
	@SuppressWarnings("unchecked")
	private final void buildGlyphs(Vector lines) {
		StringBuffer buffer = new StringBuffer();
		Enumeration e = lines.elements();
		while (e.hasMoreElements()) {
			buffer.append((String) e.nextElement());
		}
		buildGlyphs(buffer.toString());
	}

	/**
	 * Fills layoutInfo for each character with its glyph index, its accent glyph index or -1, and
	 * a vertical shift for the accent. The array only grows, so rows past the current text keep
	 * old data, and the shift is left unwritten when the font has no accents.
	 */
	private final void buildGlyphs(String text) {
		int length = text.length();
		if (layoutInfo == null || length > layoutInfo.length) {
			layoutInfo = new byte[length][3];
		}
		for (int i = 0; i < length; i++) {
			layoutInfo[i][0] = charIndex(text.charAt(i));

			if (hasAccents) {
				byte accent = accentType(text.charAt(i));
				if (accent >= 0) {
					// The accent type number is looked up as a character code, so the character
					// table holds accent marks under codes 0 to 6.
					layoutInfo[i][1] = charIndex((char) accent);
				} else {
					layoutInfo[i][1] = (byte) -1;
				}
				
				char c;
				// Capitals, and a plain i when accents are not drawn on i, get a shifted accent:
				// types 0 to 4 shift by -descent, type 5 by -accentOffset, and others by 0.
				if ((c = normalizeChar(text.charAt(i))) >= 'A' && c <= 'Z' || c == 'i' && !accentsOnI) {
					switch (accentType(text.charAt(i))) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
						layoutInfo[i][2] = (byte) (-descent);
						break;
						
					case 5:
						layoutInfo[i][2] = (byte) (-accentOffset);
						break;
										
					default:
						layoutInfo[i][2] = (byte) 0;
					}
				} else {
					layoutInfo[i][2] = (byte) 0;
				}
			} else {
				layoutInfo[i][1] = (byte) -1;
			}
		}
	}

	/**
	 * Splits text into words at single spaces, so runs of spaces give empty words and a leading
	 * space gives an empty first word. It then fills lines greedily while the measured line stays
	 * below style.width. A word wider than the limit still gets a line to itself, because an empty
	 * line always accepts the next word. Results are cached by text contents and Cursor identity,
	 * and an unbounded width only records the text's full width.
	 */
	@SuppressWarnings("unchecked")
	public void layoutLines(String text, Cursor style) {
		// Check the cache before proceeding
		if (lastText.equals(text) && cachedStyle == style && style.width < Integer.MAX_VALUE) {
			return;
		}
		int maxw;
		if (style.width == Integer.MAX_VALUE) {
			maxLineWidth = 0;
			updateMaxWidth(text, style);
			return;
		}
		maxw = style.width;
		maxLineWidth = 0;

		// Parse the words
		Vector words = new Vector();
		for (int i = 0; i < text.length(); i++) {
			StringBuffer strbuf = new StringBuffer();
			while (true) {
				if (i >= text.length() || text.charAt(i) == ' ') {
					break;
				}
				strbuf.append(text.charAt(i));
				i++;
			}
			words.addElement(strbuf.toString());
		}
		
		// Parse the lines
		Vector lines = new Vector();
		StringBuffer linebuf = new StringBuffer();
		if (words.size() > 0) {
			Enumeration e = words.elements();
			String nextToken = e.nextElement().toString();
			while (true) {
				String testString = linebuf + " " + nextToken;
				// testString always has a space before the word; when linebuf is empty, the second
				// test accepts the word regardless.
				if (measureLine(testString, style) < maxw || linebuf.length() == 0) {
					if (linebuf.length() > 0) {
						linebuf.append(' ');
					}
					linebuf.append(nextToken);
					// A token that is the two characters backslash and n, or that starts with a
					// newline, ends the current line and is dropped. Consecutive such tokens give
					// empty lines, and one at the very end leaves a trailing empty line.
					if (e.hasMoreElements()) {
						// Explicit line breaks flush the current line
						for (nextToken = e.nextElement().toString(); nextToken.equals("\\n")
								|| nextToken.length() > 0 && nextToken.charAt(0) == '\n'; nextToken = e.nextElement()
								.toString()) {
							String newLine = linebuf.toString();
							lines.addElement(newLine);
							updateMaxWidth(newLine, style);
							linebuf = new StringBuffer();
							if (!e.hasMoreElements()) {
								nextToken = null;
								break;
							}
						}
						if (nextToken != null) {
							continue;
						}
					} else {
						nextToken = null;
					}
				}
				// Reached when the word did not fit or when no tokens remain; in the first case
				// the loop retries the same word on a fresh line.
				String newLine = linebuf.toString();
				lines.addElement(newLine);
				updateMaxWidth(newLine, style);
				if (nextToken == null) {
					break;
				}
				linebuf = new StringBuffer();
			}
		}

		// Cache it
		this.lines = lines;
		cachedStyle = style;
		lastText = text;
		// Must follow the caching above, because drawText relies on layoutInfo matching
		// this.lines.
		buildGlyphs(lines);
	}

	private void updateMaxWidth(String newLine, Cursor style) {
		int lineWidth;
		if ((lineWidth = measureLine(newLine, style)) > maxLineWidth) {
			maxLineWidth = lineWidth;
		}
	}

	/**
	 * lineStart is this line's first index in layoutInfo, which must have been built for the same
	 * text. Each accent is centred on its base glyph: a base of width 6 and an accent of width 4
	 * give an offset of 1. The pen advances by the glyph width plus letterGap after every
	 * character.
	 */
	private void drawLine(Graphics g, String line, int destX, int destY, Cursor style, int lineStart) {
		int letterGap = style.letterGap;

		for (int i = 0; i < line.length(); i++) {
			byte curChar = layoutInfo[lineStart + i][0];
			// Draw the base character
			drawGlyph(g, curChar, destX, destY);

			// Draw the accent
			if (layoutInfo[lineStart + i][1] >= 0) {
				byte accent = layoutInfo[lineStart + i][1];
				int accenty = destY + layoutInfo[lineStart + i][2] + accentOffset;
				drawGlyph(g, accent, destX + (glyphMetrics[curChar][2] - glyphMetrics[accent][2]) / 2, accenty);
			}
			destX += glyphMetrics[curChar][2] + letterGap;
		}
	}

	/**
	 * Adds letterGap only between characters, so "abc" with widths 5, 4, 5 and gap 1 measures 16,
	 * and an empty line measures 0. It looks up glyphs itself rather than reading layoutInfo.
	 */
	private int measureLine(String line, Cursor style) {
		int letterGap = style.letterGap;
		int width = 0;
		for (int i = 0; i < line.length(); i++) {
			byte index = charIndex(line.charAt(i));
			width += glyphMetrics[index][2];
			if (i > 0) {
				width += letterGap;
			}
		}
		return width;
	}

	/**
	 * Three codes are remapped to the control codes tab, backspace and newline, under which the
	 * character table keeps their glyphs. Table entries are signed bytes, so only codes 0 to 127
	 * can match; anything else prints a message and falls back to index 37.
	 */
	private byte charIndex(char c) {
		switch (c = normalizeChar(c)) {
		case '\241':
			c = '\t';
			break;

		case '\277':
			c = '\b';
			break;

		case '\337':
			c = '\n';
			break;
		}
		for (int i = 0; i < charTable.length; i++) {
			if (charTable[i] == c) {
				return (byte) i;
			}
		}

		System.out.println("No match found for " + (int) c);
		return 37;
	}

	/**
	 * Folds Latin-1 accented letters onto their base ASCII letter so one glyph serves every
	 * accent. Accented lowercase i becomes code 7 instead when accents are drawn on i. Codes not
	 * listed are returned unchanged.
	 */
	private char normalizeChar(char c) {
		switch (c) {
		case 236:
		case 237:
		case 238:
		case 239:
			if (!accentsOnI) {
				c = 'i';
			} else {
				c = '\007';
			}
			break;

		case 192:
		case 193:
		case 194:
		case 195:
		case 196:
			c = 'A';
			break;

		case 199:
			c = 'C';
			break;

		case 200:
		case 201:
		case 202:
		case 203:
			c = 'E';
			break;

		case 204:
		case 205:
		case 206:
		case 207:
			c = 'I';
			break;

		case 242:
		case 243:
		case 244:
		case 245:
		case 246:
		case 248:
			c = 'o';
			break;

		case 217:
		case 218:
		case 219:
		case 220:
			c = 'U';
			break;

		case 224:
		case 225:
		case 226:
		case 227:
		case 228:
			c = 'a';
			break;

		case 231:
			c = 'c';
			break;

		case 232:
		case 233:
		case 234:
		case 235:
			c = 'e';
			break;

		case 209:
			c = 'N';
			break;

		case 241:
			c = 'n';
			break;

		case 210:
		case 211:
		case 212:
		case 213:
		case 214:
		case 216:
			c = 'O';
			break;

		case 249:
		case 250:
		case 251:
		case 252:
			c = 'u';
			break;

		default:
			break;
		}
		return c;
	}

	/**
	 * Classifies Latin-1 accented letters by their mark: 0 acute, 1 grave, 2 circumflex, 3
	 * diaeresis, 4 tilde, 5 cedilla, 6 stroke, and -1 for anything else.
	 */
	private static byte accentType(char c) {
		byte sp = -1;
		switch (c) {
		case 192:
		case 200:
		case 204:
		case 210:
		case 217:
		case 224:
		case 232:
		case 236:
		case 242:
		case 249:
			sp = 1;
			break;

		case 193:
		case 201:
		case 205:
		case 211:
		case 218:
		case 225:
		case 233:
		case 237:
		case 243:
		case 250:
			sp = 0;
			break;

		case 196:
		case 203:
		case 207:
		case 214:
		case 220:
		case 228:
		case 235:
		case 239:
		case 246:
		case 252:
			sp = 3;
			break;

		case 194:
		case 202:
		case 206:
		case 212:
		case 219:
		case 226:
		case 234:
		case 238:
		case 244:
		case 251:
			sp = 2;
			break;

		case 195:
		case 209:
		case 213:
		case 227:
		case 241:
		case 245:
			sp = 4;
			break;

		case 199:
		case 231:
			sp = 5;
			break;

		case 216:
		case 248:
			sp = 6;
			break;

		default:
			break;
		}
		return sp;
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so checked throwables pass through
		// without a throws clause. The method never returns; callers put throw before it only to
		// satisfy the compiler.
		throw (T) thrown;
	}
}
