/*
 * Describes one upload: a destination key, either a local file path or in-memory bytes, and a
 * content type. Factory methods preset the content type for JPG, PNG, WebP and JSON sources.
 * Parcelable support lets the description be passed between Android components.
 */
package im.maka.smc.utils.oss;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;

/**
 * 上传参数类
 *
 */
public class UploadParam implements Parcelable {
    /**
     * 上传字段名，完整路径（包括文件名）
     */
    public String key;
    /**
     * 本地文件路径
     */
    public String file;
    /**
     * 本地文件字节数组
     */
    public byte[] bytes;
    /**
     * content type
     */
    public String contentType = "*/*";

    /**
     * These three fields are not written to the parcel, so after a round trip id is null,
     * overwrite is back to true and success is false.
     */
    public String id;

    public boolean overwrite = true;

    public boolean success;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    protected UploadParam(Parcel in) {
        key = in.readString();
        file = in.readString();
        bytes = in.createByteArray();
        contentType = in.readString();
    }

    /**
     * File-based source; bytes is cleared so only one data source is set.
     */
    public UploadParam(String key, String file) {
        this.key = key;
        this.file = file;
        this.bytes = null;
    }

    public UploadParam(String key, byte[] dataBytes) {
        this.key = key;
        this.bytes = dataBytes;
        this.file = null;
    }

    public static UploadParam fromJPGFile(String key, String file) {
        UploadParam param = new UploadParam(key, file);
        param.contentType = "image/jpg";
        return param;
    }

    public static UploadParam fromPNGFile(String key, String file) {
        UploadParam param = new UploadParam(key, file);
        param.contentType = "image/png";
        return param;
    }

    public static UploadParam fromWEBPFile(String key, String file) {
        UploadParam param = new UploadParam(key, file);
        param.contentType = "image/webp";
        return param;
    }

    public static UploadParam fromJsonString(String key, String json) {
        try {
            // Encodes the JSON as UTF-8; if encoding fails, the method returns null instead of a
            // parameter.
            UploadParam param = new UploadParam(key, json.getBytes("utf-8"));
            param.contentType = "text/json";
            return param;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(file);
        dest.writeByteArray(bytes);
        dest.writeString(contentType);
    }

    /**
     * Android uses this static CREATOR to rebuild instances and typed arrays from a Parcel.
     */
    public static final Creator<UploadParam> CREATOR = new Creator<UploadParam>() {
        @Override
        public UploadParam createFromParcel(Parcel in) {
            return new UploadParam(in);
        }

        @Override
        public UploadParam[] newArray(int size) {
            return new UploadParam[size];
        }
    };
}
