/*
 * Scanline flood fill over an int copy of a bitmap. Each pixel of exactly targetColor that
 * connects to the seed through horizontal and vertical steps gets replacementColor, and the array
 * is then written back. The fields share that copy and its width between the pixel helpers.
 */
package com.braveren.coloringlib;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.LinkedList;
import java.util.Queue;

public class FloodFill {
	
    private int[] pixels;
    private int width;
    private int height;
    
    private int getPixel (int x, int y) {
    	return pixels[width*y+x];
    }
    
    private void setPixel (int x, int y, int color) {
    	pixels[width*y+x] = color;
    }

	
    // Scanline flood fill on a copy of the bitmap's pixels, written back at the end
    public void floodFill(Bitmap image, Point node, int targetColor, int replacementColor) {

        width = image.getWidth();
        height = image.getHeight();

        pixels = new int[width*height];
        
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        
        // Without this check, filled pixels would still match targetColor and the queue would
        // never drain.
        if (targetColor != replacementColor) {
        	 
        
            Queue<Point> queue = new LinkedList<Point>();
            do {
                int x = node.x, y = node.y;
                // Each seed first runs left to the start of its span; a seed already filled by an
                // earlier span no longer matches and does nothing.
                while (x > 0 && getPixel(x - 1, y) == targetColor) {
                    x--;
                }
                boolean spanUp = false;
                boolean spanDown = false;
                while (x < width && getPixel(x, y) == targetColor) {
                    setPixel(x, y, replacementColor);
                    // One seed is queued per run of matching pixels in the row above or below:
                    // matches at x 3..5 and 8..9 queue only (3, y-1) and (8, y-1).
                    if (!spanUp && y > 0 && getPixel(x, y - 1) == targetColor) {
                        queue.add(new Point(x, y - 1));
                        spanUp = true;
                    } else if (spanUp && y > 0 && getPixel(x, y - 1) != targetColor) {
                        spanUp = false;
                    }
                    if (!spanDown && y < height - 1 && getPixel(x, y + 1) == targetColor) {
                        queue.add(new Point(x, y + 1));
                        spanDown = true;
                    } else if (spanDown && y < height - 1 && getPixel(x, y + 1) != targetColor) {
                        spanDown = false;
                    }
                    x++;
                }
            } while ((node = queue.poll()) != null);
        }

        image.setPixels(pixels, 0, width, 0, 0, width, height);

    }



}
