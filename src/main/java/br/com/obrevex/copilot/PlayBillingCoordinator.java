/*
 * Bridges a web page to Google Play Billing. beginPurchase, queryPlans and restorePurchases each
 * receive a request id and a JavaScriptReplyProxy, and each answer goes back as a JSON string
 * posted through that proxy under the same request id. Each operation first runs ensureConnected,
 * then queries subscription product details or purchases through nested asynchronous callbacks.
 * Only one purchase can be in flight: beginPurchase stores the proxy and request id in
 * pendingReply and pendingRequestId, and the outcome arrives later in onPurchasesUpdated, which
 * releases that slot. close drops the slot without replying and ends the connection.
 */
package br.com.obrevex.copilot;

import android.app.Activity;

import androidx.webkit.JavaScriptReplyProxy;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlayBillingCoordinator {
  private static final String TAG = "ObreVex.PlayBilling";
  private static final String MONTHLY_PRODUCT_ID = "obrevex_premium_monthly";
  private static final String ANNUAL_PRODUCT_ID = "obrevex_premium_annual";

  private final Activity activity;
  private final BillingClient billingClient;
  /**
   * Reply channel of the purchase in flight; while it is non-null, beginPurchase rejects new
   * purchases.
   */
  private JavaScriptReplyProxy pendingReply;
  /**
   * Request id echoed in the final purchase response; it is set and cleared together with
   * pendingReply.
   */
  private String pendingRequestId;

  PlayBillingCoordinator(Activity activity) {
    this.activity = activity;
    // Purchase results from the payment screen reach onPurchasesUpdated, not the caller of
    // launchBillingFlow, which is why the pending slot exists. Pending purchases are enabled for
    // one-time products, and the client reconnects to the service by itself.
    this.billingClient =
        BillingClient.newBuilder(activity)
            .setListener(this::onPurchasesUpdated)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build();
  }

  void beginPurchase(
      String requestId,
      String planCode,
      String obfuscatedAccountId,
      JavaScriptReplyProxy replyProxy) {
    // An unknown or null plan code maps to the empty string, e.g. "play-weekly" yields "" and is
    // rejected here.
    String productId = productForPlan(planCode);
    if (productId.isEmpty()) {
      reply(replyProxy, requestId, false, "Escolha um plano válido.");
      return;
    }
    if (obfuscatedAccountId == null || obfuscatedAccountId.length() < 20 || obfuscatedAccountId.length() > 64) {
      reply(
          replyProxy,
          requestId,
          false,
          "Não consegui confirmar a conta ObreVex. Entre novamente e tente de novo.");
      return;
    }
    // Checked after input validation, so an invalid second request gets its own validation error
    // rather than the in-progress message.
    if (pendingReply != null) {
      reply(replyProxy, requestId, false, "Já existe uma compra em andamento.");
      return;
    }

    // The slot is claimed before connecting, so a second call made while the connection or product
    // query is still running is rejected by the check above. From here on, errors go through
    // finishPending so the slot is released.
    pendingReply = replyProxy;
    pendingRequestId = requestId;
    ensureConnected(
        setupResult -> {
          if (setupResult.getResponseCode() != BillingResponseCode.OK) {
            finishPending(false, "Não foi possível conectar à Google Play. Tente novamente.");
            return;
          }
          queryProduct(
              productId,
              productResult -> {
                if (!productResult.ok) {
                  finishPending(false, productResult.message);
                  return;
                }
                // Nothing is replied here on success; the answer comes from onPurchasesUpdated or
                // from a launch failure inside launchPurchase.
                launchPurchase(productResult.product, planCode, obfuscatedAccountId);
              });
        });
  }

  /**
   * Does not touch the pending slot, so it can run while a purchase is in progress.
   */
  void queryPlans(String requestId, JavaScriptReplyProxy replyProxy) {
    ensureConnected(
        setupResult -> {
          if (setupResult.getResponseCode() != BillingResponseCode.OK) {
            reply(replyProxy, requestId, false, "Não foi possível consultar os planos na Google Play.");
            return;
          }
          JSONArray plans = new JSONArray();
          // The two products are queried one after the other into one shared array. A product that
          // fails or has no base plan is left out, so the reply is ok with zero, one or two plans,
          // monthly first.
          queryProduct(
              MONTHLY_PRODUCT_ID,
              monthlyResult -> {
                appendPlan(plans, monthlyResult, "play-monthly", "monthly");
                queryProduct(
                    ANNUAL_PRODUCT_ID,
                    annualResult -> {
                      appendPlan(plans, annualResult, "play-annual", "annual");
                      JSONObject response = new JSONObject();
                      try {
                        response.put("requestId", requestId).put("ok", true).put("plans", plans);
                      } catch (JSONException ignored) {
                      }
                      replyProxy.postMessage(response.toString());
                    });
              });
        });
  }

  /**
   * Answers with purchase tokens of the subscriptions the store returns; it does not use the
   * pending slot.
   */
  void restorePurchases(String requestId, JavaScriptReplyProxy replyProxy) {
    ensureConnected(
        setupResult -> {
          if (setupResult.getResponseCode() != BillingResponseCode.OK) {
            reply(replyProxy, requestId, false, "Não foi possível conectar à Google Play.");
            return;
          }
          QueryPurchasesParams params =
              QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
          billingClient.queryPurchasesAsync(
              params,
              (result, purchases) -> {
                if (result.getResponseCode() != BillingResponseCode.OK) {
                  reply(replyProxy, requestId, false, "Não foi possível recuperar as assinaturas.");
                  return;
                }
                JSONArray tokens = new JSONArray();
                // Only PURCHASED subscriptions holding one of the two premium products are kept;
                // pending ones and other products are skipped, so an empty array is still an ok
                // reply.
                for (Purchase purchase : purchases) {
                  if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                      && (purchase.getProducts().contains(MONTHLY_PRODUCT_ID)
                          || purchase.getProducts().contains(ANNUAL_PRODUCT_ID))) {
                    tokens.put(purchase.getPurchaseToken());
                  }
                }
                JSONObject response = new JSONObject();
                try {
                  response.put("requestId", requestId).put("ok", true).put("purchaseTokens", tokens);
                } catch (JSONException ignored) {
                }
                replyProxy.postMessage(response.toString());
              });
        });
  }

  /**
   * Adds at most one entry to plans: the first offer whose base plan id equals billingPeriodName
   * and that has no offer id, that is, the base plan itself rather than a promotional offer.
   */
  private static void appendPlan(
      JSONArray plans,
      ProductResult productResult,
      String planCode,
      String billingPeriodName) {
    if (!productResult.ok
        || productResult.product == null
        || productResult.product.getSubscriptionOfferDetails() == null) {
      return;
    }
    for (ProductDetails.SubscriptionOfferDetails offer :
        productResult.product.getSubscriptionOfferDetails()) {
      if (!billingPeriodName.equals(offer.getBasePlanId())
          || offer.getOfferId() != null
              && !offer.getOfferId().isEmpty()) {
        continue;
      }
      List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
      if (phases.isEmpty()) {
        continue;
      }
      // The last pricing phase is reported, so with phases [P1, P2] the plan shows P2's formatted
      // price, currency code and ISO 8601 billing period such as P1M.
      ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
      JSONObject plan = new JSONObject();
      try {
        plan.put("planCode", planCode)
            .put("formattedPrice", phase.getFormattedPrice())
            .put("currency", phase.getPriceCurrencyCode())
            .put("billingPeriod", phase.getBillingPeriod());
        plans.put(plan);
      } catch (JSONException ignored) {
        // Um plano inválido não deve interromper os demais planos retornados pela Google Play.
      }
      // Returning after the first accepted offer keeps a repeated base plan from adding a second
      // entry.
      return;
    }
  }

  /**
   * When the client is already ready, an OK result is built locally and the callback runs
   * synchronously on the calling thread; otherwise it runs when setup finishes.
   */
  private void ensureConnected(BillingResultCallback callback) {
    if (billingClient.isReady()) {
      callback.onResult(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build());
      return;
    }
    // The adapter forwards only the setup result to the callback; a later disconnect does not
    // reach it.
    billingClient.startConnection(new BillingClientStateListenerAdapter(callback));
  }

  /**
   * Queries a single subscription product and reduces the answer to a ProductResult holding either
   * the matching details or a user-facing message.
   */
  private void queryProduct(String productId, ProductCallback callback) {
    QueryProductDetailsParams params =
        QueryProductDetailsParams.newBuilder()
            .setProductList(
                Collections.singletonList(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()))
            .build();
    billingClient.queryProductDetailsAsync(
        params,
        (result, response) -> {
          if (result.getResponseCode() != BillingResponseCode.OK) {
            callback.onResult(new ProductResult(false, "A Google Play ainda não disponibilizou esse plano. Tente novamente mais tarde.", null));
            return;
          }
          ProductDetails match = null;
          // A null response is treated as an empty list, which ends in the not-available result
          // below.
          List<ProductDetails> details =
              response == null ? Collections.emptyList() : response.getProductDetailsList();
          for (ProductDetails detail : details) {
            // The list is searched by id instead of taking its first element, so details of
            // another product are not used.
            if (productId.equals(detail.getProductId())) {
              match = detail;
              break;
            }
          }
          if (match == null) {
            callback.onResult(
                new ProductResult(false, "Esse plano ainda não está disponível na Google Play.", null));
            return;
          }
          callback.onResult(new ProductResult(true, "", match));
        });
  }

  private void launchPurchase(
      ProductDetails product,
      String planCode,
      String obfuscatedAccountId) {
    ProductDetails.SubscriptionOfferDetails offer = null;
    List<ProductDetails.SubscriptionOfferDetails> offers =
        product.getSubscriptionOfferDetails();
    // Any plan code other than "play-annual" looks for the "monthly" base plan; beginPurchase has
    // already limited planCode to the two known codes.
    String expectedBasePlanId = "play-annual".equals(planCode) ? "annual" : "monthly";
    if (offers != null) {
      for (ProductDetails.SubscriptionOfferDetails candidate : offers) {
        // Same rule as appendPlan, so the purchase uses the base-plan offer whose price queryPlans
        // reported.
        if (expectedBasePlanId.equals(candidate.getBasePlanId())
            && (candidate.getOfferId() == null
                || candidate.getOfferId().isEmpty())) {
          offer = candidate;
          break;
        }
      }
    }
    // The billing flow needs the offer token; without it the pending slot is released with an
    // error.
    if (offer == null || offer.getOfferToken() == null || offer.getOfferToken().isEmpty()) {
      finishPending(false, "A configuração do plano na Google Play ainda não está pronta.");
      return;
    }
    BillingFlowParams.ProductDetailsParams productParams =
        BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product)
            .setOfferToken(offer.getOfferToken())
            .build();
    BillingFlowParams flowParams =
        BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(productParams))
            .setObfuscatedAccountId(obfuscatedAccountId)
            .build();
    // launchBillingFlow only opens the payment screen; on OK the slot stays claimed until
    // onPurchasesUpdated receives the outcome.
    BillingResult launchResult = billingClient.launchBillingFlow(activity, flowParams);
    if (launchResult.getResponseCode() != BillingResponseCode.OK) {
      finishPending(false, "A Google Play não conseguiu abrir a tela de pagamento. Tente novamente.");
    }
  }

  /**
   * Receives every purchase update of this client. Updates arriving with no purchase in flight are
   * dropped, so nothing is replied for them.
   */
  private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    if (pendingReply == null) {
      return;
    }
    if (result.getResponseCode() == BillingResponseCode.USER_CANCELED) {
      // A user cancellation is reported as ok with cancelled set to true, not as an error.
      finishPending(true, "Compra cancelada.");
      return;
    }
    if (result.getResponseCode() != BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
      finishPending(false, "Não foi possível confirmar a compra na Google Play. Tente novamente.");
      return;
    }
    // Purchases are scanned in order: a PENDING one reached first ends the request as pending, the
    // first PURCHASED one holding a premium product is replied, and other states or products are
    // skipped. E.g. [PURCHASED other product, PURCHASED monthly] replies with the monthly one.
    for (Purchase purchase : purchases) {
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
        finishPending(
            false,
            "O pagamento está pendente. O Premium será liberado quando a Google Play confirmar.");
        return;
      }
      if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
        continue;
      }
      String productId = "";
      for (String candidate : purchase.getProducts()) {
        if (MONTHLY_PRODUCT_ID.equals(candidate) || ANNUAL_PRODUCT_ID.equals(candidate)) {
          productId = candidate;
          break;
        }
      }
      if (productId.isEmpty()) {
        continue;
      }
      JSONObject response = new JSONObject();
      try {
        response.put("requestId", pendingRequestId)
            .put("ok", true)
            .put("purchaseToken", purchase.getPurchaseToken())
            .put("productId", productId)
            .put("orderId", purchase.getOrderId())
            .put("purchaseState", "PURCHASED")
            .put("acknowledged", purchase.isAcknowledged());
      } catch (JSONException ignored) {
        // Os campos de resposta são primitivos e não devem causar falha em JSONObject.
      }
      // The proxy is copied and the slot cleared before posting, so the slot is already free for
      // the next purchase when the reply goes out.
      JavaScriptReplyProxy replyProxy = pendingReply;
      clearPending();
      replyProxy.postMessage(response.toString());
      return;
    }
    // Reached when no purchase in the list is both PURCHASED and for a premium product.
    finishPending(false, "A compra retornada pela Google Play não corresponde a um plano do ObreVex.");
  }

  /**
   * Takes and clears the slot first, so it is released even when no proxy is waiting.
   */
  private void finishPending(boolean ok, String message) {
    JavaScriptReplyProxy replyProxy = pendingReply;
    String requestId = pendingRequestId;
    clearPending();
    if (replyProxy == null) {
      return;
    }
    JSONObject response = new JSONObject();
    try {
      // cancelled carries the same value as ok, and the only caller passing true is the
      // user-cancel path. message is always present and is copied to error on failure.
      response.put("requestId", requestId).put("ok", ok).put("cancelled", ok).put("message", message);
      if (!ok) {
        response.put("error", message);
      }
    } catch (JSONException ignored) {
      // Os campos de resposta são primitivos e não devem causar falha em JSONObject.
    }
    replyProxy.postMessage(response.toString());
  }

  private void clearPending() {
    pendingReply = null;
    pendingRequestId = null;
  }

  private static String productForPlan(String planCode) {
    if ("play-monthly".equals(planCode)) {
      return MONTHLY_PRODUCT_ID;
    }
    if ("play-annual".equals(planCode)) {
      return ANNUAL_PRODUCT_ID;
    }
    return "";
  }

  /**
   * Replies to a request that never claimed the pending slot; the text goes under message when ok
   * and under error otherwise, and a null proxy gets no reply.
   */
  private static void reply(
      JavaScriptReplyProxy replyProxy,
      String requestId,
      boolean ok,
      String message) {
    if (replyProxy == null) {
      return;
    }
    JSONObject response = new JSONObject();
    try {
      response.put("requestId", requestId).put("ok", ok).put(ok ? "message" : "error", message);
    } catch (JSONException ignored) {
      // Os campos de resposta são primitivos e não devem causar falha em JSONObject.
    }
    replyProxy.postMessage(response.toString());
  }

  /**
   * A purchase in flight is abandoned without a reply, and the connection is ended only when the
   * client reports ready.
   */
  void close() {
    clearPending();
    if (billingClient.isReady()) {
      billingClient.endConnection();
    }
  }

  private interface BillingResultCallback {
    void onResult(BillingResult result);
  }

  private interface ProductCallback {
    void onResult(ProductResult result);
  }

  /**
   * Outcome of queryProduct: product is set only when ok is true, and message is empty in that
   * case.
   */
  private static final class ProductResult {
    final boolean ok;
    final String message;
    final ProductDetails product;

    ProductResult(boolean ok, String message, ProductDetails product) {
      this.ok = ok;
      this.message = message;
      this.product = product;
    }
  }

  /**
   * Inner class so each connection attempt carries its own callback.
   */
  private final class BillingClientStateListenerAdapter implements BillingClientStateListener {
    private final BillingResultCallback callback;

    BillingClientStateListenerAdapter(BillingResultCallback callback) {
      this.callback = callback;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
      callback.onResult(result);
    }

    @Override
    public void onBillingServiceDisconnected() {
      // A conexão será refeita na próxima operação.
    }
  }
}
