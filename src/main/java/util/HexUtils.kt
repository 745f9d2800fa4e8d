package util

/**
 * Negative bytes still give two digits, because %02x formats a Byte unsigned: -1 gives "ff". An
 * empty array gives "".
 */
object HexUtils {
    /**
     * Two lower-case hex digits a byte, joined by the separator: bytes 0xAB 0x01 give "ab:01".
     */
    fun bytesToHex(bytes: ByteArray, separator: String): String =
        bytes.joinToString(separator) { "%02x".format(it) }
}
