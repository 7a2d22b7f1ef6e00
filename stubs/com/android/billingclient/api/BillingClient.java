// Stand-in for the app-store billing service, which is not available here.
// It answers unpaid: it lists product "p2019" with a price, refuses every purchase attempt, and
// its purchase history is empty unless a test records a purchase with recordPurchaseForTest.
// Product queries are answered later on the main thread, as the service's callbacks come; the
// rest answers synchronously, on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {

    public static final int OK = 0;
    public static final int SERVICE_DISCONNECTED = -1;
    public static final int BILLING_UNAVAILABLE = 3;

    private static final String PRODUCT_ID = "p2019";
    private static final String PRICE = "€4.99";

    /** Purchases recorded by tests; nothing in the app adds to it. */
    private static final List<E> recordedPurchases = new ArrayList<>();

    private boolean ready = false;

    /** Connects to the (stand-in) service; the result says whether it is set up. */
    public C connect() {
        ready = true;
        return new C(OK, "");
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /** Answers the listener with the requested products that are on sale (only "p2019"). */
    public void queryProductDetails(String productType, List<String> productIds, final K listener) {
        final C result;
        final List<H> found = new ArrayList<>();
        if (!ready) {
            result = new C(SERVICE_DISCONNECTED, "Billing service disconnected");
        } else {
            result = new C(OK, "");
            if (productIds != null && productIds.contains(PRODUCT_ID)) {
                found.add(new H(PRODUCT_ID, PRICE));
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(result, found);
            }
        });
    }

    /** Every purchase attempt is refused: the billing service is not available here. */
    public C launchPurchase(Activity activity, H product) {
        if (!ready) {
            return new C(SERVICE_DISCONNECTED, "Billing service disconnected");
        }
        return new C(BILLING_UNAVAILABLE, "Billing unavailable: the app store billing service is not available on this build");
    }

    /** Purchase history: empty unless a test recorded a purchase; null when not connected. */
    public List<E> queryPurchaseHistory(String productType) {
        if (!ready) {
            return null;
        }
        synchronized (recordedPurchases) {
            return new ArrayList<>(recordedPurchases);
        }
    }

    /** FOR TESTS ONLY: records a purchase (state 1 purchased, 2 pending) in the history. */
    public static void recordPurchaseForTest(String productId, int purchaseState) {
        synchronized (recordedPurchases) {
            recordedPurchases.add(new E(productId, purchaseState));
        }
    }

    /** FOR TESTS ONLY: empties the recorded purchase history. */
    public static void clearPurchasesForTest() {
        synchronized (recordedPurchases) {
            recordedPurchases.clear();
        }
    }
}
