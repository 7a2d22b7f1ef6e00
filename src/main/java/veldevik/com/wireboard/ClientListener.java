package veldevik.com.wireboard;

import java.net.InetAddress;

/**
 * Callbacks for client list entries being added or changing attach state.
 */
public interface ClientListener {
    void onClientAdded(int listItem, InetAddress ipAddress);
    void onClientUpdated(boolean attached, int listItem, InetAddress ipAddress);
}
