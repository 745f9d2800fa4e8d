/*
 * Turns an image source into a Bitmap or a shareable file Uri. fetch downloads a String URL into a
 * DownloadedFile and passes any other value through. decode accepts downloaded bytes, a ByteArray
 * or a File and gives null for anything else. load runs both steps on the IO dispatcher and turns
 * any thrown error into null.
 */
package download

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.fetch.DownloadedFile
import app.fetch.FileDownloader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import storage.FileUriProvider
import java.io.File

object BitmapUtils {
    private val client = OkHttpClient()

    /** A URL is downloaded; a file or bytes stay as they are. */
    suspend fun fetch(data: Any): Any? = if (data is String) FileDownloader.download(data, client) else data

    fun decode(data: Any?): Bitmap? = when (data) {
        is DownloadedFile -> decode(data.bytes)
        is ByteArray -> BitmapFactory.decodeByteArray(data, 0, data.size)
        is File -> BitmapFactory.decodeFile(data.path)
        else -> null
    }

    /** Resolves, fetches and decodes off the main thread; null on failure. */
    suspend fun load(data: () -> Any): Bitmap? =
        withContext(Dispatchers.IO) { runCatching { decode(fetch(data())) }.getOrNull() }

    /**
     * Writes the bitmap as PNG to cacheDir/image.png, overwriting any earlier one, and returns the
     * provider's Uri for it.
     */
    fun toUri(bitmap: Bitmap, activity: Activity): Uri = FileUriProvider.from(activity)(
        File(activity.cacheDir, "image.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    )
}
