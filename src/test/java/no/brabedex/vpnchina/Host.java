package no.brabedex.vpnchina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings.Secure;

import com.android.billingclient.api.BillingClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.service.ServiceReplacement;
import org.strongswan.android.utils.Settings;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The host's part for the start and the tests: the web service, a device, the store's catalogue and the launcher. */
class Host {
    static ServiceReplacement service;

    /** Points the app at the web-service replacement, prices its plans in the store, gives the device a new ANDROID_ID and returns it. */
    static String start() throws Exception {
        if (service == null) {
            service = new ServiceReplacement();
        }
        Settings.ServiceUrl = service.url();
        JSONArray plans = service.data.getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            BillingClient.catalogue.put(plan.getString("productid"), "$" + (plan.getInt("months") * 2 + 1) + ".99");
        }
        String deviceId = UUID.randomUUID().toString();
        Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, deviceId);
        return deviceId;
    }

    /** Launches the manifest's MAIN/LAUNCHER activity. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Runs the main looper until done holds, or ten seconds have passed. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
