/*
 * Outfit draft editor that keeps all article editing and replaces only the preview, which it opens
 * in WebViewActivity with the draft attached.
 */
package com.draverex.niaoda.app.ui.collocation;

import android.content.Intent;
import android.os.Parcelable;

import com.draverex.niaoda.app.ui.family.ArticleEditorActivity;
import com.draverex.niaoda.common.WebViewActivity;

/**
 * Editor of an outfit draft. It edits like an article, and its preview also shows the outfit's
 * markers and products.
 */
public class CollocationEditorActivity extends ArticleEditorActivity {

    @Override
    protected void openPreview() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("me.everlive.common.FRAGMENT", ArticlePreviewFragment.class.getName());
        // The draft is cast to Parcelable so it can be passed whole in the intent; a draft type
        // that is not Parcelable fails here with a ClassCastException.
        intent.putExtra("me.everlive.jiayu.ui.family.ARTICLE_INTENT_KEY", (Parcelable) article);
        intent.putExtra("me.everlive.common.TOOLBAR_OVERLAY", true);
        startActivity(intent);
    }
}
