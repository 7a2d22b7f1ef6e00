/*
 * Cancel button of the old-Android dialog: it does nothing, so the dialog just closes and no
 * purchase starts.
 */
package veldevik.com.wireboard.StatusUserInterface;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final BuyProActivity activity;

    CancelClickListener(BuyProActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        return;
    }
}
