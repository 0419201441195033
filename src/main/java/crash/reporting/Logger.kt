package crash.reporting

import android.util.Log

/** The crash-reporting log, written to Android's log under one tag. */
class Logger private constructor(private val tag: String) {
    fun d(text: String) {
        Log.d(tag, text)
    }

    companion object {
        /**
         * Created eagerly, so getInstance never returns null.
         */
        private val instance = Logger("CrashReporting")

        @JvmStatic
        fun getInstance() = instance
    }
}
