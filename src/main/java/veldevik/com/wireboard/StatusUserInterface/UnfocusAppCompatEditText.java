/*
 * Edit text that drops focus when the back key arrives before the input method handles it.
 */
package veldevik.com.wireboard.StatusUserInterface;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class UnfocusAppCompatEditText extends AppCompatEditText {

    public UnfocusAppCompatEditText(Context context) {
        super(context);
    }

    public UnfocusAppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnfocusAppCompatEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        int keycode = event.getKeyCode();
        // Focus is cleared on both the press and the release of back, and every key event, back
        // included, is then passed on through dispatchKeyEvent.
        if (keycode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }

        return super.dispatchKeyEvent(event);
    }
}
