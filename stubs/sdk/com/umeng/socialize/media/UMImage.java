// Stand-in for Umeng social SDK's UMImage: an image to share, by URL or file path.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
