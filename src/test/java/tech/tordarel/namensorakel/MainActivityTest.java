/*
 * Robolectric tests for MainActivity and the BillingBridge object it exposes to its WebView page.
 * start() builds the activity and fetches the bridge from the WebView's JavaScript interfaces.
 * startPaid() first swaps in a mocked Play billing client that answers every query at once from
 * the products passed in and from the shared owned list. The tests then edit owned, drive the
 * bridge as the page would, and read the JSON it returns or the last script it ran in the page.
 */
package tech.tordarel.namensorakel;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.*;

import com.android.billingclient.api.*;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;

import java.lang.reflect.Constructor;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Config shadow applies to every test, so each activity built here gets the no-op service
 * worker controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** The host's part: Robolectric's WebView has no provider, so service workers get a no-op controller. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * The tier strings are compared to the bridge's output by plain string equality, so key order
     * and spacing must match exactly.
     */
    private static final String PLUS = BillingBridge.SKU_PLUS_MONTHLY, MONTHLY = BillingBridge.SKU_MONTHLY,
        YEARLY = BillingBridge.SKU_YEARLY, FREE = "{\"active\":false,\"tier\":\"free\"}",
        PLUS_TIER = "{\"active\":true,\"tier\":\"plus\"}", PREMIUM_TIER = "{\"active\":true,\"tier\":\"premium\"}";
    /**
     * A single mock serves the whole test, so verify() counts calls made during activity setup as
     * well as later bridge calls.
     */
    private final BillingClient client = mock(BillingClient.class);
    /**
     * The purchases the mocked client reports as owned; tests edit it between queries to change
     * what the next query sees.
     */
    private final List<Purchase> owned = new ArrayList<>();
    private MainActivity activity;

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private BillingBridge start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0";
        // Robolectric's WebView is given a current package with a version name before the activity
        // is built.
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page calls this same object, registered on the WebView under the name BillingBridge.
        return (BillingBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("BillingBridge");
    }

    /** Starts the app paid: a mocked Play client that connects, offers these products and owns {@link #owned}. */
    private BillingBridge startPaid(ProductDetails... products) {
        BillingResult ok = result(BillingClient.BillingResponseCode.OK);
        // RETURNS_SELF makes every builder setter return the builder itself, so whatever chain the
        // activity calls still ends in build() returning the mock client.
        BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        when(builder.build()).thenReturn(client);
        // Setup finishes synchronously with OK, so the product and purchase queries that follow
        // are answered before setup() returns.
        doAnswer(call -> { call.<BillingClientStateListener>getArgument(0).onBillingSetupFinished(ok); return null; })
            .when(client).startConnection(any());
        doAnswer(call -> { call.<ProductDetailsResponseListener>getArgument(1).onProductDetailsResponse(ok, List.of(products)); return null; })
            .when(client).queryProductDetailsAsync(any(), any());
        // Each query answers with a copy of owned taken at call time, so later edits show only on
        // the next query.
        doAnswer(call -> { call.<PurchasesResponseListener>getArgument(1).onQueryPurchasesResponse(ok, new ArrayList<>(owned)); return null; })
            .when(client).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
        // The static mock is closed once start() returns, so only newBuilder calls made while the
        // activity is being built get the mock builder.
        try (MockedStatic<BillingClient> billing = mockStatic(BillingClient.class)) {
            billing.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
            return start();
        }
    }

    private void own(String sku, String token, boolean pending, boolean acknowledged) throws Exception {
        // The Purchase is parsed from raw JSON with an empty signature; the pending flag picks raw
        // state 4, otherwise 0.
        owned.add(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":"
            + (pending ? 4 : 0) + ",\"acknowledged\":" + acknowledged + "}", ""));
    }

    private String lastScript() {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void startRegistersBillingBridgeAndLoadsThePageFromTheAssets() throws Exception {
        assertNotNull(start());
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse("https://localhost/"));
        // The root URL is served by the bridge's local server, and the page it returns must call
        // restorePurchases.
        WebResourceResponse page = activity.getBridge().getLocalServer().shouldInterceptRequest(request);
        assertTrue(new String(page.getData().readAllBytes()).contains("BillingBridge.restorePurchases()"));
    }

    @Test
    public void unpaidAppIsFreeAndHasNoProductsToBuy() {
        // Without startPaid the real billing client is used, and the bridge reports not ready,
        // free, and no product to buy.
        BillingBridge billing = start();
        assertEquals("{\"ready\":false}", billing.isReady());
        assertEquals(FREE, billing.getPremiumStatus());
        assertEquals("{\"error\":\"product_not_loaded\"}", billing.launchPurchase(YEARLY));
        assertEquals("{\"ok\":true}", billing.restorePurchases());
        assertTrue(lastScript().contains("window.onTierUpdate('free')"));
        assertTrue(lastScript().contains("window.onPremiumUpdate(false)"));
    }

    /** Real details as Play sends them, with two mocked offers that tell which one was used. */
    private static ProductDetails product(String sku, SubscriptionOfferDetails first, SubscriptionOfferDetails second)
            throws Exception {
        Constructor<ProductDetails> fromJson = ProductDetails.class.getDeclaredConstructor(String.class);
        fromJson.setAccessible(true);
        // ProductDetails has no public constructor, so the String one is opened by reflection, and
        // the result is spied so that only the offer list is replaced.
        ProductDetails details = spy(fromJson.newInstance("{\"productId\":\"" + sku + "\",\"type\":\"subs\"}"));
        // doReturn is used because when() on a spy would run the real getSubscriptionOfferDetails
        // first.
        doReturn(List.of(first, second)).when(details).getSubscriptionOfferDetails();
        // Only the first offer has a stubbed token, set to the SKU, so a launch can be traced back
        // to the offer it read.
        when(first.getOfferToken()).thenReturn(sku);
        return details;
    }

    @Test
    public void launchPurchaseStartsTheFlowWithTheFirstOfferOfTheChosenProduct() throws Exception {
        SubscriptionOfferDetails plus = mock(SubscriptionOfferDetails.class), monthly = mock(SubscriptionOfferDetails.class),
            yearly = mock(SubscriptionOfferDetails.class), later = mock(SubscriptionOfferDetails.class);
        BillingBridge billing = startPaid(product(PLUS, plus, later), product(MONTHLY, monthly, later),
            product(YEARLY, yearly, later));
        // The unknown SKU also launches, and the later verify on monthly shows it falls back to
        // the monthly product's first offer.
        for (String sku : List.of(PLUS, YEARLY, "unknown")) {
            assertEquals("{\"launched\":true}", billing.launchPurchase(sku));
        }
        verify(client, times(3)).launchBillingFlow(same(activity), any());
        verify(plus).getOfferToken();
        verify(yearly).getOfferToken();
        verify(monthly).getOfferToken();
        // The shared second offer is never touched, so only first offers are used.
        verifyNoInteractions(later);
    }

    @Test
    public void premiumOutranksPlusAndEachQueryRebuildsTheTier() throws Exception {
        own(PLUS, "plus", false, true);
        BillingBridge billing = startPaid();
        assertEquals(PLUS_TIER, billing.getPremiumStatus());
        own(YEARLY, "yearly", false, true);
        billing.restorePurchases();
        assertTrue(lastScript().contains("window.onTierUpdate('premium')"));
        // Moving plus back to the end reverses the order (yearly, then plus); the tier stays
        // premium, so order does not matter.
        owned.add(owned.remove(0));
        billing.restorePurchases();
        assertEquals(PREMIUM_TIER, billing.getPremiumStatus());
        owned.clear();
        // Once owned is empty the result is free, so each query rebuilds the tier rather than
        // keeping the last one.
        billing.restorePurchases();
        assertEquals(FREE, billing.getPremiumStatus());
    }

    @Test
    public void pendingPurchasesGrantNothingAndOwnedOnesAreAcknowledgedOnce() throws Exception {
        // A pending monthly purchase would mean premium, but the expected tier is plus, so pending
        // purchases grant nothing.
        own(MONTHLY, "pending", true, false);
        own(PLUS, "new", false, false);
        own(PLUS, "old", false, true);
        BillingBridge billing = startPaid();
        assertEquals(PLUS_TIER, billing.getPremiumStatus());
        ArgumentCaptor<AcknowledgePurchaseParams> acknowledged = ArgumentCaptor.forClass(AcknowledgePurchaseParams.class);
        // verify with no count means exactly once: only the unacknowledged, non-pending purchase
        // "new" is acknowledged.
        verify(client).acknowledgePurchase(acknowledged.capture(), any());
        assertEquals("new", acknowledged.getValue().getPurchaseToken());
    }

    @Test
    public void purchaseUpdatesRequeryOnlyWhenOk() throws Exception {
        BillingBridge billing = startPaid();
        own(MONTHLY, "monthly", false, true);
        // The purchases list is null, yet the tier becomes premium, so the bridge re-queries
        // instead of reading the list.
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), null);
        assertEquals(PREMIUM_TIER, billing.getPremiumStatus());
        owned.clear();
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        assertEquals(PREMIUM_TIER, billing.getPremiumStatus());
        // Two queries in all, the one at startup and the one after OK, so cancel and error trigger
        // no query.
        verify(client, times(2)).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
    }
}
