package com.bravavex.android.ble_bridge.app.src.permission

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bravavex.android.ble_bridge.EventBridge

/**
 * Receives the Bluetooth adapter's state changes and tells JS when the adapter is on or off;
 * the states in between are not sent.
 */
class BluetoothStatus : BroadcastReceiver() {
    /**
     * The event names JS listens for; renaming one breaks its listeners.
     */
    companion object {
        const val BLUETOOTH_ON = "bluetoothOn"
        const val BLUETOOTH_OFF = "bluetoothOff"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra defaults to ERROR, which matches neither branch, so nothing is sent.
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> EventBridge.getInstance().sendEvent(BLUETOOTH_ON)
            BluetoothAdapter.STATE_OFF -> EventBridge.getInstance().sendEvent(BLUETOOTH_OFF)
        }
    }
}
