/*
 * Handles keyboard editor actions in the test area's text field.
 */
package veldevik.com.wireboard.StatusUserInterface;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class EditorActionListener  implements TextView.OnEditorActionListener {
    final StatusAdapter.TestAreaViewHolder holder;

    EditorActionListener(StatusAdapter.TestAreaViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Send clears the field and returns true to consume the action; any other action
            // returns false, leaving it to default handling.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                v.setText("");
                return true;
            }
            return false;
    }
}
