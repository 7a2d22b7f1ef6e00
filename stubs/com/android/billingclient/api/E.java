// Stand-in for the app-store billing service, which is not available here.
// A purchase record from the purchase history.
package com.android.billingclient.api;

public final class E {

    private final String productId;
    private final int purchaseState;

    E(String productId, int purchaseState) {
        this.productId = productId;
        this.purchaseState = purchaseState;
    }

    /** Purchase state: 1 purchased, 2 pending. */
    public int c() {
        return purchaseState;
    }

    /** Product id. */
    public String f() {
        return productId;
    }
}
