/*
 * Releases the manager's display wakelock if held; posted 10 seconds after onIdle.
 */
package veldevik.com.wireboard;

class WakeLockReleaser implements Runnable
{
    final         WakeLockManager manager;

    WakeLockReleaser(WakeLockManager manager) {this.manager = manager;}

    @Override public void run()
    {
        if (manager.wakeLock.isHeld())
        {
            manager.wakeLock.release();
        }
    }
}
