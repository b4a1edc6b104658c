/*
 * Shows a screen offering three VPN plans and carries a bought plan through billing and then
 * registration with the service. onCreate hides the plan buttons behind a spinner and fetches
 * product identifiers from the service. It then connects the billing client and queries prices for
 * those identifiers; when the prices arrive it labels and shows the buttons, and each button
 * launches a billing flow. The purchases listener is shared by all three flows: it consumes each
 * completed purchase and reports its SKU and order id to the service, and on success it closes
 * this screen and asks the main activity to reload its server list. The billing client field is
 * set once in onCreate and is used by every later callback and by consumePurchase.
 */
package no.brabedex.vpnchina;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.strongswan.android.data.Product;
import org.strongswan.android.ui.MainActivity;
import org.strongswan.android.utils.WebServices;

public class PurchaseActivity extends AppCompatActivity {

    /**
     * Built in onCreate together with the purchases listener. startConnection,
     * querySkuDetailsAsync, launchBillingFlow and consumeAsync all go through this one instance,
     * so it must exist before any of them runs.
     */
    BillingClient mBillingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        final ProgressBar progressBar = findViewById(R.id.progressBar2);

        Button button3months = findViewById(R.id.button3months);
        Button button6months = findViewById(R.id.button6months);
        Button button12months = findViewById(R.id.button12months);

        // Kept as a final local so the anonymous listeners below can reach the activity, because
        // inside them this refers to the listener object.
        final PurchaseActivity activity = this;
        // The listener is attached when the client is built, so every billing flow launched from
        // the three buttons reports back here. The client is built before the products request, so
        // the field is set by the time the billing connection starts.
        mBillingClient = BillingClient.newBuilder(getApplicationContext()).setListener(
                new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {


                        Log.v("vpnlog", "onPurchaseUpdated");
                        Log.v("vpnlog", "onPurchasesUpdated");
                        Log.v("vpnlog", "responseCode: " + responseCode);
                        // A call with OK and a null list fails this check and is not
                        // USER_CANCELED, so it ends in the error toast.
                        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                            for (Purchase purchase : purchases) {

                                String sku = purchase.getSku();
                                String orderId = purchase.getOrderId();

                                Log.v("vpnlog", "sku: " + sku);
                                Log.v("vpnlog", "orderid: " + orderId);
                                // Consuming lets the same in-app product be bought again. It runs
                                // asynchronously alongside the server report below, and its
                                // outcome is only logged, so it does not decide whether the report
                                // is sent.
                                consumePurchase(purchase);

                                // Sends one request per purchase in the list. The order id travels
                                // as the transactionid and ends up in Settings.TransactionId.
                                WebServices.Purchase(activity.getApplicationContext(), sku, orderId, new WebServices.PurchaseCallback() {
                                    @Override
                                    public void OnSuccess() {
                                        Log.v("vpnlog", "PurchaseCallback onsuccess!");
                                        // Posted through runOnUiThread so that the toast, finish
                                        // and refresh run on the UI thread, whichever thread
                                        // delivers the callback.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                Toast.makeText(activity, "Your VPN plan is ready.", Toast.LENGTH_LONG).show();
                                                activity.finish();

                                                // Reaches the main screen through its static
                                                // mainactivity field. It is called after finish, so
                                                // the refresh acts on that other screen, not on this
                                                // one.
                                                MainActivity.mainactivity.refreshServerList();


                                            }
                                        });

                                    }

                                    @Override
                                    public void OnError() {
                                        Toast.makeText(activity, "An error occurred. Please try again.", Toast.LENGTH_LONG).show();
                                    }
                                });


                            }
                        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                            // The user cancelled the purchase flow; nothing to report.
                        } else {
                            // Any other error code.
                            Toast.makeText(activity, "An error occurred. Please try again.", Toast.LENGTH_LONG).show();
                        }
                    }
                }).build();


        // The spinner shows and the buttons stay hidden until prices are known, so no plan can be
        // tapped before its SKU and click listener exist.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        progressBar.animate();

        button3months.setVisibility(View.GONE);
        button6months.setVisibility(View.GONE);
        button12months.setVisibility(View.GONE);


        Log.v("vpnlog", "Getting Products");

        // Product identifiers come from the service rather than from the app, and their order in
        // the response decides which button each one is bound to.
        WebServices.Products(this, new WebServices.ProductsCallback() {
            @Override
            public void OnSuccess(final Product[] products) {

                final List<String> skuList = new ArrayList<>();

                // skuList keeps the service's order, and the price step relies on it: index 0 is
                // the 3-month plan, 1 the 6-month plan and 2 the 12-month plan.
                for(Product p:products){
                    Log.v("vpnlog", p.ProductIdentifier);
                    skuList.add(p.ProductIdentifier);
                }

                // The billing connection is opened only after the product list has arrived, so the
                // SKU query below always has identifiers to ask for.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.v("vpnlog", "mBillingClient start");

                        mBillingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {

                                // For any setup code other than OK nothing further happens, so the
                                // spinner keeps showing and the buttons stay hidden.
                                if (billingResponseCode == BillingClient.BillingResponse.OK) {

                                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                    // INAPP here matches the type used in the billing flow params
                                    // and the consumable purchases consumed in the listener.
                                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                                    mBillingClient.querySkuDetailsAsync(params.build(),
                                            new SkuDetailsResponseListener() {
                                                @Override
                                                public void onSkuDetailsResponse(int responseCode, List skuDetailsList) {

                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Needs at least three identifiers in skuList. For
                                                            // example, with products [a, b, c] the 3-month
                                                            // button gets a's price and SKU, the 6-month button
                                                            // b's and the 12-month button c's.
                                                            SkuDetails threemonthSku = getSkuDetail(skuList.get(0), skuDetailsList);
                                                            button3months.setText("3 months " + threemonthSku.getPrice());
                                                            button3months.setVisibility(View.VISIBLE);

                                                            SkuDetails sixmonthSku = getSkuDetail(skuList.get(1), skuDetailsList);
                                                            button6months.setText("6 months " + sixmonthSku.getPrice());
                                                            button6months.setVisibility(View.VISIBLE);

                                                            SkuDetails twelvemonthSku = getSkuDetail(skuList.get(2), skuDetailsList);
                                                            button12months.setText("12 months " + twelvemonthSku.getPrice());
                                                            button12months.setVisibility(View.VISIBLE);
                                                            // The spinner is hidden only here, after all three
                                                            // buttons have been labelled and shown.
                                                            progressBar.setVisibility(View.GONE);

                                                            // Each click starts a billing flow for that plan's
                                                            // SKU. The result does not come back to this
                                                            // listener; it goes to the purchases listener set on
                                                            // the client.
                                                            button3months.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    Log.v("vpnlog", "button1");
                                                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                                            .setSku(threemonthSku.getSku())
                                                                            .setType(BillingClient.SkuType.INAPP)
                                                                            .build();
                                                                    mBillingClient.launchBillingFlow(activity, flowParams);
                                                                }
                                                            });

                                                            button6months.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    Log.v("vpnlog", "button2");
                                                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                                            .setSku(sixmonthSku.getSku())
                                                                            .setType(BillingClient.SkuType.INAPP)
                                                                            .build();
                                                                    mBillingClient.launchBillingFlow(activity, flowParams);
                                                                }
                                                            });

                                                            button12months.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    Log.v("vpnlog", "button3");
                                                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                                            .setSku(twelvemonthSku.getSku())
                                                                            .setType(BillingClient.SkuType.INAPP)
                                                                            .build();
                                                                    mBillingClient.launchBillingFlow(activity, flowParams);
                                                                }
                                                            });

                                                        }
                                                    });
                                                }
                                            });
                                }


                            }

                            // A dropped billing connection is only logged, and the buttons keep
                            // their listeners.
                            @Override
                            public void onBillingServiceDisconnected() {
                                Log.v("vpnlog", "onBillingServiceDisconnected");
                            }
                        });

                    }
                });

            }

            @Override
            public void OnError() {
                // Hides the spinner while the buttons stay hidden, so no plan can be picked after
                // the product list fails to load.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(activity, "An error occurred. Please try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Consumes the purchase by its token through the shared billing client. The response code is
     * only logged, so a failed consume does not stop the server report that the caller makes.
     */
    private void consumePurchase(Purchase purchase) {
        String purchaseToken = purchase.getPurchaseToken();

        Log.v("vpnlog", "PurchaseActivity.consumePurchase consuming purchase. " + purchase.getSku() + ". " + purchase.getOrderId());
        mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String billingResult) {
                Log.v("vpnlog", "onConsumeResponse");
                Log.v("vpnlog", "onConsumeResponse responsecode: " + responseCode);
            }
        });

    }


    /**
     * Searches the list in order for the entry whose SKU equals productid and returns the first
     * match, or null when none matches or the list is empty. The list is raw, so each element is
     * cast to SkuDetails.
     */
    private SkuDetails getSkuDetail(String productid, List skuDetailsList) {
        for (int i = 0; i < skuDetailsList.size(); i++) {
            SkuDetails sku = (SkuDetails) skuDetailsList.get(i);
            if (sku.getSku().equals(productid)) {
                return sku;
            }
        }

        return null;
    }
}
