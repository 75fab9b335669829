package com.braveren.coloringlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a picture that fills the view at zoom 1. Two fingers pinch-zoom it up to the max zoom and
 * one finger drags it while zoomed; the picture never leaves the view. A listener given to
 * setOnTouchListener gets every touch event as well.
 */
public class TouchImageView extends ImageView {

    private float maxZoom = 1;
    private float zoom = 1;
    // left and top edge of the visible part, as fractions of the picture
    private float left;
    private float top;

    private float lastX;
    private float lastY;
    private float lastSpan;

    private OnTouchListener touchListener;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    /**
     * The visible part of the picture, as fractions 0..1 of its width and height.
     */
    public RectF getZoomedRect() {
        return new RectF(left, top, left + 1 / zoom, top + 1 / zoom);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        updateMatrix();
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpan = getSpan(event);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // the finger that stays goes on dragging from where it is
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float span = getSpan(event);
                    if (lastSpan > 0) {
                        zoomAround(zoom * span / lastSpan, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    }
                    lastSpan = span;
                } else {
                    moveBy(lastX - event.getX(), lastY - event.getY());
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
        }
        if (touchListener != null) {
            touchListener.onTouch(this, event);
        }
        return true;
    }

    private static float getSpan(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /**
     * Keeps the picture point under (x, y) in place while the zoom changes.
     */
    private void zoomAround(float newZoom, float x, float y) {
        newZoom = Math.max(1, Math.min(maxZoom, newZoom));
        float pointX = left + x / (getWidth() * zoom);
        float pointY = top + y / (getHeight() * zoom);
        zoom = newZoom;
        left = pointX - x / (getWidth() * zoom);
        top = pointY - y / (getHeight() * zoom);
        moveBy(0, 0);
    }

    private void moveBy(float dx, float dy) {
        if (getWidth() > 0 && getHeight() > 0) {
            left = Math.max(0, Math.min(1 - 1 / zoom, left + dx / (getWidth() * zoom)));
            top = Math.max(0, Math.min(1 - 1 / zoom, top + dy / (getHeight() * zoom)));
        }
        updateMatrix();
    }

    private void updateMatrix() {
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0 || getDrawable().getIntrinsicHeight() <= 0) {
            return;
        }
        float scaleX = zoom * getWidth() / getDrawable().getIntrinsicWidth();
        float scaleY = zoom * getHeight() / getDrawable().getIntrinsicHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(-left * getWidth() * zoom, -top * getHeight() * zoom);
        setImageMatrix(matrix);
    }
}
