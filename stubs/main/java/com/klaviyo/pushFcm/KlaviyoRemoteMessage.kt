// Stand-in for the Klaviyo SDK's push helper (not served): tells a Klaviyo push from other pushes.
package com.klaviyo.pushFcm

import com.google.firebase.messaging.RemoteMessage

object KlaviyoRemoteMessage {
    /** The data key that every Klaviyo push carries (its tracking parameters). */
    const val KLAVIYO_KEY = "_k"

    fun isKlaviyoMessage(message: RemoteMessage): Boolean = message.data.containsKey(KLAVIYO_KEY)
}
