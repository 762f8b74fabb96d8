package cloud.zallario;

/**
 * Callback for upload progress, completion and failure with an error code.
 */
public interface UploadListener {
    public void onProgress(int value);
    public void onFinish();
    public void onError(int errorCode);
}
