package veldevik.com.wireboard.StatusUserInterface;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

/**
 * Opens this app's details page in the system settings, where a background restriction can be
 * lifted.
 */
class BackgroundRestrictedClickListener implements View.OnClickListener {

    final StatusAdapter.BackgroundRestrictedViewHolder holder;

    BackgroundRestrictedClickListener(StatusAdapter.BackgroundRestrictedViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        try {
            // Any failure to start is logged here instead of crashing.
            Context context = v.getContext();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(StatusAdapter.TAG, "Failed to launch app details settings intent: " + e.getMessage());
        }
    }

}
