/*
 * Lets Glide load an article image by turning the image model into a Uri and passing it to an
 * inner Uri-to-stream loader. Local images become file Uris and remote ones become object-storage
 * URLs. The nested factory gets that inner loader from Glide's generic factory registry, so this
 * class only decides which Uri to produce.
 */
package com.draverex.niaoda.app.core.timeline;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.app.data.model.BaseArticle;

import java.io.File;
import java.io.InputStream;

public class ArticleImageLoader implements ModelLoader<BaseArticle.ArticleImage, InputStream> {
    private final ModelLoader<Uri, InputStream> loader;

    public ArticleImageLoader(ModelLoader<Uri, InputStream> loader) {
        this.loader = loader;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(BaseArticle.ArticleImage model, int width, int height) {
        return buildFetcher(model, width, height);
    }

    /**
     * Returns null for a null model. A local image uses its source as a file path. Any other image
     * gets a URL from postImageUrl, which is passed height before width. The same width and height
     * then go to the inner loader.
     */
    public DataFetcher<InputStream> buildFetcher(BaseArticle.ArticleImage model, int width, int height) {
        Uri uri;
        if (model == null) {
            return null;
        } else if (model.isLocalImage()) {
            uri = Uri.fromFile(new File(model.getSrc()));
        } else {
            uri = Uri.parse(OssService.OssUrlBuilder.postImageUrl(model.getSrc(), height, width));
        }
        return loader.getResourceFetcher(uri, width, height);
    }

    public static class ArticleImageLoaderFactory implements ModelLoaderFactory<BaseArticle.ArticleImage, InputStream> {

        @Override
        public ModelLoader<BaseArticle.ArticleImage, InputStream> build(Context context,
                                                                        GenericLoaderFactory factories) {
            return new ArticleImageLoader(factories.buildModelLoader(Uri.class, InputStream.class));
        }

        @Override
        public void teardown() {

        }
    }
}
