/*
 * Screen for upgrading to the Pro version: it shows billing status and the price on the buy
 * button, and starts the purchase through the application object. On creation it either reports an
 * existing or pending purchase, or asks the application to query products with this activity as
 * the billing callback. The billing callbacks then rewrite the status area through showStatus. It
 * also registers as a pending action so that a state change closes it, and onDestroy undoes both
 * registrations. Buy button taps go through requestPurchase, which warns on Android versions below
 * 6.0 before any purchase starts.
 */
package veldevik.com.wireboard.StatusUserInterface;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import veldevik.com.wireboard.R;
import veldevik.com.wireboard.StateListener;
import veldevik.com.wireboard.WireboardApplication;
import veldevik.com.wireboard.billing.BillingCallback;

public class BuyProActivity extends AppCompatActivity implements StateListener, BillingCallback {

    /**
     * Once the price arrives it goes onto the button. Null text hides both the status and error
     * lines, and true makes the button visible.
     */
    @Override
    public void onPriceLoaded(String formattedPrice) {
        Button buyButton = findViewById(R.id.buy_button);
        buyButton.setText("Buy now - " + formattedPrice);
        showStatus(null, false, true);
    }

    /**
     * Keeps the buy button visible, so the user can try again after an error.
     */
    @Override
    public void onPurchaseError(String message, int code) {
        showStatus("There was an error while trying to process your purchase " + message, true, true);
    }

    /**
     * Hides the buy button along with showing the error; only onPriceLoaded and onPurchaseError
     * show it again.
     */
    @Override
    public void onBillingQueryFailed() {
        showStatus("Failed to query the Android Billing Client, please make sure you are online and try again later!", true, false);
    }

    @Override
    public void onOrderPending() {
        showStatus("Your order is pending, follow the payment instructions to complete it or wait a few moments if no further instructions were given", false, false);
    }

    /**
     * Error text wins only when text is non-null, non-null text with error false goes to the
     * status line, and null text hides both lines whatever error says. Button visibility is set on
     * its own: showStatus(null, false, true) hides both lines and shows the button.
     */
    private void showStatus(String text, boolean error, boolean showBuyButton)
    {
        TextView errorTextView = findViewById(R.id.text_error);
        TextView statusTextView = findViewById(R.id.text_status);
        Button buyButton = findViewById(R.id.buy_button);

        if (error && text != null)
        {
            errorTextView.setText(text);
            statusTextView.setVisibility(View.GONE);
            errorTextView.setVisibility(View.VISIBLE);
        }
        else if (text != null)
        {
            statusTextView.setText(text);
            statusTextView.setVisibility(View.VISIBLE);
            errorTextView.setVisibility(View.GONE);
        }
        else
        {
            statusTextView.setVisibility(View.GONE);
            errorTextView.setVisibility(View.GONE);
        }

        buyButton.setVisibility( (showBuyButton? View.VISIBLE : View.GONE) );
    }

    final void requestPurchase()
    {
        // Below API 23 the dialog comes first, and the purchase starts only if the user presses
        // Continue.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle("Android Version Too Old");
            builder.setMessage("Your Android Version is too old to support the screen capturing feature of the Wireboard Pro version. You can still upgrade and use the feature on newer devices, but it won't work on this one.");
            builder.setPositiveButton("Continue", new UpgradeClickListener(this));

            builder.setNegativeButton("Cancel", new CancelClickListener(this));

            // Not cancelable, so the dialog closes only through Continue or Cancel.
            builder.setCancelable(false);

            builder.show();
            return;
        }

        final WireboardApplication application = (WireboardApplication)getApplication();
        application.startPurchase(this);
    }

    /**
     * Any reported state change closes this screen.
     */
    @Override
    public void onStateChanged() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // The zero resource ids turn off the exit animation for every finish, including those from
        // onStateChanged and the home button.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_pro);

        Toolbar toolbar = findViewById(R.id.materialbuy_toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        toolbar.setTitle(getString(R.string.app_name) + " Pro Version");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Every showStatus call in onCreate hides the buy button; it appears only after
        // onPriceLoaded or onPurchaseError.
        if (WireboardApplication.isPremium() || WireboardApplication.isPurchaseVerified())
        {
            String status = "";
            if (WireboardApplication.isPurchaseVerified())
            {
                status = "Your order is pending, follow the payment instructions to complete it or wait a few moments if no further instructions were given";
                final WireboardApplication application = (WireboardApplication)getApplication();
                // Registers for state changes and disconnects billing; no product query is made in
                // this branch, so the buy button stays hidden.
                application.addPendingAction(this);
                application.disconnectBilling();
            }
            else
            {
                status = "You already upgraded to the Pro Version";
            }
            showStatus(status, false, false);
        }
        else
        {
            showStatus("Querying Android Billing Client, please wait...", false, false);
            final WireboardApplication application = (WireboardApplication)getApplication();
            // This activity is passed as the billing callback, so onPriceLoaded,
            // onBillingQueryFailed and the other callbacks report the query result here.
            application.addPendingAction(this);
            application.queryProducts(this);
            application.disconnectBilling();
        }

        Button buyButton = findViewById(R.id.buy_button);
        buyButton.setOnClickListener(new BuyButtonClickListener(this));
    }

    @Override
    protected void onDestroy() {
        final WireboardApplication application = (WireboardApplication)getApplication();
        // Passes null where onCreate passed this activity, and drops the state-change registration
        // before the activity is destroyed.
        application.queryProducts(null);
        application.removePendingAction(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The toolbar's up arrow, enabled in onCreate, just closes the screen without an
        // animation.
        if (id == android.R.id.home) {
            finish();
            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }
}
