/*
 * FrameLayout that asks for window insets to be dispatched again whenever a child is added, so
 * views added later are laid out with the current insets. Below API 20 no listener is installed
 * and the layout acts as a plain FrameLayout.
 */
package com.draverex.niaoda.app.ui.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class WindowInsetsFrameLayout extends FrameLayout {

  public WindowInsetsFrameLayout(Context context) {
    this(context, null);
  }

  public WindowInsetsFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public WindowInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // requestApplyInsets exists only from API 20, so the listener is installed only from that
    // level; a later setOnHierarchyChangeListener call would replace it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
      setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
        @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
        @Override
        public void onChildViewAdded(View parent, View child) {
          requestApplyInsets();
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {

        }
      });
    }
  }
}
