package download

import android.graphics.Bitmap
import android.net.Uri
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource
import files.FileCreator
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
    fun load(source: ImageSource, onResult: (Boolean) -> Unit): Unit = TODO()
    fun download(source: ImageSource): Unit = TODO()
}
