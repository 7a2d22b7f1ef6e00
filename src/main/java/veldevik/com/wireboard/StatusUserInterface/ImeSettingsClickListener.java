/*
 * Click handler for the card shown while the keyboard is not enabled: it opens the system input
 * method settings from the clicked view's context.
 */
package veldevik.com.wireboard.StatusUserInterface;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

class ImeSettingsClickListener implements View.OnClickListener {

    final StatusAdapter.ImeNotEnabledViewHolder holder;

    ImeSettingsClickListener(StatusAdapter.ImeNotEnabledViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // A failed launch is only logged under the adapter's tag.
        try {
            Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
            v.getContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(StatusAdapter.TAG, "Failed to launch input method settings intent: " + e.getMessage());
        }
    }
}
