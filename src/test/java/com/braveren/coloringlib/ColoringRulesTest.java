/*
 * Checks the filling rules directly on small bitmaps, with no activity. Pictures are written as
 * strings, one character per pixel, and compared pixel by pixel. The tests cover FloodFill
 * reaching narrow pockets and edges, Coloring refusing to fill black and replacing black paint
 * with a near-black, undo order, and which pixels removeLightColors snaps to white or black.
 */
package com.braveren.coloringlib;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * The rules that filling rests on: FloodFill's spans, Coloring's black guard, undo and
 * removeLightColors' bounds.
 */
@RunWith(RobolectricTestRunner.class)
public class ColoringRulesTest {

    private static final int RED = 0xFFFF0000;

    /** '#' is black, '.' white. */
    private static Bitmap picture(String... rows) {
        // The width comes from the first row, so every row must be the same length.
        Bitmap bmp = Bitmap.createBitmap(rows[0].length(), rows.length, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                bmp.setPixel(x, y, rows[y].charAt(x) == '#' ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

    /** '#' black, 'o' RED, '.' white. */
    private static void assertPicture(Bitmap bmp, String... rows) {
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                char c = rows[y].charAt(x);
                // The message names the first pixel that differs.
                assertEquals("at " + x + "," + y, c == '#' ? Color.BLACK : c == 'o' ? RED : Color.WHITE, bmp.getPixel(x, y));
            }
        }
    }

    @Test
    public void floodFillReachesEveryPocketAndEdgeButNoEnclosedArea() {
        Bitmap bmp = picture(
                ".........",
                ".#.#.#.#.",
                ".#.#.#.#.",
                ".#######.",
                ".#..#..#.",
                ".#######.",
                ".........");
        // Starts at a white pixel on the bottom row and replaces white with RED. The fill reaches
        // the one-pixel pockets between the top columns but not the two boxes closed off in row 4.
        new FloodFill().floodFill(bmp, new android.graphics.Point(4, 6), Color.WHITE, RED);
        assertPicture(bmp,
                "ooooooooo",
                "o#o#o#o#o",
                "o#o#o#o#o",
                "o#######o",
                "o#..#..#o",
                "o#######o",
                "ooooooooo");
    }

    @Test
    public void fillsNeverTakeTheOutlineAndBlackPaintStaysFillable() {
        Coloring coloring = new Coloring(picture("..#..", "..#..", "..#.."));
        coloring.setPaintColor(RED);
        // 0.4 of a 5-wide picture is x 2, the black column, so nothing changes.
        coloring.floodFill(0.4, 0.5); // on the outline
        assertPicture(coloring.getBitmap(), "..#..", "..#..", "..#..");

        coloring.setPaintColor(Color.BLACK);
        // Black paint becomes Color.BLACK + 1 (0xFF000001), so a fill with it never turns into
        // outline and can be painted over later, as at 845.
        assertEquals(Color.BLACK + 1, coloring.getPaintColor());
        coloring.floodFill(0.1, 0.1);
        assertEquals(Color.BLACK + 1, coloring.getBitmap().getPixel(1, 2));
        coloring.setPaintColor(RED);
        coloring.floodFill(0.1, 0.1);
        assertPicture(coloring.getBitmap(), "oo#..", "oo#..", "oo#..");

        // The replacement equals the area's color, so the fill must change nothing and still
        // terminate.
        coloring.floodFill(0.1, 0.1); // same color again: nothing to do, and it ends
        assertPicture(coloring.getBitmap(), "oo#..", "oo#..", "oo#..");
    }

    @Test
    public void revertRestoresTheAreasOldColorAndKeepsThePaint() {
        Coloring coloring = new Coloring(picture("..#..", "..#.."));
        coloring.setPaintColor(RED);
        // 0.7 of 5x2 is x 3, y 1, in the right area.
        coloring.floodFill(0.7, 0.7);
        coloring.setPaintColor(Color.BLUE);
        coloring.floodFill(0.7, 0.7);
        // The first revert brings back RED, the second brings back white, and the third has
        // nothing to undo. None of them touches the paint color.
        coloring.revert();
        assertPicture(coloring.getBitmap(), "..#oo", "..#oo");
        coloring.revert();
        coloring.revert(); // nothing left to undo
        assertPicture(coloring.getBitmap(), "..#..", "..#..");
        assertEquals(Color.BLUE, coloring.getPaintColor());
    }

    @Test
    public void removeLightColorsSnapsOnlyBeyondTheBounds() {
        // With bounds 0xFF111111 and 0xFF999999, only values strictly beyond them snap: AAAAAA
        // goes to white and 101010 to black, both bound values stay, and transparent becomes
        // white.
        int[] before = {0xFFAAAAAA, 0xFF999999, 0xFF555555, 0xFF111111, 0xFF101010, 0x00000000};
        int[] after = {Color.WHITE, 0xFF999999, 0xFF555555, 0xFF111111, Color.BLACK, Color.WHITE};
        Bitmap bmp = Bitmap.createBitmap(before.length, 1, Bitmap.Config.ARGB_8888);
        bmp.setPixels(before, 0, before.length, 0, 0, before.length, 1);
        new Coloring(bmp).removeLightColors(0xFF111111, 0xFF999999);
        int[] pixels = new int[before.length];
        bmp.getPixels(pixels, 0, before.length, 0, 0, before.length, 1);
        assertArrayEquals(after, pixels);
    }
}
