/*
 * Keeps offline copies of URLs under files/offline and decrypts the encrypted ones with an AES key
 * kept in private SharedPreferences. A URL counts as available if either its plain file or its
 * .enc file exists. getPath uses the .enc name whenever that file exists.
 */
package offline

import android.content.Context
import android.util.Base64
import com.getcapacitor.Bridge
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Copies in filesDir/offline named by their URL's SHA-256 hex; an encrypted one ends in ".enc" and
 * holds a 12-byte GCM IV, then the ciphertext.
 */
class OfflineResourceStore(private val context: Context) : OfflineResourceManager {
    private fun file(url: String, suffix: String = "") = File(
        File(context.filesDir, "offline"),
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) } + suffix,
    )

    override fun isAvailable(url: String) = file(url).exists() || isEncrypted(url)
    override fun getPath(url: String): String = file(url, if (isEncrypted(url)) ".enc" else "").path
    override fun isEncrypted(url: String) = file(url, ".enc").exists()

    override fun decrypt(path: String): ByteArray {
        val data = File(path).readBytes()
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            // The first 12 bytes are the IV. GCM checks a 128-bit tag, so altered data or a
            // different key makes doFinal throw.
            init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, data, 0, 12))
            doFinal(data, 12, data.size - 12)
        }
    }

    /** The app's private AES key, made on first use. */
    private fun key(): SecretKeySpec {
        val prefs = context.getSharedPreferences("offline", Context.MODE_PRIVATE)
        val key = prefs.getString("key", null) ?: Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)
            .also { prefs.edit().putString("key", it).apply() }
        return SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES")
    }

    companion object {
        fun from(bridge: Bridge) = OfflineResourceStore(bridge.context)
    }
}
