/*
 * Tracks battery state with a receiver for the system battery-changed broadcast, registered
 * between start and stop. Each broadcast becomes a rounded percentage plus plugged and charging
 * flags. The listener is called only when one of those three values differs from the stored
 * reading, and the getters return that stored reading.
 */
package veldevik.com.wireboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryMonitor {
    private static final String LOG_TAG = BatteryMonitor.class.getName();

    private BatteryReceiver receiver;

    private BatteryListener listener;

    private Context context;

    private boolean plugged = false;
    /**
     * 101 lies outside 0..100, so hasValidLevel stays false until the first broadcast has been
     * handled.
     */
    private int level = 101;
    private boolean charging = false;

    public BatteryMonitor(Context context, BatteryListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public byte getLevelByte() {
        return (byte) level;
    }

    public boolean hasValidLevel() {
        return level >= 0 && level <= 100;
    }

    public boolean isCharging() {
        return charging;
    }

    public boolean isPlugged() {
        return plugged;
    }

    public void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
            // Restoring the 101 sentinel makes the first reading after a later start differ, so
            // the listener fires again even if the battery level has not changed.
            level = 101;

            Log.d(LOG_TAG, "BatteryManager stopped");
        }
    }

    public void start() {
        if (receiver == null) {
            receiver = new BatteryReceiver();
            // The battery broadcast is sticky, so registering also delivers the current state
            // without waiting for it to change.
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            Log.d(LOG_TAG, "BatteryManager started");
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isPlugged;
            boolean isCharging;
            int lvl;

            int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // A percentage needs both level and scale, so a broadcast missing either is ignored
            // and the stored reading is kept.
            if (rawlevel == -1 || scale == -1) {
                Log.e(LOG_TAG, "Battery levels from Intent invalid");
                return;
            }

            isPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            isCharging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING;
            // Scales the raw level to a percentage: level 45 on scale 50 gives 0.9 * 100, which
            // rounds to 90.
            lvl = Math.round((float) rawlevel / scale * 100.0f);

            // Broadcasts that change none of the three tracked values are dropped without calling
            // the listener.
            if (isPlugged != plugged || isCharging != charging || lvl != level) {

                plugged = isPlugged;
                charging = isCharging;
                level = lvl;

                listener.onBatteryChanged((byte) level, plugged, charging);
            }
        }

    }
}
