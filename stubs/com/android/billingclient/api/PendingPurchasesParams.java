// Stand-in for the Google Play Billing client library (com.android.billingclient): a plain
// billing service that connects and lists no products and no purchases; a purchase flow ends
// unpaid.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
  private PendingPurchasesParams() {}

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private Builder() {}

    public Builder enableOneTimeProducts() {
      return this;
    }

    public PendingPurchasesParams build() {
      return new PendingPurchasesParams();
    }
  }
}
