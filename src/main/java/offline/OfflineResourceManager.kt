/*
 * Answers whether a URL has a local copy, where that copy is, and decrypts it.
 */
package offline

interface OfflineResourceManager {
    fun isAvailable(url: String): Boolean
    fun getPath(url: String): String
    fun isEncrypted(url: String): Boolean
    fun decrypt(path: String): ByteArray
}
