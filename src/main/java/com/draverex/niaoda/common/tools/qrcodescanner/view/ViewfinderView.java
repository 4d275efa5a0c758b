/*
 * The overlay draws itself from the camera manager's framing rectangle on every draw: it shades
 * the four strips around the rectangle, then either stretches the result bitmap into it or draws
 * corner marks and a moving scan line. The line is animated by onDraw re-posting an invalidate of
 * the frame every 20 ms. That stops while a result is shown and restarts when drawViewfinder
 * clears it. Touches go to a gesture detector that passes double taps to the listener.
 */
package com.draverex.niaoda.common.tools.qrcodescanner.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.draverex.thridparty.scanner.camera.CameraManager;

/**
 * Laid over the camera preview: darkens the screen outside the framing rectangle, marks its
 * corners and runs a scan line through it. After a scan it shows the decoded image in the frame
 * until {@link #drawViewfinder()}. A double tap is reported to the listener.
 */
public final class ViewfinderView extends View {
    private static final long ANIMATION_DELAY_MS = 20L;
    private static final int MASK_COLOR = 0x60000000;
    private static final int RESULT_COLOR = 0xb0000000;
    private static final int CORNER_COLOR = Color.WHITE;
    private static final int LASER_COLOR = 0xff00c853;

    /**
     * Shared paint; onDraw sets a colour before each use, which also wipes the alpha set for the
     * result bitmap.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final float density;
    private CameraManager cameraManager;
    private Bitmap resultBitmap;
    /**
     * Distance of the scan line below the frame top, in pixels, kept across draws.
     */
    private int laserOffset;
    private DoubleClickListener doubleClickListener;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickListener != null) {
                    doubleClickListener.onDoubleClick(ViewfinderView.this);
                }
                return true;
            }
        });
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        invalidate();
    }

    public void setOnDoubleClickListener(DoubleClickListener listener) {
        this.doubleClickListener = listener;
    }

    /**
     * Drops the decoded image and shows the running scan line again.
     */
    public void drawViewfinder() {
        resultBitmap = null;
        invalidate();
    }

    /**
     * Shows the decoded image in the frame.
     */
    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setCameraManager supplies a frame; that setter invalidates, so
        // the first draw follows.
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        int width = getWidth();
        int height = getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(resultBitmap != null ? RESULT_COLOR : MASK_COLOR);
        // The top and bottom strips span the full width, while the side strips cover only the
        // frame's height, so no area is shaded twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        if (resultBitmap != null) {
            // Set after setColor, since setColor would overwrite the alpha. Returning here skips
            // the re-post, which halts the animation.
            paint.setAlpha(0xa0);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
            return;
        }

        // Sizes scale with density: at 2.0 each corner is two bars of 40 by 8 pixels, one
        // horizontal and one vertical, meeting at the frame corner.
        int cornerLength = (int) (20 * density);
        int cornerWidth = (int) (4 * density);
        paint.setColor(CORNER_COLOR);
        canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + cornerWidth, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + cornerWidth, frame.top + cornerLength, paint);
        canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + cornerWidth, paint);
        canvas.drawRect(frame.right - cornerWidth, frame.top, frame.right, frame.top + cornerLength, paint);
        canvas.drawRect(frame.left, frame.bottom - cornerWidth, frame.left + cornerLength, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + cornerWidth, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerLength, frame.bottom - cornerWidth, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerWidth, frame.bottom - cornerLength, frame.right, frame.bottom, paint);

        // The scan line moves down the frame and starts over at the top.
        laserOffset += (int) Math.max(1, 3 * density);
        // At density 2 the line moves 6 pixels a draw; in a 500-pixel frame with 8-pixel corners
        // it returns to the top once the offset reaches 492.
        if (laserOffset >= frame.height() - cornerWidth) {
            laserOffset = 0;
        }
        int laserTop = frame.top + laserOffset;
        paint.setColor(LASER_COLOR);
        // Inset by the corner width on both sides, and at least 2 pixels thick (4 at density 2).
        canvas.drawRect(frame.left + cornerWidth, laserTop, frame.right - cornerWidth, laserTop + Math.max(2, cornerWidth / 2), paint);

        // Only the frame area is marked dirty, so the redraw is clipped to it.
        postInvalidateDelayed(ANIMATION_DELAY_MS, frame.left, frame.top, frame.right, frame.bottom);
    }

    public interface DoubleClickListener {
        void onDoubleClick(ViewfinderView v);
    }
}
