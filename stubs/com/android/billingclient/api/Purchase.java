// Stand-in for the Google Play Billing client library (com.android.billingclient): a plain
// billing service that connects and lists no products and no purchases; a purchase flow ends
// unpaid.
package com.android.billingclient.api;

import java.util.List;

/** The stand-in lists no purchases, so no instance is ever made; only the getters are read. */
public abstract class Purchase {
  public abstract List<String> getProducts();

  public abstract int getPurchaseState();

  public abstract String getPurchaseToken();

  public abstract String getOrderId();

  public abstract boolean isAcknowledged();

  public static final class PurchaseState {
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;

    private PurchaseState() {}
  }
}
