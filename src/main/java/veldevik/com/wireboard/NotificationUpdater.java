/*
 * Runnable calling updateNotification on its ReceiveManager, which reposts it every second.
 */
package veldevik.com.wireboard;

class NotificationUpdater implements Runnable {
    final ReceiveManager manager;
    NotificationUpdater(ReceiveManager manager){
        this.manager=manager;
    }
    @Override
    public void run() {
        manager.updateNotification();
    }
}
