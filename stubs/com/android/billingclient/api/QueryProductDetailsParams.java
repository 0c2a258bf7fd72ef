// Stand-in for the Google Play Billing client library (com.android.billingclient): a plain
// billing service that connects and, by itself, lists no products and no purchases; a purchase
// flow ends unpaid. Only a test's own call may register a product or a purchase.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QueryProductDetailsParams {
  private final List<Product> productList;

  private QueryProductDetailsParams(List<Product> productList) {
    this.productList = productList;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /** Used by the stand-in BillingClient to answer only for the ids that were asked for. */
  boolean requestsProduct(String productId) {
    for (Product product : productList) {
      if (product.productId != null && product.productId.equals(productId)) {
        return true;
      }
    }
    return false;
  }

  public static final class Builder {
    private List<Product> productList = Collections.emptyList();

    private Builder() {}

    public Builder setProductList(List<Product> productList) {
      this.productList =
          productList == null
              ? Collections.<Product>emptyList()
              : Collections.unmodifiableList(new ArrayList<>(productList));
      return this;
    }

    public QueryProductDetailsParams build() {
      return new QueryProductDetailsParams(productList);
    }
  }

  public static final class Product {
    private final String productId;
    private final String productType;

    private Product(String productId, String productType) {
      this.productId = productId;
      this.productType = productType;
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      private String productId;
      private String productType;

      private Builder() {}

      public Builder setProductId(String productId) {
        this.productId = productId;
        return this;
      }

      public Builder setProductType(String productType) {
        this.productType = productType;
        return this;
      }

      public Product build() {
        return new Product(productId, productType);
      }
    }
  }
}
