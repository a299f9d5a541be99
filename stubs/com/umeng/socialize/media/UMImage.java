// Stand-in for Umeng share (not served): an image given by resource or by URL (the
// share answer does not depend on it).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, int resId) {
    }

    public UMImage(Context context, String url) {
    }
}
