/*
 * Opens one timeline post's social page, built from the post's token, in the article detail view.
 */
package com.draverex.niaoda.app.ui.family;

import android.os.Bundle;

import com.draverex.niaoda.app.data.model.BaseTimeLine;
import com.draverex.niaoda.common.http.HostConfig;

/**
 * Shows one timeline post, passed as POST, in its social page.
 */
public class FamilyPostFragment extends ArticleDetailFragment {

    /**
     * The page of the post is opened by its social token; without a post the URL already set
     * stays.
     */
    @Override
    protected String updateShareMenu() {
        Bundle arguments = getArguments();
        // Missing arguments and a missing POST both fall through to the parent's URL.
        BaseTimeLine post = arguments == null ? null : (BaseTimeLine) arguments.getParcelable("me.everlive.jiayu.ui.family.POST");
        if (post == null) {
            return super.updateShareMenu();
        }
        // Parameters are given as name/value pairs: k is the post's social token and na is set to
        // 1.
        return HostConfig.buildApiUrl("post-social.php", new String[]{"k", post.getSocialToken(), "na", "1"});
    }
}
