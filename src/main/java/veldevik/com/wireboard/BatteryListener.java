/*
 * Callback that receives a battery reading: the level percentage, whether the device is plugged
 * in, and whether it is charging.
 */
package veldevik.com.wireboard;

public interface BatteryListener {
    public void onBatteryChanged(byte batteryLevel, boolean plugged, boolean charging);
}
