package veldevik.com.wireboard;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.util.LinkedList;

/**
 * Holds a display wakelock and a file-transfer wakelock. Sessions are tracked by id, so repeated
 * start events for one session count once, and a lock is released only when no session needs it.
 * Both locks are not reference-counted, so one release() drops a lock however many acquire() calls
 * came before.
 */
public class WakeLockManager implements TransferListener {

    protected static final String TAG = WakeLockManager.class.getName();

    PowerManager.WakeLock     wakeLock;
    private PowerManager.WakeLock fileWakeLock;

    private Handler handler = new Handler();

    /**
     * In this mode the display stays on for 10 seconds after each onIdle call and during display
     * sessions.
     */
    private WakeMode mode = WakeMode.ONUSERINPUT;

    private boolean displayLocked = false;
    private boolean keepScreenOn = true;

    // Hold current downloads/uploads to know when not to release wakelock
    private LinkedList<Integer> displaySessions = new LinkedList<>(); // Keep screen on for sessions
    private LinkedList<Integer> downloadSessions = new LinkedList<>();    // Download in progress for currentsession (avoid cpulock on multiple download request)
    private LinkedList<Integer> uploadSessions = new LinkedList<>();      // Upload in progress for currentsession (avoid cpulock on multiple upload request)

    private final Runnable releaseTask = new WakeLockReleaser(this);

    private Context context;

    public WakeLockManager(Context context)
    {
        this.context = context;
    }

    /**
     * Recreate the display wakelock with the new screen mode if changed
     * @param value Screen bright (true) or dim (false)
     */
    private void setScreenLock(boolean value) {
        // keepScreenOn starts true to match the bright lock from createWakeLocks. Callers must
        // ensure wakeLock is non-null.
        if (keepScreenOn == value) return;

        PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pManager != null) {

            int flags = PowerManager.ACQUIRE_CAUSES_WAKEUP;
            if (value) {
                flags = flags | PowerManager.SCREEN_BRIGHT_WAKE_LOCK;

            } else {
                flags = flags | PowerManager.SCREEN_DIM_WAKE_LOCK;

            }

            PowerManager.WakeLock tempLock = pManager.newWakeLock(flags, "BigBoard:WakeLock");
            keepScreenOn = value;

            tempLock.setReferenceCounted(false);
            // The new lock is acquired before the old one is released, so the screen is never left
            // without a lock in between. If the old lock was not held, the new one is only stored.
            if (wakeLock.isHeld()) {
                try {
                    tempLock.acquire();
                    wakeLock.release();


                } catch (Exception ex) {
                    Log.e(TAG, "Error while trying to get wakelock - " + ex.getMessage());

                }
            }
            wakeLock = tempLock;
        }
    }

    /**
     * Each call restarts the 10-second window: a held lock has its pending release removed, and a
     * new one is posted. It does nothing while a display session is open or outside ONUSERINPUT.
     */
    @Override
    public void onIdle() {

        // Only when no session holds the display lock

        if (mode == WakeMode.ONUSERINPUT && displaySessions.isEmpty() && wakeLock != null) {

            //Keep device and display awake for the next 10 secs and then release wakelock

            if (wakeLock.isHeld()) {
                handler.removeCallbacks(releaseTask);
            } else {
                try {
                    wakeLock.acquire();

                } catch (Exception ex) {
                    Log.e(TAG, "Error while trying to get wakelock - " + ex.getMessage());

                }
            }

            handler.postDelayed(releaseTask, 10000);

        }
    }

    /**
     * Tracks sessions in uploadSessions. amount > 0 marks sessionId active, anything
     * else ends it. fileWakeLock is released only when both session lists are empty. Does nothing
     * before createWakeLocks or after release().
     */
    @Override
    public void onUploadCountChanged(int amount, int sessionId) {

        // Prevent multiples for same session and track  sessions

        if (fileWakeLock == null) return;

        if (amount > 0) {
            if (!uploadSessions.contains(sessionId))
                uploadSessions.add(sessionId);

            if (!fileWakeLock.isHeld()) {


                try {
                    fileWakeLock.acquire();
                    Log.d(TAG, "Got download/upload wakelock");
                } catch (Exception ex) {
                    Log.e(TAG, "Error while trying to get wakelock - " + ex.getMessage());
                }

            }
        } else {
            // The cast selects remove(Object). remove(int) would treat sessionId as an index.
            uploadSessions.remove((Integer) sessionId);

            if (downloadSessions.isEmpty() && uploadSessions.isEmpty() && fileWakeLock.isHeld()) {
                fileWakeLock.release();
                Log.d(TAG, "Released download/upload wakelock");
            }
        }
    }

    /**
     * With enabled, a display session opens for sessionId, bright choosing bright or dim; otherwise
     * the session closes.
     */
    @Override
    public void onDisplayLock(int sessionId, boolean enabled, boolean bright) {

        if (wakeLock == null) return;

//              Screen on/off for default wakelock
        if (enabled) {
            setScreenLock(bright);

            if (!displaySessions.contains(sessionId)) {
                Log.d(TAG, "Displaylock set for session - " + sessionId);
                displaySessions.add(sessionId);

                // Removing the pending idle release keeps the delayed task from dropping the lock
                // while this session needs it.
                handler.removeCallbacks(releaseTask);
                if (!wakeLock.isHeld()) {


                    try {
                        wakeLock.acquire();


                    } catch (Exception ex) {
                        Log.e(TAG, "Error while trying to get wakelock - " + ex.getMessage());

                    }
                }
            } else {
                Log.w(TAG, "Ignored double dispalylock request for session - " + sessionId);
            }
        } else {

            if (!displaySessions.isEmpty()) {
                Log.d(TAG, "Displaylock removed for session - " + sessionId);
                displaySessions.remove((Integer) sessionId);

                // When the last display session closes, the lock drops at once, except in ALWAYS
                // mode, where it stays held.
                if (displaySessions.isEmpty()) {
                    if (mode != WakeMode.ALWAYS) {
                        wakeLock.release();

                    }
                }
            }
        }
    }

    /**
     * Afterwards every callback returns early until createWakeLocks() runs again, since both locks
     * are null.
     */
    public void release() {
        displaySessions.clear();

        if (wakeLock != null) {
            // The pending release is removed first, so WakeLockReleaser never runs after wakeLock
            // becomes null.
            handler.removeCallbacks(releaseTask);

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        wakeLock = null;

        if (fileWakeLock != null && fileWakeLock.isHeld()) {
            fileWakeLock.release();
        }
        fileWakeLock = null;
    }

    /**
     * Same rules as onUploadCountChanged, but tracked in downloadSessions.
     */
    @Override
    public void onReceiveCountChanged(int amount, int sessionId) {

        // Prevent multiples for same session and track  sessions

        if (fileWakeLock == null) return;

        if (amount > 0) {
            if (!downloadSessions.contains(sessionId))
                downloadSessions.add(sessionId);

            if (!fileWakeLock.isHeld()) {

                try {
                    fileWakeLock.acquire();
                    Log.d(TAG, "Got download/upload wakelock");

                } catch (Exception ex) {
                    Log.e(TAG, "Error while trying to get wakelock - " + ex.getMessage());

                }

            }
        } else {
            downloadSessions.remove((Integer) sessionId);
            if (downloadSessions.isEmpty() && uploadSessions.isEmpty() && fileWakeLock.isHeld()) {
                fileWakeLock.release();
                Log.d(TAG, "Released download/upload wakelock");
            }
        }
    }

    /**
     * (Re-)create the Standard and Background wakelocks of the manager
     */
    public void createWakeLocks() {

        PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pManager != null) {
            // The display lock starts bright, matching keepScreenOn = true. ACQUIRE_CAUSES_WAKEUP
            // turns the screen on when the lock is acquired.
            wakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "BigBoard:WakeLock");
            keepScreenOn = true;
            wakeLock.setReferenceCounted(false);

            // SCREEN_DIM keeps the CPU running and the screen dimmed during transfers.
            fileWakeLock = pManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "BigBoard:FileLock");
            fileWakeLock.setReferenceCounted(false);


            // Only ALWAYS holds the display lock from creation. The other modes acquire it on
            // events.
            if (wakeLock != null && mode == WakeMode.ALWAYS) {
                try {
                    wakeLock.acquire();
                } catch (Exception ex) {
                    Log.e(TAG, "Error while trying to get wakelock - " + ex.getMessage());

                }

            }
        }
    }

    /**
     * ALWAYS holds the display lock from creation. ONUSERINPUT holds it 10 s after idle calls and
     * during display sessions. NEVER holds it only during display sessions.
     */
    enum WakeMode {ALWAYS, ONUSERINPUT, NEVER}
}
