/*
 * Talks to the VPN service over HTTP with Volley and turns its JSON replies into app objects. Post
 * and Get each send one request on a new request queue, stop that queue when the reply or error
 * arrives, and report through WebServiceCallback; Post delivers objects and Get delivers arrays.
 * Servers, Products and Purchase build on them: they add the device's ANDROID_ID where needed,
 * parse replies into Server or Product arrays or into Settings fields, and pass the outcome to
 * their own narrower callbacks. Servers and Purchase write subscription details into the static
 * Settings fields.
 */
package org.strongswan.android.utils;

import android.content.Context;
import android.provider.Settings.Secure;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.Product;
import org.strongswan.android.data.Server;

public class WebServices {
    /**
     * Generic callback for Post and Get. Implementers provide both OnSuccess overloads, but only
     * the one that matches the request type is called.
     */
    public interface WebServiceCallback {
        void OnSuccess(JSONArray result);
        void OnSuccess(JSONObject result);
        void OnError();
    }

    public interface ServersCallback{
        void OnSuccess(Server[] servers);
        void OnError();
    }

    public interface PurchaseCallback{
        void OnSuccess();
        void OnError();
    }

    public interface ProductsCallback{
        void OnSuccess(Product[] products);
        void OnError();
    }

    /**
     * Sends j as the body of a JSON object request; Volley's JsonObjectRequest constructor without
     * a method uses POST when the body is non-null. A new queue is made for each call and is
     * stopped in both listeners, so it does not outlive the single request.
     */
    public static void Post(String url, JSONObject j, Context c, final WebServiceCallback callback) {

        final RequestQueue queue = Volley.newRequestQueue(c);
        JsonObjectRequest req = new JsonObjectRequest(url, j,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        callback.OnSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Log.v("vpnlog", "WebService.Post error. "+error.toString());
                // String.valueOf turns a null message into the text null before logging.
                Log.v("vpnlog", String.valueOf(error.getMessage()));
                callback.OnError();
            }

        });

        queue.add(req);
    }

    /**
     * Follows the same pattern as Post, but sends a GET with no body and expects a JSON array
     * reply, which is delivered to OnSuccess(JSONArray).
     */
    public static void Get(String url, Context c, final WebServiceCallback callback) {

        final RequestQueue queue = Volley.newRequestQueue(c);
        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        queue.stop();
                        callback.OnSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Log.v("vpnlog", "WebService.Post error. "+error.toString());
                callback.OnError();
            }
        });

        queue.add(req);
    }

    public static void Servers(Context context, final ServersCallback callback){
        // ANDROID_ID identifies this device to the service; Purchase sends the same key.
        String uuid = Secure.getString(context.getContentResolver(),Secure.ANDROID_ID);
        Log.v("vpnlog", "Servers(..)");
        Log.v("vpnlog", "uuid:"+ uuid);

        JSONObject j = new JSONObject();
        try {
            j.put("uuid", uuid);

        } catch (JSONException e) {
            Log.v("vpnlog", e.getMessage());
        }


        // The reply is a single JSON object. It is empty when the device has no subscription;
        // otherwise it holds the subscription fields plus a servers array.
        Post(Settings.ServiceUrl + "/servers", j, context, new WebServiceCallback() {
            @Override
            public void OnSuccess(JSONArray result) {
                // Post only delivers JSONObject responses, so this is not called.
                Log.v("vpnlog","Servers JSONArray onsuccess "+result.toString());

            }

            @Override
            public void OnSuccess(JSONObject result) {

                Log.v("vpnlog", "Servers JSONObject onsuccess");
                Server[] servers = new Server[0];

                Log.v("vpnlog","Servers onsuccess");
                Log.v("vpnlog", "Servers response number of items: "+result.length());

                try {
                    // An empty object means no subscription: HasSubscription is cleared and an
                    // empty array is returned early, and the other Settings fields are left as
                    // they were.
                    if(result.length()==0){
                        Log.v("vpnlog", "Servers onsuccess. object is null");
                        Settings.HasSubscription=false;
                        callback.OnSuccess(servers);
                        return;
                    }

                    // Settings is written only after all five fields have been read. If any field
                    // is missing, the read throws and Settings keeps its old values.
                    String subscriptionid = result.get("subscriptionid").toString();
                    String transactionid = result.get("transactionid").toString();
                    String productid = result.get("productid").toString();
                    Integer months = result.getInt("months");
                    String sharedsecret = result.get("sharedsecret").toString();

                    Settings.SubscriptionId=subscriptionid;
                    Settings.ProductId=productid;
                    Settings.TransactionId=transactionid;
                    Settings.Months=months;
                    Settings.HasSubscription = true;
                    Settings.SharedSecret = sharedsecret;

                    // If parsing fails partway through the array, the catch below hands the caller
                    // a partly filled array, and Settings has already been updated by then. For
                    // example, with three servers where the second lacks ip, the caller gets
                    // [server1, null, null].
                    JSONArray srvrs = result.getJSONArray("servers");
                    servers = new Server[srvrs.length()];
                    for(int i = 0;i<srvrs.length();i++){
                        JSONObject sr = (JSONObject)srvrs.get(i);
                        servers[i] = new Server(sr.getString("city"), sr.getString("country"), sr.getString("hostname"), sr.getString("ip"), sr.getString("certificate"));
                    }
                }catch (Exception e){
                    Log.v("vpnlog", "!!!!!");
                    Log.v("vpnlog", e.toString());
                }


                // Reached both after a full parse and after a caught failure, so an empty array
                // can mean either no subscription or a missing field.
                callback.OnSuccess(servers);

            }

            @Override
            public void OnError() {
                callback.OnError();
            }

        });

    }

    /**
     * Fetches the product list as a JSON array and maps each element to a Product in the same
     * order; PurchaseActivity uses that order to pair products with plan lengths.
     */
    public static void Products(Context context, final  ProductsCallback callback){
        Log.v("vpnlog","Products");
        Get(Settings.ServiceUrl + "/vpnchina/products", context, new WebServiceCallback() {
            @Override
            public void OnSuccess(JSONArray result) {
                Log.v("vpnlog","Products onsuccess "+result.toString());

                Product[] products = new Product[result.length()];
                for(int i = 0; i<result.length(); i++){
                    // Each element is parsed separately. An element missing id or productid is
                    // logged and its slot stays null, while the other elements are still filled.
                    try {
                        JSONObject obj = result.getJSONObject(i);
                        String id = obj.get("id").toString();
                        String productidentifier = obj.get("productid").toString();
                        Product p = new Product();
                        p.Id=id;
                        p.ProductIdentifier=productidentifier;
                        products[i] = p;
                    } catch (Exception e) {
                        Log.v("vpnlog", "Products error");
                        Log.v("vpnlog", "!!!!!");
                        Log.v("vpnlog", e.toString());
                    }
                }
                callback.OnSuccess(products);
            }

            @Override
            public void OnSuccess(JSONObject result) {

            }

            @Override
            public void OnError() {
                callback.OnError();
            }
        });
    }

    /**
     * Reports a completed store purchase: productid is the SKU and orderid is the billing order
     * id, sent as transactionid together with the device's ANDROID_ID.
     */
    public static void Purchase(Context context, String productid, final String orderid, final PurchaseCallback callback ){
        String uuid = Secure.getString(context.getContentResolver(),Secure.ANDROID_ID);
        Log.v("vpnlog", "uuid:"+ uuid);

        JSONObject j = new JSONObject();
        try {
            j.put("productid", productid);
            j.put("transactionid", orderid);
            j.put("uuid", uuid);

        } catch (JSONException e) {
            Log.v("vpnlog", e.getMessage());
        }

        Post(Settings.ServiceUrl + "/purchase", j, context, new WebServiceCallback() {
            @Override
            public void OnSuccess(JSONArray result) {

            }

            @Override
            public void OnSuccess(JSONObject result) {

                Log.v("vpnlog","Purchase onsuccess");
                try {
                    // Settings changes only if all four reply fields can be read. TransactionId is
                    // taken from the order id passed in, not from the reply.
                    String subscriptionid = result.get("subscriptionid").toString();
                    String productid = result.get("productid").toString();
                    Integer months = result.getInt("months");
                    String sharedsecret = result.get("sharedsecret").toString();

                    Settings.SubscriptionId=subscriptionid;
                    Settings.ProductId=productid;
                    Settings.TransactionId=orderid;
                    Settings.Months=months;
                    Settings.HasSubscription = true;
                    Settings.SharedSecret = sharedsecret;
                }catch (Exception e){
                    Log.v("vpnlog", "!!!!!");
                    Log.v("vpnlog", e.toString());
                }

                // Called even when the reply lacked a field and Settings was left unchanged; only
                // a failed HTTP request reaches OnError.
                callback.OnSuccess();

            }

            @Override
            public void OnError() {
                callback.OnError();
            }
        });


    }
}
