/*
 * Callback asked before a check toggle changes the selection; returning false blocks the change.
 */
package com.draverex.niaoda.common.widget.mediapicker.listener;

import com.draverex.niaoda.common.widget.mediapicker.entity.BaseMedia;

/**
 * media选择框点击监听
 */
public interface MediaCheckListener {
    public boolean onItemCheck(int position, BaseMedia media, boolean isCheck,int selectedItemCount);
}
