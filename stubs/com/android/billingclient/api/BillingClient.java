// Stand-in for the Google Play Billing client library (com.android.billingclient): a plain
// billing service that connects and, by itself, lists no products and no purchases; a purchase
// flow ends unpaid. Only a test's own call may register a product or a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-memory billing service. Every callback is posted on the main looper. Connecting always
 * succeeds; product and purchase queries answer OK with only what a test registered; a billing
 * flow opens (OK) and then reports USER_CANCELED with no purchases.
 */
public class BillingClient {
  private static final List<ProductDetails> registeredProducts = new ArrayList<>();
  private static final List<Purchase> registeredPurchases = new ArrayList<>();

  private final PurchasesUpdatedListener purchasesUpdatedListener;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private boolean ready;
  /** Bumped by endConnection so a setup answer still queued from before does not reconnect. */
  private int connectionGeneration;

  private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
    this.purchasesUpdatedListener = purchasesUpdatedListener;
  }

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

  public void queryProductDetailsAsync(
      QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
    List<ProductDetails> matches = new ArrayList<>();
    synchronized (BillingClient.class) {
      for (ProductDetails details : registeredProducts) {
        if (params.requestsProduct(details.getProductId())) {
          matches.add(details);
        }
      }
    }
    QueryProductDetailsResult result = new QueryProductDetailsResult(matches);
    mainHandler.post(() -> listener.onProductDetailsResponse(ok(), result));
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
    List<Purchase> purchases;
    synchronized (BillingClient.class) {
      purchases = Collections.unmodifiableList(new ArrayList<>(registeredPurchases));
    }
    mainHandler.post(() -> listener.onQueryPurchasesResponse(ok(), purchases));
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

  /** Test hook: makes a product visible to later product queries that ask for its id. */
  public static synchronized void registerProductForTesting(ProductDetails details) {
    registeredProducts.add(details);
  }

  /** Test hook: makes a purchase visible to later purchase queries. */
  public static synchronized void registerPurchaseForTesting(Purchase purchase) {
    registeredPurchases.add(purchase);
  }

  /** Test hook: forgets every registered product and purchase. */
  public static synchronized void clearForTesting() {
    registeredProducts.clear();
    registeredPurchases.clear();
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

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  public static final class ProductType {
    public static final String SUBS = "subs";

    private ProductType() {}
  }

  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    private BillingResponseCode() {}
  }
}
