/*
 * Runs a firmware update over Nordic DFU, forwarding progress percentages and reporting the
 * outcome through completion. execute builds a progress listener, registers it with
 * DfuServiceListenerHelper, and only then asks the repository to start DFU with the file path and
 * service class. Abort and error callbacks go through reportFailure, while completion builds a new
 * entity marked completed. In each of these three cases the listener is unregistered before
 * completion is called. The remaining callbacks only log.
 */
package app.ble

import android.util.Log
import app.ble.operation.DeviceEntity
import ble.device.BleRepository
import app.ble.result.FirmwareErrorReason
import app.ble.result.Result
import app.context.AppContext
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

class DeviceUpdateFirmwareEntity(
    private val filePath: String,
    private val service: Class<*>,
    private val onProgressUpdate: (Int) -> Unit
) : DeviceEntity {
    companion object {
        private const val TAG = "DeviceUpdateFirmwareEntity"
    }

    private val repository = BleRepository.instance
    /**
     * True only on the entity handed to completion after a successful update; the instance that
     * ran execute stays false.
     */
    var completed = false
    /**
     * Kept as a field because reportFailure and onDfuCompleted both need this same listener object
     * to unregister it.
     */
    private lateinit var dfuProgressListener: DfuProgressListenerAdapter

    override fun execute(tag: String?, completion: (DeviceEntity?, Result?) -> Unit) {
        Log.d(TAG, "Create DFU listener and trigger update")
        dfuProgressListener = object: DfuProgressListenerAdapter() {
            override fun onDeviceConnected(deviceAddress: String) {
                super.onDeviceConnected(deviceAddress)
                Log.d(TAG, "DFU onDeviceConnected")
            }

            override fun onDeviceConnecting(deviceAddress: String) {
                super.onDeviceConnecting(deviceAddress)
                Log.d(TAG, "DFU onDeviceConnecting")
            }

            override fun onDeviceDisconnected(deviceAddress: String) {
                super.onDeviceDisconnected(deviceAddress)
                Log.d(TAG, "DFU device disconnected")
            }

            override fun onDeviceDisconnecting(deviceAddress: String?) {
                super.onDeviceDisconnecting(deviceAddress)
                Log.d(TAG, "DFU onDeviceDisconnecting")
            }

            override fun onDfuAborted(deviceAddress: String) {
                super.onDfuAborted(deviceAddress)
                Log.d(TAG, "DFU aborted")
                // Aborts and errors share one path, so the caller gets the same FirmwareError with
                // fduError in both cases; the numeric codes seen in onError are only logged.
                reportFailure(completion)
            }

            override fun onDfuCompleted(deviceAddress: String) {
                super.onDfuCompleted(deviceAddress)
                Log.d(TAG, "DFU completed")
                DfuServiceListenerHelper.unregisterProgressListener(AppContext.context(), dfuProgressListener)
                // The result is a new entity built from the same arguments rather than this
                // instance, with completed set to true.
                val entity = DeviceUpdateFirmwareEntity(filePath, service, onProgressUpdate)
                entity.completed = true
                completion(entity, null)
            }

            override fun onDfuProcessStarted(deviceAddress: String) {
                super.onDfuProcessStarted(deviceAddress)
                Log.d(TAG, "onDfu started")
            }

            override fun onDfuProcessStarting(deviceAddress: String) {
                super.onDfuProcessStarting(deviceAddress)
                Log.d(TAG, "onDfu starting")
            }

            override fun onEnablingDfuMode(deviceAddress: String) {
                super.onEnablingDfuMode(deviceAddress)
                Log.d(TAG, "DFU onEnablingDfuMode")
            }

            override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
                super.onError(deviceAddress, error, errorType, message)
                Log.d(TAG, "DFU error $error  errorType: $errorType message $message")
                reportFailure(completion)
            }

            override fun onFirmwareValidating(deviceAddress: String) {
                super.onFirmwareValidating(deviceAddress)
                Log.d(TAG, "DFU onFirmwareValidating")
            }

            override fun onProgressChanged(
                deviceAddress: String,
                percent: Int,
                speed: Float,
                avgSpeed: Float,
                currentPart: Int,
                partsTotal: Int
            ) {
                super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal)
                // Only the percent value reaches the caller's callback; speed, average speed and
                // part counts are not forwarded.
                onProgressUpdate(percent)
                Log.d(TAG, "DFU onProgressChanged $percent")
            }

        }
        Log.d(TAG, "DFU started, file path: $filePath")
        // Registering before startDfu means the listener is in place for the first callbacks the
        // update produces.
        DfuServiceListenerHelper.registerProgressListener(AppContext.context(), dfuProgressListener)
        repository.startDfu(AppContext.context(), filePath, service)
    }

    private fun reportFailure(completion: (DeviceEntity?, Result?) -> Unit) {
        DfuServiceListenerHelper.unregisterProgressListener(AppContext.context(), dfuProgressListener)
        // The listener is removed first, so later DFU callbacks no longer reach this completion.
        completion(null, Result.FirmwareError(FirmwareErrorReason.fduError))
    }
}
