/*
 * Runs blocking GET calls to the payment gateway through one lazily created shared instance,
 * building a Retrofit client on a fresh OkHttp client per call and returning the JSON body as a
 * JSONObject.
 */
package com.welvetix.zoopandroidsdk.sessions;

import android.app.Activity;
import android.util.Base64;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.HttpUrl;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Synchronous calls to the payment gateway.
 */
public class ZoopSessionsPayments {

    private static ZoopSessionsPayments instance = null;

    public static ZoopSessionsPayments getInstance() {
        if (null == instance) {
            instance = new ZoopSessionsPayments();
        }
        return instance;
    }

    /**
     * GET with Basic auth of the publishable key; the body as a JSONObject. A failed request
     * throws.
     */
    public JSONObject syncGet(String sURL, String sPublishableKey, Activity activity) throws Exception {
        // resolve("/") keeps only the scheme, host and port as the base URL; the full sURL goes to
        // the request itself.
        retrofit2.Retrofit retrofit = new retrofit2.Retrofit.Builder()
                .client(Retrofit.getInstance().getNewHttpClient())
                .baseUrl(HttpUrl.get(sURL).resolve("/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // The key is the user name and the password is empty, so the key "pk_test_1" is encoded as
        // "pk_test_1:".
        String basicAuth = "Basic " + Base64.encodeToString((sPublishableKey + ":").getBytes(), Base64.NO_WRAP);
        Response<JsonElement> response = retrofit.create(RequestInterface.class)
                .getJSON(basicAuth, null, sURL, new HashMap<String, String>()).execute();
        // A status outside 2xx or an empty body throws, so callers never receive null.
        if (!response.isSuccessful() || null == response.body()) {
            throw new IOException("GET " + sURL + " failed: HTTP " + response.code());
        }
        return new JSONObject(response.body().toString());
    }
}
