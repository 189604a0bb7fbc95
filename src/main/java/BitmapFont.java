import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The BitmapFont class draws text from bitmap font images, or with the
 * system default font when useSystemFont is set.
 */
public final class BitmapFont {

    /**
     * Set this to true to avoid using bitmap fonts.
     */
    public static boolean useSystemFont = false;
    /**
     * Lookups scan strips 0 to fontCount-1, which assumes the strips that loaded are the first
     * ones.
     */
    private static int fontCount = 0;
    private static int[][] glyphOffsets;
    private static byte[][] glyphWidths;
    private static Image[] glyphImages;
    private static String[] glyphChars;
    private static int charSpacing = 0;

    /**
     * This method draws a string into the Graphics object at the specified
     * anchor point.
     *
     * @param g the Graphics object.
     * @param s the String of text.
     * @param x Integer specifying the x coordinate of the anchor point.
     * @param y Integer specifying the y coordinate of the anchor point.
     * @param properties Integer representing bitwise flags specifying the
     * properties that apply to the text.
     */
    public static void drawText(Graphics g, String s, int x, int y,
            int properties) {
        if (useSystemFont == false) {
            if ((properties & Graphics.HCENTER) == Graphics.HCENTER) {
                x -= getTextWidth(s) >> 1;
            }
            if ((properties & Graphics.RIGHT) == Graphics.RIGHT) {
                x -= getTextWidth(s);
            }
            // BASELINE is approximated as half a line height above y.
            if ((properties & Graphics.BASELINE) == Graphics.BASELINE) {
                y -= getLineHeight() >> 1;
            }
            if ((properties & Graphics.BOTTOM) == Graphics.BOTTOM) {
                y -= getLineHeight();
            }
            int j = -1;
            int drawX = x;
            // Glyphs are matched against upper case, so lowercase input uses the capital glyphs.
            String upperS = s.toUpperCase();
            for (int i = 0; i < upperS.length(); i++) {
                // A space advances by the width of strip 0's first glyph plus the spacing.
                if (upperS.charAt(i) != ' ') {
                    // Loop through available fonts looking for requested
                    // character.
                    for (int k = 0; k < fontCount; k++) {
                        // The first strip containing the character wins. A character found in no
                        // strip is skipped without advancing.
                        if ((j = glyphChars[k].indexOf(upperS.charAt(i))) != -1) {
                            // The clip keeps only this glyph's cell visible. Offsets are running
                            // widths, so widths 5, 6 and 4 give offsets 0, 5 and 11.
                            g.setClip(drawX, y,
                                    glyphWidths[k][j],
                                    glyphImages[k].getHeight());

                            // shift the font strip so the glyph lands in the clip
                            g.drawImage(glyphImages[k],
                                    drawX - glyphOffsets[k][j], y,
                                    Graphics.TOP | Graphics.LEFT);

                            // Leaves a fixed 500 by 500 clip, not the clip the caller had.
                            g.setClip(0, 0, 500, 500);
                            drawX += glyphWidths[k][j] + charSpacing;
                            break;
                        }
                    }
                } else {
                    drawX += glyphWidths[0][0] + charSpacing;
                }
            }
        } else {
            try {
                // Any exception from drawString is swallowed and nothing is drawn.
                g.drawString(s, x, y, properties);
            } catch (Exception e) {
            }
        }
    }

    /**
     * This method is used to get the height of a line of the font.
     *
     * @return Integer height of the font.
     */
    public static int getLineHeight() {
        if (useSystemFont == true) {
            return Font.getDefaultFont().getHeight();
        }
        // Strip 0's image must have loaded.
        return glyphImages[0].getHeight();
    }

    /**
     * This method is reserved for loading the font.
     */
    public static void loadFont(MIDlet midlet, String dir) {
        // Loads up to three strips. Each has an image font_i.png and a data file font_i.
        if (useSystemFont == true) {
            return;
        }
        fontCount = 0;
        glyphChars = new String[3];
        glyphImages = new Image[3];
        glyphOffsets = new int[3][];
        glyphWidths = new byte[3][];
        for (int i = 0; i < glyphImages.length; i++) {
            // Images are named font_0.png, font_1.png, etc., with the
            // glyph data in font_0, font_1, etc.
            try {
                glyphImages[i] = Image.createImage(dir + "font_" + i + ".png");
                String s = "";
                StringBuffer sb = new StringBuffer();
                int w = 0;
                DataInputStream dataInputStream = new DataInputStream(
                        midlet.getClass().getResourceAsStream(dir + "font_" + i));
                try {
                    // The data file holds a byte count n and a byte spacing, then n entries of a
                    // UTF string and a byte width. Bytes are signed, so values above 127 read as
                    // negative.
                    int n = dataInputStream.readByte();
                    // Every loaded strip overwrites this, so the last strip's spacing applies to
                    // all of them.
                    charSpacing = dataInputStream.readByte();
                    // The extra slot lets offsets[n] hold the strip's total width.
                    glyphOffsets[i] = new int[n + 1];
                    glyphWidths[i] = new byte[n + 1];
                    for (int j = 0; j < n; j++) {
                        // The glyph index comes from indexOf on the joined string, so each entry
                        // must be exactly one character.
                        s = dataInputStream.readUTF();
                        sb.append(s);
                        w = dataInputStream.readByte();
                        glyphWidths[i][j] = (byte) w;
                        glyphOffsets[i][j + 1] = glyphOffsets[i][j] + w;
                    }
                    dataInputStream.close();
                    fontCount++;
                } catch (Exception e) {
                }
                // Assigned even when reading failed partway, but then fontCount is not increased.
                glyphChars[i] = sb.toString();
            } catch (Exception e) {
            }
        }
    }

    /**
     * This method is used to get the width of a String for this font.
     *
     * @param s the String.
     * @return Integer specifying the width of <code>s</code> in pixels.
     */
    public static int getTextWidth(String s) {
        // Measures exactly as drawText advances, including skipped characters and the width used
        // for spaces.
        if (useSystemFont == true) {
            return Font.getDefaultFont().stringWidth(s);
        }
        int count = 0;
        int j = 0;
        String upperS = s.toUpperCase();
        for (int i = 0; i < upperS.length(); i++) {
            if (upperS.charAt(i) != ' ') {
                // Loop through available fonts looking for requested character
                for (int k = 0; k < fontCount; k++) {
                    if ((j = glyphChars[k].indexOf(upperS.charAt(i))) != -1) {
                        count += glyphWidths[k][j] + charSpacing;
                        break;
                    }
                }
            } else {
                count += glyphWidths[0][0] + charSpacing;
            }
        }
        return count;
    }
}
