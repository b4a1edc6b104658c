/*
 * Shows the server screen and fills it from the web service: onCreate records the instance in a
 * static field and calls refreshServerList. On success, its callback moves to the UI thread, lists
 * each server as "City, Country" and then opens PurchaseActivity if Settings reports no
 * subscription. On error it shows a toast instead. The subscription check runs only after the
 * server call has answered, so it reads the flag as that call left it.
 */
package org.strongswan.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.strongswan.android.data.Server;
import org.strongswan.android.utils.Settings;
import org.strongswan.android.utils.WebServices;

import no.brabedex.vpnchina.PurchaseActivity;
import no.brabedex.vpnchina.R;

public class MainActivity extends AppCompatActivity {

    public static MainActivity mainactivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainactivity = this;
        refreshServerList();
    }

    public void refreshServerList() {
        // Kept as a local because inside the anonymous callbacks this names the callback, not the
        // activity.
        final MainActivity activity = this;
        WebServices.Servers(this, new WebServices.ServersCallback() {
            @Override
            public void OnSuccess(final Server[] servers) {
                Log.v("vpnlog", "refreshServerList: " + servers.length + " servers");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh adapter on each refresh, so a second refresh replaces the list
                        // rather than adding to it.
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
                        for (Server s : servers) {
                            adapter.add(s.City + ", " + s.Country);
                        }
                        ((ListView) findViewById(R.id.serverList)).setAdapter(adapter);

                        if (!Settings.HasSubscription) {
                            startActivity(new Intent(activity, PurchaseActivity.class));
                        }
                    }
                });
            }

            @Override
            public void OnError() {
                Toast.makeText(activity, "An error occurred. Please try again.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
