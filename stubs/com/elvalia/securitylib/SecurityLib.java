package com.elvalia.securitylib;

import android.content.Context;

import java.util.UUID;

import okhttp3.OkHttpClient;

/** Stand-in for the maker's security library: gives a request token and leaves the HTTP client as built. */
public final class SecurityLib {

    private SecurityLib() {}

    public static void setupHttpClient(Context context, OkHttpClient.Builder builder) {
    }

    public static String generateToken(Context context) {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
