/*
 * Connects Google Play Billing to the app's WebView. On construction it builds a billing client
 * and connects; once setup returns OK, it loads details for the three subscription products and
 * queries owned subscriptions. Every purchase query, whether started by setup, a successful
 * purchase update or a JS restore call, ends in applyPurchases, which recomputes the tier from
 * scratch and pushes it to JavaScript. The tier and premium flag are shared state that the JS
 * getters read synchronously. Product details cached by loadProducts must arrive before
 * launchPurchase can start a flow.
 */
package tech.tordarel.namensorakel;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.Bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Google-Play-Billing-Anbindung fuer die WebView der Namensorakel-App.
 *
 * Produkt-IDs: namensorakel_plus_monthly
 *              namensorakel_premium_monthly
 *              namensorakel_premium_yearly
 *
 * Die JS-Methoden antworten synchron mit JSON; Statusaenderungen werden
 * ueber window.onTierUpdate und window.onPremiumUpdate gemeldet.
 */
public class BillingBridge implements PurchasesUpdatedListener {

    private static final String TAG = "BillingBridge";
    public static final String SKU_MONTHLY = "namensorakel_premium_monthly";
    public static final String SKU_PLUS_MONTHLY = "namensorakel_plus_monthly";
    public static final String SKU_YEARLY = "namensorakel_premium_yearly";

    private final Bridge bridge;
    private final Activity activity;
    private BillingClient billingClient;
    /**
     * Cached product details stay null until the details query returns that product;
     * launchPurchase answers product_not_loaded while the chosen one is null.
     */
    private ProductDetails plusDetails;
    private ProductDetails monthlyDetails;
    private ProductDetails yearlyDetails;
    /**
     * Both fields are set together in applyPurchases: premiumActive is true exactly when tier is
     * plus or premium.
     */
    private boolean premiumActive = false;
    private String tier = "free";

    public BillingBridge(Activity activity, Bridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
        initBilling();
    }

    private void initBilling() {
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Products and purchases are requested only after a successful setup; on any other
                // response code nothing is loaded and the tier stays free.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    loadProducts();
                    queryActivePurchases();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing disconnected");
            }
        });
    }

    private void loadProducts() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
            .setProductId(SKU_PLUS_MONTHLY).setProductType(BillingClient.ProductType.SUBS).build());
        products.add(QueryProductDetailsParams.Product.newBuilder()
            .setProductId(SKU_MONTHLY).setProductType(BillingClient.ProductType.SUBS).build());
        products.add(QueryProductDetailsParams.Product.newBuilder()
            .setProductId(SKU_YEARLY).setProductType(BillingClient.ProductType.SUBS).build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(products).build();

        // Details are matched by product ID, so the list order doesn't matter, and a product
        // missing from the list leaves its field unchanged.
        billingClient.queryProductDetailsAsync(params, (result, detailsList) -> {
            for (ProductDetails pd : detailsList) {
                if (SKU_PLUS_MONTHLY.equals(pd.getProductId())) plusDetails = pd;
                if (SKU_MONTHLY.equals(pd.getProductId())) monthlyDetails = pd;
                if (SKU_YEARLY.equals(pd.getProductId())) yearlyDetails = pd;
            }
        });
    }

    private void queryActivePurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS).build();
        billingClient.queryPurchasesAsync(params, (result, purchases) -> applyPurchases(purchases));
    }

    /**
     * The tier starts at free and only rises: a monthly or yearly premium product sets premium,
     * and plus is set only while premium hasn't been reached. Example: plus_monthly then
     * premium_yearly gives plus, then premium; the reverse order gives premium and skips plus, so
     * both end as premium. A null or empty list yields free.
     */
    private void applyPurchases(List<Purchase> purchases) {
        String nextTier = "free";
        if (purchases != null) {
            for (Purchase p : purchases) {
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // An unacknowledged purchase is acknowledged while it is being counted; the
                    // tier doesn't wait for the acknowledgement result.
                    if (!p.isAcknowledged()) acknowledgePurchase(p);
                    for (String pid : p.getProducts()) {
                        if (SKU_MONTHLY.equals(pid) || SKU_YEARLY.equals(pid)) {
                            nextTier = "premium";
                        } else if (SKU_PLUS_MONTHLY.equals(pid) && !"premium".equals(nextTier)) {
                            nextTier = "plus";
                        }
                    }
                }
            }
        }
        // Both fields are overwritten on every call, so a subscription absent from the latest
        // query drops the tier back to free.
        tier = nextTier;
        premiumActive = !"free".equals(nextTier);
        pushPremiumStatus();
    }

    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, result -> {
            Log.d(TAG, "Ack: " + result.getResponseCode());
        });
    }

    private void pushPremiumStatus() {
        // The state is copied into finals before posting to the UI thread, so the script carries
        // the values from the time of this call.
        final boolean active = premiumActive;
        final String currentTier = tier;
        activity.runOnUiThread(() -> {
            // Both callbacks are guarded by typeof checks, so the page may define either, both or
            // neither; the tier passed is free, plus or premium.
            bridge.getWebView().evaluateJavascript(
                "if(typeof window.onTierUpdate==='function'){window.onTierUpdate('" + currentTier + "');}" +
                "if(typeof window.onPremiumUpdate==='function'){window.onPremiumUpdate(" + active + ");}",
                null);
        });
    }

    // ---------- JS interface methods ----------

    @JavascriptInterface
    public String isReady() {
        JSONObject r = new JSONObject();
        try {
            // The result is false while the client is disconnected or not yet ready.
            r.put("ready", billingClient != null && billingClient.isReady());
        } catch (Exception ignored) {}
        return r.toString();
    }

    @JavascriptInterface
    public String getPremiumStatus() {
        JSONObject r = new JSONObject();
        try {
            r.put("active", premiumActive);
            r.put("tier", tier);
        } catch (Exception ignored) {}
        return r.toString();
    }

    @JavascriptInterface
    public String launchPurchase(String sku) {
        ProductDetails details;
        // Any sku other than the yearly or plus ID falls back to the premium monthly product.
        if (SKU_YEARLY.equals(sku)) {
            details = yearlyDetails;
        } else if (SKU_PLUS_MONTHLY.equals(sku)) {
            details = plusDetails;
        } else {
            details = monthlyDetails;
        }
        if (details == null) {
            return "{\"error\":\"product_not_loaded\"}";
        }
        // The flow uses the first subscription offer the product lists.
        String offerToken = details.getSubscriptionOfferDetails().get(0).getOfferToken();
        BillingFlowParams.ProductDetailsParams pdParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .setOfferToken(offerToken)
            .build();
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(pdParams))
            .build();
        // The flow is started on the UI thread and the method returns at once; the outcome arrives
        // later through onPurchasesUpdated.
        activity.runOnUiThread(() -> {
            billingClient.launchBillingFlow(activity, flowParams);
        });
        return "{\"launched\":true}";
    }

    @JavascriptInterface
    public String restorePurchases() {
        // The returned ok only means the query was issued; the resulting tier reaches the page
        // through the window callbacks.
        queryActivePurchases();
        return "{\"ok\":true}";
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // On OK the purchases in the update aren't applied directly; a fresh query re-derives the
        // tier from all owned subscriptions. Other codes, such as a cancelled flow, leave the
        // state unchanged.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryActivePurchases();
        }
    }
}
