package veldevik.com.wireboard.StatusUserInterface;

import android.view.View;

/**
 * Sends buy button taps through the API-level check in requestPurchase.
 */
class BuyButtonClickListener implements View.OnClickListener {
    final BuyProActivity activity;

    BuyButtonClickListener(BuyProActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.requestPurchase();
    }
}
