/*
 * A write to the command service's write characteristic goes through its overridden setValue to
 * answer, and notify then stores the reply frame on the notify characteristic and sends it to each
 * connected client; the sending flag keeps that store from counting as a write. Connections come
 * only through the interceptor set in init, which ends advertising, offers every service and
 * reports the link on the main looper. The head, treatment, running, paused and start-time state
 * that replies report lives only in this object and changes only through answer.
 */
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import ble.datasource.DeviceController
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadow.api.Shadow

/**
 * Stand-in for the BLE treatment device: it advertises the device service to Robolectric's LE
 * scanner, accepts GATT connections made through Robolectric's Bluetooth shadows, and answers each
 * 64-byte command frame from its own state with a frame of its own making.
 */
class TreatmentDevice(val address: String, val name: String) {
    private val handler = Handler(Looper.getMainLooper())
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val gatts = mutableListOf<BluetoothGatt>()
    private var advertising = false

    // Device state
    private var head = 1
    private var treatmentId = 3
    private var running = false
    private var paused = false
    private var startTime = 0L
    private val defaultTreatmentIds = IntArray(3)
    private val battery = 87
    private val firmware = intArrayOf(1, 4, 2)

    private var sending = false

    /** The services a connection finds: the command service and the DFU target's. */
    val services = listOf(commandService(), DfuTarget(this).service)

    init {
        Shadow.extract<ShadowBluetoothDevice>(device).setName(name)
        Shadow.extract<ShadowBluetoothDevice>(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    /** Sends an advertising packet to each matching scan every 100 ms until connected. */
    fun advertise() {
        advertising = true
        handler.post(object : Runnable {
            override fun run() {
                if (!advertising) return
                val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
                val result = ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), -50, System.nanoTime())
                Shadow.extract<ShadowBluetoothLeScanner>(scanner).activeScans
                    .filter { scan -> scan.scanFilters().any { it.matches(result) } }
                    .forEach { it.scanCallback()?.onScanResult(1, result) }
                handler.postDelayed(this, 100)
            }
        })
    }

    /** Drops every GATT link, as the device does when it reboots. */
    fun disconnectAll() {
        val dropped = gatts.toList()
        gatts.clear()
        dropped.forEach { Shadow.extract<ShadowBluetoothGatt>(it).notifyDisconnection(address) }
    }

    private fun advertisingData(): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(DeviceController.SERVICE_UUID.leastSignificantBits)
            .putLong(DeviceController.SERVICE_UUID.mostSignificantBits).array()
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((name.length + 1).toByte(), 0x09) +
            name.toByteArray()
    }

    private fun accept(gatt: BluetoothGatt) {
        advertising = false
        gatts.add(gatt)
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        services.forEach { service ->
            shadow.addDiscoverableService(service)
            service.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
        }
        handler.post { shadow.notifyConnection(address) }
    }

    /** Notifies value on the characteristic to every connected client. */
    fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        sending = true
        characteristic.setValue(value)
        sending = false
        gatts.toList().forEach { gatt ->
            val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
            if (shadow.isConnected) shadow.gattCallback?.onCharacteristicChanged(gatt, characteristic, value)
        }
    }

    private fun commandService(): BluetoothGattService {
        val service = BluetoothGattService(DeviceController.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notify = characteristic(DeviceController.NOTIFY_CHARACTERISTIC_UUID, PROPERTY_NOTIFY)
        service.addCharacteristic(characteristic(DeviceController.WRITE_CHARACTERISTIC_UUID, PROPERTY_WRITE) {
            notify(notify, answer(it))
        })
        service.addCharacteristic(notify)
        return service
    }

    /**
     * A characteristic whose written values go to onWrite: Robolectric's GATT stores each written
     * value in it before it reports the write.
     */
    fun characteristic(uuid: UUID, properties: Int, onWrite: (ByteArray) -> Unit = {}): BluetoothGattCharacteristic {
        val characteristic = object : BluetoothGattCharacteristic(uuid, properties, PERMISSION_WRITE) {
            override fun setValue(value: ByteArray?): Boolean {
                val stored = super.setValue(value)
                if (!sending && value != null) onWrite(value)
                return stored
            }
        }
        if (properties and PROPERTY_NOTIFY != 0) {
            characteristic.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        }
        return characteristic
    }

    /** The reply frame to one command frame. */
    private fun answer(command: ByteArray): ByteArray {
        val sequence = command[1]
        if (command.size != FRAME || crc16(command, FRAME - 2) != readShort(command, FRAME - 2)) {
            return ack(sequence, ERROR_CORRUPT_DATA)
        }
        val now = System.currentTimeMillis() / 1000
        return when (command[0].toInt() and 0xFF) {
            0x00 -> { running = false; paused = false; ack(sequence, 0) }
            0x20 -> if (running) ack(sequence, ERROR_INVALID_STATE) else {
                running = true; paused = false; startTime = now; ack(sequence, 0)
            }
            0x22 -> if (!running || paused) ack(sequence, ERROR_INVALID_STATE) else { paused = true; ack(sequence, 0) }
            0x24 -> if (!paused) ack(sequence, ERROR_INVALID_STATE) else { paused = false; ack(sequence, 0) }
            0x26 -> if (command[2] !in 1..3) ack(sequence, ERROR_INVALID_PARAM) else {
                head = command[2].toInt(); treatmentId = command[3].toInt()
                frame(0x25, sequence) {
                    put(2, head.toByte()).put(3, treatmentId.toByte()).putLong(4, startTime).putLong(12, now)
                }
            }
            0x28 -> frame(0x23, sequence) {
                put(2, 0).put(3, 2)
                firmware.forEachIndexed { i, part -> put(4 + i, part.toByte()) }
                address.split(":").reversed().forEachIndexed { i, part -> put(7 + i, part.toInt(16).toByte()) }
            }
            0x2A -> frame(0x2D, sequence) { putLong(2, now) }
            0x2E -> frame(0x21, sequence) {
                put(2, head.toByte()).put(3, 1).put(4, battery.toByte()).put(6, if (running) 1 else 0)
                put(13, treatmentId.toByte())
                defaultTreatmentIds.forEachIndexed { i, id -> put(14 + i, id.toByte()) }
            }
            0x30 -> if (startTime == 0L) ack(sequence, ERROR_NOT_FOUND) else frame(0x31, sequence) {
                putShort(2, 1).put(4, head.toByte()).put(5, treatmentId.toByte()).putLong(6, startTime).putLong(14, now)
                putInt(22, (now - startTime).toInt())
            }
            0x34 -> if (command[2] !in 1..3) ack(sequence, ERROR_INVALID_PARAM) else {
                defaultTreatmentIds[command[2] - 1] = command[3].toInt(); ack(sequence, 0)
            }
            0xF2 -> { handler.post { disconnectAll() }; ack(sequence, 0) }
            0x2C, 0xF0, 0xF1 -> ack(sequence, 0)
            else -> ack(sequence, ERROR_NOT_SUPPORTED)
        }
    }

    private fun ack(sequence: Byte, error: Int) = frame(0x01, sequence) { put(2, error.toByte()) }

    private fun frame(opcode: Int, sequence: Byte, fill: ByteBuffer.() -> Unit): ByteArray {
        val buffer = ByteBuffer.allocate(FRAME).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(0, opcode.toByte()).put(1, sequence)
        buffer.fill()
        val bytes = buffer.array()
        return buffer.putShort(FRAME - 2, crc16(bytes, FRAME - 2).toShort()).array()
    }

    private fun readShort(bytes: ByteArray, at: Int) =
        (bytes[at].toInt() and 0xFF) or ((bytes[at + 1].toInt() and 0xFF) shl 8)

    private companion object {
        const val FRAME = 64
        const val ERROR_INVALID_PARAM = 2
        const val ERROR_INVALID_STATE = 3
        const val ERROR_NOT_FOUND = 4
        const val ERROR_CORRUPT_DATA = 5
        const val ERROR_NOT_SUPPORTED = 6
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** CRC-16/CCITT-FALSE over the first length bytes. */
        fun crc16(bytes: ByteArray, length: Int): Int {
            var crc = 0xFFFF
            for (i in 0 until length) {
                crc = crc xor ((bytes[i].toInt() and 0xFF) shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
                crc = crc and 0xFFFF
            }
            return crc
        }
    }
}
