/*
 * Loads an ImageSource to check that it decodes, or saves it and hands the saved Uri to a share
 * function. Both paths build request data from the source with the offline resource manager and a
 * fresh FileCreator, then fetch it through BitmapUtils. Work starts in a main-thread scope, with
 * the fetching moved to the IO dispatcher.
 */
package download

import android.graphics.Bitmap
import android.net.Uri
import app.fetch.DownloadedFile
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource
import files.FileCreator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import offline.OfflineResourceManager
import java.io.File

class ImageDownloader(
    private val fileUriProvider: (File) -> Uri,
    private val fileCreatorFactory: FileCreator,
    private val offlineResourceManager: OfflineResourceManager,
    private val bitmapSaveFunction: (Bitmap) -> Uri,
    private val shareFunction: (Uri) -> Unit,
    private val fileCreatorFunction: () -> FileCreator,
) {
    private val scope = MainScope()
    private var loading: Job? = null

    private fun requestData(source: ImageSource) = source.toImageRequestData(offlineResourceManager, fileCreatorFunction())

    /** Reports on the main thread whether the image decoded; a newer load cancels an older one. */
    fun load(source: ImageSource, onResult: (Boolean) -> Unit) {
        // Cancelling the previous job means an older, slower load cannot report after a newer one.
        loading?.cancel()
        loading = scope.launch { onResult(BitmapUtils.load { requestData(source) } != null) }
    }

    /** Saves the image (a download under its own name) and shares it. */
    fun download(source: ImageSource) {
        scope.launch {
            val uri = withContext(Dispatchers.IO) {
                // A download is written under its own name with its raw bytes; a file or raw bytes
                // are decoded and saved again as a bitmap; an undecodable result gives a null Uri,
                // and nothing is shared.
                when (val data = BitmapUtils.fetch(requestData(source))) {
                    is DownloadedFile -> fileUriProvider(fileCreatorFactory.create(data.fileName).apply { writeBytes(data.bytes) })
                    else -> BitmapUtils.decode(data)?.let(bitmapSaveFunction)
                }
            }
            uri?.let(shareFunction)
        }
    }
}
