/*
 * Glide module that keeps the base module's registrations and adds model loaders, so article
 * images and groups can be loaded as InputStreams.
 */
package com.draverex.niaoda.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.app.core.contacts.GroupAvatarLoader;
import com.draverex.niaoda.app.core.timeline.ArticleImageLoader;
import com.draverex.niaoda.app.data.model.BaseArticle;
import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.common.CustomGlideModule;
import com.draverex.niaoda.common.tools.NOProguard;

import java.io.InputStream;

public class NiaoDaGlideModule extends CustomGlideModule implements NOProguard {

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Super runs first so the CustomGlideModule registrations are kept alongside the two added
        // below.
        super.registerComponents(context, glide);
        // Each register call maps a model class to the factory whose loader turns it into an
        // InputStream.
        glide.register(BaseArticle.ArticleImage.class, InputStream.class, new ArticleImageLoader.ArticleImageLoaderFactory());
        glide.register(Group.class, InputStream.class, new GroupAvatarLoader.GroupAvatarLoaderFactory());
    }
}
