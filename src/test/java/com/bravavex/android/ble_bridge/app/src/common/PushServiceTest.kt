/*
 * Feeds messages straight into PushService and checks the result. A push carrying the _k key is
 * posted as a notification and stored in the async-storage database, another push leaves both
 * untouched, a new token is emitted to JS, and an opened-push intent delivered to MainActivity is
 * recorded by Klaviyo. message builds a RemoteMessage from a Bundle holding the Firebase message
 * id, sent time and TTL keys, and inbox reads every row of the Storage table back as a map. The
 * tests that read JS events start MainActivity first so that a React context exists.
 */
package com.bravavex.android.ble_bridge.app.src.common

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.bravavex.android.MainActivity
import com.bravavex.android.MainApplication
import com.google.firebase.messaging.RemoteMessage
import com.klaviyo.analytics.Klaviyo
import com.reactnativecommunity.asyncstorage.next.StorageModule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new test instance for each test, so each test gets its own service, and
     * setupService has already run its onCreate.
     */
    private val service = Robolectric.setupService(PushService::class.java)

    /**
     * Besides the given data pairs, the three google.* keys are what RemoteMessage reads for its
     * message id, sent time and TTL.
     */
    private fun message(vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply {
        data.forEach { (key, value) -> putString(key, value) }
        putString("google.message_id", "m-1")
        putLong("google.sent_time", 1700000000000L)
        putInt("google.ttl", 3600)
    })

    private fun inbox(): Map<String, String> {
        val db = StorageModule.getStorageInstance(app).readableDatabase
        return db.rawQuery("SELECT key, value FROM Storage", null).use {
            // The sequence ends at the first null, which is when the cursor runs out of rows; if a
            // key appeared twice, toMap would keep the later row.
            generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toMap()
        }
    }

    @Test
    fun klaviyoPushIsShownAndKeptInTheInbox() {
        // The _k entry is what marks this push as one the service handles.
        service.onMessageReceived(message("_k" to "{\"c\":\"1\"}", "title" to "Hello", "body" to "Time to treat"))

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Time to treat", posted.extras.getString(Notification.EXTRA_TEXT))
        // Exactly one row must be stored, under temp-inbox-key- followed by digits.
        val (key, value) = inbox().entries.single()
        assertTrue(key, key.matches(Regex("temp-inbox-key-\\d+")))
        val json = JSONObject(value)
        // The last three JSON keys must be id, sentTime and ttl in that order, after the message's
        // own fields.
        assertEquals(listOf("id", "sentTime", "ttl"), json.keys().asSequence().toList().takeLast(3))
        assertEquals("Time to treat", json.getString("body"))
        assertEquals("m-1", json.getString("id"))
        assertEquals(1700000000000L, json.getLong("sentTime"))
        assertEquals(3600, json.getInt("ttl"))
    }

    @Test
    fun otherPushIsLeftAlone() {
        // Without _k the service posts nothing and stores nothing.
        service.onMessageReceived(message("title" to "Not ours"))

        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertTrue(inbox().isEmpty())
    }

    @Test
    fun newTokenReachesJsAsTheTokenEvent() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val reactContext = (app as MainApplication).reactNativeHost.reactInstanceManager.currentReactContext!!

        service.onNewToken("token-42")

        val event = reactContext.emittedEvents.single()
        assertEquals("messaging_token_refresh", event.first)
        // The event payload is a map whose string form carries the token under the key token.
        assertEquals("{token=token-42}", event.second.toString())
    }

    @Test
    fun openedPushGoesToKlaviyo() {
        val link = Uri.parse("bravavex://inbox")
        // The activity is launched with a VIEW intent for the link, which the React instance
        // reports as a url event.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        val reactContext = (app as MainApplication).reactNativeHost.reactInstanceManager.currentReactContext!!
        // The launch intent is handed to the React instance too, which tells JS its link.
        assertEquals(listOf(link.toString()), reactContext.emittedEvents.filter { it.first == "url" }.map { it.second })
        // The count is taken here so that only pushes opened by the two intents below are
        // measured.
        val before = Klaviyo.openedPushes().size

        // A MAIN intent without _k adds nothing; only the second intent, which carries _k, adds
        // one opened push.
        activity.onNewIntent(Intent(Intent.ACTION_MAIN))
        activity.onNewIntent(Intent().putExtra("_k", "{\"c\":\"2\"}"))

        assertEquals(before + 1, Klaviyo.openedPushes().size)
        // The recorded extras keep the _k string unchanged.
        assertEquals("{\"c\":\"2\"}", Klaviyo.openedPushes().last().getString("_k"))
    }
}
