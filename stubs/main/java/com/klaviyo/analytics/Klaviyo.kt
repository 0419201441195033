// Stand-in for the Klaviyo SDK (not served): records the pushes the user opened (the SDK would send
// them to Klaviyo as opened-push events).
package com.klaviyo.analytics

import android.content.Intent
import android.os.Bundle
import com.klaviyo.pushFcm.KlaviyoRemoteMessage

object Klaviyo {
    private val openedPushes = mutableListOf<Bundle>()

    /** The data of each opened push, oldest first. */
    fun openedPushes(): List<Bundle> = openedPushes.toList()

    /** Records an opened push when the intent carries one; other intents are ignored. */
    fun handlePush(intent: Intent?): Klaviyo {
        val extras = intent?.extras
        if (extras != null && extras.containsKey(KlaviyoRemoteMessage.KLAVIYO_KEY)) {
            openedPushes.add(Bundle(extras))
        }
        return this
    }
}
