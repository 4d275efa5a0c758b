/*
 * Live audio level display: a white midline plus columns of thin vertical lines, drawn by an inner
 * Drawable with one column per block of pushed samples. onMeasure works out how many columns fit
 * in half the width and resets the buffer. pushSamples turns each block of PCM samples into line
 * heights, appends a column, drops the oldest column when full and requests a redraw. addSamples
 * and draw share the heights buffer under the drawable's lock, so samples can be pushed from a
 * thread other than the UI thread.
 */
package com.draverex.niaoda.app.ui.view.audiorecord;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.draverex.niaoda.R;

public class WaveView extends View {
  private Paint linePaint;
  private Paint baselinePaint;

  private WaveDrawable drawable;
  private boolean waveEnabled = false;

  /**
   * Pixel gap between columns, pixel width of a column, and the starting column count that
   * onMeasure adjusts.
   */
  private int spacing = 2;
  private int sampleCount = 64;
  private int sampleWidth = 6;

  private int waveColor;

  public WaveView(Context context) {
    super(context);
    waveColor = context.getResources().getColor(android.R.color.white);
    init();
  }

  public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Attribute index 0 is the line colour, 1 the column width (default 6 px) and 2 the column
    // count (default 64).
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WaveView, defStyleAttr, 0);
    waveColor = ta.getColor(0, context.getResources().getColor(android.R.color.white));
    sampleWidth = ta.getDimensionPixelSize(1, 6);
    sampleCount = ta.getInt(2, 64);
    ta.recycle();
    init();
  }

  public WaveView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private class WaveDrawable extends Drawable {
    /**
     * heights holds one row of barCount heights per column; lines holds four floats (x0, y0, x1,
     * y1) per line for drawLines; count is the number of filled columns.
     */
    private float[] heights;
    private float[] lines;
    private int count;
    private int capacity;
    private int barCount = 12;

    /**
     * Resizing discards every stored column.
     */
    public synchronized void setCapacity(int capacity) {
      this.capacity = capacity;
      this.count = 0;
      this.heights = new float[this.capacity * barCount];
    }

    public synchronized void addSamples(short[] data, int len) {
      // Samples that arrive while draw is running wait for it to finish, as both hold the lock.
      if (len < barCount * 2) {
        // Blocks shorter than 24 samples are ignored, as each of the 12 bars needs at least two
        // samples.
        return;
      }

      dropOldest();
      // Start of the row for the new column, after dropOldest has made room.
      final int bias = count * barCount;
      // Samples per bar, rounded down to an even number: 1000 samples give 1000 / 12 = 83, then
      // 82, so bars read samples 0..983 and the rest are ignored.
      int step = (len / barCount) & (~0x01);
      int idx;
      for (int i = 0; i < barCount; i++) {
        long s = 0;

        int j = 0;
        for (; j < step; j++) {
          idx = i * step + j;
          float ele = (float) data[idx];
          s += ele * ele;
        }

        // RMS level in dB relative to full scale, shifted by 60 and clamped at zero. Below
        // 10 the bar is 5 px. Otherwise it is (db - 5) / 60 of the height: a -3 dB signal gives
        // 52/60 of the height.
        int db = (int) (Math.log10(Math.sqrt(s / j) / 32768) * 20);
        db += 60;
        db = Math.max(db, 0);
        int h = 0;
        if ((db / 10) == 0) {
          h = 5;
        } else {
          db -= 5;
          // Heights are in pixels of the measured height, so columns added before measuring come
          // out as 0.
          h = (db * getMeasuredHeight()) / 60;
        }

        heights[bias + i] = h;
      }

      count++;
    }

    /**
     * Shifts every row up one when count reaches capacity - 1, so at most capacity - 1 columns are
     * kept: with capacity 10, count 9 drops to 8 and the add brings it back to 9.
     */
    private void dropOldest() {
      if (count == capacity - 1) {
        System.arraycopy(heights, barCount, heights, 0, heights.length - barCount);
        count--;
      }
    }

    @Override
    public synchronized void draw(Canvas canvas) {
      // While filling, the line array is sized for the current columns and thrown away after
      // drawing; once full, one array for capacity columns is kept and reused.
      if (count < capacity - 1) {
        lines = new float[(count + 1) * barCount * 4];
      } else {
        if (lines == null) {
          lines = new float[capacity * barCount * 4];
        }
      }

      int offsetX;
      int idx;
      for (int i = 0; i < count; i++) {
        offsetX = i * (sampleWidth + spacing);
        int bias = i * barCount;
        for (int j = 0; j < barCount; j++) {
          idx = (bias + j) << 2;
          // Spreads the 12 lines evenly across the column: with width 6 the offsets run from 0 to
          // 5 in steps of 5/11.
          float staticOff = (float) j / (barCount - 1) * (sampleWidth - 1);
          lines[idx] = staticOff + offsetX;
          lines[idx + 2] = lines[idx];
          // Centres each line on the midline: height 200 and bar height 50 give y from 75 to 125.
          lines[idx + 1] = (getMeasuredHeight() - heights[bias + j]) / 2f;
          lines[idx + 3] = (getMeasuredHeight() + heights[bias + j]) / 2f;
        }
      }

      canvas.drawLines(lines, linePaint);
      if (count < capacity - 1) {
        lines = null;
      }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSPARENT;
    }
  }

  private void init() {
    drawable = new WaveDrawable();

    linePaint = new Paint();
    linePaint.setStrokeWidth(1);
    linePaint.setColor(waveColor);

    baselinePaint = new Paint();
    baselinePaint.setStrokeWidth(1);
    baselinePaint.setColor(getContext().getResources().getColor(android.R.color.white));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Columns may use only half of the measured width.
    computeSampleCount(getMeasuredWidth() >> 1);
    drawable.setCapacity(sampleCount);
  }

  /**
   * Throws if a single column does not fit. Otherwise, when the current columns plus gaps fit,
   * extra columns fill the rest: width 540, 64 columns of 6 and gap 2 use 384 + 126, leaving 30,
   * which adds 3 columns for 67.
   */
  private void computeSampleCount(int maxWidth) {
    if (sampleWidth > maxWidth) {
      throw new IllegalStateException("No enough space for drawing wave, the sample width is too large!");
    }

    int totalWidth = sampleCount * sampleWidth;
    if (totalWidth < maxWidth - (sampleCount - 1) * spacing) {
      maxWidth -= (sampleCount - 1) * spacing;
      maxWidth -= totalWidth;
      sampleCount += maxWidth / (sampleWidth + spacing);
    } else {
      sampleCount = maxWidth / (sampleWidth + spacing) + 1;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawBaseline(canvas);
    drawable.draw(canvas);
  }

  private void drawBaseline(Canvas canvas) {
    // Baseline across the full width at half the height.
    canvas.drawLine(0, getMeasuredHeight() >> 1, getMeasuredWidth(), getMeasuredHeight() >> 1, baselinePaint);
  }

  public void pushSamples(short[] data, int len) {
    drawable.addSamples(data, len);
    // postInvalidate lets this be called off the UI thread.
    postInvalidate();
  }
}
