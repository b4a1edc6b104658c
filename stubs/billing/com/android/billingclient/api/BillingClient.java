// Stand-in for the Play billing service: no store is reached. It answers unpaid unless a test's own call sets the next flow.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** The store's catalogue, SKU to price, filled by whoever plays the store's console. */
    public static final Map<String, String> catalogue = new HashMap<>();

    private static int nextFlowResponse = BillingResponse.USER_CANCELED;

    /** For tests only: the answer of the next billing flow. */
    public static void setNextFlowResponse(int responseCode) {
        nextFlowResponse = responseCode;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Always answers OK, posted to the main looper, without binding to the Play service as the
        // library does; no disconnect is ever reported.
        handler.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (catalogue.containsKey(sku)) {
                details.add(new SkuDetails(sku, catalogue.get(sku)));
            }
        }
        handler.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int response = nextFlowResponse;
        // Each flow answers once with the set code, then reverts to a cancel; the library shows
        // the store's purchase screen instead.
        nextFlowResponse = BillingResponse.USER_CANCELED;
        final List<Purchase> purchases = new ArrayList<>();
        if (response == BillingResponse.OK) {
            purchases.add(new Purchase(params.sku, "GPA." + UUID.randomUUID(), UUID.randomUUID().toString()));
        }
        handler.post(() -> listener.onPurchasesUpdated(response, response == BillingResponse.OK ? purchases : null));
        return response;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        handler.post(() -> listener.onConsumeResponse(BillingResponse.OK, purchaseToken));
    }
}
