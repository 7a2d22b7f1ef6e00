/*
 * A fullscreen input panel that shows whether any client is connected and offers a keyboard picker
 * and a settings shortcut. onFinishInflate looks up the status image and both buttons in the
 * inflated layout and makes this view their click handler, so those fields stay null until
 * inflation ends. As a ClientListener, it swaps the status icon in onClientUpdated. onClick tells
 * the two buttons apart by reference.
 */
package veldevik.com.wireboard;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.net.InetAddress;

import veldevik.com.wireboard.StatusUserInterface.MainActivity;

/**
 * CustomView for a minimalistic fullscreen input area with connection status, keyboard picker and settings button
 */

public class InputView extends RelativeLayout implements ClientListener, View.OnClickListener {

    private AppCompatImageView statusView;
    private AppCompatImageButton keyboardButton;
    private AppCompatImageButton settingsButton;

    private Context context;

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onClientAdded(int sessionId, InetAddress address) {

    }

    @Override
    public void onClientUpdated(boolean attached, int clientCount, InetAddress address) {

        // Only the count decides the icon; attached and address are ignored, so one or more
        // clients shows the connected image.
        if (clientCount > 0) {
            statusView.setImageResource(R.mipmap.wireboard_conneted);
        } else {
            statusView.setImageResource(R.mipmap.wireboard_notconneted);

        }


    }

    @Override
    public void onClick(View v) {
        if (v == keyboardButton) {


            // Looked up through the application context. The picker is the system dialog for
            // choosing among the enabled keyboards.
            InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showInputMethodPicker();
            }

        } else if (v == settingsButton) {
            // Bring MainActivity to front or start it
            Intent restartIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because the view's context may not be an Activity.
            // REORDER_TO_FRONT with SINGLE_TOP brings a running MainActivity forward instead of
            // stacking another copy.
            restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(restartIntent);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        statusView = this.findViewById(R.id.imgStatus);
        keyboardButton = this.findViewById(R.id.btnKeyboard);
        settingsButton = this.findViewById(R.id.btnSettings);


        keyboardButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

    }
}
