/*
 * Callback for a tap on a media thumbnail in the grid.
 */
package com.draverex.niaoda.common.widget.mediapicker.listener;

import android.view.View;

/**
 * media图片点击监听
 */
public interface MediaClickListener {
    public void onItemClick(View view, int position, boolean showCamera);
}
