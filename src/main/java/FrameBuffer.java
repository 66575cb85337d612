/*
 * Fills a shared static int buffer with one ARGB color and draws it onto a Graphics as a solid
 * block of 180 rows, at column 0 and the given y. The buffer is refilled only when the color
 * changes, so repeated calls with the same color go straight to drawRGB with processAlpha set.
 * Wide frames are drawn as four strips of 45 rows, so each call reads at most width*45 entries.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameBuffer {

    private static int screenWidth = 240;
    private static int screenHeight = 320;
    /**
     * Holds a quarter of the screen: 240 * (320 >> 2) = 19200 entries. That is enough for 180 rows
     * only when width is at most 106.
     */
    private static int[] pixels = new int[screenWidth * (screenHeight >> 2)];
    /**
     * Starts at 0, which matches the buffer's default zeros, so a first call with color 0 skips
     * the fill.
     */
    private static int lastFillColor;

    public static void drawFrame(Graphics g, int color, int top, int y, int width, int height) {
        int h;
        int h2;
        int endBulk;
        int count;
        boolean stripDraw = false;
        int h3 = screenHeight >> 2;
        // With h3 = 80, the first test reduces to width == 240. The second test catches any width
        // above 106, since 107 * 180 = 19260 exceeds 19200.
        if ((180 > h3) && (width == screenWidth) || ((width * 180) > pixels.length)) {
            stripDraw = true;
        }

        // Refill the buffer only when the color differs from the last one used
        if (lastFillColor != color) {
            h = (screenWidth * h3);

            // Splits the 19200 entries into a part divisible by 1000 (19000), then hundreds, tens
            // and single entries, each filled by its own loop.
            int bulk = h / 1000 * 1000;
            // Each pass fills ten runs of 100. The body advances c by 900 and the loop step adds
            // the last 100, so c moves 1000 per pass, giving 19 passes here.
            for (int c = 0; c < bulk; c += 100) {
                fillRun(c, color);
                fillRun(c += 100, color);
                fillRun(c += 100, color);
                fillRun(c += 100, color);
                fillRun(c += 100, color);
                fillRun(c += 100, color);
                fillRun(c += 100, color);
                fillRun(c += 100, color);
                fillRun(c += 100, color);
                fillRun(c += 100, color);
            }

            // Here h2 = 200 / 100 * 100 + 19000 = 19200, so the next loop fills the runs at 19000
            // and 19100.
            h2 = (h - bulk) / 100 * 100 + bulk;
            for (endBulk = bulk; endBulk < h2; endBulk += 100) {
                fillRun(endBulk, color);
            }

            // For a length of 19200, both remaining loops run zero times.
            h3 = h2 + (h - h2) / 10 * 10;
            for (count = h2; count < h3; count += 10) {
                int v = color;
                int p = count;
                pixels[p++] = v;
                pixels[p++] = v;
                pixels[p++] = v;
                pixels[p++] = v;
                pixels[p++] = v;
                pixels[p++] = v;
                pixels[p++] = v;
                pixels[p++] = v;
                pixels[p++] = v;
                pixels[p++] = v;
            }
            for (count = h3; count < h; ++count) {
                pixels[count] = color;
            }
            // Recorded only after the whole buffer holds the new color.
            lastFillColor = color;
        }
        

        if (stripDraw) {
            // Draw in four strips of 45 rows
            h2 = 0;
            for (int h5 = 4; h2 < h5; ++h2) {
                // Every strip reads the same first width*45 entries with scanlength width; only
                // the target row moves, by 45 each time.
                g.drawRGB(pixels, 0, width, 0, y + h2 * 45, width, 45, true);
            }
        } else {
            
            // Reads width*180 entries from index 0, which fits in the buffer only because this
            // branch requires width to be at most 106.
            g.drawRGB(pixels, 0, width, 0, y, width, 180, true);
        }
    }

/** Fills 100 consecutive pixels starting at the given index with the color. */
private static void fillRun(int c, int color) {
    int v = color;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    pixels[c++] = v;
    // The 99 writes above post-increment c; this last write leaves c unchanged, so indices c
    // through c+99 are covered.
    pixels[c] = v;
}
}
