/*
 * Click handler for the no-client card's action button; it opens the system dialog for choosing
 * the active keyboard.
 */
package veldevik.com.wireboard.StatusUserInterface;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class NotConnectedPickerClickListener implements View.OnClickListener {
    final StatusAdapter.NotConnectedViewHolder holder;

    NotConnectedPickerClickListener(StatusAdapter.NotConnectedViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The manager comes from the application context; a null service lookup makes the click do
        // nothing.
        InputMethodManager manager = (InputMethodManager)v.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showInputMethodPicker();
        }
    }
}
