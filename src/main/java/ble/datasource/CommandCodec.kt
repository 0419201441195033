/*
 * Turns RequestPayload commands into fixed 64-byte frames for the device, and parses 64-byte
 * device frames back into Response objects. Encoding runs encode → opcodeOf → encodePayload →
 * buildFrame, which stamps a per-instance sequence number and puts a CRC-16 in the last two bytes.
 * Decoding checks the length, reads the opcode from byte 0 and hands the little-endian buffer to
 * parseResponse, which reads each field at a fixed offset. The sequence counter is a plain var
 * advanced on every encode, so this class does not coordinate concurrent encode calls on one
 * instance.
 */
package ble.datasource

import app.device.protocol.AckError
import app.device.protocol.AudioSetting
import app.device.protocol.BoostSetting
import app.device.protocol.BoostState
import app.device.protocol.Channel
import app.device.protocol.DeviceType
import app.device.protocol.EndReason
import app.device.protocol.HardwareError
import app.device.protocol.HumSetting
import app.device.protocol.PowerState
import app.device.protocol.Rate
import app.device.protocol.RequestPayload
import app.device.protocol.Response
import app.device.protocol.Speed
import java.nio.ByteBuffer
import java.nio.ByteOrder

class CommandCodec {
    /**
     * Sequence number written into byte 1 of each outgoing frame. buildFrame resets it from 256 to
     * 1 before use, so frames carry 1 through 255 and never 0.
     */
    private var sequence: Int = 1

    companion object {
        // Device opcodes
        const val OPCODE_ACK: Int = 0x01
        const val OPCODE_DEVICE_STATE: Int = 0x21
        const val OPCODE_VERSION: Int = 0x23
        const val OPCODE_TREATMENT_INFO: Int = 0x25
        const val OPCODE_CURRENT_TIME: Int = 0x2D
        const val OPCODE_LOG_INFO: Int = 0x31

        // Command opcodes
        const val OPCODE_POWER_OFF: Int = 0x00
        const val OPCODE_START_TREATMENT: Int = 0x20
        const val OPCODE_PAUSE_TREATMENT: Int = 0x22
        const val OPCODE_RESUME_TREATMENT: Int = 0x24
        const val OPCODE_SELECT_TREATMENT_INFO: Int = 0x26
        const val OPCODE_REQUEST_DEVICE_VERSION: Int = 0x28
        const val OPCODE_GET_TIME: Int = 0x2A
        const val OPCODE_SYNC_TIME: Int = 0x2C
        const val OPCODE_GET_LOG_INFO: Int = 0x30
        const val OPCODE_GET_APP_DEVICE_SETTINGS: Int = 0x2E
        const val OPCODE_UPDATE_APP_DEVICE_SETTINGS: Int = 0x34
        const val OPCODE_RING_THE_CLOSEST: Int = 0xF0
        const val OPCODE_READY_FOR_DFU: Int = 0xF1
        const val OPCODE_REBOOT: Int = 0xF2

        /**
         * Room left between the 2-byte header (opcode, sequence) and the 2-byte CRC: 2 + 60 + 2 =
         * 64.
         */
        private const val PAYLOAD_LENGTH = 60
    }

    // CRC-16 (poly 0x1021, init 0xFFFF) over the frame, excluding the trailing 2 CRC bytes
    private fun crc16(data: ByteArray): Int {
        var crc = 0xFFFF
        val polynomial = 0x1021

        // dropLast(2) skips the CRC slot, so for a 64-byte frame the checksum covers bytes 0..61;
        // each byte's bits are fed in most-significant first.
        for (byte in data.dropLast(2).toByteArray()) {
            for (i in 0 until 8) {
                val bit = (byte.toInt() shr (7 - i) and 1) == 1
                // Bit 15 of the running CRC is tested before the shift, and the polynomial is
                // XORed in when it differs from the incoming data bit; bits pushed above 16 never
                // feed back into the lower bits.
                val c15 = (crc shr 15 and 1) == 1
                crc = crc shl 1
                if (c15 xor bit) crc = crc xor polynomial
            }
        }

        // The Int grew past 16 bits during the shifts; masking keeps only the 16-bit checksum.
        return crc and 0xFFFF
    }

    private fun buildFrame(opcode: Int, payload: ByteArray): ByteArray {
        // After the frame numbered 255 the counter reads 256, so the next frame goes out as 1
        // again.
        if (sequence == 256) sequence = 1
        // ByteBuffer.allocate zero-fills, so payload bytes that are not set stay 0x00.
        val ret = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
        ret.put(0, opcode.toByte())
        ret.put(1, sequence++.toByte())
        var pos = 2
        payload.forEach { byte -> ret.put(pos++, byte) }

        // Computed once opcode, sequence and payload are in place; bytes 62–63 are still zero
        // here, and crc16 excludes them anyway.
        val computedCrc16 = crc16(ret.array())
        // Little-endian order puts the CRC low byte at 62 and the high byte at 63, e.g. 0x1D0F is
        // written as 0x0F, 0x1D.
        ret.putShort(62, computedCrc16.toShort())

        return ret.array()
    }

    /**
     * Builds the 60-byte body from command.toMap(): the i-th map value, in the map's iteration
     * order, goes into byte i, truncated to its low 8 bits (300 becomes 0x2C). Only
     * TreatmentCommand, TreatmentRequest and SettingsRequest get values written; every other
     * command gets an all-zero body. The Number cast runs before the type check, so a non-numeric
     * value throws ClassCastException for any command. More than 60 values for the three written
     * types throws IndexOutOfBoundsException.
     */
    private fun encodePayload(command: RequestPayload): ByteArray {
        val payload = ByteBuffer.allocate(PAYLOAD_LENGTH).order(ByteOrder.LITTLE_ENDIAN)
        val commandMap = command.toMap()
        commandMap.values.forEachIndexed { index, value ->
            val byteValue = (value as Number).toInt().toByte()
            when (command) {
                is RequestPayload.TreatmentCommand,
                is RequestPayload.TreatmentRequest,
                is RequestPayload.SettingsRequest -> payload.put(index, byteValue)
                else -> Unit
            }
        }
        return payload.array()
    }

    /**
     * The when has no else branch, so every RequestPayload subtype must map here. EmptyPayload
     * gives -1, which buildFrame writes as the byte 0xFF.
     */
    private fun opcodeOf(command: RequestPayload): Int = when (command) {
        RequestPayload.PowerOff              -> OPCODE_POWER_OFF
        RequestPayload.StartTreatment        -> OPCODE_START_TREATMENT
        RequestPayload.PauseTreatment        -> OPCODE_PAUSE_TREATMENT
        RequestPayload.ResumeTreatment       -> OPCODE_RESUME_TREATMENT
        is RequestPayload.TreatmentCommand   -> OPCODE_SELECT_TREATMENT_INFO
        RequestPayload.RequestDeviceVersion  -> OPCODE_REQUEST_DEVICE_VERSION
        RequestPayload.GetTime               -> OPCODE_GET_TIME
        RequestPayload.SyncTime              -> OPCODE_SYNC_TIME
        RequestPayload.GetLogInfo            -> OPCODE_GET_LOG_INFO
        is RequestPayload.SettingsRequest    -> OPCODE_GET_APP_DEVICE_SETTINGS
        is RequestPayload.TreatmentRequest   -> OPCODE_UPDATE_APP_DEVICE_SETTINGS
        RequestPayload.RingTheClosest        -> OPCODE_RING_THE_CLOSEST
        RequestPayload.ReadyForDfu           -> OPCODE_READY_FOR_DFU
        RequestPayload.Reboot                -> OPCODE_REBOOT
        is RequestPayload.EmptyPayload       -> -1
    }

    /**
     * Each call uses up one sequence number, so encoding a frame that is never sent still advances
     * the counter.
     */
    fun encode(command: RequestPayload): ByteArray {
        val opcode = opcodeOf(command)
        val payload = encodePayload(command)
        return buildFrame(opcode, payload)
    }

    /**
     * Accepts any array of 64 or more bytes, and the parsers ignore bytes past 63. Shorter input
     * returns an AckResponse with ERROR_INVALID_LENGTH instead of throwing.
     */
    fun decode(rawResponse: ByteArray): Response {
        val buffer = ByteBuffer.wrap(rawResponse).order(ByteOrder.LITTLE_ENDIAN)

        return when {
            rawResponse.size >= 64 -> {
                // get returns a signed byte, so opcodes are compared as -128..127; every device
                // opcode in the companion is below 0x80 and matches directly.
                val opcode = buffer.get(0).toInt()

                parseResponse(
                    opcode = opcode,
                    buffer = buffer
                )
            }
            else -> Response.AckResponse(
                error = AckError.ERROR_INVALID_LENGTH
            )
        }
    }

    private fun parseResponse(
        opcode: Int,
        buffer: ByteBuffer
    ): Response = when (opcode) {
        OPCODE_ACK -> {
            // The status byte sits at offset 2 and is mapped by AckError.StatusParser; byte 1 is
            // not read.
            val status = buffer[2]
            Response.AckResponse(
                error = AckError.StatusParser.fromValue(status.toInt())
            )
        }

        // Fifteen single-byte fields at offsets 2..16. toInt sign-extends, so a raw 0xC8 becomes
        // -56 in plain numeric fields such as batteryLevel.
        OPCODE_DEVICE_STATE -> {
            Response.DeviceStateResponse(
                treatmentHead = DeviceType.DeviceTypeParser.fromValue(buffer[2].toInt()),
                powerState = PowerState.PowerStateParser.fromValue(buffer[3].toInt()),
                batteryLevel = buffer[4].toInt(),
                treatmentIntensity = Speed.fromValue(buffer[5].toInt()),
                boostState = BoostState.fromInt(buffer[6].toInt()),
                logsAvailable = buffer[7].toInt(),
                lastTreatmentEndReason = Rate.fromValue(buffer[8].toInt()),
                hardwareError = HardwareError.fromValue(buffer[9].toInt()),
                audioSetting = AudioSetting.fromNullableInt(buffer[10].toInt()),
                humSetting = HumSetting.fromValue(buffer[11].toInt()),
                boostSetting = BoostSetting.fromNullableInt(buffer[12].toInt()),
                treatmentId = buffer[13].toInt(),
                defaultTreatmentIdFT = buffer[14].toInt(),
                defaultTreatmentIdELE = buffer[15].toInt(),
                defaultTreatmentIdTWR = buffer[16].toInt()
            )
        }

        OPCODE_VERSION -> {
            // The MAC is stored in bytes 7..12 in reverse order: i = 0 reads byte 12 and i = 5
            // reads byte 7, so the formatter receives byte 12 first.
            val mac = ByteArray(6) { i -> buffer[5 - i + 7] }
            Response.DeviceVersionResponse(
                model = Channel.ChannelParser.fromValue(buffer[2].toInt()),
                hardwareRevision = buffer[3].toInt(),
                firmwareVersionMajor = buffer[4].toInt(),
                firmwareVersionMinor = buffer[5].toInt(),
                firmwareVersionBuild = buffer[6].toInt(),
                macAddress = MacAddressFormatter.format(mac)
            )
        }

        OPCODE_LOG_INFO -> {
            // Same layout as treatment info, shifted two bytes by the 16-bit logId at 2..3, plus
            // endReason at 48. The longs take bytes 6..13 and 14..21, and the six 4-byte durations
            // run from 22 to 45.
            Response.LogResponse(
                logId = buffer.getShort(2).toInt(),
                treatmentHead = DeviceType.DeviceTypeParser.fromValue(buffer[4].toInt()),
                treatmentId = buffer[5].toInt(),
                startTime = buffer.getLong(6),
                currentTime = buffer.getLong(14),
                lowIntensityDuration = buffer.getInt(22),
                lowBoostDuration = buffer.getInt(26),
                midIntensityDuration = buffer.getInt(30),
                midBoostDuration = buffer.getInt(34),
                highIntensityDuration = buffer.getInt(38),
                highBoostDuration = buffer.getInt(42),
                boostSetting = BoostSetting.fromNullableInt(buffer[46].toInt()),
                boostCount = buffer[47].toInt(),
                endReason = EndReason.EndReasonParser.fromValue(buffer[48].toInt())
            )
        }

        OPCODE_CURRENT_TIME -> {
            // A single little-endian 64-bit value in bytes 2..9.
            Response.CurrentTimeResponse(
                currentTime = buffer.getLong(2)
            )
        }

        OPCODE_TREATMENT_INFO -> {
            // Offsets are 2 for the head, 3 for the id, 4..11 and 12..19 for the timestamps and
            // 20..43 for the six 4-byte durations, then the boost setting at 44 and the count at
            // 45.
            Response.TreatmentInfoResponse(
                treatmentHead = DeviceType.DeviceTypeParser.fromValue(buffer[2].toInt()),
                treatmentId = buffer[3].toInt(),
                startTime = buffer.getLong(4),
                currentTime = buffer.getLong(12),
                lowIntensityDuration = buffer.getInt(20),
                lowBoostDuration = buffer.getInt(24),
                midIntensityDuration = buffer.getInt(28),
                midBoostDuration = buffer.getInt(32),
                highIntensityDuration = buffer.getInt(36),
                highBoostDuration = buffer.getInt(40),
                boostSetting = BoostSetting.fromNullableInt(buffer[44].toInt()),
                boostCount = buffer[45].toInt()
            )
        }

        else -> TODO("Implement error parsing")
    }
}
