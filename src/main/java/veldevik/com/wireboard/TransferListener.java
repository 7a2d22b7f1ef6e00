package veldevik.com.wireboard;

/**
 * Gets receive and upload counts per session ID, plus display lock and idle events.
 */
public interface TransferListener {
    void onReceiveCountChanged(int amount,int sessionId);
    void onUploadCountChanged(int amount,int sessionId);
    void onDisplayLock(int sessionId, boolean enabled, boolean bright);
    void onIdle();
}
