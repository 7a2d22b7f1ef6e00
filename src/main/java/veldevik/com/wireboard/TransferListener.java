package veldevik.com.wireboard;

/**
 * Gets receive and upload counts per session ID, plus removal and idle events.
 */
public interface TransferListener {
    void onReceiveCountChanged(int amount,int sessionId);
    void onUploadCountChanged(int amount,int sessionId);
    void onFileRemoved(int sessionId, boolean requested, boolean all);
    void onIdle();
}
