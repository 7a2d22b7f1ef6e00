/*
 * Callbacks for a newly added client session and for attach-state or client-count changes.
 */
package veldevik.com.wireboard;

import java.net.InetAddress;

public interface ClientListener {
    void onClientAdded(int sessionId, InetAddress ipAddress);
    void onClientUpdated(boolean attached, int clientCount, InetAddress ipAddress);
}
