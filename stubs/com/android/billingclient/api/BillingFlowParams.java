// Stand-in for the Google Play Billing client library (com.android.billingclient): a plain
// billing service that connects and lists no products and no purchases; a purchase flow ends
// unpaid.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
  private BillingFlowParams() {}

  public static Builder newBuilder() {
    return new Builder();
  }

  /** Keeps nothing: the stand-in's billing flow never looks at what is bought. */
  public static final class Builder {
    private Builder() {}

    public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
      return this;
    }

    public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
      return this;
    }

    /**
     * Builds even with no product details set, where the library's build throws
     * IllegalArgumentException.
     */
    public BillingFlowParams build() {
      return new BillingFlowParams();
    }
  }

  public static final class ProductDetailsParams {
    private ProductDetailsParams() {}

    public static Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      private Builder() {}

      public Builder setProductDetails(ProductDetails productDetails) {
        return this;
      }

      public Builder setOfferToken(String offerToken) {
        return this;
      }

      public ProductDetailsParams build() {
        return new ProductDetailsParams();
      }
    }
  }
}
