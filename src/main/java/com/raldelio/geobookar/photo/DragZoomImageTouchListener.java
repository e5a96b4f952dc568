/*
 * Keeps two matrices: savedMatrix holds the image matrix at the start of a drag or pinch, and each
 * move rebuilds matrix from it plus the total offset or scale since then, so the steps do not
 * compound. A first finger starts a drag, and a second finger more than 10 pixels away switches to
 * zoom. Any finger lifting ends both until the next first finger goes down.
 */
package com.raldelio.geobookar.photo;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/** Drag and pinch-zoom of an ImageView's image matrix: one finger moves, two fingers zoom around their middle. */
public class DragZoomImageTouchListener implements View.OnTouchListener {

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private int mode = NONE;
    private final Matrix matrix = new Matrix();
    private final Matrix savedMatrix = new Matrix();
    private final PointF start = new PointF();
    private final PointF mid = new PointF();
    private float startDistance = 1f;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView imageView = (ImageView) v;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Goes on from wherever the image is now drawn (read before the scale type changes)
                matrix.set(imageView.getImageMatrix());
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(event);
                // Pinches with the fingers closer than 10 pixels are ignored, which keeps the
                // later division by startDistance away from tiny values.
                if (startDistance > 10f) {
                    savedMatrix.set(matrix);
                    mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM) {
                    // Fingers 100 px apart at the start and 150 px apart now give a scale of 1.5
                    // around the saved midpoint.
                    float scale = distance(event) / startDistance;
                    matrix.set(savedMatrix);
                    matrix.postScale(scale, scale, mid.x, mid.y);
                }
                imageView.setImageMatrix(matrix);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // With one finger left after a pinch nothing moves, since only ACTION_DOWN starts
                // a drag.
                mode = NONE;
                break;
        }
        // Returning true keeps the move and up events of the gesture coming to this listener.
        return true;
    }

    private static float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
