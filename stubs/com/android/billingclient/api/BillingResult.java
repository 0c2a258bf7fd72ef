// Stand-in for the Google Play Billing client library (com.android.billingclient): a plain
// billing service that connects and lists no products and no purchases; a purchase flow ends
// unpaid.
package com.android.billingclient.api;

/**
 * Holds only the response code; the library's result also carries a debug message.
 */
public final class BillingResult {
  private final int responseCode;

  private BillingResult(int responseCode) {
    this.responseCode = responseCode;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public int getResponseCode() {
    return responseCode;
  }

  public static final class Builder {
    private int responseCode;

    private Builder() {}

    public Builder setResponseCode(int responseCode) {
      this.responseCode = responseCode;
      return this;
    }

    public BillingResult build() {
      return new BillingResult(responseCode);
    }
  }
}
