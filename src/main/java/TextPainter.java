import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Wraps a text to a width in a font and draws it as a block of lines. */
public final class TextPainter {
    /** The widest wrapped line. */
    public int width;
    private Font font;
    private final Vector lines = new Vector();

    /** The text needs nothing of the canvas it paints for. */
    public TextPainter(Canvas canvas) {
    }

    /** Wraps text at its spaces so that no line is wider than maxWidth, unless one word is. */
    public void setFont(Font font, String text, int maxWidth) {
        this.font = font;
        lines.removeAllElements();
        width = 0;
        StringBuffer line = new StringBuffer();
        // Runs up to and including the length, so the part after the last space is a word too.
        // Empty text gives one empty line.
        for (int start = 0; start <= text.length();) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            // The first word on a line is never moved, so a word wider than maxWidth gets a line
            // of its own.
            if (line.length() > 0 && font.stringWidth(line.toString() + ' ' + word) > maxWidth) {
                addLine(line.toString());
                line.setLength(0);
            } else if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            // Skips the space. After the last word start passes the length, and the loop ends.
            start = end + 1;
        }
        // The last line is always added, so there is at least one line.
        addLine(line.toString());
    }

    private void addLine(String line) {
        lines.addElement(line);
        width = Math.max(width, font.stringWidth(line));
    }

    public int getLineHeight() {
        return font.getHeight();
    }

    /** The number of wrapped lines. */
    public int getLineCount() {
        return lines.size();
    }

    /** Draws the block with its left edge at x; anchor HCENTER centres each line inside it. */
    public void draw(Graphics graphics, int x, int y, int anchor) {
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Centred within the widest line: in a block 80 wide, a 60 px line starts at x + 10.
            int lineX = (anchor & Graphics.HCENTER) != 0 ? x + (width - font.stringWidth(line)) / 2 : x;
            font.drawString(graphics, line, lineX, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
