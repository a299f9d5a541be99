/*
 * Uploads files and byte arrays to Alibaba Cloud OSS using short-lived STS credentials from the
 * app's own API, and can copy objects and check whether they exist. Each public upload goes to one
 * of two private upload overloads. These call ensureOssClient, which lazily fetches STS data and
 * builds the client. They then map the caller's key to a storage key with parseKey, pick a bucket,
 * optionally skip the put when a HEAD request finds the object, and send it with cache and MD5
 * metadata. The singleton keeps mStsData, mOSSClient, mBucket and mEndPoint between calls, and a
 * 403 from OSS resets the first two through clearSts so the next upload fetches fresh credentials.
 */
package im.maka.smc.utils.oss;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.CopyObjectRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.tencent.bugly.crashreport.CrashReport;

import im.maka.smc.app.AppConfig;
import im.maka.smc.user.UserManager;
import im.maka.smc.utils.gson.GsonUtil;
import im.maka.smc.utils.http.HttpApi;
import im.maka.smc.utils.oss.sts.CredentialsModel;
import im.maka.smc.utils.oss.sts.StsData;
import im.maka.smc.utils.oss.sts.StsResultModel;
import im.maka.smc.web.WebUrl;
import im.maka.utils.file.IOUtils;
import im.maka.utils.log.Lg;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService implements OssUpload {

    /**
     * The %s is filled with the logged-in user's id in fetchSts; STS_OLD is formatted the same way
     * in fetchOldSts, which getStsData uses as its fallback.
     */
    public static final String STS = "api/plat/v1/users/%s/stss";
    public static final String STS_OLD = "api/v1/stss/%s";
    public static final String APP_V4_STS = "app/v4/sts";
    /**
     * Created lazily by getInstance, so every caller shares the same credentials and client.
     */
    private static UploadService sInstance;
    /**
     * The STS payload ensureOssClient last fetched; only when it and mOSSClient are both non-null
     * does ensureOssClient skip refetching, and parseKey returns null while it is null.
     */
    private StsData mStsData;
    /**
     * Host taken from the STS data and handed to setup, which substitutes the Beijing endpoint
     * when it is null.
     */
    private String mEndPoint;

    /**
     * Fallback buckets, used by getBucket only while mBucket is null.
     */
    private static final String BUCKET = "shouzhang";
    private static final String TEST_BUCKET = "maka-test";
    /**
     * Bucket named by the STS data; once set it wins for every key, and clearSts leaves it in
     * place until ensureOssClient overwrites it.
     */
    private String mBucket;
    /**
     * oss
     */
    OSSClient mOSSClient;

    /**
     * Each time the SDK asks for a token, this provider runs the full getStsData fetch again
     * instead of reading mStsData. On any failure it logs, reports and returns null.
     */
    private @NonNull
    OSSFederationCredentialProvider getOSSFederationCredentialProvider() {
        return new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() {
                try {
                    StsData stsData = getStsData();
                    // Null when neither STS endpoint produced a body or Gson could not parse it.
                    if (stsData == null) {
                        return null;
                    }
                    CredentialsModel credentialsModel = stsData.getToken().getCredentials();
                    String ak = credentialsModel.getAccessKeyId();
                    String sk = credentialsModel.getAccessKeySecret();
                    String token = credentialsModel.getSecurityToken();
                    String expiration = credentialsModel.getExpiration();
                    // Only the key id and expiry are logged; the secret and the session token are
                    // not.
                    Lg.i("Upload", "ak=" + ak + ", exp=" + expiration);
                    return new OSSFederationToken(ak, sk, token, expiration);
                } catch (Throwable e) {
                    Lg.e("UploadService", "getFederationToken", e);
                    CrashReport.postCatchedException(e);
                }
                return null;
            }
        };
    }

    private UploadService() {
    }


    /**
     * Dropping both fields makes the next ensureOssClient call refetch credentials and build a new
     * client; onUploadException calls this after a 403.
     */
    public void clearSts() {
        mStsData = null;
        mOSSClient = null;
    }

    /**
     * A null host happens when the STS payload carries none, and then the fixed Beijing endpoint
     * is used.
     */
    private void setup(String host) {
        if (host == null) {
            host = "http://oss-cn-beijing.aliyuncs.com";
        }
        mOSSClient = new OSSClient(AppConfig.INSTANCE.getContext(), host,
                getOSSFederationCredentialProvider());
    }

    /**
     * Tries the new endpoint first and falls back to the old one when it returns null or throws.
     * Each failure is reported, and the method returns null if neither yields a body. Example: the
     * new endpoint answers HTTP 500, fetchSts throws IOException, the catch calls fetchOldSts, and
     * its body is parsed below.
     */
    @Nullable
    private StsData getStsData() throws IOException, JSONException {

        String result = null;
        try {
            result = fetchSts();
            // fetchSts returns null only when no user is logged in, and fetchOldSts checks the
            // same condition, so in that case result stays null.
            if (result == null) {
                CrashReport.postCatchedException(new RuntimeException("use new sts failed"));
                result = fetchOldSts();
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.postCatchedException(new RuntimeException("use new sts failed", e));
            try {
                result = fetchOldSts();
            } catch (Exception e1) {
                e1.printStackTrace();
                CrashReport.postCatchedException(new RuntimeException("use old sts failed", e1));
            }
        }
        if (result == null) {
            CrashReport.postCatchedException(new RuntimeException("use old sts failed"));
            return null;
        }
        // A malformed body throws JSONException out of this method; both ensureOssClient and the
        // credential provider catch it as a Throwable.
        JSONObject jsonObject = new JSONObject(result);
        int code = jsonObject.optInt("code");
        StsResultModel stsResultModel = GsonUtil.getDefault().fromJson(result, StsResultModel.class);

        if (stsResultModel == null) {
            CrashReport.postCatchedException(
                    new RuntimeException("parse sts failed"));
            return null;
        }

        return stsResultModel.getData();
    }

    /**
     * Synchronized so that concurrent uploads fetch STS data and build the client once, and later
     * calls reuse both. It returns null when the fetch yields nothing or throws before a client
     * exists.
     */
    @Nullable
    private synchronized OSSClient ensureOssClient() {

        if (mOSSClient != null && mStsData != null) {
            return mOSSClient;
        }
        try {
            mStsData = getStsData();
            if (mStsData == null) {
                return null;
            }
            // mStsData must be assigned before setup, because parseKey and the upload overloads
            // read it as soon as this returns.
            mEndPoint = mStsData.getHost();
            setup(mEndPoint);
            mBucket = mStsData.getBucket();
        } catch (Throwable e) {
            Lg.e("UploadService", "ensureOssClient", e);
            CrashReport.postCatchedException(e);
        }

        return mOSSClient;
    }

    /****
     *
     *  取 Sts token
     *
     * @return  返回 json
     *
     * @throws IOException
     */
    private String fetchSts() throws IOException {

        if (!UserManager.isLogin()) {
            return null;
        }

        Response response = HttpApi.INSTANCE.sendData(String.format
                (STS, UserManager.getInstance().getUserId()), "GET", null).execute();

        if (!response.isSuccessful()) {
            response.close();
            IOException e = new IOException("fetch Sts failed");
            CrashReport.postCatchedException(e);
            throw e;
        }
        return response.body().string();
    }

    /***
     *
     * 获取STs
     *
     * 老的接口
     *
     * @return json
     *
     * @throws IOException
     */
    private String fetchOldSts() throws IOException {
        if (!UserManager.isLogin()) {
            return null;
        }
        Response response = HttpApi.INSTANCE.sendData(String.format(STS_OLD,
                UserManager.getInstance().getUserId()), "GET", null).execute();
        if (!response.isSuccessful()) {
            response.close();
            IOException e = new IOException("fetch old Sts failed");
            CrashReport.postCatchedException(e);
            throw e;
        }

        return response.body().string();
    }

    /**
     * Synchronized so that two threads cannot create two instances with separate credential state.
     */
    public static synchronized UploadService getInstance() {
        if (sInstance == null) {
            sInstance = new UploadService();
        }
        return sInstance;
    }


    private String getBucket(String key) {

        if (mBucket != null) {
            return mBucket;
        }
        if (key != null && key.contains("://test.")) {
            return TEST_BUCKET;
        }
        return BUCKET;
    }


    /**
     * 处理 key
     *
     * @param origKey 原始的 key
     *
     * @return 处理后的 key
     */
    private String parseKey(String origKey) {
        if (mStsData == null) {
            return null;
        }
        String key = origKey;

        // absolute URL: keep only the path, without the leading slash
        if (key.matches("http[s]?://.*")) {
            key = Uri.parse(key).getPath().substring(1);
        }
        else if (key.startsWith("/")) {
            String uploadDir = mStsData.getUploadPath();
            if (uploadDir.endsWith("/")) {
                // avoid a double slash between upload dir and key
                key = uploadDir + key.substring(1);
            }
            else {
                // Example: uploadDir "u/1" plus "/a.png" gives "u/1/a.png".
                key = uploadDir + key;
            }
        }
        else if (key.startsWith("image/")) {
            // Only the word "image" is cut off, so the slash stays: "image/a.png" with images path
            // "imgs/1" becomes "imgs/1/a.png".
            key = mStsData.getUploadImagesPath() + key.substring("image".length());
        }
        else if (key.startsWith("music/")) {
            key = mStsData.getUploadMusicPath() + key.substring("music".length());
        }
        else if (key.startsWith("event/")) {
            key = mStsData.getUploadEventPath() + key.substring("event".length());
        }
        else if (key.startsWith("template/")) {
            // Template keys go under the event upload path, like event keys.
            key = mStsData.getUploadEventPath() + key.substring("template".length());
        }


        Lg.i("UploadService", "parseKey:origKey=" + origKey + ", key=" + key);

        return key;
    }

    /**
     * A 403 from OSS means the credentials were refused, so clearing them makes the next upload
     * fetch new STS data.
     */
    private void onUploadException(String key, Exception e) {

        CrashReport.postCatchedException(new RuntimeException("上传失败：" + key, e));
        if (e instanceof ServiceException) {
            ServiceException se = (ServiceException) e;
            if (se.getStatusCode() == 403) {
                clearSts();
            }
        }
    }

    /**
     * 上传文件
     *
     * @param key     文件完整名称
     * @param file    上传完整路径
     * @param type    文件类型
     * @param overwrite false: 如果 key 对应的文件已经存在，则不重新上传
     */
    private boolean upload(String key,
                           String file, String type, final ProgressCallback progressCallback, boolean overwrite) {
        OSSClient ossClient = ensureOssClient();
        if (ossClient == null || mStsData == null) {
            Log.e("UploadService", "upload:file", new Throwable());
            RuntimeException e = new RuntimeException("get sts failed");
            CrashReport.postCatchedException(e);
            throw e;
        }

        String origKey = key;
        key = parseKey(key);
        String bucket = getBucket(origKey);

        if (!overwrite && fileExists(origKey)) {
            return true;
        }

        // Metadata, with a Content-MD5 computed from the file, is attached only when a content
        // type is given; if the file cannot be read for the MD5, the upload reports failure and
        // returns false.
        PutObjectRequest put = new PutObjectRequest(bucket, key, file);
        if (type != null) {
            ObjectMetadata objectMetadata = getObjectMetadata(type);
            String md5;
            try {
                md5 = BinaryUtil.calculateBase64Md5(file);
            } catch (IOException e) {
                onUploadException(key, e);
                return false;
            }
            objectMetadata.setContentMD5(md5);
            put.setMetadata(objectMetadata);
        }

        if (progressCallback != null) {
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    // Progress is passed on as a fraction, for example 512 of 2048 bytes gives
                    // 0.25.
                    progressCallback.onProgress((float) currentSize / totalSize);
                }
            });
        }

        Lg.d("UploadService", "uploadFile:" + key + ", file=" + file + ", bucket=" + bucket);
        try {
            // putObject blocks until the upload completes or fails; every failure goes to
            // onUploadException.
            ossClient.putObject(put);
            return true;
        } catch (Exception e) {

            onUploadException(key, e);
            return false;
        }
    }

    /**
     * 上传数据
     * @param overwrite  false: 如果 key 对应的文件已经存在，则不重新上传
     */
    private boolean upload(String key,
                           byte[] bytes, String type, final ProgressCallback progressCallback, boolean overwrite) {
        OSSClient ossClient = ensureOssClient();
        if (ossClient == null || mStsData == null) {
            Log.e("UploadService", "upload:data", new Throwable());

            return false;
        }

        String origKey = key;
        key = parseKey(key);
        String bucket = getBucket(origKey);

        Lg.d("UploadService", "uploadFile:" + key);
        if (!overwrite && fileExists(origKey)) {
            return true;
        }

        PutObjectRequest put = new PutObjectRequest(bucket, key, bytes);

        if (type != null) {
            ObjectMetadata objectMetadata = getObjectMetadata(type);
            objectMetadata.setContentMD5(BinaryUtil.calculateBase64Md5(bytes));
            put.setMetadata(objectMetadata);
        }

        if (progressCallback != null) {
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    progressCallback.onProgress((float) currentSize / totalSize);
                }
            });
        }

        try {
            ossClient.putObject(put);
            Lg.d("UploadService", "UploadSuccess");
            return true;
        } catch (Exception e) {
            onUploadException(key, e);
            return false;
        }
    }

    /**
     * 创建一个唯一的随机图片名称
     *
     * @param ext 文件扩展名
     */
    public static String createRandomImageName(String ext) {
        // The "image/" prefix makes parseKey place the name under the STS images path.
        return String.format("image/%s.%s", UUID.randomUUID(), ext);
    }

    @NonNull
    private ObjectMetadata getObjectMetadata(String type) {
        // 3600 × 24 × 365 = 31,536,000 seconds.
        final int maxAge = 3600 * 24 * 365; // 缓存一年
        ObjectMetadata objectMetadata = new ObjectMetadata();
        if (type != null) {
            objectMetadata.setContentType(type);
        }
        objectMetadata.setCacheControl("max-age=" + maxAge);
        return objectMetadata;
    }

    @Override
    public boolean uploadData(String key, Object o, String type, ProgressCallback callback, boolean overwrite) {
        boolean uploaded = false;
        if (o instanceof String) {
            String file = (String) o;
            if (IOUtils.fileExists(file)) {
                uploaded = upload(key, file, type, callback, overwrite);
            } else {
                uploaded = upload(key, file.getBytes(), type, callback, overwrite);
            }
        } else if (o instanceof File) {
            File file = (File) o;
            uploaded = upload(key, file.getAbsolutePath(), type, callback, overwrite);
        } else if (o instanceof byte[]) {
            uploaded = upload(key, (byte[]) o, type, callback, overwrite);
        }

        return uploaded;
    }

    @Override
    public boolean uploadData(UploadParam uploadParam, ProgressCallback callback) {

        boolean upload = false;
        String key = uploadParam.key;

        parseKey(key);

        // 上传文件
        if (uploadParam.file != null) {
            upload = upload(key, uploadParam.file, uploadParam.contentType, callback, uploadParam.overwrite);

        }
        // 上传数据
        else if (uploadParam.bytes != null) {

            upload = upload(key, uploadParam.bytes, uploadParam.contentType, callback, uploadParam.overwrite);

        } else {
            Lg.e("UploadTask", "doInBackground: bad upload param");
        }
        if (upload) {
            // parseKey runs after the upload because mStsData may only have been set during it;
            // example: "image/a.png" becomes "imgs/1/a.png".
            uploadParam.key = parseKey(key);
        }

        return upload;
    }

    /**
     * 拷贝文件
     *
     * @param from 原地址
     * @param to   目的地址
     */
    @Override
    public boolean copy(String from, String to) {
        OSSClient ossClient = ensureOssClient();
        if (ossClient == null) {
            Lg.e("UploadService", "upload(String,String,String,OSSProgressCallback): ensureOssClient failed");
            return false;
        }
        String fromBucket = getBucket(from);
        String toBucket = getBucket(to);

        CopyObjectRequest copyObjectRequest = new CopyObjectRequest(fromBucket, parseKey(from),
                toBucket, parseKey(to));
        try {
            ossClient.copyObject(copyObjectRequest);
            return true;
        } catch (ClientException e) {
            e.printStackTrace();
            // 本地异常如网络异常等
        } catch (ServiceException e) {
            e.printStackTrace();
            // 服务异常
        }
        return false;
    }

    /**
     * 判断 key 对应的文件是否已经存在于 oss
     */
    @Override
    public boolean fileExists(String key) {
        try {
            String url = toHttpAbsolutePath(parseKey(key));
            Response response = HttpApi.INSTANCE.sendData(url, "HEAD", null).execute();
            return response.isSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // 本地异常如网络异常等
        }

        return false;
    }

    /**
     * Absolute http(s) URLs are returned as they are, and "//" URLs get an "http:" scheme. Any
     * other path loses one leading slash and is prefixed with the production or test CDN host
     * chosen by WebUrl.INSTANCE.isProdHost(). Example: "/imgs/1/a.png" becomes that host followed
     * by "imgs/1/a.png".
     */
    public static String toHttpAbsolutePath(String path) {
        if (path == null) {
            return null;
        }
        // 已经是绝对路径
        if (path.matches("http[s]?://.*")) {
            return path;
        }
        if (path.startsWith("//")) {
            return "http:" + path;
        }

        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        return (WebUrl.INSTANCE.isProdHost() ? "http://img1.cdn.example/"
                : "http://test.img.cdn.example/")
                + path;
    }
}
