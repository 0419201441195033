package com.bravavex.android

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.klaviyo.analytics.Klaviyo
import com.bravavex.android.ble_bridge.app.src.permission.BluetoothStatus

class MainActivity : ReactActivity() {
  private val bluetoothStatus = BluetoothStatus()

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return object : DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.fabricEnabled){
      override fun onCreate(initialProps: Bundle?) {
      // The receiver is registered after the parent setup, on the activity context.
      super.onCreate(initialProps)
      // The receiver fires on every Bluetooth adapter state change until the activity is
      // destroyed.
      val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
      registerReceiver(bluetoothStatus, filter)
      // The launching intent is handled here too, so a push that cold-starts the app is not lost.
      onNewIntent(intent)
      }

    }
  }
  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "BravaVex"

  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null discards the saved state, so the activity always starts fresh after a restore.
    super.onCreate(null)
  }

  override fun onDestroy() {
    unregisterReceiver(bluetoothStatus)
    super.onDestroy()
  }
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Pushes arriving while the activity already exists come through here rather than through
    // launch.
    Klaviyo.handlePush(intent)
  }
}
