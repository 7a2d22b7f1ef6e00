/*
 * Callback for StatusMonitor changes; it receives the monitor, whose getters supply the current
 * values.
 */
package veldevik.com.wireboard.StatusUserInterface;

public interface StatusListener {
    void onStatusChanged(StatusMonitor monitor);
}
