/*
 * Compound view that inflates a progress bar and a text label into itself, mirrors its own
 * visibility onto the bar, and lets callers set the label text.
 */
package com.draverex.niaoda.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draverex.niaoda.R;

public class ScreenProgressView extends RelativeLayout {
  private ProgressBar progressBar;
  private TextView indicatorText;

  public ScreenProgressView(Context context) {
    this(context, null);
  }

  public ScreenProgressView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScreenProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    // attachToRoot is true, so the layout's views become children of this RelativeLayout and
    // findViewById below can reach them.
    LayoutInflater.from(getContext()).inflate(R.layout.layout_screen_progress, this, true);
    progressBar = (ProgressBar) findViewById(R.id.screen_progressbar_view);
    indicatorText = (TextView) findViewById(R.id.screen_progressbar_indicator);
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    // Keeps the inner bar's visibility matching the container's on every change.
    progressBar.setVisibility(visibility);
  }

  public void setIndicator(String text) {
    indicatorText.setText(text);
  }
}
