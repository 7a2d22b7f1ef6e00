/*
 * Process-wide purchase state for the "p2019" product, kept in static flags so every activity sees
 * the same answer. onCreate changes BillingHelper's key, then initBilling builds the helper and
 * loads the cached flag. queryProducts asks the helper for the product; a() keeps the matching
 * entry in mDetails and calls the listener's onPriceLoaded or onBillingQueryFailed. startPurchase
 * launches the purchase from mDetails. onPurchaseHistoryResponse recomputes the flags, caches one
 * in the preferences and notifies the pending StateListeners.
 */
package veldevik.com.wireboard;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.C;
import com.android.billingclient.api.E;
import com.android.billingclient.api.H;
import com.android.billingclient.api.K;

import java.util.LinkedList;
import java.util.List;

import veldevik.com.wireboard.billing.BillingCallback;
import veldevik.com.wireboard.billing.BillingHelper;

/**
 * Keeps the state of the purchase between activities.
 *
 * There should only be one instance
 */
public class WireboardApplication extends Application implements
        BillingHelper.BillingCallbacks, K {

    private static final String LOG_TAG = WireboardApplication.class.getName();
    /**
     * Listeners run in insertion order when premium is granted; addPendingAction keeps each
     * listener in the list at most once.
     */
    private final LinkedList<StateListener> mPendingActions = new
            LinkedList<StateListener>();
    /**
     * True until the first history response finishes; that first response notifies listeners only
     * if a purchase is underway.
     */
    private boolean firstCheck = true;
    private BillingHelper mBilling;
    private static boolean purchased = false;
    private static boolean rememberPosition = false;
    private static boolean purchaseInProgress = false;
    private H mDetails;
    private static boolean purchaseVerified = false;

    private BillingCallback mListener;

    public static boolean isPurchaseVerified() {
        return purchaseVerified;
    }

    public static boolean isPremium() {
        // The cached preference makes premium available before any history response arrives; each
        // response then overwrites both flags.
        return rememberPosition || purchased;
    }

    public static void cancelPurchaseAttempt() {
        purchaseInProgress = false;
    }

    public static boolean isPurchaseReady() {
        // True only when a history response granted premium while a purchase started by
        // startPurchase is still marked as running.
        return purchased && purchaseInProgress;
    }

    private void initBilling() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("veldevik.com.wireboard_preferences", Context.MODE_PRIVATE);
        rememberPosition = prefs.getBoolean("pref_rememberpos", false);

        mBilling = new BillingHelper(getApplicationContext(), this);
    }

    @Override
    public void onBillingSetupFinished() {
    }

    public void startPurchase(Activity activity) {

        if (purchased) {
            Log.e(LOG_TAG, "Trying to buy error, 1");
            return;
        }
        // mDetails is set only by a successful product query, so a purchase cannot start before
        // one or after a failed query.
        if (mDetails == null) {
            // Should not happen at this point
            Log.e(LOG_TAG, "Trying to buy without having details - shouldn't happen");
            return;
        }

        purchaseInProgress = true;
        mBilling.launchPurchase(mDetails, activity);
    }

    public void addPendingAction(StateListener callback) {
        // Removing first means a listener added twice is kept once and moved to the end of the
        // list.
        mPendingActions.remove(callback);
        mPendingActions.add(callback);
    }

    public void queryProducts(BillingCallback listener) {
        mListener = listener;

        // A null listener clears mListener and sends no query.
        if (listener != null) {
            LinkedList<String> list = new LinkedList<>();
            list.add("p2019");

            Log.d(LOG_TAG, "Querying for products");
            mBilling.queryProductDetails("inapp", list, this);
        }
    }

    public void removePendingAction(StateListener cb) {
        mPendingActions.remove(cb);
    }

    public void disconnectBilling() {
        mBilling.endConnection();
    }

    @Override
    public void onCreate() {

        // Replace the sixth character of the billing key
        BillingHelper.billingKey = BillingHelper.billingKey.substring(0, 5) + 'j' + BillingHelper.billingKey.substring(6);

        // The key is changed before initBilling constructs the BillingHelper.
        super.onCreate();

        initBilling();
    }

    @Override
    public void a(C billingResult, List<H> list) {
        // Only a result whose b() is 0 is searched; the first entry whose b() equals "p2019" is
        // kept and ends the method.
        if (billingResult.b() == 0) {
            for (H product : list) {
                if ((product.b().equals("p2019"))) {
                    mDetails = product;
                    if (mListener != null)
                        mListener.onPriceLoaded(product.a());
                    return;

                } else {
                    Log.w(LOG_TAG, "Unrecognized product type - " + product.b());
                }
            }
            Log.e(LOG_TAG, "Requested product not found");
        } else {
            Log.w(LOG_TAG, "Failed to query products - " + billingResult.a());
        }

        // Reached on failure or when no entry matched, so startPurchase refuses until a later
        // query succeeds.
        mDetails = null;

        if (mListener != null)
            mListener.onBillingQueryFailed();
    }

    @Override
    public void onPurchaseError(String errorMessage, int status) {
        // Errors are forwarded only for a purchase this class started, and only once, because the
        // in-progress flag is cleared afterwards.
        if (purchaseInProgress && mListener != null) {
            mListener.onPurchaseError(errorMessage, status);

            purchaseInProgress = false;
        }
    }

    @Override
    public void onPurchaseHistoryResponse(List<E> list) {

        Log.d(LOG_TAG, "Check 1");

        purchaseVerified = false;
        boolean premium = false;

        if (list != null) {

            Log.d(LOG_TAG, "Check 1,5");

            for (E purchase : list) {
                // Only the first "p2019" entry is judged: a c() of 1 grants premium, 2 sets
                // purchaseVerified without granting it, and entries for other products are logged
                // and skipped.
                if (purchase.f().equals("p2019")) {

                    if (purchase.c() == 1) {
                        premium = true;

                        Log.d(LOG_TAG, "Check 2");
                    } else if (purchase.c() == 2) {
                        Log.d(LOG_TAG, "Check 3");

                        purchaseVerified = true;

                        if (purchaseInProgress && mListener != null)
                            mListener.onOrderPending();
                    }

                    break;
                }

                Log.w(LOG_TAG, "Unexpected product history - " + purchase.f());
            }
        }

        // A null list, or one without a granting entry, clears premium and overwrites the cached
        // preference as well.
        purchased = premium;
        rememberPosition = premium;

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("veldevik.com.wireboard_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_rememberpos", rememberPosition);
        editor.apply();

        // On the first response, listeners fire only if a purchase is in progress, so a purchase
        // already owned at startup notifies no one.
        if (premium
                && (!firstCheck || purchaseInProgress)) {

            // Premium is available - notify all registered listeners
            for (StateListener item : mPendingActions) {
                item.onStateChanged();
            }
        }

        firstCheck = false;
    }
}
