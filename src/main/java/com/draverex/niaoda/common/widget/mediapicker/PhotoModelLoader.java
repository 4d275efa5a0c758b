/*
 * Lets Glide load a Photo by turning its file path into a file Uri and delegating to the
 * Uri-to-InputStream loader that Glide's factory registry supplies. The factory wraps that
 * delegate in a new PhotoModelLoader on each build call, and each request goes through
 * getResourceFetcher to createFetcher.
 */
package com.draverex.niaoda.common.widget.mediapicker;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.draverex.niaoda.common.widget.mediapicker.entity.Photo;

import java.io.File;
import java.io.InputStream;

public class PhotoModelLoader implements ModelLoader {

    public static class PhotoModelLoaderFactory implements ModelLoaderFactory<Photo, InputStream> {
        @Override
        public ModelLoader<Photo, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new PhotoModelLoader(factories.buildModelLoader(Uri.class, InputStream.class));
        }

        @Override
        public void teardown() {

        }
    }

    private final ModelLoader<Uri, InputStream> uriLoader;

    public PhotoModelLoader(ModelLoader<Uri, InputStream> uriLoader) {
        this.uriLoader = uriLoader;
    }

    @Override
    public DataFetcher getResourceFetcher(Object model, int width, int height) {
        // The raw ModelLoader type passes the model as Object, so any model other than a Photo
        // fails this cast.
        return createFetcher((Photo) model, width, height);
    }

    public DataFetcher<InputStream> createFetcher(Photo model, int width, int height) {
        DataFetcher<InputStream> result = null;
        // A null model yields a null fetcher rather than an exception.
        if (model != null) {
            Uri uri = Uri.fromFile(new File(model.getPath()));
            result = uriLoader.getResourceFetcher(uri, width, height);
        }
        return result;
    }
}
