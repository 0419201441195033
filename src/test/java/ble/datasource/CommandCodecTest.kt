/*
 * Checks CommandCodec against hand-built 64-byte frames. Encoding puts the opcode at byte 0, a
 * sequence number at byte 1, the payload from byte 2 and a CRC of bytes 0 to 61 at bytes 62 and
 * 63, low byte first. Decoding is tested for acks, short input, device state, version, time, log
 * and treatment info. frame builds a little-endian buffer with the given opcode, sequence 7 and
 * fields written at absolute offsets, while ccittFalse recomputes the checksum on its own.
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
import org.junit.Assert.assertEquals
import org.junit.Test

class CommandCodecTest {

    private fun frame(opcode: Int, fill: ByteBuffer.() -> Unit): ByteArray {
        val buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
        // Absolute puts leave the position at 0, so fill also writes by index; unset bytes stay
        // zero, e.g. an ack with byte 2 left at 0 decodes as ERROR_NONE.
        buffer.put(0, opcode.toByte())
        // No decode assertion depends on this sequence byte.
        buffer.put(1, 7)
        buffer.fill()
        return buffer.array()
    }

    /** CRC-16/CCITT-FALSE written the byte-wise way, to check the codec's bit-wise one. */
    private fun ccittFalse(data: ByteArray): Int {
        var crc = 0xFFFF
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            // Each byte is XORed into the high byte, then shifted out one bit at a time with
            // polynomial 0x1021; the mask on the next line keeps 16 bits.
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            crc = crc and 0xFFFF
        }
        return crc
    }

    @Test
    fun commandEncodesToOpcodeSequencePayloadAndCrc() {
        // Confirms the helper on a fixed input before it is used to judge the codec.
        assertEquals(0x29B1, ccittFalse("123456789".toByteArray()))
        val codec = CommandCodec()

        // The first encode on a new codec uses sequence 1; bytes 2 to 4 then hold 2, 5 and 0 for
        // the ELE head and id 5.
        val first = codec.encode(RequestPayload.TreatmentCommand(DeviceType.ELE, 5))
        assertEquals(64, first.size)
        assertEquals(CommandCodec.OPCODE_SELECT_TREATMENT_INFO, first[0].toInt())
        assertEquals(1, first[1].toInt())
        assertEquals(listOf<Byte>(2, 5, 0), first.slice(2..4))
        // The CRC covers bytes 0 to 61; and 0xFF undoes the sign extension of the stored bytes
        // before comparing.
        val crc = ccittFalse(first.copyOfRange(0, 62))
        assertEquals(crc and 0xFF, first[62].toInt() and 0xFF)
        assertEquals(crc shr 8, first[63].toInt() and 0xFF)

        val second = codec.encode(RequestPayload.Reboot)
        assertEquals(CommandCodec.OPCODE_REBOOT.toByte(), second[0])
        // A second encode on the same codec takes sequence 2, and a command without parameters
        // leaves bytes 2 to 61 zero.
        assertEquals(2, second[1].toInt())
        assertEquals(List(60) { 0.toByte() }, second.slice(2..61))
    }

    @Test
    fun sequenceWrapsFrom255To1() {
        val codec = CommandCodec()
        // 256 encodes give 1 to 255 and then 1 again, so 0 is skipped on wrap; and 0xFF reads 255
        // as unsigned rather than -1.
        val sequences = (1..256).map { codec.encode(RequestPayload.GetTime)[1].toInt() and 0xFF }
        assertEquals(255, sequences[254])
        assertEquals(1, sequences[255])
    }

    @Test
    fun ackAndShortFrameDecode() {
        val codec = CommandCodec()
        assertEquals(Response.AckResponse(AckError.ERROR_NONE), codec.decode(frame(0x01) {}))
        // Byte 2 of an ack frame carries the error code: 4 maps to ERROR_NOT_FOUND, and 99 matches
        // no known code, so it maps to ERROR_UNKNOWN.
        assertEquals(Response.AckResponse(AckError.ERROR_NOT_FOUND), codec.decode(frame(0x01) { put(2, 4) }))
        assertEquals(Response.AckResponse(AckError.ERROR_UNKNOWN), codec.decode(frame(0x01) { put(2, 99) }))
        // A 20-byte input, shorter than a frame, decodes as an invalid-length ack instead of
        // throwing.
        assertEquals(Response.AckResponse(AckError.ERROR_INVALID_LENGTH), codec.decode(ByteArray(20)))
    }

    @Test
    fun deviceStateDecodesAndUnknownValuesFallBack() {
        // Written from offset 2 in field order; 80, the 3 and the last four values pass through as
        // numbers, the rest map to enums.
        val bytes = byteArrayOf(1, 1, 80, 2, 1, 3, 1, 0, 1, 1, 1, 9, 10, 11, 12)
        val decoded = CommandCodec().decode(frame(0x21) { bytes.forEachIndexed { i, b -> put(2 + i, b) } })
        val expected = Response.DeviceStateResponse(
            DeviceType.FT, PowerState.ON, 80, Speed.HIGH, BoostState.ACTIVE, 3, Rate.MID,
            HardwareError.NONE, AudioSetting.ENABLED, HumSetting.ENABLED, BoostSetting.ON_BOOST_50_PERCENT,
            9, 10, 11, 12
        )
        assertEquals(expected, decoded)

        // 42 matches none of these six fields' known values, so each decodes to its UNKNOWN value
        // instead of failing.
        val unknown = CommandCodec().decode(frame(0x21) {
            put(2, 42); put(3, 42); put(5, 42); put(8, 42); put(9, 42); put(11, 42)
        }) as Response.DeviceStateResponse
        assertEquals(DeviceType.UNKNOWN, unknown.treatmentHead)
        assertEquals(PowerState.UNKNOWN, unknown.powerState)
        assertEquals(Speed.UNKNOWN, unknown.treatmentIntensity)
        assertEquals(Rate.UNKNOWN, unknown.lastTreatmentEndReason)
        assertEquals(HardwareError.UNKNOWN, unknown.hardwareError)
        assertEquals(HumSetting.UNKNOWN, unknown.humSetting)
    }

    @Test
    fun versionDecodesWithMacInReverseByteOrder() {
        val decoded = CommandCodec().decode(frame(0x23) {
            put(2, 1); put(3, 4); put(4, 2); put(5, 3); put(6, 17)
            // The MAC arrives last byte first; the codec reverses it into colon form, so 3E ... C4
            // reads C4:7F:51:0A:12:3E.
            byteArrayOf(0x3E, 0x12, 0x0A, 0x51, 0x7F, 0xC4.toByte()).forEachIndexed { i, b -> put(7 + i, b) }
        })
        assertEquals(Response.DeviceVersionResponse(Channel.PRO, 4, 2, 3, 17, "C4:7F:51:0A:12:3E"), decoded)
    }

    @Test
    fun timeLogAndTreatmentInfoDecode() {
        val codec = CommandCodec()
        // The time is a little-endian 64-bit value at offset 2, returned unchanged.
        assertEquals(Response.CurrentTimeResponse(1_700_000_000L), codec.decode(frame(0x2D) { putLong(2, 1_700_000_000L) }))

        val log = codec.decode(frame(0x31) {
            // Log layout: a 16-bit value at 2, bytes at 4 and 5, 64-bit times at 6 and 14, six
            // ints from 22 four bytes apart (10 to 60), then bytes 46 to 48.
            putShort(2, 300); put(4, 3); put(5, 6); putLong(6, 1000L); putLong(14, 2000L)
            (0 until 6).forEach { putInt(22 + 4 * it, 10 * (it + 1)) }
            put(46, 1); put(47, 4); put(48, 1)
        })
        assertEquals(
            Response.LogResponse(300, EndReason.STOPPED_BY_USER, DeviceType.TWR, 6, 1000L, 2000L,
                10, 20, 30, 40, 50, 60, BoostSetting.ON_BOOST_50_PERCENT, 4),
            log
        )

        val info = codec.decode(frame(0x25) {
            // Same pattern shifted: times at 4 and 12, six ints from 20, then bytes 44 and 45,
            // where 0 at 44 gives DEFAULT_25_PERCENT.
            put(2, 2); put(3, 8); putLong(4, 500L); putLong(12, 900L)
            (0 until 6).forEach { putInt(20 + 4 * it, it + 1) }
            put(44, 0); put(45, 2)
        })
        assertEquals(
            Response.TreatmentInfoResponse(DeviceType.ELE, 8, 500L, 900L, 1, 2, 3, 4, 5, 6,
                BoostSetting.DEFAULT_25_PERCENT, 2),
            info
        )
    }
}
