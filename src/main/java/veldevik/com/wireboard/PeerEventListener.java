package veldevik.com.wireboard;

import android.support.annotation.Nullable;

public interface PeerEventListener {

    void notifyConnected(ClientConnection client);

    void notifyLevel(ClientConnection client, byte battery);

    void notifySize(ClientConnection client, int x, int y);

    void notifyProgress(ClientConnection client, int id, int done, int overall);

    void notifyMessage(ClientConnection client, String filename, int id);

    void notifyTransfer(ClientConnection client, @Nullable String filename, int id, int result);

    void notifyNameChanged(ClientConnection client, String lastName, String newName);

    void notifyFlag(ClientConnection client, boolean backlight);

    void notifyFlags(ClientConnection client, boolean backlight, boolean battery);

    void notifyItem(ClientConnection clientConnection, IncomingFile file);

    void notifyMessageItem(ClientConnection clientConnection, OutgoingFile file);

    void notifyDisconnected(ClientConnection client);

    void notifyStateChanged(ClientConnection client, boolean pendingHS, boolean connected);

    void notifyRemoved(ClientConnection client);

}
