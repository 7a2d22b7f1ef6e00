/*
 * Click handler for the test area's action button: it finds the card's test edit text inside the
 * holder's item view and replaces its contents with an empty string.
 */
package veldevik.com.wireboard.StatusUserInterface;

import android.support.v7.widget.AppCompatEditText;
import android.view.View;

import veldevik.com.wireboard.R;

class ClearTextClickListener implements View.OnClickListener {
    final StatusAdapter.TestAreaViewHolder holder;

    ClearTextClickListener(StatusAdapter.TestAreaViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        AppCompatEditText editTextTest = holder.itemView.findViewById(R.id.editTextTest);
        editTextTest.setText("");
    }
}
