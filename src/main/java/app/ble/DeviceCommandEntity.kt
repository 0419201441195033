/*
 * Sends one protocol request to the connected device through the shared BLE repository and turns
 * the reply into either a result entity or a command error. execute first checks that a device is
 * connected and in READY_TO_USE or CONNECTED state, then passes the command to the repository. The
 * repository's callback maps acknowledgement error codes to CommandErrorReason values, and any
 * other reply is wrapped in a fresh DeviceCommandEntity whose response field carries it back
 * through completion.
 */
package app.ble

import android.util.Log
import app.ble.operation.DeviceEntity
import ble.device.BleRepository
import app.ble.result.CommandErrorReason
import app.ble.result.Result
import app.device.protocol.AckError
import app.device.protocol.DeviceState
import app.device.protocol.RequestPayload
import app.device.protocol.Response

class DeviceCommandEntity(
    private val command: RequestPayload? = null
) : DeviceEntity {
    companion object {
        private const val TAG = "BLE_DeviceCommandEntity"
    }

    private val repository = BleRepository.instance

    /**
     * Set only on the new entity handed to completion; the entity that ran execute keeps null
     * here.
     */
    var response: Response? = null

    override fun execute(tag: String?, completion: (DeviceEntity?, Result?) -> Unit) {
        val deviceState = repository.getDeviceState()
        // Both conditions must hold: a device that is present but in any state other than the two
        // listed still gets the not-ready error, and no command is sent.
        if (repository.getConnectedDevice() == null || (deviceState != DeviceState.READY_TO_USE && deviceState != DeviceState.CONNECTED)) {
            Log.d(TAG, "device is not connected")
            completion(null, Result.CommandError(CommandErrorReason.deviceNotReadyToReceiveCommands))
        } else  if (command != null){
            val device = repository.getConnectedDevice()
            Log.d(TAG, "send Command $command to device $device")
            repository.sendCommand(command) {
                // A reply that is not an AckResponse, or an acknowledgement carrying ERROR_NONE,
                // takes the success branch below.
                if (it is Response.AckResponse && it.error != AckError.ERROR_NONE) {
                    val reason = when (it.error) {
                        AckError.ERROR_INVALID_LENGTH -> CommandErrorReason.invalidLength
                        AckError.ERROR_INVALID_PARAM -> CommandErrorReason.invalidParameter
                        AckError.ERROR_INVALID_STATE -> CommandErrorReason.invalidState
                        AckError.ERROR_NOT_FOUND -> CommandErrorReason.notFound
                        AckError.ERROR_CORRUPT_DATA -> CommandErrorReason.corruptData
                        AckError.ERROR_NOT_SUPPORTED -> CommandErrorReason.commandNotSupported
                        AckError.ERROR_HARDWARE_ISSUE -> CommandErrorReason.hardwareIssue
                        // Unmapped acknowledgement errors are ignored without calling back
                        else -> return@sendCommand
                    }
                    completion(null, Result.CommandError(reason))
                } else {
                    val entity = DeviceCommandEntity()
                    entity.response = it
                    completion(entity, null)
                }
            }
        }
    }
}
