/*
 * Runs the given action at once when the default adapter reports Bluetooth on. Otherwise it calls
 * requestEnable with request code 102, and the action does not run.
 */
package ble.datasource

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class BluetoothGate(
    private val performBTAction: () -> Unit
){
    // Builds the enable request and checks the connect permission; nothing is launched here
    private fun requestEnable(context: Context, requestCode: Int) {
        if (!bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    /**
     * Both methods read isEnabled at call time, not when the gate was built.
     */
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    fun ensureBluetoothEnabled(appContext: Context) {
        if (!bluetoothAdapter.isEnabled) {
            requestEnable(appContext, 102)
        } else {
            performBTAction()
        }
    }
}
