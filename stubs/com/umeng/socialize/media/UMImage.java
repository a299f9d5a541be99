// Stand-in for Umeng share (not served): an image given by resource or by URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final int resId;
    private final String url;

    public UMImage(Context context, int resId) {
        this.resId = resId;
        this.url = null;
    }

    public UMImage(Context context, String url) {
        this.resId = 0;
        this.url = url;
    }

    /** 0 when the image is a URL. */
    public int getResId() {
        return resId;
    }

    /** Null when the image is a resource. */
    public String asUrlImage() {
        return url;
    }
}
