package veldevik.com.wireboard;

import android.media.projection.MediaProjection;

/**
 * The projection was stopped (by the user or the system): capture ends for every client.
 */
class ProjectionCallback extends MediaProjection.Callback {
    final ScreenCaptureEncoder owner;

    ProjectionCallback(ScreenCaptureEncoder owner) {
        this.owner = owner;
    }

    @Override
    public void onStop() {
        owner.failCapture(303, "Screen projection stopped");
    }
}
