// Replacement for the VPN web service that WebServices calls: a small HTTP server on loopback.
// Plans and servers come from stubs/service/service.json; subscriptions are kept in memory.
package org.strongswan.android.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceReplacement {
    public final JSONObject data;
    public final Map<String, JSONObject> subscriptions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ServiceReplacement() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/service/service.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mobile/android/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mobile/android";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = "{}";
        int status = 200;
        try {
            if (path.endsWith("/vpnchina/products")) {
                body = products().toString();
            } else {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (path.endsWith("/purchase")) {
                    body = purchase(request).toString();
                } else if (path.endsWith("/servers")) {
                    body = servers(request).toString();
                } else {
                    status = 404;
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONArray products() throws JSONException {
        JSONArray plans = data.getJSONArray("plans");
        JSONArray products = new JSONArray();
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            products.put(new JSONObject().put("id", plan.get("id")).put("productid", plan.get("productid")));
        }
        return products;
    }

    private JSONObject purchase(JSONObject request) throws JSONException {
        String uuid = request.getString("uuid");
        String productid = request.getString("productid");
        JSONArray plans = data.getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (plan.getString("productid").equals(productid)) {
                JSONObject subscription = new JSONObject()
                        .put("subscriptionid", UUID.randomUUID().toString())
                        .put("transactionid", request.optString("transactionid"))
                        .put("productid", productid)
                        .put("months", plan.getInt("months"))
                        .put("sharedsecret", UUID.randomUUID().toString());
                subscriptions.put(uuid, subscription);
                return subscription;
            }
        }
        throw new JSONException("unknown product " + productid);
    }

    private JSONObject servers(JSONObject request) throws JSONException {
        JSONObject subscription = subscriptions.get(request.getString("uuid"));
        if (subscription == null) {
            return new JSONObject();
        }
        return new JSONObject(subscription.toString()).put("servers", data.getJSONArray("servers"));
    }
}
