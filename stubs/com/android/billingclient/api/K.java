// Stand-in for the app-store billing service, which is not available here.
// Listener for the answer to a product-details query.
package com.android.billingclient.api;

import java.util.List;

public interface K {
    void a(C result, List<H> list);
}
