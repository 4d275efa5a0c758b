/*
 * Abstract tag adapter for a tag flow layout that renders each tag as a rounded TextView;
 * subclasses supply only the text, through getItemText.
 */
package com.draverex.niaoda.app.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.view.RoundCornerTextView;
import com.draverex.niaoda.common.widget.tagflowlayout.adapter.TagAdapterBase;

public abstract class TextTagAdapter extends TagAdapterBase {

    private Context context;

    public TextTagAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView textView;
        // Styling is applied only when a new view is built; a view passed in is reused as a
        // TextView and just gets new text.
        if (view == null) {
            textView = new RoundCornerTextView(context);
            view = textView;
            textView.setBackgroundColor(context.getResources().getColor(R.color.second_level_divider_color));
            // Padding is in raw pixels, not density-scaled.
            textView.setPadding(32, 16, 32, 16);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(context.getResources().getColor(R.color.content_text_color));
            // PX is the unit because getDimensionPixelSize has already converted the dimension to
            // pixels.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.content_size));
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            textView = (TextView) view;
        }
        textView.setText(getItemText(i));
        return view;
    }

    public abstract String getItemText(int position);
}
