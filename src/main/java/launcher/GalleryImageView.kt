package launcher

import android.app.Activity
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import offline.OfflineResourceManager

class GalleryImageView(private val activity: Activity, private val resourceManager: OfflineResourceManager) : GalleryImageViewContract {
    override fun open(items: List<GalleryItem>, index: Int, onPageChange: (Int) -> Unit, onOpen: () -> Unit, onDownload: () -> Unit): Unit = TODO()
    override fun setDownloadIcon(id: Int): Unit = TODO()
    override fun refreshMenu(): Unit = TODO()
    override fun setTitle(title: String): Unit = TODO()
    override fun setActionMenuVisible(visible: Boolean): Unit = TODO()
    override fun setShareVisible(visible: Boolean): Unit = TODO()
}
