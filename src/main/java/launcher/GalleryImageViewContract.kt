/*
 * The gallery screen's operations: open it at an index with page, open and download callbacks,
 * then adjust its title and menu.
 */
package launcher

import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem

interface GalleryImageViewContract {
    fun open(items: List<GalleryItem>, index: Int, onPageChange: (Int) -> Unit, onOpen: () -> Unit, onDownload: () -> Unit)
    fun setDownloadIcon(id: Int)
    fun refreshMenu()
    fun setTitle(title: String)
    fun setActionMenuVisible(visible: Boolean)
    fun setShareVisible(visible: Boolean)
}
