package veldevik.com.wireboard;

import android.hardware.display.VirtualDisplay;
import android.util.Log;

/**
 * Logs the virtual display's state; the encoder goes on or ends through its own callbacks.
 */
class DisplayCallback extends VirtualDisplay.Callback {
    final ScreenCaptureEncoder owner;

    DisplayCallback(ScreenCaptureEncoder owner) {
        this.owner = owner;
    }

    @Override
    public void onPaused() {
        Log.d(ScreenCaptureEncoder.TAG, "Virtual display paused");
    }

    @Override
    public void onResumed() {
        Log.d(ScreenCaptureEncoder.TAG, "Virtual display resumed");
    }

    @Override
    public void onStopped() {
        Log.d(ScreenCaptureEncoder.TAG, "Virtual display stopped");
    }
}
