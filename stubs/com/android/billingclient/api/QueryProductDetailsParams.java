// Stand-in for the Google Play Billing client library (com.android.billingclient): a plain
// billing service that connects and lists no products and no purchases; a purchase flow ends
// unpaid.
package com.android.billingclient.api;

import java.util.List;

/** Keeps nothing: the stand-in answers every product query with no products. */
public final class QueryProductDetailsParams {
  private QueryProductDetailsParams() {}

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private Builder() {}

    public Builder setProductList(List<Product> productList) {
      return this;
    }

    public QueryProductDetailsParams build() {
      return new QueryProductDetailsParams();
    }
  }

  public static final class Product {
    private Product() {}

    public static Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      private Builder() {}

      public Builder setProductId(String productId) {
        return this;
      }

      public Builder setProductType(String productType) {
        return this;
      }

      public Product build() {
        return new Product();
      }
    }
  }
}
