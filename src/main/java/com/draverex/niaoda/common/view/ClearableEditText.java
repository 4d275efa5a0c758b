/*
 * EditText that shows a clear icon as its right compound drawable while it holds text, and empties
 * the field when that icon is tapped. It registers itself as its own touch and focus listener and
 * routes listeners set from outside through those, so callers still receive events. Icon
 * visibility is updated on focus changes and, through an EditTextWatcher, on each text change. An
 * optional OnClearListener is told after a clear.
 */
package com.draverex.niaoda.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.draverex.niaoda.R;

public class ClearableEditText extends EditText
        implements
        View.OnFocusChangeListener,
        View.OnTouchListener,
        EditTextWatcher.TextChangeCallback {

    public interface OnClearListener {
        void onClear();
    }

    private Drawable clearIcon;
    private View.OnFocusChangeListener userFocusListener;
    private View.OnTouchListener userTouchListener;
    private OnClearListener clearListener;


    public void setListener(OnClearListener listener) {
        this.clearListener = listener;
    }

    public ClearableEditText(Context context) {
        super(context);
        initClearIcon();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClearIcon();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClearIcon();
    }

    /**
     * Stores the listener instead of replacing the internal one; onTouch forwards to it for
     * touches outside the clear region.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        userTouchListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        userFocusListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Visibility is read from the current right drawable, so touches count as clearing only
        // while the icon is shown.
        boolean clearIconVisible = getCompoundDrawables()[2] != null;
        // The clear region starts at the width minus the right padding minus the icon width. For
        // example, width 300, padding 10 and icon 24 give x > 266.
        boolean isOnClearRegion = event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth();
        if(clearIconVisible &&  isOnClearRegion){
            if(event.getAction() == MotionEvent.ACTION_UP){
                setText("");
                if(clearListener != null){
                    clearListener.onClear();
                }
            }
            // Every event in the region is consumed so it doesn't reach the text field; the text
            // is cleared only on ACTION_UP.
            return true;
        }else{
            return userTouchListener != null && userTouchListener.onTouch(v, event);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        setClearIconVisible(hasText(getText()));
        if(userFocusListener != null){
            userFocusListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void onEditTextChanged(EditText editText, String content) {
        setClearIconVisible(hasText(content));
    }

    private void initClearIcon(){
        // A right drawable from XML becomes the icon; otherwise the default resource is used.
        // Bounds are set because setCompoundDrawables uses the drawable's existing bounds.
        clearIcon = getCompoundDrawables()[2];
        if(clearIcon == null){
            clearIcon = getResources().getDrawable(R.mipmap.ic_delete);
        }
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        // super is called directly because the overrides above would only store this object as an
        // outside listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(new EditTextWatcher(this, this));
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable[] compoundDrawables = getCompoundDrawables();
        Drawable right = visible ? clearIcon : null;
        // Left, top and bottom drawables are kept; only the right slot toggles.
        setCompoundDrawables(compoundDrawables[0],
                compoundDrawables[1],
                right,
                compoundDrawables[3]);
    }

    private boolean hasText(CharSequence s){
        return !isEmpty(s);
    }

    private boolean isEmpty(CharSequence s){
        return s == null || s.length() == 0;
    }
}
