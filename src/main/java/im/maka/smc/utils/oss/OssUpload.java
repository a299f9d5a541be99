package im.maka.smc.utils.oss;

/**
 * Oss 上传接口定义
 *
 */
public interface OssUpload {

    /**
     * 判断云端文件是否存在
     *
     * @param cloudUri 云路径
     * @return 云文件存在返回true
     */
    boolean fileExists(String cloudUri);

    /**
     * 直接上传字节数据
     *
     * @param key             上传字段key
     * @param data            文件字节流或file对象
     * @param contentType     contentType
     * @param onProgress      进度回调
     * @param disableOverride 是否禁用文件覆写
     * @return 是否成功
     * @deprecated 不再更新，建议使用 {@link #uploadData(UploadParam, ProgressCallback)}
     */
    @Deprecated
    boolean uploadData(String key, Object data, String contentType, ProgressCallback onProgress, boolean disableOverride);

    @SuppressWarnings("JavadocReference")
    /**
     * 直接上传字节数据
     *
     * @param param 上传的文件参数，参见类 {@link UploadParam}
     * @param onProgress 进度回调
     * @return 是否成功
     */
    boolean uploadData(UploadParam param, ProgressCallback onProgress);

    /**
     * 文件拷贝
     *
     * @param from 源路径
     * @param to   目标路径
     * @return 是否成功
     */
    boolean copy(String from, String to);

    /**
     * 上传进度，成功/错误 回调
     */
    interface OnUploadListener {
        /**
         * Every event carries the upload id, so one listener can follow several uploads at once.
         */
        void onProgress(String id, float progress);

        void onUploadSuccess(String id);

        void onUploadError(String id, String objectKey, Object errorType);
    }

    /**
     * Progress for a single call, with no id. OnUploadListener is the id-tagged form.
     */
    interface ProgressCallback {
        void onProgress(float progress);
    }
}
