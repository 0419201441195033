/*
 * Handles Firebase messaging callbacks. For Klaviyo messages, onMessageReceived shows the
 * notification, flattens the message into JSON and saves it to AsyncStorage, blocking the callback
 * thread until the write ends; other messages get no handling here. onNewToken forwards new tokens
 * to JavaScript through the React Native Firebase emitter.
 */
package com.bravavex.android.ble_bridge.app.src.common

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.klaviyo.pushFcm.KlaviyoNotification
import com.klaviyo.pushFcm.KlaviyoRemoteMessage
import com.reactnativecommunity.asyncstorage.next.Entry
import com.reactnativecommunity.asyncstorage.next.StorageModule
import io.invertase.firebase.common.ReactNativeFirebaseEventEmitter
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingSerializer
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class PushService : FirebaseMessagingService() {

    private val inboxKeyPrefix = "temp-inbox-key"

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        if (KlaviyoRemoteMessage.isKlaviyoMessage(message)) {
            val klaviyoPush = KlaviyoNotification(message)
            klaviyoPush.displayNotification(this@PushService)

            val payloadJson: JSONObject = toJsonObject(message)
            // runBlocking lets this callback call the suspend saveToStorage; a failed write is
            // only logged, so that message never reaches storage.
            runBlocking {
                try {
                    saveToStorage(this@PushService, payloadJson.toString())
                } catch (e: Exception) {
                    Timber.tag("InboxReceiver").d(e.toString())
                }
            }
        }
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        ReactNativeFirebaseEventEmitter.getSharedInstance()
            .sendEvent(ReactNativeFirebaseMessagingSerializer.newTokenToTokenEvent(newToken))
    }

    private fun toJsonObject(remoteMessage: RemoteMessage): JSONObject {
        val json = JSONObject()
        try {
            val dataMap: Map<String, String> = remoteMessage.data
            for ((key, value) in dataMap) {
                json.put(key, value)
            }
            // Put after the data entries, so data fields named id, sentTime or ttl are
            // overwritten.
            json.put("id", remoteMessage.messageId)
            json.put("sentTime", remoteMessage.sentTime)
            json.put("ttl", remoteMessage.ttl)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    private suspend fun saveToStorage(context: Context, value: String) {

        val inbox = StorageModule.getStorageInstance(context)
        // Keys have one-second resolution, so two messages saved in the same second share
        // temp-inbox-key-<seconds>, and the later write takes that key.
        val time = (System.currentTimeMillis() / 1000).toString()
        val inboxKey = "$inboxKeyPrefix-$time"
        inbox.setValues(listOf(Entry(inboxKey, value)))
    }

}
