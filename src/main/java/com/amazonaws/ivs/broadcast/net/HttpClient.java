package com.amazonaws.ivs.broadcast.net;

import android.content.Context;

/**
 * The HTTP client native code uses, bound to the application context.
 */
public class HttpClient {
    final Context context;

    HttpClient(Context context) {
        // Held for the client's lifetime; the factory passes the application context.
        this.context = context;
    }
}
