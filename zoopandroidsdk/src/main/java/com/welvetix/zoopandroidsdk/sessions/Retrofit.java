package com.welvetix.zoopandroidsdk.sessions;

import okhttp3.OkHttpClient;

/**
 * Hands out the HTTP clients that the SDK's gateway calls use.
 */
public class Retrofit {

    private static Retrofit instance = null;

    public static Retrofit getInstance() {
        if (null == instance) {
            instance = new Retrofit();
        }
        return instance;
    }

    public OkHttpClient getNewHttpClient() {
        return new OkHttpClient();
    }
}
