package veldevik.com.wireboard.billing;

/**
 * Results of a product query and a purchase attempt, as the Pro screen shows them.
 */
public interface BillingCallback {

    /** The product was found; formattedPrice is its price as the store formats it. */
    void onPriceLoaded(String formattedPrice);

    /** A purchase attempt failed with the store's message and response code. */
    void onPurchaseError(String message, int code);

    /** The product query failed or did not list the product. */
    void onBillingQueryFailed();

    /** A purchase is pending payment. */
    void onOrderPending();
}
