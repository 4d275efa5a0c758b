/*
 * A pull-to-refresh header or footer that shows an arrow, a progress bar and a status text, driven
 * by the RefreshHeader callbacks. onPull switches between the pull and release texts at a
 * percentage of 1.0 and rotates the arrow on each crossing, while onRefreshing, onComplete and
 * reset hide the arrow and clear its animation. The three texts come from the view's styled
 * attributes, with string resources used when an attribute is absent.
 */
package com.draverex.niaoda.app.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.draverex.niaoda.R;
import com.draverex.niaoda.common.widget.pullrefreshlayout.RefreshHeader;

public class ClassicRefreshView extends RelativeLayout implements RefreshHeader {
    private TextView titleView;
    private ImageView arrowView;
    private ProgressBar progressBar;
    /**
     * Records whether the up-rotation has been played, so onPull starts an animation only when the
     * threshold is crossed and not on every pull event.
     */
    private boolean arrowFlipped = false;

    private String pullText;
    private String releaseText;
    private String loadingText;
    private Animation rotateUpAnim;
    private Animation rotateDownAnim;

    public ClassicRefreshView(Context context) {
        this(context,null);
    }

    public ClassicRefreshView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ClassicRefreshView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rotateUpAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_up);
        rotateDownAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_down);
        // The child views are looked up here, right after inflating the layout, so a header built
        // in code has them too. onFinishInflate repeats the lookup when inflated from XML.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_classic_refresh, this);
        titleView = (TextView) findViewById(R.id.tvRefresh);
        arrowView = (ImageView) findViewById(R.id.ivArrow);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        readAttributes(context,attrs,defStyle);
    }

    /**
     * read the custom attributes from xml
     */
    private void readAttributes(Context context,AttributeSet attrs,int defStyle) {
        // Indexes 0, 1 and 2 are read as the pull, release and loading texts, in the order of the
        // ClassicRefreshView styleable.
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ClassicRefreshView, defStyle, 0);
        pullText =  attrArray.getString(0);
        if (pullText==null) {
            pullText = context.getString(R.string.pull_refresh_pull_to_refresh);
        }

        releaseText = attrArray.getString(1);
        if (releaseText==null) {
            releaseText = context.getString(R.string.pull_refresh_release_to_refresh);
        }

        loadingText = attrArray.getString(2);
        if (loadingText==null) {
            loadingText = context.getString(R.string.pull_refresh_loading);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.tvRefresh);
        arrowView = (ImageView) findViewById(R.id.ivArrow);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
    }


    @Override
    public void onStart() {

    }

    @Override
    public void onComplete() {
        // Unlike reset, this also sets a final text, and the progress bar is hidden along with the
        // arrow.
        arrowFlipped = false;
        arrowView.clearAnimation();
        arrowView.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        titleView.setText(R.string.btn_cancel_text);
    }

    @Override
    public void onRefreshing() {
        arrowFlipped = false;
        arrowView.clearAnimation();
        arrowView.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        titleView.setText(loadingText);
    }

    @Override
    public void onPull(float percentage) {
        arrowView.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        if (percentage<1.0F) {
            if (arrowFlipped) {
                arrowView.clearAnimation();
                arrowView.startAnimation(rotateDownAnim);
                arrowFlipped = false;
            }
            titleView.setText(pullText);
        }else {
            titleView.setText(releaseText);
            if (!arrowFlipped) {
                arrowView.clearAnimation();
                arrowView.startAnimation(rotateUpAnim);
                arrowFlipped = true;
            }
        }
    }

    @Override
    public void reset() {
        // The title text is left as it is; only the arrow state, its animation and both icons are
        // cleared.
        arrowFlipped = false;
        arrowView.clearAnimation();
        arrowView.setVisibility(GONE);
        progressBar.setVisibility(GONE);
    }

    @Override
    public void setIsHeaderOrFooter(boolean isHeader) {
        // Only a footer passes its arrow through ViewHelper.setRotation. A header keeps the arrow as inflated.
        if (!isHeader) {
            ViewHelper.setRotation(arrowView, 180.0F);
        }
    }


}
