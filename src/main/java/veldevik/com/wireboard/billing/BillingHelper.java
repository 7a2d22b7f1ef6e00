/*
 * Wraps a billing client so the Pro purchase flow gets its results as callbacks on the main
 * thread. Every public request first calls ensureConnected, which connects only when the client is
 * not ready and, on success, reads the in-app purchase history and hands the setup notice and that
 * history to the callbacks. A purchase launch reports either an error built from the launch result
 * or a fresh purchase history. Connecting, history queries and the launch run on the calling
 * thread; only the callbacks move to the main thread.
 */
package veldevik.com.wireboard.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.C;
import com.android.billingclient.api.E;
import com.android.billingclient.api.H;
import com.android.billingclient.api.K;

import java.util.List;

/**
 * Talks to the billing client. It connects on construction and reconnects when a request comes
 * after endConnection. Each successful setup reports onBillingSetupFinished and then the purchase
 * history. Callbacks are delivered on the main thread.
 */
public class BillingHelper {

    private static final String LOG_TAG = BillingHelper.class.getName();

    /** A placeholder, not a key: nothing reads it as a key. */
    public static String billingKey = "XXXXXXXXXXXXXXXXXXXXXXXX";

    public interface BillingCallbacks {
        void onBillingSetupFinished();

        void onPurchaseError(String errorMessage, int status);

        void onPurchaseHistoryResponse(List<E> list);
    }

    /**
     * Kept for the helper's lifetime; endConnection does not discard it, so a later request
     * reconnects this same client.
     */
    private final BillingClient client = new BillingClient();
    private final BillingCallbacks callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BillingHelper(Context context, BillingCallbacks callbacks) {
        this.callbacks = callbacks;
        // Connects at once, so setup callbacks can fire before the constructor returns when it
        // runs on the main thread.
        ensureConnected();
    }

    /** Connects if not connected; on setup reports it and the purchase history. */
    private void ensureConnected() {
        if (client.isReady()) return;

        C result = client.connect();
        // Any nonzero b() stops here with only a log line, so no callback reports a failed setup.
        if (result.b() != 0) {
            Log.w(LOG_TAG, "Billing setup failed - " + result.a());
            return;
        }

        final List<E> history = client.queryPurchaseHistory("inapp");
        onMain(new Runnable() {
            @Override
            public void run() {
                callbacks.onBillingSetupFinished();
                callbacks.onPurchaseHistoryResponse(history);
            }
        });
    }

    public void queryProductDetails(String type, List<String> ids, final K listener) {
        ensureConnected();
        // The listener is wrapped so its answer reaches the caller on the main thread, whatever
        // thread the client answers on.
        client.queryProductDetails(type, ids, new K() {
            @Override
            public void a(final C result, final List<H> list) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.a(result, list);
                    }
                });
            }
        });
    }

    public void launchPurchase(H details, Activity activity) {
        ensureConnected();
        final C result = client.launchPurchase(activity, details);
        if (result.b() != 0) {
            Log.w(LOG_TAG, "Purchase failed - " + result.b() + " " + result.a());
            onMain(new Runnable() {
                @Override
                public void run() {
                    callbacks.onPurchaseError(result.a(), result.b());
                }
            });
        } else {
            // A completed purchase shows up in the purchase history.
            final List<E> history = client.queryPurchaseHistory("inapp");
            onMain(new Runnable() {
                @Override
                public void run() {
                    callbacks.onPurchaseHistoryResponse(history);
                }
            });
        }
    }

    public void endConnection() {
        client.endConnection();
    }

    /**
     * Runs inline when already on the main looper, keeping callback order with the caller; from
     * other threads it posts to the main queue.
     */
    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
