/*
 * Configures Glide for the app by placing its disk cache in the app cache directory with a size
 * cap, and by registering a loader that turns Photo models into InputStreams.
 */
package com.draverex.niaoda.common;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.GlideModule;
import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.niaoda.common.widget.mediapicker.PhotoModelLoader;
import com.draverex.niaoda.common.widget.mediapicker.entity.Photo;

import java.io.InputStream;

/**
 * Disk cache max size set to 250M
 */
public class CustomGlideModule implements GlideModule {

    public static class AppDiskCacheFactory extends DiskLruCacheFactory {

        /**
         * Static, so it holds the location given to the most recently constructed factory, which
         * lets other code find the cache directory.
         */
        public static String cacheDirPath;

        public AppDiskCacheFactory(String cacheDirectoryLocation, int diskCacheSize) {
            super(cacheDirectoryLocation, diskCacheSize);
            cacheDirPath = cacheDirectoryLocation;
        }

    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        String cacheDir = FileUtils.getCacheDir(context).getAbsolutePath();
        // 262144000 bytes equals 250 × 1024 × 1024, which is the 250M cap noted above.
        builder.setDiskCache(new AppDiskCacheFactory(cacheDir, 262144000));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(Photo.class, InputStream.class, new PhotoModelLoader.PhotoModelLoaderFactory());
    }
}
