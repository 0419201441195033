package ble.datasource

object MacAddressFormatter {

    /**
     * The bytes in the order given, as upper-case hex pairs joined by colons, e.g.
     * "C4:7F:51:0A:12:3E", the form BluetoothAdapter.getRemoteDevice takes.
     */
    fun format(mac: ByteArray): String {
        // Six bytes give twelve hex digits, so six pairs joined by five colons.
        return HexFormatter.toHex(mac).chunked(2).joinToString(":")
    }
}
