package veldevik.com.wireboard.permissionhelper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Opened from a PermissionRequest notification. Without a layout, it asks for the request's
 * permissions, answers the request and closes.
 */
public class PermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int requestCode = getIntent().getIntExtra(PermissionRequest.EXTRA_REQUEST_CODE, 0);
        String[] permissions = PermissionRequest.getPermissions(requestCode);
        if (permissions == null) {
            // Already answered, or the process was restarted since the request.
            finish();
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionHelper.hasPermissions(this, permissions)) {
            PermissionRequest.answer(this, requestCode, PermissionHelper.hasPermissions(this, permissions));
            finish();
            return;
        }

        // After a recreation the system dialog is still up and its result still arrives.
        if (savedInstanceState == null) {
            requestPermissions(permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty results mean the request was interrupted, which counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        PermissionRequest.answer(this, requestCode, granted);
        finish();
    }
}
