/*
 * Draws its image through the image matrix. fit sets a centred, fit-to-view matrix and resets
 * scale to 1, pinches multiply that matrix within 1x to 4x, and drags translate it while zoomed.
 * fit runs again whenever the drawable or the view size changes, so a new image or a resize always
 * drops the zoom.
 */
package com.calrolia.meet.selfview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view, zooms it by pinching (1x to 4x) and pans it while
 * zoomed. A single tap and a double tap go to their listeners.
 */
@SuppressLint("AppCompatCustomView")
public class ZoomImageView extends ImageView {
    public interface OnSingleClickListener {
        void onSingleClick();
    }

    public interface OnDoubleClickListener {
        void onDoubleClick(View v);
    }

    private OnSingleClickListener singleClickListener;
    private OnDoubleClickListener doubleClickListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /** Zoom relative to the fitted image. */
    private float scale;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom is clamped to 1 to 4. At 2x with a pinch factor of 3, the product 6 is
                // cut to 4, so the matrix is scaled by 4/2 = 2 around the pinch centre.
                float next = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 4f));
                // Reaching 1x refits instead of scaling, which also removes any pan, so the image
                // lands centred again.
                if (next == 1f) {
                    fit();
                } else {
                    Matrix matrix = new Matrix(getImageMatrix());
                    matrix.postScale(next / scale, next / scale, detector.getFocusX(), detector.getFocusY());
                    setImageMatrix(matrix);
                    scale = next;
                }
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            // Fires only after the double-tap timeout passes, so a double tap never also reports a
            // single click.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleClickListener != null) {
                    singleClickListener.onSingleClick();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickListener != null) {
                    doubleClickListener.onDoubleClick(ZoomImageView.this);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale > 1f) {
                    Matrix matrix = new Matrix(getImageMatrix());
                    // The distances are the previous position minus the new one, hence the
                    // negation that moves the image with the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    public void setOnSingleClickListener(OnSingleClickListener listener) {
        singleClickListener = listener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        doubleClickListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /** Shows the whole image centred in the view, unzoomed. */
    private void fit() {
        Drawable drawable = getDrawable();
        // With no drawable, or before layout, there is nothing to fit yet; onSizeChanged calls
        // this again once the view has a size.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        // CENTER scales uniformly so the whole image fits, then centres it: a 1000x500 image in a
        // 500x500 view is halved to 500x250 and placed 125 px down.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
        scale = 1f;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The scale detector sees every event. Taps and drags are skipped during a pinch, so a
        // two-finger gesture doesn't also pan or click.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Always true, so the view keeps receiving the rest of each gesture.
        return true;
    }
}
