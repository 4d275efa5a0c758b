/*
 * Shows one image in a zoomable PhotoView and lays a progress layout over it, hiding that layout
 * when Glide finishes loading or fails. Both constructors run initView, which adds the two
 * full-size children and sets a default placeholder. setImageRes reads the placeholder when it
 * builds the request, so setPlaceHolder must be called first for it to take effect. Photo models
 * are loaded with no disk caching, while any other model caches the transformed result.
 */
package com.draverex.niaoda.common.widget.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.draverex.niaoda.R;
import com.draverex.niaoda.common.widget.mediapicker.entity.Photo;

/**
 * RelativeLayout holding a PhotoView with a progress view laid over it.
 */
public class PhotoViewWrapper extends RelativeLayout {
    protected PhotoView photoView;
    protected View progressView;
    protected Context context;
    /**
     * Drawable resource used both while loading and on error.
     */
    protected int placeHolder;
    public PhotoViewWrapper(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public PhotoViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public void setPlaceHolder(int resId) {
        this.placeHolder = resId;
    }

    public PhotoView getImageView(){
        return photoView;
    }

    protected void initView() {
        photoView = new PhotoView(context);
        photoView.enable();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        photoView.setLayoutParams(lp);
        addView(photoView);
        // Inflated with a null root, so the layout's own root parameters are not applied; the
        // match-parent params are set explicitly on the next line.
        progressView = LayoutInflater.from(context).inflate(R.layout.photo_view_zoom_progress, null);
        progressView.setLayoutParams(lp);
        // Added after the PhotoView, so it is drawn on top until it is hidden.
        addView(progressView);
        // Runs during construction, so any setPlaceHolder call must come after the wrapper is
        // built.
        placeHolder = R.drawable.default_avatar;
    }

    /**
     * Using Glide to load this image.
     *
     * @param img The image source; a {@link Photo} is loaded without disk caching
     */
    public void setImageRes(Object img) {
        // Each call starts a new request into photoView, which Glide uses in place of any earlier
        // request on the same view.
        Glide.with(context).load(img)
                .placeholder(placeHolder)
                .error(placeHolder)
                .diskCacheStrategy(img instanceof Photo ? DiskCacheStrategy.NONE : DiskCacheStrategy.RESULT)
                .listener(new RequestListener() {
                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, boolean isFirstResource, boolean isFromMemoryCache) {
                        // The cast assumes the loaded resource is a GlideDrawable, which Glide
                        // produces when load is used without asBitmap.
                        return onResourceReadyInternal((GlideDrawable)resource, model, target, isFirstResource, isFromMemoryCache);
                    }

                    @Override
                    public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                        progressView.setVisibility(GONE);
                        // Returning false lets Glide still apply the error placeholder to
                        // photoView.
                        return false;
                    }

                    public boolean onResourceReadyInternal(
                            GlideDrawable validOne,
                            Object model,
                            Target<GlideDrawable> target,
                            boolean isFirstResource,
                            boolean isFromMemoryCache){
                        progressView.setVisibility(GONE);
                        // Returning false lets Glide set the loaded drawable on photoView itself.
                        return false;
                    }
                })
                .fitCenter().into(photoView);
    }
}
