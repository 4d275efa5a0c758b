/*
 * TextView that paints a ring-and-disc circle behind its text. It draws a stroke-colored circle at
 * full radius, then a solid circle inset by the stroke width, and finally the normal text on top.
 * Colors default to the red and white resources; each color setter accepts an int or a parsed
 * string and triggers a redraw.
 */
package com.draverex.niaoda.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.draverex.niaoda.R;

public class CircleTextView extends TextView{

	Paint solidPaint;
	Paint strokePaint;
	private float strokeWidth;
	int strokeColor ;
	int solidColor ;
	
	public CircleTextView(Context context) {
		this(context,null);
	}
	
	public CircleTextView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	
	public CircleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}
	
	private void initPaints() {
		solidColor = this.getContext().getResources().getColor(R.color.red);
		strokeColor = this.getContext().getResources().getColor(R.color.white);
		solidPaint = new Paint();
		solidPaint.setColor(solidColor);
		solidPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		strokePaint = new Paint();
		strokePaint.setColor(strokeColor);
		strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}
	
	@Override
	public void draw(Canvas canvas) {
		int h = this.getHeight();
		int w = this.getWidth();
		// The larger side becomes the diameter, and the view asks to be square at that size: a
		// 40×30 view gives diameter 40 and radius 20.
		int diameter = (h > w ? h : w);
		int radius = (diameter/2);
		setHeight(diameter);
		setWidth(diameter);
		canvas.drawCircle(diameter/2, diameter/2, radius, strokePaint);
		// strokeWidth starts at 0, so the solid circle fully covers the ring until setStrokeWidth
		// is called.
		canvas.drawCircle(diameter/2, diameter/2, radius - strokeWidth, solidPaint);
		super.draw(canvas);
	}

	/**
	 * Converts dp to pixels by screen density: 2 dp at density 3 gives 6 px. It does not
	 * invalidate, so the new width appears on the next draw.
	 */
	public void setStrokeWidth(int dp){
		this.strokeWidth = dp*getContext().getResources().getDisplayMetrics().density;
	}
	/**
	 * Color.parseColor throws IllegalArgumentException for a string it can't parse.
	 */
	public void setStrokeColor(String paramColor) {
		setStrokeColor(Color.parseColor(paramColor));
	}
	public void setSolidColor(String paramColor) {
		setSolidColor(Color.parseColor(paramColor));
	}
	
	public void setStrokeColor(int paramColor) {
		strokeColor = paramColor;
		strokePaint.setColor(strokeColor);
		invalidate();
	}
	
	public void setSolidColor(int paramColor) {
		solidColor = paramColor;
		solidPaint.setColor(solidColor);
		invalidate();
	}

}
