// Stand-in for the Google Play Billing client library (com.android.billingclient): a plain
// billing service that connects and, by itself, lists no products and no purchases; a purchase
// flow ends unpaid. Only a test's own call may register a product or a purchase.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingFlowParams {
  private final List<ProductDetailsParams> productDetailsParamsList;
  private final String obfuscatedAccountId;

  private BillingFlowParams(
      List<ProductDetailsParams> productDetailsParamsList, String obfuscatedAccountId) {
    this.productDetailsParamsList = productDetailsParamsList;
    this.obfuscatedAccountId = obfuscatedAccountId;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private List<ProductDetailsParams> productDetailsParamsList = Collections.emptyList();
    private String obfuscatedAccountId;

    private Builder() {}

    public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
      this.productDetailsParamsList =
          productDetailsParamsList == null
              ? Collections.<ProductDetailsParams>emptyList()
              : Collections.unmodifiableList(new ArrayList<>(productDetailsParamsList));
      return this;
    }

    public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
      this.obfuscatedAccountId = obfuscatedAccountId;
      return this;
    }

    public BillingFlowParams build() {
      return new BillingFlowParams(productDetailsParamsList, obfuscatedAccountId);
    }
  }

  public static final class ProductDetailsParams {
    private final ProductDetails productDetails;
    private final String offerToken;

    private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
      this.productDetails = productDetails;
      this.offerToken = offerToken;
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      private ProductDetails productDetails;
      private String offerToken;

      private Builder() {}

      public Builder setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
        return this;
      }

      public Builder setOfferToken(String offerToken) {
        this.offerToken = offerToken;
        return this;
      }

      public ProductDetailsParams build() {
        return new ProductDetailsParams(productDetails, offerToken);
      }
    }
  }
}
