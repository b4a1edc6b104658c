/*
 * Checks the app end to end in Robolectric against the loopback web service and the billing stub.
 * Tests launch the app through Host and reach the purchase screen through openPurchaseScreen. They
 * set the store's next answer with setNextFlowResponse, click a plan button and pump the main
 * looper with Host.await before asserting on toasts, Settings and the server list.
 */
package no.brabedex.vpnchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.ui.MainActivity;
import org.strongswan.android.utils.Settings;
import org.strongswan.android.utils.WebServices;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The ANDROID_ID that Host.start gave this test's device; the service's subscription for the
     * device is looked up under it.
     */
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        deviceId = Host.start();
        // These Settings fields are static, so without this reset a plan bought in one test would
        // carry into the next.
        Settings.HasSubscription = false;
        Settings.Months = null;
        Settings.SharedSecret = null;
    }

    private static ListAdapter serverList(Activity main) {
        return ((ListView) main.findViewById(R.id.serverList)).getAdapter();
    }

    /** Launches the app on a device with no plan and opens the purchase screen it asks for, once its buttons show. */
    private PurchaseActivity openPurchaseScreen(Activity main) throws Exception {
        // Peek rather than get, so the intent stays queued for the next line to take; the wait
        // covers the server call, which must answer before MainActivity decides to open the
        // purchase screen.
        Host.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, next).setup().get();
        Host.await(() -> purchase.findViewById(R.id.button12months).getVisibility() == View.VISIBLE);
        return purchase;
    }

    private static String text(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startWithoutPlanOpensPurchaseScreen() throws Exception {
        Activity main = Host.launch();
        assertTrue(main instanceof MainActivity);
        openPurchaseScreen(main);
        // Zero entries, not a missing adapter: the server call succeeded, but the service has no
        // subscription for this fresh device ID and so lists no servers.
        assertEquals(0, serverList(main).getCount());
    }

    @Test
    public void startWithPlanListsItsServers() throws Exception {
        boolean[] bought = {false};
        // Buys the six-month plan straight through WebServices so the service holds a subscription
        // for this device before launch. The flag is then cleared so that only the launch's server
        // call can set it again, which the later assertTrue checks.
        WebServices.Purchase(RuntimeEnvironment.getApplication(), "vpn_6_months", "order-1", new WebServices.PurchaseCallback() {
            public void OnSuccess() {
                bought[0] = true;
            }

            public void OnError() {
            }
        });
        Host.await(() -> bought[0]);
        Settings.HasSubscription = false;

        Activity main = Host.launch();
        Host.await(() -> serverList(main) != null);

        assertEquals(3, serverList(main).getCount());
        assertEquals("Tokyo, Japan", serverList(main).getItem(0));
        assertTrue(Settings.HasSubscription);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void purchaseScreenShowsEachPlanWithItsPrice() throws Exception {
        PurchaseActivity purchase = openPurchaseScreen(Host.launch());

        assertEquals(View.GONE, purchase.findViewById(R.id.progressBar2).getVisibility());
        // Host.start filled the catalogue, so each label is the plan's name followed by its price
        // there.
        assertEquals("3 months " + BillingClient.catalogue.get("vpn_3_months"), text(purchase, R.id.button3months));
        assertEquals("6 months " + BillingClient.catalogue.get("vpn_6_months"), text(purchase, R.id.button6months));
        assertEquals("12 months " + BillingClient.catalogue.get("vpn_12_months"), text(purchase, R.id.button12months));
    }

    @Test
    public void buyingPlanStoresItAndListsServers() throws Exception {
        Activity main = Host.launch();
        PurchaseActivity purchase = openPurchaseScreen(main);

        BillingClient.setNextFlowResponse(BillingClient.BillingResponse.OK);
        purchase.findViewById(R.id.button6months).performClick();
        Host.await(() -> serverList(main).getCount() > 0);

        assertEquals("Your VPN plan is ready.", ShadowToast.getTextOfLatestToast());
        assertTrue(purchase.isFinishing());
        assertEquals(Integer.valueOf(6), Settings.Months);
        // The secret the app stored must be the one the service generated for this device's
        // subscription.
        assertEquals(Host.service.subscriptions.get(deviceId).getString("sharedsecret"), Settings.SharedSecret);
        assertEquals(3, serverList(main).getCount());
    }

    @Test
    public void cancelledFlowChangesNothing() throws Exception {
        PurchaseActivity purchase = openPurchaseScreen(Host.launch());

        // No flow response is set, so the click ends in the stub's cancel; idling the main looper
        // delivers that answer before the checks.
        purchase.findViewById(R.id.button3months).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(purchase.isFinishing());
        assertFalse(Settings.HasSubscription);
    }

    @Test
    public void billingErrorShowsMessage() throws Exception {
        PurchaseActivity purchase = openPurchaseScreen(Host.launch());

        BillingClient.setNextFlowResponse(BillingClient.BillingResponse.ERROR);
        purchase.findViewById(R.id.button12months).performClick();
        Host.await(() -> ShadowToast.shownToastCount() > 0);

        assertEquals("An error occurred. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(purchase.isFinishing());
    }

    @Test
    public void serviceErrorShowsMessage() throws Exception {
        PurchaseActivity purchase = openPurchaseScreen(Host.launch());
        // The replacement serves only paths under /mobile/android/, so every later request to this
        // URL gets HTTP 404.
        Settings.ServiceUrl = Host.service.url().replace("/mobile/android", "/missing");

        BillingClient.setNextFlowResponse(BillingClient.BillingResponse.OK);
        purchase.findViewById(R.id.button6months).performClick();
        Host.await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("An error occurred. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(purchase.isFinishing());
        assertFalse(Settings.HasSubscription);

        // A second purchase screen, built without an intent, must also report its failed load with
        // a toast and still hide its progress bar.
        PurchaseActivity again = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        Host.await(() -> ShadowToast.shownToastCount() > 1);
        assertEquals(View.GONE, again.findViewById(R.id.progressBar2).getVisibility());

        // Relaunching under the broken URL makes the server call fail, so the third toast carries
        // MainActivity's error message.
        Host.launch();
        Host.await(() -> ShadowToast.shownToastCount() > 2);
        assertEquals("An error occurred. Please try again.", ShadowToast.getTextOfLatestToast());
    }
}
