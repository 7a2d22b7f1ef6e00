/*
 * Click handler for the purchase notice card that asks the adapter's shared StatusMonitor to
 * refresh, reaching it through the holder's adapter reference.
 */
package veldevik.com.wireboard.StatusUserInterface;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

class BoughtClickListener implements View.OnClickListener {

    final StatusAdapter.BoughtViewHolder holder;

    BoughtClickListener(StatusAdapter.BoughtViewHolder holder) {
        this.holder = holder;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void onClick(View v) {
        holder.adapter.state.refresh();
    }

}
