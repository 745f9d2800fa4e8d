/*
 * Turns the plugin's JSON image list into gallery items, opens them in the gallery view and
 * handles the view's callbacks for page changes, opening and downloading. The three lambdas passed
 * to the view share one captured index, so a page change moves the item that later open and
 * download callbacks act on. Loading an image reports back through updateDownloadIcon, which swaps
 * the menu icon and refreshes the menu. create wires the view, the downloader and the offline
 * store from a Capacitor bridge.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.graphics.Bitmap
import com.getcapacitor.Bridge
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItemType
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource
import download.BitmapUtils
import download.ImageDownloader
import files.CacheFileCreator
import launcher.GalleryImageView
import launcher.GalleryImageViewContract
import offline.OfflineResourceManager
import offline.OfflineResourceStore
import org.json.JSONObject
import share.ImageSharer
import storage.ActivityFileCreator
import storage.FileUriProvider
import kotlin.math.max

class GalleryPresenter(
    private val galleryLauncherView: GalleryImageViewContract,
    private val imageDownloader: ImageDownloader,
    private val offlineResourceManager: OfflineResourceManager,
) {

    fun loadImage(source: ImageSource) {
        imageDownloader.load(source) { updateDownloadIcon(it) }
    }

    fun show(
        images: List<JSONObject>,
        displayIndex: Int?,
        downloadEnabled: Boolean?,
        shareEnabled: Boolean?,
    ) {
        val galleryItems = images.map { imageObj ->
            GalleryItem.fromJson(imageObj, offlineResourceManager)
        }
        // A null or negative index becomes 0: null gives max(0, -1) = 0, and 3 stays 3.
        var actualIndex = max(0, displayIndex ?: -1)
        // Sharing alone enables the action menu, so shareEnabled true with downloadEnabled false
        // still gives true.
        val isDownloadEnabled = (shareEnabled ?: false) || (downloadEnabled ?: false)
        val isShareEnabled = shareEnabled ?: false
        galleryLauncherView.open(galleryItems, actualIndex, { newIndex ->
            actualIndex = newIndex
            showItem(actualIndex, galleryItems, isDownloadEnabled, isShareEnabled)
        }, {
            openCurrentItem(galleryItems, actualIndex)
        }, {
            downloadCurrentItem(galleryItems, actualIndex)
        }
        )
    }

    private fun updateDownloadIcon(imageLoaded: Boolean) {
        if (imageLoaded) {
            galleryLauncherView.setDownloadIcon(R.id.downloadOrSaveIcon)
        } else {
            galleryLauncherView.setDownloadIcon(R.id.downloadOrSaveIconCrossed)
        }
        galleryLauncherView.refreshMenu()
    }

    private fun showItem(
        actualIndex: Int,
        galleryItems: List<GalleryItem>,
        showActionMenu: Boolean,
        isShareEnabled: Boolean,
    ) {
        // GIF items hide both the action menu and share, whatever the flags say.
        val isGif = galleryItems[actualIndex].type == GalleryItemType.GIF_IMAGE
        galleryLauncherView.setTitle(galleryItems[actualIndex].title)
        galleryLauncherView.setActionMenuVisible(showActionMenu && !isGif)
        galleryLauncherView.setShareVisible(isShareEnabled && !isGif)
    }

    private fun openCurrentItem(
        galleryItems: List<GalleryItem>,
        actualIndex: Int,
    ) {
        loadImage(galleryItems[actualIndex].source)
    }

    private fun downloadCurrentItem(
        galleryItems: List<GalleryItem>,
        actualIndex: Int,
    ) {
        imageDownloader.download(galleryItems[actualIndex].source)
    }

    companion object {
        fun create(bridge: Bridge): GalleryPresenter {
            val resourceManager = OfflineResourceStore.from(bridge)
            val launcherView = GalleryImageView(bridge.activity, resourceManager)
            // The downloader gets a bitmap-to-URI function built on BitmapUtils with the activity,
            // the sharer's share method, and a lambda that builds a new ActivityFileCreator on
            // each call.
            return GalleryPresenter(
                launcherView,
                ImageDownloader(
                    fileUriProvider = FileUriProvider.from(bridge.activity),
                    fileCreatorFactory = CacheFileCreator.from(bridge.activity),
                    offlineResourceManager = resourceManager,
                    bitmapSaveFunction = { bitmap: Bitmap -> bitmapToUri(bridge, bitmap) },
                    shareFunction = ImageSharer(bridge.activity)::share,
                    fileCreatorFunction = { createFileCreator(bridge) }
                ),
                OfflineResourceStore.from(bridge)
            )
        }

        private fun createFileCreator(bridge: Bridge) =
            ActivityFileCreator(bridge.activity)

        private fun bitmapToUri(bridge: Bridge, bitmap: Bitmap) =
            BitmapUtils.toUri(bitmap, bridge.activity)
    }
}
