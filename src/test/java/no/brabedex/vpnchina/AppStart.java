/*
 * Host.start prepares the service, the store catalogue and the device, and Host.launch opens the
 * launcher activity. Once the server list has an adapter, each entry is printed. If the main
 * screen started another activity, it is built from that intent and the labels of the three plan
 * buttons are printed after the three-month button becomes visible.
 */
package no.brabedex.vpnchina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android would, with Robolectric as its host, and prints what each screen shows. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.start();
        Activity main = Host.launch();
        ListView list = main.findViewById(R.id.serverList);
        Host.await(() -> list.getAdapter() != null);
        System.out.println("Servers: " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        // getNextStartedActivity also takes the intent off Robolectric's queue; null means no
        // screen was started, as happens on a device that already has a plan.
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            Activity purchase = Robolectric.buildActivity(PurchaseActivity.class, next).setup().get();
            Host.await(() -> purchase.findViewById(R.id.button3months).getVisibility() == View.VISIBLE);
            System.out.println("Purchase screen:");
            for (int id : new int[] {R.id.button3months, R.id.button6months, R.id.button12months}) {
                System.out.println("  [" + ((Button) purchase.findViewById(id)).getText() + "]");
            }
        }
    }
}
