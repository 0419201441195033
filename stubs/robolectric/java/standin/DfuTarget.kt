/*
 * Only the object transfer of Nordic's Secure DFU is served here: control point requests other
 * than select, create, setting receipts, checksum and execute get OP_CODE_NOT_SUPPORTED, while a
 * real Secure DFU bootloader also answers requests such as ping and MTU get. The init packet is
 * checked only for being 8 bytes long, with none of the signature or version checks a real
 * bootloader makes, and the image is matched by CRC32 instead of the firmware hash a real init
 * packet carries.
 */
package standin

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32

/**
 * Stand-in for the treatment device's Secure DFU bootloader: answers Nordic's Secure DFU requests on
 * its control point from the objects it has received on its packet characteristic. Its init packet
 * holds the image size and CRC32 (uint32, little-endian each). It refuses another init packet with
 * INVALID_OBJECT and, on the last Execute, an image whose CRC32 differs from the init packet's with
 * OPERATION_FAILED, and then drops what it had received; a valid image makes it reboot.
 */
class DfuTarget(private val device: TreatmentDevice) {
    private val controlPoint = device.characteristic(CONTROL_POINT, PROPERTY_WRITE or PROPERTY_NOTIFY) { request(it) }
    val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(controlPoint)
        addCharacteristic(device.characteristic(PACKET, PROPERTY_WRITE_NO_RESPONSE) { receive(it) })
    }

    private var command = ByteArrayOutputStream()
    private val data = ByteArrayOutputStream()
    private var type = COMMAND
    private var objectEnd = 0
    private var executed = 0
    private var prn = 0
    private var packets = 0
    private var image: ByteBuffer? = null

    private fun current() = if (type == COMMAND) command else data

    private fun request(value: ByteArray) {
        val op = value[0].toInt()
        val status = when (op) {
            SELECT -> {
                type = value[1].toInt()
                val maxSize = if (type == COMMAND) 256 else 4096
                respond(op, SUCCESS) { putInt(maxSize).putInt(current().size()).putInt(crcOf()) }
                return
            }
            SET_PRN -> { prn = (value[1].toInt() and 0xFF) or (value[2].toInt() and 0xFF shl 8); SUCCESS }
            CREATE -> create(value[1].toInt(), ByteBuffer.wrap(value, 2, 4).order(ByteOrder.LITTLE_ENDIAN).int)
            CHECKSUM -> { respond(op, SUCCESS) { putInt(current().size()).putInt(crcOf()) }; return }
            EXECUTE -> execute()
            else -> OP_CODE_NOT_SUPPORTED
        }
        respond(op, status) {}
    }

    private fun create(newType: Int, size: Int): Int {
        if (newType == DATA && image == null) return OPERATION_NOT_PERMITTED
        if (size > (if (newType == COMMAND) 256 else 4096)) return INSUFFICIENT_RESOURCES
        type = newType
        if (type == COMMAND) command = ByteArrayOutputStream()
        else data.toByteArray().copyOf(executed).let { data.reset(); data.write(it) }
        objectEnd = current().size() + size
        return SUCCESS
    }

    private fun execute(): Int {
        if (current().size() != objectEnd) return OPERATION_NOT_PERMITTED
        if (type == COMMAND) {
            if (command.size() != 8) return reset(INVALID_OBJECT)
            image = ByteBuffer.wrap(command.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
            return SUCCESS
        }
        executed = data.size()
        val init = image!!
        if (executed < init.getInt(0)) return SUCCESS
        if (executed != init.getInt(0) || crcOf() != init.getInt(4)) return reset(OPERATION_FAILED)
        // It resets a moment after it has answered, dropping its links.
        Handler(Looper.getMainLooper()).postDelayed({ reset(SUCCESS); device.disconnectAll() }, 1000)
        return SUCCESS
    }

    private fun receive(packet: ByteArray) {
        current().write(packet)
        if (prn > 0 && ++packets % prn == 0) respond(CHECKSUM, SUCCESS) { putInt(current().size()).putInt(crcOf()) }
    }

    private fun reset(status: Int): Int {
        command = ByteArrayOutputStream()
        data.reset()
        image = null
        executed = 0
        return status
    }

    private fun crcOf() = CRC32().apply { update(current().toByteArray()) }.value.toInt()

    private fun respond(op: Int, status: Int, fill: ByteBuffer.() -> Unit) {
        val buffer = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN).put(RESPONSE.toByte()).put(op.toByte())
        buffer.put(status.toByte()).fill()
        device.notify(controlPoint, buffer.array().copyOf(buffer.position()))
    }

    private companion object {
        val SERVICE: UUID = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb")
        val CONTROL_POINT: UUID = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50")
        val PACKET: UUID = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50")
        const val CREATE = 0x01
        const val SET_PRN = 0x02
        const val CHECKSUM = 0x03
        const val EXECUTE = 0x04
        const val SELECT = 0x06
        const val RESPONSE = 0x60
        const val COMMAND = 1
        const val DATA = 2
        const val SUCCESS = 0x01
        const val OP_CODE_NOT_SUPPORTED = 0x02
        const val INSUFFICIENT_RESOURCES = 0x04
        const val INVALID_OBJECT = 0x05
        const val OPERATION_NOT_PERMITTED = 0x08
        const val OPERATION_FAILED = 0x0A
    }
}
