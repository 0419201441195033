package com.bravavex.android.ble_bridge.app.src.common

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.n0_2
import com.reactnativecommunity.asyncstorage.next.Entry
import com.reactnativecommunity.asyncstorage.next.StorageModule
import io.invertase.firebase.messaging.q_2
import kotlinx.coroutines.runBlocking
import mg.b_2
import mg.c_2
import org.json.JSONException
import org.json.JSONObject
import timber.log.a_2
import xi.g_2

class PushService : FirebaseMessagingService() {

    private val inboxKeyPrefix = "temp-inbox-key"

    override fun r(message: n0_2) {
        super.r(message)
        // Only messages matched by this check are stored in the inbox; the rest are left to the
        // parent handler.
        if (c_2.a.r(message)) {
            val klaviyoPush = b_2(message)
            klaviyoPush.g(this@PushService)

            val payloadJson: JSONObject = toJsonObject(message)
            // Blocks the messaging thread until the write finishes; write failures are logged, not
            // rethrown.
            runBlocking {
                try {
                    saveToStorage(this@PushService, payloadJson.toString())
                } catch (e: Exception) {
                    a_2.a("InboxReceiver").d(e.toString())
                }
            }
        }
    }

    override fun t(newToken: String) {
        super.t(newToken)
        g_2.i().o(q_2.d(newToken))
    }

    private fun toJsonObject(remoteMessage: n0_2): JSONObject {
        val json = JSONObject()
        try {
            val dataMap: Map<String, String> = remoteMessage.h()
            for ((key, value) in dataMap) {
                json.put(key, value)
            }
            // These fields are written after the data entries, so data keys named id, sentTime or
            // ttl are overwritten.
            json.put("id", remoteMessage.B())
            json.put("sentTime", remoteMessage.M())
            json.put("ttl", remoteMessage.O())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    private suspend fun saveToStorage(context: Context, value: String) {

        val inbox = StorageModule.getStorageInstance(context)
        // Keys use whole seconds, so two pushes within one second share a key and the later write
        // replaces the earlier.
        val time = (System.currentTimeMillis() / 1000).toString()
        val storagePush = "$inboxKeyPrefix-$time"
        inbox.setValues(listOf(Entry(storagePush, value)))
    }

}
