/*
 * Holds one coloring-page bitmap and fills its regions with the color kept in a Paint, the only
 * Paint setting the fill path reads. floodFill turns relative coordinates into a pixel, records
 * that pixel's previous color in a history list and passes the fill to FloodFill. revert pops the
 * last record and refills the same region with the recorded color.
 */
package com.braveren.coloringlib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class Coloring {
	
	/**
	 * One undo step: the fill point and the color that pixel had before the fill.
	 */
	private class HistoryRecord { 
		private final Point point;
		private final int oldColor;
		
		public HistoryRecord (Point point, int oldColor) {
			this.point = point;
			this.oldColor = oldColor;
		}
	}
	
	private List <HistoryRecord> history = new ArrayList  <HistoryRecord> ();
	    
    private Bitmap bitmap;
    
    private Paint paint = new Paint ();
    
    public Coloring (Bitmap image) {
 	
    	
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5f);    
        paint.setColor(Color.WHITE);
        
    	bitmap = image;
    	
 
    		
    }
    
    
    
    // Snaps pixels above whiteBound to white and below blackBound to black
    public void removeLightColors (int blackBound, int whiteBound) {
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();

	    int[] pixels = new int[width*height];

	    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

	    for (int i = 0; i < width*height; i++) {
	      // Pixels are compared as signed packed ints, so for opaque colors the red byte
	      // dominates: with bound #999999, #9A0000 also becomes white.
	      if (pixels[i] > whiteBound) {
	        pixels[i] = Color.WHITE;

	      } else if (pixels[i] < blackBound){
	        pixels[i] = Color.BLACK;
	      }
	    }
	    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
    
    private Point getPointByRelativeXY (double x, double y) {
    	// Relative 0..1 coordinates are scaled to pixels, rounded down and kept on the bitmap, so a
    	// tap that ends past an edge takes the edge pixel. For example, 0.5 on an 800-wide bitmap
    	// gives x = 400, and 0.9999 gives 799.
    	return new Point (Math.min(Math.max((int)(bitmap.getWidth()*x), 0), bitmap.getWidth()-1),
    			Math.min(Math.max((int)(bitmap.getHeight()*y), 0), bitmap.getHeight()-1));
    }
    
    private void floodFillAbsolute (Point point) {
    	
	    int targetColor = bitmap.getPixel(point.x, point.y);
	    int replacementColor = paint.getColor();
	    // black outline pixels are never filled
	    if (targetColor > Color.BLACK) {
		    new FloodFill ().floodFill(bitmap, point, targetColor, replacementColor);
	    }    	
    	
    }
    
    public void setPaintColor (int newColor) {
    	int color = newColor;
    	// Exact black becomes Color.BLACK+1, an opaque near-black, because floodFillAbsolute skips
    	// targets equal to Color.BLACK; a region painted exact black could otherwise never be
    	// refilled or reverted.
    	if (newColor <= Color.BLACK) {
    		color = Color.BLACK+1;
    	}
        paint.setColor(color);
    }
    
    public int getPaintColor () {
        return paint.getColor();
    }
    
    public void floodFill (double x, double y) {
    	
    	Point point = getPointByRelativeXY (x, y);
    	
    	// Read before the fill so revert can restore it; a record is added even when the fill was
    	// skipped.
    	int oldColor = bitmap.getPixel(point.x, point.y);

    	floodFillAbsolute (point);
    	
    	history.add(new HistoryRecord(point, oldColor));
    	
    	
    }
    
    public int getPointColor (double x, double y) {
    	Point point = getPointByRelativeXY (x, y);
    	return bitmap.getPixel(point.x, point.y);
    	
    }
    
    public Bitmap getBitmap () {
    	return bitmap;
    }
    
    public void revert () {
    	if (!history.isEmpty()) {
	    	HistoryRecord record = history.get(history.size()-1);
	    	int oldColor = paint.getColor();
	    	// The paint is set directly, bypassing the setPaintColor clamp, and restored
	    	// afterwards so the chosen color survives the undo.
	    	paint.setColor(record.oldColor);
	    	floodFillAbsolute(record.point);
	    	paint.setColor(oldColor);
	    	history.remove(history.size()-1);
    	}
    }
    
}
