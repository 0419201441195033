package com.amazonaws.ivs.broadcast.net;

import android.content.Context;

/**
 * Creates the HTTP client native code uses.
 */
public class HttpClientFactory {
    public static HttpClient create(Context context) {
        // The application context, so the client does not keep an Activity alive.
        return new HttpClient(context.getApplicationContext());
    }
}
