/*
 * Converts bitmaps to and from Base64 text through JPEG compression, plus a helper that recycles a
 * bitmap.
 */
package im.maka.smc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64Util {

    /**
     * Recycles only a bitmap that is not yet recycled, so a second call does nothing, then
     * requests a garbage collection.
     */
    public static void gcBitmap(Bitmap bp) {
        if (bp != null) {
            if (!bp.isRecycled()) {
                bp.recycle();
                System.gc();
            }
        }
    }

    /**
     * Returns null for a null bitmap; quality goes straight to JPEG compression, and
     * Base64.DEFAULT wraps the output with line breaks.
     */
    @Nullable
    public static String bitmapToBase64(Bitmap bitmap, int quality) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                baos.flush();


                byte[] bytes = baos.toByteArray();
                result = Base64.encodeToString(bytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
     * returns null when the bytes are not a decodable image.
     */
    public static Bitmap base64ToBitmap(String base64String) {
        byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
