/*
 * Click handler for the power-saver warning card: opens the system battery saver settings screen
 * from the clicked view's context.
 */
package veldevik.com.wireboard.StatusUserInterface;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

class BatterySaverClickListener implements View.OnClickListener {

    final StatusAdapter.PowerSaverViewHolder holder;

    BatterySaverClickListener(StatusAdapter.PowerSaverViewHolder holder) {
        this.holder = holder;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void onClick(View v) {
        // Any failure to start the activity, such as no screen handling this action, is caught and
        // only logged under the adapter's tag.
        try {
            Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
            v.getContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(StatusAdapter.TAG, "Failed to launch battery saver settings intent: " + e.getMessage());
        }
    }

}
