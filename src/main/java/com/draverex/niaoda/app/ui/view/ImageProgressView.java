/*
 * Draws a square circular progress indicator with a round-cropped image in its centre, in one of
 * three modes. The default mode shows a progress arc over expanding ripple rings, the sweep mode
 * shows a spinning arc of changing length, and the retry mode shows a static icon. The
 * constructors read colours, sizes and resources once; onMeasure then derives the square size,
 * ripple layout and arc bounds, and onDraw branches on the mode. Ripples are driven by a runnable
 * posted every 50 ms, while the sweep is clocked by an endlessly repeating one-second Animation.
 * Mode, ripple state and progress values survive recreation through SavedState.
 */
package com.draverex.niaoda.app.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.util.ImageUtil;

/**
 * 进度View，圆环中间放一个图片作为进度指示
 */
public class ImageProgressView extends View {

    /**
     * Stroke paint shared by the progress arc and the spinning arc; its colour and width come from
     * the attributes in init.
     */
    private Paint paint;

    private int currentProgress;
    private int maxProgress;
    private int color;
    private float margin; // 图片距离进度条的距离
    private float padding; // 进度条距离边框的距离
    private float strokeWidth;
    private int imageSize;
    /**
     * Top-left corner where the centre bitmap is drawn; computeRippleLayout resets it to the
     * border inset and centerImage shifts it after a load.
     */
    private Point bitmapOrigin;

    private int rippleCount;
    /**
     * Radius offset beyond centerRadius for each ring, oldest first, so index 0 is the outermost
     * ring.
     */
    private int[] rippleRadii;
    private int rippleSpacing; // 每个环之间的间距
    private RippleDot ripple;

    /**
     * Both resource ids are -1 when unset and are only used when greater than 0.
     */
    private int imageResId;
    private int iconResId;

    // 中央区域的半径
    private int centerRadius;

    /**
     * Lazily decoded round bitmap of the image or the icon, depending on mode; null means the next
     * draw loads it again.
     */
    private Bitmap bitmap;

    // 默认模式，显示波纹和进度
    private static final int MODE_DEFAULT = 0;

    // 旋转动画模式
    private static final int MODE_SWEEP = 1;

    // 显示图标模式
    private static final int MODE_RETRY = 2;

    /**
     * Holds one of the MODE_ constants; it selects the drawing path in onDraw and whether touches
     * are handled.
     */
    private int mode;

    /**
     * Checked by tickRunnable, so clearing it ends the chain of posted ripple ticks.
     */
    private boolean running;

    private int waveColor; // 波纹颜色

    /**
     * Passes a null attribute set, so only theme values or the defaults in readAttributes apply.
     */
    public ImageProgressView(Context context) {
        super(context);
        readAttributes(context, null, 0);
        this.init();
    }

    public ImageProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageProgressView(Context context, AttributeSet attrs, int defStyle) {
        // defStyle goes only to obtainStyledAttributes; the View superclass always gets 0.
        super(context, attrs, 0);
        readAttributes(context, attrs, defStyle);
        this.init();
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ImageProgressView, defStyle, 0);
        this.maxProgress = a.getInt(5, 100);
        this.color = a.getColor(0, context.getResources()
                .getColor(android.R.color.white));
        this.strokeWidth = a.getDimensionPixelSize(1, 10);
        this.imageResId = a.getResourceId(3, -1);
        this.margin = a.getDimensionPixelSize(2, 4);
        this.padding = a.getDimensionPixelSize(6, 30);
        this.waveColor = a.getColor(7, context.getResources()
                .getColor(R.color.audio_record_wave));
        this.iconResId = a.getResourceId(4, -1);

        loadImageSize(context);

        // The TypedArray must be recycled after the last read.
        a.recycle();

    }

    /**
     * Decodes only the image bounds, not its pixels, and keeps the shorter side; with no image
     * imageSize stays 0, which makes drawing skip the image and computeSize use the measure spec
     * alone.
     */
    private void loadImageSize(Context context) {
        if (this.imageResId > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), imageResId, options);
            imageSize = Math.min(options.outWidth, options.outHeight);
        }
    }

    // 初始化画笔
    private void init() {
        // Must run after readAttributes, because the paint takes its colour and stroke width from
        // the attributes.
        paint = new Paint();
        paint.setColor(this.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.strokeWidth);
        paint.setAntiAlias(true);
        currentProgress = 0;
        ripple = new RippleDot();
        bitmapOrigin = new Point();
        mode = MODE_DEFAULT;
    }

    // 显示图标， 停止所有动画
    public void release() {
        // Repeat calls are no-ops. Dropping the image bitmap lets drawIcon load the icon into the
        // same field on the next draw.
        if (mode == MODE_RETRY) {
            return;
        }

        stopAnimation();

        stopRipples();
        mode = MODE_RETRY;
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        this.invalidate();
    }

    // 显示旋转动画
    public void start() {
        if (mode == MODE_SWEEP) {
            return;
        }
        // The bitmap is dropped only when leaving retry mode; in the default mode it already holds
        // the image, which sweep mode also draws.
        if (mode == MODE_RETRY && bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        mode = MODE_SWEEP;
        stopRipples();
        startSweep();
    }

    private void stopAnimation() {
        // clearAnimation stops the sweep, and reset rebuilds the arc bounds from the current
        // measured size and restarts the length cycle.
        this.clearAnimation();
        arcDrawable.reset();
    }

    private void startSweep() {
        stopAnimation();
        // Each one-second repeat runs the interpolated time from 0 to 1, one full turn of the arc.
        sweepAnimation.setDuration(1000);
        sweepAnimation.setRepeatCount(Animation.INFINITE);
        this.startAnimation(sweepAnimation);
    }

    /**
     * 外圈旋转动画
     */
    private Animation sweepAnimation = new Animation() {

        // Nothing is applied to the Transformation; the animation only serves as a clock that
        // stores the fraction and requests a redraw.
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            arcDrawable.sweepFraction = interpolatedTime;
            invalidate();
        }

    };

    // 旋转的弧线
    private SpinnerArc arcDrawable = new SpinnerArc();

    /**
     * 最大进度显示
     * 
     * @param maxProgress 最大进度值
     */
    public void setMaxProgress(int maxProgress) {

        // A negative maximum is clamped to 0, which hides the progress arc; postInvalidate allows
        // calls from any thread.
        this.maxProgress = maxProgress;

        if (this.maxProgress < 0) {
            this.maxProgress = 0;
        }

        postInvalidate();
    }

    /**
     * 当前进度的显示
     * 
     * @param currentProgress 当前进度值
     */

    public void setCurrentProgress(int currentProgress) {

        // Negative values are clamped to 0; values above maxProgress are kept as given.
        this.currentProgress = currentProgress;

        if (this.currentProgress < 0) {
            this.currentProgress = 0;
        }

        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Despite their names, specSizeW and specSizeH hold the measure modes, not sizes.
        int specSizeW = MeasureSpec.getMode(widthMeasureSpec);
        int sizeW = MeasureSpec.getSize(widthMeasureSpec);
        int specSizeH = MeasureSpec.getMode(heightMeasureSpec);
        int sizeH = MeasureSpec.getSize(heightMeasureSpec);
        if (specSizeH != MeasureSpec.EXACTLY && specSizeW != MeasureSpec.EXACTLY) {
            // 没有设置大小，则使用默认大小
            sizeW = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            sizeH = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        }
        // computeSize calls setMeasuredDimension first, because the ripple layout and arc bounds
        // below read the measured height. The cached bitmap is dropped since imageSize and the
        // origin may change.
        computeSize(sizeW, sizeH);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        computeRippleLayout();
        arcDrawable.reset();
    }

    private void computeRippleLayout() {
        // Ripples move in a band from a third of the height out to half of it. Example: height 600
        // gives centerRadius 200, band 100 and spacing 16, so six rings are kept.
        centerRadius = getMeasuredHeight() / 3;
        rippleSpacing = ((getMeasuredHeight() >> 1) - centerRadius) / 6;
        rippleCount = 6;

        // Spacing under 10 px means fewer, wider rings. With spacing 8: count = 10 / 8 + 1 = 2,
        // rippleCount = 6 / 2 = 3, spacing = 50 / 3 = 16. A view too small for that keeps one ring.
        if (rippleSpacing < 10) {
            int count = 10 / Math.max(rippleSpacing, 1) + 1;
            rippleCount = Math.max(6 / count, 1);
            rippleSpacing = ((getMeasuredHeight() >> 1) - centerRadius) / rippleCount;
        }

        rippleRadii = new int[rippleCount];
        // With an image, computeSize made the view exactly imageSize plus twice this inset, so the
        // image starts at the inset on both axes.
        bitmapOrigin.x = (int) (margin + strokeWidth + padding);
        bitmapOrigin.y = (int) (margin + strokeWidth + padding);
    }

    /**
     * Example with margin 4, stroke 10 and padding 30 (inset 44) and imageSize 200: a 400 by 400
     * spec is large enough, so the size is 200 + 88 = 288. Without an image the view takes the
     * smaller of the two spec sizes.
     */
    private void computeSize(int sizeW, int sizeH) {
        int size;
        if (imageSize > 0) {
            if (sizeW < imageSize + margin + strokeWidth + padding
                    || sizeH < imageSize + margin + strokeWidth + padding) {
                // 如果预设的大小大于控件大小
                imageSize = (int) (Math.min(sizeW, sizeH) - margin - strokeWidth - padding);
            }
            size = imageSize + (int) ((margin + strokeWidth + padding) * 2);
        } else {
            size = Math.min(sizeW, sizeH);
        }
        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the default mode passes touches to the normal View handling; in the other modes the
        // event is reported unhandled.
        if (mode == MODE_RETRY || mode == MODE_SWEEP) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // In the default mode the ripples are drawn first so the image and progress arc sit on
        // top. The default branch repeats that path for any other mode value, such as one restored
        // from a parcel.
        switch (mode) {
            case MODE_DEFAULT:
                drawRipples(canvas);
                if (this.imageSize > 0) {
                    drawImage(canvas);
                }
                drawProgressArc(canvas);
                break;
            case MODE_SWEEP:
                if (this.imageSize > 0) {
                    drawImage(canvas);
                }
                arcDrawable.draw(canvas);
                break;
            case MODE_RETRY:
                drawIcon(canvas);
                break;
            default:
                drawRipples(canvas);
                if (this.imageSize > 0) {
                    drawImage(canvas);
                }
                drawProgressArc(canvas);
                break;
        }

    }

    private void drawIcon(Canvas canvas) {
        if (iconResId > 0) {
            if (bitmap == null) {
                loadBitmap(iconResId);
            }
            // The icon is drawn at the current origin without being centred again.
            canvas.drawBitmap(bitmap, bitmapOrigin.x, bitmapOrigin.y, null);
        }
    }

    private void drawProgressArc(Canvas canvas) {
        if (maxProgress > 0) {
            if (this.currentProgress < 0) {
                this.currentProgress = 0;
            }
            // The arc starts at the top (-90 degrees) and runs clockwise; for example, 25 of 100
            // gives a 90 degree sweep. Insetting the oval by half the stroke plus the padding
            // keeps the whole stroke inside the padding.
            int sweep = (int) (360 * ((float) this.currentProgress / maxProgress));
            RectF oval = new RectF(strokeWidth / 2 + padding, strokeWidth / 2 + padding,
                    getMeasuredWidth() - (strokeWidth / 2 + padding), getMeasuredHeight()
                            - (strokeWidth / 2 + padding));
            canvas.drawArc(oval, -90, sweep, false, paint);
        }
    }

    private void drawImage(Canvas canvas) {
        if (bitmap == null) {
            // centerImage runs only right after a load, because it moves the origin relative to
            // the size set while measuring.
            loadBitmap(this.imageResId);
            centerImage();
        }
        canvas.drawBitmap(bitmap, bitmapOrigin.x, bitmapOrigin.y, null);
    }

    private void centerImage() {
        // Example: a measured slot of 200 and a loaded bitmap whose shorter side is 180 give a
        // delta of 20, moving the origin 10 px right and down. imageSize then takes the real size.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int delta = imageSize - size;
        bitmapOrigin.x += delta >> 1;
        bitmapOrigin.y += delta >> 1;
        imageSize = size;
    }

    /**
     * Each draw grows every started ring by one pixel. When the oldest ring reaches the band edge,
     * the array shifts down and a new ring is appended at 0. The break makes each ring start only
     * after the one before it has passed rippleSpacing. While not running, nothing is drawn.
     */
    private void drawRipples(Canvas canvas) {
        if (this.running) {
            if (rippleRadii[0] >= (getMeasuredHeight() >> 1) - centerRadius) {
                System.arraycopy(rippleRadii, 1, rippleRadii, 0, rippleCount - 1);
                rippleRadii[rippleCount - 1] = 0;
            }

            for (int i = 0; i < rippleCount; i++) {
                rippleRadii[i]++;
                ripple.setRadius(rippleRadii[i]);
                ripple.draw(canvas);

                if (rippleRadii[i] < rippleSpacing) {
                    break;
                }
            }
        }
    }

    private void loadBitmap(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoded source is recycled right after conversion; only the round result is kept.
        Bitmap temp = BitmapFactory.decodeResource(getContext().getResources(), resId, options);
        bitmap = ImageUtil.toRoundBitmap(temp);
        temp.recycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping here removes the pending tick so it does not keep posting after the view leaves
        // the window.
        this.stopRipples();
    }

    /**
     * Start ripples
     */
    public void startRipples() {
        // Each call redraws and posts tickRunnable 50 ms later, which calls this method again
        // while running, giving about one ripple step every 50 ms.
        running = true;
        postInvalidate();
        postDelayed(tickRunnable, 50);
    }

    private Runnable tickRunnable = new Runnable() {

        @Override
        public void run() {
            if (running) {
                startRipples();
            }
        }

    };

    /**
     * Stop ripples
     */
    public void stopRipples() {
        running = false;
        // Zeroing the radii makes the next start begin from the centre. Before the first measure
        // rippleCount is 0, so the array is empty.
        rippleRadii = new int[rippleCount];
        removeCallbacks(tickRunnable);
    }

    /**
     * Draws a filled circle centred in the view with radius centerRadius plus the current offset;
     * setRadius packs an alpha computed from the offset into the top byte of waveColor's RGB.
     */
    private class RippleDot extends Drawable {
        private Paint paint;
        private float radiusOffset;
        private int alpha;

        public RippleDot() {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(1.0f);
            paint.setAntiAlias(true);
        }

        @Override
        public void draw(Canvas canvas) {
            // alpha holds the full ARGB colour built in setRadius, not just an alpha value.
            paint.setColor(alpha);
            canvas.drawCircle(getMeasuredWidth() >> 1, getMeasuredHeight() >> 1, centerRadius
                    + radiusOffset, paint);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSPARENT;
        }

        @Override
        public void setAlpha(int i) {
            // do nothing
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // do nothing
        }

        public void setRadius(float radius) {
            alpha = (int) (1 - radius / ((getMeasuredHeight() >> 1) - centerRadius) * 255) << 24;
            alpha = alpha | (waveColor & 0xffffff);
            radiusOffset = radius;
        }
    }

    private class SpinnerArc extends Drawable {

        /**
         * Arc length in degrees.
         */
        private int arcLength = 20;

        private float sweepFraction;

        private RectF arcBounds;

        private boolean reverse;

        public void reset() {
            // Must run after measuring, since the bounds come from the measured size; reverse true
            // makes the first turn grow.
            arcBounds = new RectF(strokeWidth / 2 + padding, strokeWidth / 2 + padding,
                    getMeasuredWidth() - (strokeWidth / 2 + padding), getMeasuredHeight()
                            - (strokeWidth / 2 + padding));
            arcLength = 20;
            sweepFraction = 0;
            reverse = true;
        }

        @Override
        public void draw(Canvas canvas) {
            updateArcLength();
            // The start angle turns with sweepFraction from the top; the length comes from
            // updateArcLength.
            canvas.drawArc(arcBounds, -90 + 360f * sweepFraction, arcLength, false, paint);
        }

        private void updateArcLength() {
            // Worked cycle: while growing, the length is 20 + 100 * fraction, reaching about 120
            // by the end of a turn. Early in the next turn (fraction below 0.1) a length above 90
            // flips to shrinking, 120 - 100 * fraction, down to about 20, and a length under 50
            // flips back. Each check uses the length from the previous frame.
            if (arcLength < 50 && sweepFraction < 0.1) {
                reverse = true;
            } else if (arcLength > 90 && sweepFraction < 0.1) {
                reverse = false;
            }
            int delta = (int) (100 * (reverse ? sweepFraction : -sweepFraction));
            arcLength = (reverse ? 20 : 120) + delta;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSPARENT;
        }

        @Override
        public void setAlpha(int i) {
            // do nothing
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // do nothing
        }

    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only mode, ripple flag and progress values are saved; sizes and layout are rebuilt from
        // the attributes and from measuring.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.mode = this.mode;
        ss.isRipplesStarted = this.running;
        ss.maxValue = this.maxProgress;
        ss.progress = this.currentProgress;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.currentProgress = ss.progress;
        this.maxProgress = ss.maxValue;
        this.mode = ss.mode;
        this.running = ss.isRipplesStarted;
        // Ripples and the sweep restart from their initial state rather than resuming where they
        // stopped.
        if (this.running) {
            startRipples();
        }
        if (this.mode == MODE_SWEEP) {
            startSweep();
        }
    }

    /**
     * writeToParcel and the parcel constructor must use the same order: maximum, progress, mode,
     * then the flag as an int.
     */
    public static class SavedState extends BaseSavedState {
        int mode;
        boolean isRipplesStarted;
        int maxValue;
        int progress;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.maxValue);
            out.writeInt(this.progress);
            out.writeInt(this.mode);
            out.writeInt(this.isRipplesStarted ? 1:0);
        }

        @Override
        public String toString() {
            String str = "ImageProgressView.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " maxValue=" + maxValue
                    + " progress=" + progress
                    + " mode=" + mode
                    + " isRipplesStarted=" + isRipplesStarted;
            return (str += "}");
        }

        /**
         * Parcelable requires this static CREATOR to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            this.maxValue = in.readInt();
            this.progress = in.readInt();
            this.mode = in.readInt();
            this.isRipplesStarted = in.readInt() != 0;
        }
    }
}
