package veldevik.com.wireboard.StatusUserInterface;

import android.content.DialogInterface;

import veldevik.com.wireboard.WireboardApplication;

/**
 * Continue button of the old-Android dialog. It starts the purchase without repeating the version
 * check done in requestPurchase.
 */
class UpgradeClickListener implements DialogInterface.OnClickListener {
    final BuyProActivity activity;

    UpgradeClickListener(BuyProActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final WireboardApplication application = (WireboardApplication)activity.getApplication();
        application.startPurchase(activity);
    }
}
