/*
 * Runnable that refreshes a StatusMonitor and reposts itself on the monitor's handler every 1000
 * ms until removed.
 */
package veldevik.com.wireboard.StatusUserInterface;

class StatusPoller implements Runnable {
    final StatusMonitor monitor;

    StatusPoller(StatusMonitor monitor)
    {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        monitor.refreshStatus();
        monitor.handler.postDelayed(this, 1000);
    }
}
