/*
 * Two linked instances form a color picker. The main view sets hue and saturation, and the
 * brightness view sets value. setBrightnessGradientView makes both views write one shared hsv
 * array. Each touch clamps its position to 0..1, updates hsv, and calls colorChanged, which
 * redraws both views and notifies the listener held by the brightness view. onSizeChanged must run
 * before onDraw so that the hue and overlay shaders exist. onDraw rebuilds the brightness gradient
 * on every draw.
 */
package com.braveren.coloringlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * One part of the color picker. The view that is given a brightness view picks hue (left to right)
 * and saturation (top to bottom); the brightness view picks the brightness (black on the left).
 * Both share one HSV color, and every change is reported to the brightness view's listener.
 */
public class GradientView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(GradientView view, int color);
    }

    /**
     * Starts as white: hue 0, saturation 0, value 1. In the brightness view this array is replaced
     * by the linked view's array.
     */
    private float[] hsv = {0, 0, 1};
    private boolean brightness;
    private GradientView brightnessView;
    private OnColorChangedListener listener;

    private Shader hueShader;
    private final Paint gradientPaint = new Paint();
    private final Paint overlayPaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3);
    }

    public void setBrightnessGradientView(GradientView brightnessView) {
        this.brightnessView = brightnessView;
        brightnessView.brightness = true;
        // The array reference is shared, not its contents, so colorToHSV in setColor and the touch
        // writes in either view reach both views.
        brightnessView.hsv = hsv;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        // colorToHSV drops alpha, so the reported color is made opaque. For example, 0x00FF0000 is
        // reported as 0xFFFF0000.
        colorChanged(color | 0xFF000000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // A drag past an edge stays at that edge. For example, x = -20 gives 0, which is hue 0
            // in the main view and value 0 in the brightness view.
            float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
            float y = Math.max(0, Math.min(1, event.getY() / getHeight()));
            if (brightness) {
                hsv[2] = x;
            } else {
                hsv[0] = x * 360;
                // The top row is full saturation: y 0 gives 1, and the bottom gives 0.
                hsv[1] = 1 - y;
            }
            colorChanged(Color.HSVToColor(hsv));
        }
        return true;
    }

    private void colorChanged(int color) {
        // A linked main view reports through its brightness view. A view with no link, the
        // brightness view included, reports as itself, so the pair always notifies the same
        // listener.
        GradientView reporter = brightnessView != null ? brightnessView : this;
        invalidate();
        reporter.invalidate();
        if (reporter.listener != null) {
            reporter.listener.onColorChanged(reporter, color);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            // Seven stops at 0, 60 … 360 degrees. The last one repeats red, so the strip runs from
            // red back to red across the width.
            hues[i] = Color.HSVToColor(new float[]{i * 60, 1, 1});
        }
        hueShader = new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP);
        // Runs from transparent at the top to white at the bottom, fading saturation downward in
        // the same way as hsv[1] = 1 - y.
        overlayPaint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.WHITE, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (brightness) {
            // the brightness gradient follows the picked hue and saturation, so it is made anew
            gradientPaint.setShader(new LinearGradient(0, 0, w, 0, Color.BLACK, Color.HSVToColor(new float[]{hsv[0], hsv[1], 1}), Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, gradientPaint);
            drawMarker(canvas, hsv[2] * w, h / 2f);
        } else {
            gradientPaint.setShader(hueShader);
            canvas.drawRect(0, 0, w, h, gradientPaint);
            canvas.drawRect(0, 0, w, h, overlayPaint);
            // The inverse of the touch mapping. Hue 180 and saturation 1 put the marker at half
            // width on the top edge.
            drawMarker(canvas, hsv[0] / 360 * w, (1 - hsv[1]) * h);
        }
    }

    private void drawMarker(Canvas canvas, float x, float y) {
        // The marker is black on colors brighter than half value and white on darker ones, so it
        // stays visible.
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, 8, markerPaint);
    }
}
