package com.amazonaws.ivs.broadcast.net;

import android.content.Context;

/**
 * Network link information for native code, read through the given context.
 */
public class NetworkLinkInfo {
    final Context context;

    public NetworkLinkInfo(Context context) {
        // Stored as given, unlike HttpClientFactory, which takes the application context.
        this.context = context;
    }
}
