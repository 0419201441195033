package com.amazonaws.ivs.broadcast;

import android.content.Context;

import com.amazonaws.ivs.broadcast.net.HttpClient;
import com.amazonaws.ivs.broadcast.net.HttpClientFactory;
import com.amazonaws.ivs.broadcast.net.NetworkLinkInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

class Platform {
    public static final String LIBRARY_NAME = "broadcastcore";

    /**
     * Create an HTTP client instance for the broadcast library.
     * @param ctx Android Application Context instance.
     * @return HTTP client instance.
     */
    static HttpClient createHttpClient(Context ctx) {
        return HttpClientFactory.create(ctx);
    }

    /**
     * Create a network link information object for the broadcast library.
     * @param ctx Android Application Context instance.
     * @return Network link info object instance.
     */
    static NetworkLinkInfo createNetworkLinkInfo(Context ctx) {
        return new NetworkLinkInfo(ctx);
    }

    /**
     * Load the broadcast library into the current application.
     */
    static void loadBroadcastLibrary() {
        try {
            // A load failure is only logged; native methods called later will throw
            // UnsatisfiedLinkError.
            System.loadLibrary(LIBRARY_NAME);
            Logging.d("Found library " + LIBRARY_NAME);
        } catch (UnsatisfiedLinkError error) {
            Logging.e("Failed to load " + LIBRARY_NAME, error);
        }
    }

    /**
     * Read a resource from the Android app bundle.
     * @param ctx Android Application Context instance.
     * @param name Name of resource to read.
     * @return Contents of the resource (as string) if found.  Otherwise null.
     */
    static String readResource(Context ctx, String name) {
        try {
            int resourceId;
            // Only these shader names can be read; any other name logs an error and returns null.
            switch (name) {
                case "es2_bgra_bgra": resourceId = R.raw.es2_bgra_bgra; break;
                case "es2_bgra_nv12": resourceId = R.raw.es2_bgra_nv12; break;
                case "es2_imc4_bgra": resourceId = R.raw.es2_imc4_bgra; break;
                case "es2_nv12_bgra": resourceId = R.raw.es2_nv12_bgra; break;
                case "es2_nv12_nv12": resourceId = R.raw.es2_nv12_nv12; break;
                case "es2_rgba_bgra": resourceId = R.raw.es2_rgba_bgra; break;
                case "es2_y420p_bgra": resourceId = R.raw.es2_y420p_bgra; break;
                case "es2_y420p_nv12": resourceId = R.raw.es2_y420p_nv12; break;
                case "es2_base": resourceId = R.raw.es2_base; break;
                case "es3_bgra_bgra": resourceId = R.raw.es3_bgra_bgra; break;
                case "es3_bgra_nv12": resourceId = R.raw.es3_bgra_nv12; break;
                case "es3_imc4_bgra": resourceId = R.raw.es3_imc4_bgra; break;
                case "es3_nv12_bgra": resourceId = R.raw.es3_nv12_bgra; break;
                case "es3_nv12_nv12": resourceId = R.raw.es3_nv12_nv12; break;
                case "es3_rgba_bgra": resourceId = R.raw.es3_rgba_bgra; break;
                case "es3_y420p_bgra": resourceId = R.raw.es3_y420p_bgra; break;
                case "es3_y420p_nv12": resourceId = R.raw.es3_y420p_nv12; break;
                case "es3_base": resourceId = R.raw.es3_base; break;
                default:
                    Logging.e("Read resource error, no resource lookup, name=" + name);
                    return null;
            }
            InputStream stream = ctx.getResources().openRawResource(resourceId);
            // An empty resource, or one whose available() reports 0, returns null rather than an
            // empty string.
            if(stream.available() > 0) {
                StringBuilder result = new StringBuilder();
                Charset charset = Charset.defaultCharset();
                // Uses the device default charset, and closing the reader also closes the stream.
                // When available() is 0 the stream is never closed.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset))) {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null)
                            break;
                        result.append(line);
                        // Every line, including the last, ends with a newline, whatever line
                        // endings the file has.
                        result.append("\n");
                    }
                }
                return result.toString();
            }

            return null;
        } catch (Exception ex) {
            Logging.e("Read resource exception, name=" + name + " : " + ex);
            return null;
        }
    }
}
