package tech.tordarel.namensorakel;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register JS bridge so the webview can call Play Billing
        BillingBridge billingBridge = new BillingBridge(this, bridge);
        // This must run after super.onCreate, which creates the bridge. The page sees the object
        // as window.BillingBridge.
        bridge.getWebView().addJavascriptInterface(billingBridge, "BillingBridge");
    }
}
