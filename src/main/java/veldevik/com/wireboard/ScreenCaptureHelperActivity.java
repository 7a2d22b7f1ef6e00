/*
 * Asks the user for screen-capture permission and hands the answer to the rest of the app by local
 * broadcast. On Android 5.0 or later, onCreate opens the system consent screen with request code
 * 1340. onActivityResult checks that code, broadcasts ACTION_SCREENCAPTURERESULT with a Success
 * flag and the result Intent, and then finishes.
 */
package veldevik.com.wireboard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Helper class to receive the results of a screenprojectionplatform manager request
 *
 */
public class ScreenCaptureHelperActivity extends Activity {

    private static final String TAG = ScreenCaptureHelperActivity.class.getName();

    private MediaProjectionManager projectionManager;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result with any other request code is only logged, and the activity stays open.
        if (requestCode != 1340) {
            Log.e(TAG, "Unknown request code: " + requestCode);
            return;
        }


        if (resultCode == RESULT_OK)
            Log.d(TAG, "Permission for screen capturing granted");
        else
            Log.d(TAG, "Permission for screen capturing denied");

        // sendBroadcast returns false when no registered receiver matches, so false means nothing
        // is listening. The data Intent is the one MediaProjectionManager.getMediaProjection
        // expects for starting a capture.
        if (!LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_SCREENCAPTURERESULT").putExtra("Success", resultCode == RESULT_OK).putExtra("ResultIntent", data).setType("*/*")))
            Log.d(TAG, "Service seems to be down");

        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "OnCreate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            projectionManager = (MediaProjectionManager) getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(
                    projectionManager.createScreenCaptureIntent(),
                    1340);
        }
    }
}
