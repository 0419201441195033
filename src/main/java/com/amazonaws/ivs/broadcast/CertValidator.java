/*
 * Loads trusted root certificates into native code on a background worker, trying a
 * gzip-compressed PEM cache in the app cache directory first and falling back to a bundled raw
 * resource, then reporting failure if neither is accepted. After that the worker loops hourly:
 * when the cache file is missing or its recorded write time is at least 24 hours old, it exports
 * the system CA store as PEM and hands that to native code. Only roots that native code accepts
 * are written back to the cache. The cache is written to a temp file and renamed into place, and
 * the write time is kept in shared preferences. The worker is only started for a nonzero handle.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

class CertValidator {
    private static final String CACHE_FILE_NAME = "amazon-ivs-broadcast-sdk-trusted-roots-cache.pem.gz";
    /**
     * Passed as the maxBuilderSize argument when loading cached or system roots.
     */
    private static final int CERT_COUNT_SYSTEM = 100;
    /**
     * Passed as the maxBuilderSize argument when loading the bundled default roots.
     */
    private static final int CERT_COUNT_DEFAULT = 30;
    private static final Charset CHARSET = StandardCharsets.US_ASCII;
    private static final long CACHE_UPDATE_INTERVAL_MS = TimeUnit.HOURS.toMillis(24);
    /**
     * The loop sleeps this long between checks, so a refresh can start up to about an hour after
     * the 24-hour interval has passed.
     */
    private static final long LOOP_INTERVAL_MS = TimeUnit.HOURS.toMillis(1);

    static {
        // make sure library is loaded before class tries to access native methods
        Platform.loadBroadcastLibrary();
    }

    private final Context mContext;
    private final long mHandle;
    private final SharedPreferences mSharedPrefs;
    private final File mCacheFile;

    CertValidator(Context context, long strategyHandle) {
        // The application context is kept, and the cache file and preferences are derived from it,
        // so the worker thread does not hold the caller's context.
        mContext = context.getApplicationContext();
        mHandle = strategyHandle;
        mCacheFile = new File(mContext.getCacheDir(), CACHE_FILE_NAME);
        mSharedPrefs = SDKSharedPrefs.getSharedPrefs(mContext);

        // With a zero handle no thread starts, so no roots are ever loaded or cached.
        if (strategyHandle != 0) {
            Thread thread = new Thread(this::threadRunnable);
            thread.setName("IVS Stages certificate worker");
            thread.start();
        }
    }

    private boolean isTimeToUpdateFromSystem() {
        // A missing key reads as 0, so the first run always counts as due; a write at time T
        // checked at T+23h gives 23h < 24h, so it is not yet due.
        long lastCacheWrite = mSharedPrefs.getLong("last_trusted_roots_cache_updated", 0);
        return System.currentTimeMillis() - lastCacheWrite >= CACHE_UPDATE_INTERVAL_MS;
    }

    private String loadCacheRoots() {
        // Returning null makes the caller fall back to the default roots.
        if (!mCacheFile.exists()) {
            return null;
        }

        try (FileInputStream fileStream = new FileInputStream(mCacheFile);
             GZIPInputStream gzipStream = new GZIPInputStream(fileStream)) {

            StringBuilder builder = new StringBuilder();
            byte[] buffer = new byte[65_536];
            int readResult;
            // gzip only reads one chunk at a time, so reading it all into a string takes an undefined number of calls
            while ((readResult = gzipStream.read(buffer)) > 0) {
                builder.append(new String(buffer, 0, readResult, CHARSET));
            }
            return builder.toString();
        } catch (Exception e) {
            Logging.w("Error loading trusted roots cache", e);
            return null;
        }
    }

    private void loadInitialRoots() {
        String initialRoots = loadCacheRoots();
        // Short-circuit order means native code is only called with non-null text; cached text
        // that native code rejects still falls through to the defaults.
        if (initialRoots == null || !setLoadedRootsImpl(mHandle, initialRoots, "cached", CERT_COUNT_SYSTEM)) {
            initialRoots = loadDefaultRoots();
            if (initialRoots == null || !setLoadedRootsImpl(mHandle, initialRoots, "default", CERT_COUNT_DEFAULT))
                setFailedToLoadRootsImpl(mHandle);
        }
    }

    private void saveCacheRoots(String certs) {
        // write to a temp file first, then move it into place
        long time = System.currentTimeMillis();
        // The same timestamp names the temp file and is later stored as the cache write time.
        File tempFile = new File(mContext.getCacheDir(), "ivs-stages-trusted-roots-cache-temp-" + time + ".pem.gz");

        try (FileOutputStream fileStream = new FileOutputStream(tempFile);
             GZIPOutputStream gzipStream = new GZIPOutputStream(fileStream)) {

            gzipStream.write(certs.getBytes(CHARSET));
        } catch (Exception e) {
            Logging.w("Error saving trusted roots cache");
            return;
        }

        // if we complete the whole write, it's this thread's job to move the file
        if (tempFile.renameTo(mCacheFile)) {
            // only update the cache time if we actually wrote to it
            SharedPreferences.Editor edit = mSharedPrefs.edit();
            edit.putLong("last_trusted_roots_cache_updated", time);
            // commit writes synchronously on this worker thread.
            edit.commit();
        }
    }

    private void threadRunnable() {
        loadInitialRoots();

        while (true) {
            // note: if update fails, we just use any cached or default roots
            if (!mCacheFile.exists() || isTimeToUpdateFromSystem()) {
                String systemRoots = loadSystemRoots();
                // The system roots are saved only after native code accepts them, so a rejected
                // set never replaces the cache.
                if (systemRoots != null &&
                    setLoadedRootsImpl(mHandle, systemRoots, "system", CERT_COUNT_SYSTEM))
                    saveCacheRoots(systemRoots);
            }

            try {
                Thread.sleep(LOOP_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt only logs, and the loop carries on with the next check.
                Logging.w("Interrupted", e);
            }
        }
    }

    String loadDefaultRoots() {
        try (InputStream in = mContext.getResources().openRawResource(R.raw.ivs_default_trusted_ssl_root_list)) {
            StringBuilder builder = new StringBuilder();
            byte[] buffer = new byte[65_536];
            int readResult;
            while ((readResult = in.read(buffer, 0, buffer.length)) > 0) {
                builder.append(new String(buffer, 0, readResult, CHARSET));
            }
            return builder.toString();
        } catch (Exception e) {
            Logging.e("Error loading default certificates", e);
            return null;
        }
    }

    String loadSystemRoots() {
        try {
            StringBuilder builder = new StringBuilder();

            // load(null, null) must be called before the store can be read; if the store yields no
            // aliases, the result is an empty, non-null string that is still passed to native
            // code.
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            if (store != null) {
                store.load(null, null);
                Enumeration<String> aliases = store.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) store.getCertificate(alias);
                    // base64 the cert bytes and wrap them in a PEM text block
                    builder.append("-----BEGIN CERTIFICATE-----\n");
                    // Base64.DEFAULT wraps lines, but the output may not end with a newline.
                    builder.append(Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT));
                    // otherwise, depending on how many bytes are encoded, there may not be a newline
                    if (builder.charAt(builder.length() - 1) != '\n')
                        builder.append('\n');
                    builder.append("-----END CERTIFICATE-----\n");
                }
            }

            // The caller only treats a null return as failure; an empty string is not.
            return builder.toString();
        } catch (Exception e) {
            Logging.e("Error loading system certificates", e);
            return null;
        }
    }

    private native boolean setLoadedRootsImpl(long handle, String roots, String type, int maxBuilderSize);
    private native void setFailedToLoadRootsImpl(long handle);
}
