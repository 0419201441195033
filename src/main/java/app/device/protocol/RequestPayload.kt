/*
 * Request payloads form a closed hierarchy whose toMap turns each request into string keys with
 * integer values. Commands without parameters share EmptyPayload and so produce an empty map.
 * Treatment and settings requests put each enum argument's value field into the map.
 */
package app.device.protocol

sealed class RequestPayload {
    abstract fun toMap(): Map<String,Int>
    abstract class EmptyPayload: RequestPayload() {
        override fun toMap(): Map<String, Int> {
            return mapOf()
        }
    }
    object PowerOff : EmptyPayload()

    object StartTreatment : EmptyPayload()

    object PauseTreatment : EmptyPayload()

    object ResumeTreatment : EmptyPayload()

    object RequestDeviceVersion : EmptyPayload()

    object GetTime : EmptyPayload()

    object SyncTime : EmptyPayload()

    object GetLogInfo : EmptyPayload()

    object RingTheClosest : EmptyPayload()

    object ReadyForDfu : EmptyPayload()

    object Reboot : EmptyPayload()

    class TreatmentRequest(private val treatmentHeadId: DeviceType, private val treatmentId: Int): RequestPayload() {
        override fun toMap(): Map<String,Int> {
            return mapOf("treatmentHeadId" to treatmentHeadId.value, "treatmentId" to treatmentId)
        }
    }

    /**
     * Builds the same two keys as TreatmentRequest, so the two can be told apart only by their
     * class.
     */
    class TreatmentCommand(private val treatmentHeadId: DeviceType, private val treatmentId: Int): RequestPayload() {
        override fun toMap(): Map<String,Int> {
            return mapOf("treatmentHeadId" to treatmentHeadId.value, "treatmentId" to treatmentId)
        }
    }

    class SettingsRequest(
        private val audioSetting: AudioSetting,
        private val humSetting: HumSetting,
        private val boostSetting: BoostSetting
    ): RequestPayload() {
        override fun toMap(): Map<String, Int> {
            // Values are the enums' value fields, so an UNKNOWN setting is sent as -1. The audio
            // key is spelled audiSetting.
            return mapOf("audiSetting" to audioSetting.value,
                "humSetting" to humSetting.value,
                "boostSetting" to boostSetting.value)
        }
    }
}
