package app.device.protocol

/**
 * Decoded device replies form a sealed hierarchy, so a when over Response can list every case.
 * Ack, version and state replies expose public fields. LogResponse, TreatmentInfoResponse and
 * CurrentTimeResponse keep all their fields private, so outside code sees those values only
 * through the generated equals, hashCode and toString.
 */
sealed class Response {
    data class AckResponse(
        val error: AckError,
    ): Response()

    /**
     * The firmware version comes as three separate integers, unlike the single string in
     * DataSourcePeripheral.firmwareVersion.
     */
    data class DeviceVersionResponse(
        val model: Channel,
        val hardwareRevision: Int,
        val firmwareVersionMajor: Int,
        val firmwareVersionMinor: Int,
        val firmwareVersionBuild: Int,
        val macAddress: String
    ): Response()

    /**
     * Holds three default treatment ids, one each for FT, ELE and TWR, next to the active
     * treatmentId.
     */
    data class DeviceStateResponse(
        val treatmentHead: DeviceType,
        val powerState: PowerState,
        val batteryLevel: Int,
        val treatmentIntensity: Speed,
        val boostState: BoostState,
        val logsAvailable: Int,
        val lastTreatmentEndReason: Rate,
        val hardwareError: HardwareError,
        val audioSetting: AudioSetting,
        val humSetting: HumSetting,
        val boostSetting: BoostSetting,
        val treatmentId: Int,
        val defaultTreatmentIdFT: Int,
        val defaultTreatmentIdELE: Int,
        val defaultTreatmentIdTWR: Int
    ): Response()

    /**
     * Has the same fields as TreatmentInfoResponse, with logId and endReason added in front.
     */
    data class LogResponse(
        private val logId: Int,
        private val endReason: EndReason,
        private val treatmentHead: DeviceType,
        private val treatmentId: Int,
        private val startTime: Long,
        private val currentTime: Long,
        private val lowIntensityDuration: Int,
        private val lowBoostDuration: Int,
        private val midIntensityDuration: Int,
        private val midBoostDuration: Int,
        private val highIntensityDuration: Int,
        private val highBoostDuration: Int,
        private val boostSetting: BoostSetting,
        private val boostCount: Int
        ): Response()

    /**
     * Time is split into low, mid and high intensity durations, each with its own boost duration.
     * startTime and currentTime are Long.
     */
    data class TreatmentInfoResponse(
        private val treatmentHead: DeviceType,
        private val treatmentId: Int,
        private val startTime: Long,
        private val currentTime: Long,
        private val lowIntensityDuration: Int,
        private val lowBoostDuration: Int,
        private val midIntensityDuration: Int,
        private val midBoostDuration: Int,
        private val highIntensityDuration: Int,
        private val highBoostDuration: Int,
        private val boostSetting: BoostSetting,
        private val boostCount: Int
    ): Response()

    data class CurrentTimeResponse(
        private val currentTime: Long
    ): Response()
}
