/*
 * Receives events from connected peers. Each method stands for one kind of request or state change
 * and passes the ClientConnection it came from, so one implementation can handle several
 * connections and tell them apart.
 */
package veldevik.com.wireboard;

public interface PeerEventListener {

    void notifyConnected(ClientConnection client);

    void notifyCaptureRequest(ClientConnection client, byte quality);

    void notifyDeleteText(ClientConnection client, int position, int length);

    void notifyKey(ClientConnection client, int keyCode, int modifiers, int cursor);

    void notifyLaunchApp(ClientConnection client, String packageName, int fieldId);

    void notifyText(ClientConnection client, String text, int position, int length);

    void notifyNameChanged(ClientConnection client, String lastName, String newName);

    void notifyRecording(ClientConnection client, boolean recording);

    void notifyDisplayLock(ClientConnection client, boolean enabled, boolean bright);

    void notifyFileReceived(ClientConnection clientConnection, IncomingFile file);

    void notifyFileSent(ClientConnection clientConnection, OutgoingFile file);

    void notifyDisconnected(ClientConnection client);

    /**
     * Reports whether a password is still awaited and whether the connection is up, both in one
     * call.
     */
    void notifyStateChanged(ClientConnection client, boolean passwordPending, boolean connected);

    void notifyCaptureStopped(ClientConnection client);

}
