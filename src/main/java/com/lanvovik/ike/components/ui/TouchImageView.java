package com.lanvovik.ike.components.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView that the user zooms with two fingers, up to four times the fitted size, and pans with
 * one finger while zoomed in. The image starts fitted and centred; a tap that neither moves nor
 * zooms is still a click.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;

    /** Zoom relative to the fitted image, 1 when fitted. */
    private float zoom = 1f;
    private float downX, downY, lastX, lastY;
    private boolean dragged;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Kept between the fitted size and MAX_ZOOM times it
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyZoomMatrix();
                dragged = true;
                return true;
            }
        });
    }

    /**
     * Shows the whole image again, fitted and centred in the view.
     */
    public void resetZoom() {
        zoom = 1f;
        zoomMatrix.reset();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            zoomMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(zoomMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The first touch takes over the fitted image as the starting matrix
                if (getScaleType() != ScaleType.MATRIX) {
                    resetZoom();
                }
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                        dragged = true;
                    }
                    if (dragged && zoom > 1f) {
                        zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        applyZoomMatrix();
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Panning goes on from the finger that stays down
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    performClick();
                }
                break;
        }
        return true;
    }

    /**
     * Keeps the image over the whole view along each side where it is larger than the view, and
     * centred where it is smaller, then shows it.
     */
    private void applyZoomMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            zoomMatrix.mapRect(bounds);
            zoomMatrix.postTranslate(shiftInside(bounds.left, bounds.right, getWidth()),
                    shiftInside(bounds.top, bounds.bottom, getHeight()));
        }
        setImageMatrix(zoomMatrix);
    }

    private static float shiftInside(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }
}
