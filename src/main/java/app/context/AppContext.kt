package app.context

import android.content.Context

/**
 * The application context, set once at the app's start (MainApplication.onCreate) and read by the
 * BLE code, which has no Android component of its own.
 */
object AppContext {
    private lateinit var appContext: Context

    fun set(context: Context) {
        // Falls back to the given context when applicationContext is null.
        appContext = context.applicationContext ?: context
    }

    /**
     * Throws UninitializedPropertyAccessException if called before set.
     */
    fun context(): Context = appContext
}
