/*
 * Provides the SDK's HTTP client and the platform base url. The client is built once on first
 * request and shared afterwards, while the builder gives callers a fresh, separately configurable
 * copy of the same timeouts.
 */
package com.velvalix.booksdk.net;

import android.content.Context;

import com.velvalix.booksdk.BookRepository;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The SDK's http client and the platform's base url as configured in BookSdkConfig.
 */
public class NetUtils {
    private static OkHttpClient client;

    public static synchronized OkHttpClient getOkHttpClient(Context context) {
        if (client == null) {
            // Lazily built under the class lock, so concurrent first callers still get one client.
            client = getOkHttpBuilder(context).build();
        }
        return client;
    }

    public static OkHttpClient.Builder getOkHttpBuilder(Context context) {
        // Returns a new builder on each call, so changes a caller makes do not touch the shared
        // client. Connect timeout is 15 s, read timeout 30 s.
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);
    }

    public static String getBaseUrl(Context context) {
        // Read from the BookRepository singleton on every call, so a changed configuration is seen
        // at once.
        return BookRepository.getInstance().getBaseUrl();
    }
}
