/*
 * Renders bytes as uppercase hex, two digits per byte, with negative bytes shown unsigned, so {10,
 * -1} gives 0AFF.
 */
package ble.datasource

import java.util.Formatter

object HexFormatter {

    fun toHex(array: ByteArray?): String {
        if (array == null) {
            return ""
        }
        val stringBuilder = StringBuilder(array.size * 2)
        val formatter = Formatter(stringBuilder)
        for (b in array) formatter.format("%02X", b)
        return stringBuilder.toString()
    }
}
