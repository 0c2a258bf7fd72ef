// Stand-in for the Google Play Billing client library (com.android.billingclient): a plain
// billing service that connects and lists no products and no purchases; a purchase flow ends
// unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Billing service with nothing for sale. Every callback is posted on the main looper. Connecting
 * always succeeds; product and purchase queries answer OK with empty lists; a billing flow opens
 * (OK) and then reports USER_CANCELED with no purchases.
 */
public class BillingClient {
  private final PurchasesUpdatedListener purchasesUpdatedListener;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private boolean ready;
  /** Bumped by endConnection so a setup answer still queued from before does not reconnect. */
  private int connectionGeneration;

  private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
    this.purchasesUpdatedListener = purchasesUpdatedListener;
  }

  /**
   * The context is ignored, unlike the library, which binds with it to the Play billing service.
   */
  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public synchronized boolean isReady() {
    return ready;
  }

  public void startConnection(BillingClientStateListener listener) {
    final int generation;
    synchronized (this) {
      generation = connectionGeneration;
    }
    mainHandler.post(
        () -> {
          synchronized (this) {
            if (generation != connectionGeneration) {
              return;
            }
            ready = true;
          }
          listener.onBillingSetupFinished(ok());
        });
  }

  public synchronized void endConnection() {
    ready = false;
    connectionGeneration++;
  }

  /**
   * Params are ignored; the library answers for the products they list.
   */
  public void queryProductDetailsAsync(
      QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
    mainHandler.post(
        () -> listener.onProductDetailsResponse(ok(), new QueryProductDetailsResult()));
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
    mainHandler.post(
        () -> listener.onQueryPurchasesResponse(ok(), Collections.<Purchase>emptyList()));
  }

  /** Opens nothing; the flow always ends as cancelled by the user, with nothing bought. */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (purchasesUpdatedListener != null) {
      mainHandler.post(
          () ->
              purchasesUpdatedListener.onPurchasesUpdated(
                  BillingResult.newBuilder()
                      .setResponseCode(BillingResponseCode.USER_CANCELED)
                      .build(),
                  Collections.<Purchase>emptyList()));
    }
    return ok();
  }

  private static BillingResult ok() {
    return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    private Builder() {}

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      return this;
    }

    public Builder enableAutoServiceReconnection() {
      return this;
    }

    /**
     * Builds even with no listener or pending-purchases setting, where the library's build throws
     * IllegalArgumentException.
     */
    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  public static final class ProductType {
    public static final String SUBS = "subs";

    private ProductType() {}
  }

  /**
   * Only two of the library's response codes, at its same values.
   */
  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    private BillingResponseCode() {}
  }
}
