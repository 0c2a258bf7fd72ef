// Stand-in for the Google Play Billing client library (com.android.billingclient): a plain
// billing service that connects and, by itself, lists no products and no purchases; a purchase
// flow ends unpaid. Only a test's own call may register a product or a purchase.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Purchase {
  private final List<String> products;
  private final int purchaseState;
  private final String purchaseToken;
  private final String orderId;
  private final boolean acknowledged;

  /** purchaseState is one of the PurchaseState constants. */
  public Purchase(
      List<String> products,
      int purchaseState,
      String purchaseToken,
      String orderId,
      boolean acknowledged) {
    this.products =
        products == null
            ? Collections.<String>emptyList()
            : Collections.unmodifiableList(new ArrayList<>(products));
    this.purchaseState = purchaseState;
    this.purchaseToken = purchaseToken;
    this.orderId = orderId;
    this.acknowledged = acknowledged;
  }

  public List<String> getProducts() {
    return products;
  }

  public int getPurchaseState() {
    return purchaseState;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public String getOrderId() {
    return orderId;
  }

  public boolean isAcknowledged() {
    return acknowledged;
  }

  public static final class PurchaseState {
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;

    private PurchaseState() {}
  }
}
