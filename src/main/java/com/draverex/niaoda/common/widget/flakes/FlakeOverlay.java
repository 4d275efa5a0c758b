/*
 * Sets up, for an activity, a full-screen FlakeView and a centered TextView label in the golden
 * color at 15pt, both with FrameLayout match-parent parameters, plus an empty id list. The
 * constructor builds all of them and does nothing else.
 */
package com.draverex.niaoda.common.widget.flakes;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.draverex.niaoda.R;

import java.util.ArrayList;

public class FlakeOverlay {
    private TextView label;
    private FlakeView flakeView;

    private ArrayList<Integer> ids;
    private Activity activity;

    public FlakeOverlay(Activity activity) {
        this.activity = activity;
        flakeView = new FlakeView(activity);
        flakeView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        label = createLabel(activity);
        ids = new ArrayList<Integer>();
    }

    private TextView createLabel(Context context) {
        TextView label = new TextView(context);
        label.setTextColor(context.getResources().getColor(R.color.golden_color));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PT, 15f);
        label.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        label.setGravity(Gravity.CENTER);
        return label;
    }
}
