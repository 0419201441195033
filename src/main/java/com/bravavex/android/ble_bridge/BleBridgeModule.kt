package com.bravavex.android.ble_bridge

import app.ble.DeviceCommandEntity
import app.ble.DeviceConnectionEntity
import app.ble.DeviceDiscoveryEntity
import app.ble.DeviceInfo
import app.ble.DeviceUpdateFirmwareEntity
import app.ble.operation.DeviceEntity
import app.ble.result.Result
import app.device.protocol.AudioSetting
import app.device.protocol.BoostSetting
import app.device.protocol.DeviceType
import app.device.protocol.HumSetting
import app.device.protocol.RequestPayload
import ble.device.BleRepository
import com.bravavex.android.DfuService
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * What JS calls to reach the device: each method runs one device entity (or repository call) and
 * answers through its promise, rejecting with the entity's error reason. It also gives EventBridge
 * its React context.
 */
class BleBridgeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        const val NAME = "BleBridge"
        const val FIRMWARE_PROGRESS = "firmwareUpdateProgress"
    }

    /**
     * Done when React creates the module, so EventBridge can send events before JS calls any
     * method.
     */
    init {
        EventBridge.getInstance().setReactContext(reactContext)
    }

    override fun getName(): String = NAME

    /** Scans until the device is found (resolves true) or the scan ends otherwise. */
    @ReactMethod
    fun startScan(promise: Promise) {
        // Any result resolves true; a scan that ends in an error rejects instead.
        run(DeviceDiscoveryEntity(), promise) { true }
    }

    @ReactMethod
    fun stopScan(promise: Promise) {
        // Resolves null as soon as the call returns; no result comes back from the repository.
        BleRepository.instance.stopScan()
        promise.resolve(null)
    }

    /** Connects to the given device ({deviceId, name, macAddress}), or with null to the one found. */
    @ReactMethod
    fun connect(device: ReadableMap?, promise: Promise) {
        // A null deviceId becomes an empty string, while name and MAC may stay null.
        val info = device?.let {
            DeviceInfo(it.getString("deviceId") ?: "", it.getString("name"), it.getString("macAddress"))
        }
        // Resolves the entity's connected flag.
        run(DeviceConnectionEntity(info), promise) { (it as DeviceConnectionEntity).connected }
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        BleRepository.instance.disconnect()
        promise.resolve(null)
    }

    /** Sends the command RequestPayload names so, with its constructor's parameters; resolves the response. */
    @ReactMethod
    fun sendCommand(name: String, params: ReadableMap?, promise: Promise) {
        // A command without its parameters (null, or a missing key) is as unknown as a wrong name.
        val command = try { requestPayload(name, params) } catch (e: RuntimeException) { null }
        // Rejects before any entity runs, so nothing is sent to the device.
        if (command == null) {
            promise.reject("invalidCommand", "no command $name with $params")
        } else {
            // The response reaches JS as its toString text, not as a structured map.
            run(DeviceCommandEntity(command), promise) { (it as DeviceCommandEntity).response.toString() }
        }
    }

    /** Updates the active device from the DFU zip at filePath; each percent reaches JS as an event. */
    @ReactMethod
    fun updateFirmware(filePath: String, promise: Promise) {
        // Each percent is emitted as firmwareUpdateProgress, so JS must listen under that exact
        // name.
        val entity = DeviceUpdateFirmwareEntity(filePath, DfuService::class.java) { percent ->
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(FIRMWARE_PROGRESS, percent)
        }
        // Resolves the entity's completed flag.
        run(entity, promise) { (it as DeviceUpdateFirmwareEntity).completed }
    }

    @ReactMethod
    fun getDeviceState(promise: Promise) {
        // Resolves the state's enum name, for example READY_TO_USE.
        promise.resolve(BleRepository.instance.getDeviceState().name)
    }

    /**
     * Names must match exactly, case included, and any other name gives null. Commands without
     * parameters ignore params, so extra keys do no harm.
     */
    private fun requestPayload(name: String, params: ReadableMap?): RequestPayload? = when (name) {
        "PowerOff" -> RequestPayload.PowerOff
        "StartTreatment" -> RequestPayload.StartTreatment
        "PauseTreatment" -> RequestPayload.PauseTreatment
        "ResumeTreatment" -> RequestPayload.ResumeTreatment
        "RequestDeviceVersion" -> RequestPayload.RequestDeviceVersion
        "GetTime" -> RequestPayload.GetTime
        "SyncTime" -> RequestPayload.SyncTime
        "GetLogInfo" -> RequestPayload.GetLogInfo
        "RingTheClosest" -> RequestPayload.RingTheClosest
        "ReadyForDfu" -> RequestPayload.ReadyForDfu
        "Reboot" -> RequestPayload.Reboot
        "TreatmentRequest" -> RequestPayload.TreatmentRequest(
            DeviceType.fromValue(params!!.getInt("treatmentHeadId")), params.getInt("treatmentId")
        )
        "TreatmentCommand" -> RequestPayload.TreatmentCommand(
            DeviceType.fromValue(params!!.getInt("treatmentHeadId")), params.getInt("treatmentId")
        )
        "SettingsRequest" -> RequestPayload.SettingsRequest(
            AudioSetting.fromNullableInt(params!!.getInt("audioSetting")),
            HumSetting.fromValue(params.getInt("humSetting")),
            BoostSetting.fromNullableInt(params.getInt("boostSetting"))
        )
        else -> null
    }

    /** Runs the entity once; its result resolves the promise, its error rejects it with the reason. */
    private fun run(entity: DeviceEntity, promise: Promise, value: (DeviceEntity) -> Any?) {
        // Passes the module name as the execute argument.
        entity.execute(name) { result, error ->
            if (result != null) {
                // A non-null result resolves the promise even if an error is also given.
                promise.resolve(value(result))
            } else {
                // With both null, the code is "unknown" and the message is the text "null".
                promise.reject(reason(error), error.toString())
            }
        }
    }

    /**
     * As an expression, this when must cover every Result subtype, so a new subtype needs a branch
     * here.
     */
    private fun reason(error: Result?): String = when (error) {
        is Result.CommandError -> error.reason.name
        is Result.ConnectionError -> error.reason.name
        is Result.FirmwareError -> error.reason.name
        null -> "unknown"
    }
}
