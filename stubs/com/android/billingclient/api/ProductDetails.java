// Stand-in for the Google Play Billing client library (com.android.billingclient): a plain
// billing service that connects and, by itself, lists no products and no purchases; a purchase
// flow ends unpaid. Only a test's own call may register a product or a purchase.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProductDetails {
  private final String productId;
  private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

  /** subscriptionOfferDetails may be null, as for a product that is not a subscription. */
  public ProductDetails(String productId, List<SubscriptionOfferDetails> subscriptionOfferDetails) {
    this.productId = productId;
    this.subscriptionOfferDetails =
        subscriptionOfferDetails == null
            ? null
            : Collections.unmodifiableList(new ArrayList<>(subscriptionOfferDetails));
  }

  public String getProductId() {
    return productId;
  }

  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return subscriptionOfferDetails;
  }

  public static final class SubscriptionOfferDetails {
    private final String basePlanId;
    private final String offerId;
    private final String offerToken;
    private final PricingPhases pricingPhases;

    /** offerId is null for a base plan's own offer. */
    public SubscriptionOfferDetails(
        String basePlanId, String offerId, String offerToken, List<PricingPhase> pricingPhases) {
      this.basePlanId = basePlanId;
      this.offerId = offerId;
      this.offerToken = offerToken;
      this.pricingPhases = new PricingPhases(pricingPhases);
    }

    public String getBasePlanId() {
      return basePlanId;
    }

    public String getOfferId() {
      return offerId;
    }

    public String getOfferToken() {
      return offerToken;
    }

    public PricingPhases getPricingPhases() {
      return pricingPhases;
    }
  }

  public static final class PricingPhases {
    private final List<PricingPhase> pricingPhaseList;

    private PricingPhases(List<PricingPhase> pricingPhaseList) {
      this.pricingPhaseList =
          pricingPhaseList == null
              ? Collections.<PricingPhase>emptyList()
              : Collections.unmodifiableList(new ArrayList<>(pricingPhaseList));
    }

    public List<PricingPhase> getPricingPhaseList() {
      return pricingPhaseList;
    }
  }

  public static final class PricingPhase {
    private final String formattedPrice;
    private final String priceCurrencyCode;
    private final String billingPeriod;

    /** billingPeriod is an ISO 8601 period such as "P1M". */
    public PricingPhase(String formattedPrice, String priceCurrencyCode, String billingPeriod) {
      this.formattedPrice = formattedPrice;
      this.priceCurrencyCode = priceCurrencyCode;
      this.billingPeriod = billingPeriod;
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }

    public String getPriceCurrencyCode() {
      return priceCurrencyCode;
    }

    public String getBillingPeriod() {
      return billingPeriod;
    }
  }
}
