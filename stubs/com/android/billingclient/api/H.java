// Stand-in for the app-store billing service, which is not available here.
// Details of a product on sale.
package com.android.billingclient.api;

public final class H {

    private final String productId;
    private final String formattedPrice;

    H(String productId, String formattedPrice) {
        this.productId = productId;
        this.formattedPrice = formattedPrice;
    }

    /** Formatted price. */
    public String a() {
        return formattedPrice;
    }

    /** Product id. */
    public String b() {
        return productId;
    }
}
