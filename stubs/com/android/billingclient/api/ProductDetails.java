// Stand-in for the Google Play Billing client library (com.android.billingclient): a plain
// billing service that connects and lists no products and no purchases; a purchase flow ends
// unpaid.
package com.android.billingclient.api;

import java.util.List;

/** The stand-in lists no products, so no instance is ever made; only the getters are read. */
public abstract class ProductDetails {
  public abstract String getProductId();

  public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

  public abstract static class SubscriptionOfferDetails {
    public abstract String getBasePlanId();

    public abstract String getOfferId();

    public abstract String getOfferToken();

    public abstract PricingPhases getPricingPhases();
  }

  public abstract static class PricingPhases {
    public abstract List<PricingPhase> getPricingPhaseList();
  }

  public abstract static class PricingPhase {
    public abstract String getFormattedPrice();

    public abstract String getPriceCurrencyCode();

    public abstract String getBillingPeriod();
  }
}
