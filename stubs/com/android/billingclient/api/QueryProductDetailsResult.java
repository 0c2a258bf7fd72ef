// Stand-in for the Google Play Billing client library (com.android.billingclient): a plain
// billing service that connects and lists no products and no purchases; a purchase flow ends
// unpaid.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** The answer to every product query: no products. */
public final class QueryProductDetailsResult {
  QueryProductDetailsResult() {}

  public List<ProductDetails> getProductDetailsList() {
    return Collections.emptyList();
  }
}
