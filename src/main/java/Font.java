/*
 * Draws text as a row of glyph frames, advancing by each glyph's width; both measuring and drawing
 * skip characters without a glyph, so the two agree.
 */
import javax.microedition.lcdui.Graphics;

/** A bitmap font: frame i is the glyph of character 32 + i (printable ASCII). */
public final class Font {
    private Frame[] glyphs;

    private Font() {
    }

    public static Font create(Frame[] glyphs) {
        Font font = new Font();
        font.glyphs = glyphs;
        return font;
    }

    int getHeight() {
        return glyphs[0].height;
    }

    int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            Frame glyph = glyph(text.charAt(i));
            if (glyph != null) {
                width += glyph.width;
            }
        }
        return width;
    }

    private Frame glyph(char c) {
        // Codes below 32 or past the last glyph give null; with 95 glyphs, '~' (126) maps to index
        // 94.
        return c >= 32 && c - 32 < glyphs.length ? glyphs[c - 32] : null;
    }

    /** anchor is a MIDP anchor: LEFT, HCENTER or RIGHT, with TOP. */
    public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // A 9 px string centred at x 100 starts at 96, since 9 / 2 rounds down to 4.
            x -= stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        for (int i = 0; i < text.length(); i++) {
            Frame glyph = glyph(text.charAt(i));
            if (glyph != null) {
                glyph.draw(graphics, x, y, 0);
                x += glyph.width;
            }
        }
    }
}
