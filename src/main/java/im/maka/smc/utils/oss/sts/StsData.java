/*
 * Gson-mapped upload settings: host, bucket, a base upload path, a nested StsToken and four upload
 * paths, one per kind. Each per-kind getter falls back to uploadPath plus a fixed suffix when its
 * own field is null or empty. It then writes that value into the field, so later calls return the
 * stored string without deriving it again.
 */
package im.maka.smc.utils.oss.sts;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class StsData {
    /**
     * The JSON key is "hostId", while the field and its accessors are named host.
     */
    @SerializedName("hostId")
    private String host;
    @SerializedName("bucket")
    private String bucket;


    @SerializedName("uploadPath")
    private String uploadPath;
    @SerializedName("token")
    private StsToken token;
    @SerializedName("uploadImagesPath")
    private String uploadImagesPath;
    @SerializedName("uploadMusicPath")
    private String uploadMusicPath;
    @SerializedName("uploadEventPath")
    private String uploadEventPath;
    @SerializedName("uploadTemplatePath")
    private String uploadTemplatePath;

    public String getUploadTemplatePath() {
        if (TextUtils.isEmpty(uploadTemplatePath)) {
            // Example: with uploadPath "a/b" and no template path in the JSON, this returns
            // "a/b/template". Because the result is written back, a later setUploadPath no longer
            // changes it.
            uploadTemplatePath = uploadPath + "/template";
        }
        return uploadTemplatePath;
    }

    /**
     * Passing null or an empty string here makes the getter derive the path from uploadPath again
     * on its next call.
     */
    public void setUploadTemplatePath(String uploadTemplatePath) {
        this.uploadTemplatePath = uploadTemplatePath;
    }

    public String getUploadEventPath() {
        if (TextUtils.isEmpty(uploadEventPath)) {
            uploadEventPath = uploadPath + "/event";
        }
        return uploadEventPath;
    }

    public void setUploadEventPath(String uploadEventPath) {
        this.uploadEventPath = uploadEventPath;
    }

    public String getUploadMusicPath() {
        if (TextUtils.isEmpty(uploadMusicPath)) {
            uploadMusicPath = uploadPath + "/music";
        }
        return uploadMusicPath;
    }

    public void setUploadMusicPath(String uploadMusicPath) {
        this.uploadMusicPath = uploadMusicPath;
    }

    public String getUploadImagesPath() {
        if (TextUtils.isEmpty(uploadImagesPath)) {
            uploadImagesPath = uploadPath + "/images";
        }
        return uploadImagesPath;
    }

    public void setUploadImagesPath(String uploadImagesPath) {
        this.uploadImagesPath = uploadImagesPath;
    }


    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    public StsToken getToken() {
        return token;
    }

    public void setToken(StsToken token) {
        this.token = token;
    }
}
