package offline

import com.getcapacitor.Bridge

class OfflineResourceStore : OfflineResourceManager {
    override fun isAvailable(url: String): Boolean = TODO()
    override fun getPath(url: String): String = TODO()
    override fun isEncrypted(url: String): Boolean = TODO()
    override fun decrypt(path: String): ByteArray = TODO()
    companion object {
        fun from(bridge: Bridge): OfflineResourceStore = TODO()
    }
}
