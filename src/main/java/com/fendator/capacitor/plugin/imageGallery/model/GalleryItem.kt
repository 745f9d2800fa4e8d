/*
 * Builds a parcelable gallery item from one JSON image object, choosing where its image comes from
 * and whether it is a GIF. The source is an offline file when the offline manager has the URL,
 * otherwise inline base64 for data: URLs, otherwise the URL itself.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import offline.OfflineResourceManager
import offline.UrlUtils
import org.json.JSONObject

@Parcelize
data class GalleryItem(
    val source: ImageSource,
    val width: Int,
    val height: Int,
    val type: GalleryItemType,
    val title: String,
) : Parcelable {
    companion object {
        fun fromJson(imageObject: JSONObject, offlineResourceManager: OfflineResourceManager): GalleryItem {
            val imageUrl = imageObject.optString("url")
            val source = if (offlineResourceManager.isAvailable(imageUrl)) {
                val filePath = offlineResourceManager.getPath(imageUrl)
                val isEncrypted = offlineResourceManager.isEncrypted(imageUrl)
                ImageSource.LocalFile(filePath, isEncrypted)
            } else if (imageUrl.lowercase().startsWith("data:")) {
                // Everything after the first comma is kept as base64; with no comma, indexOf gives
                // -1 and the whole string is kept.
                val commaIndex = imageUrl.indexOf(',')
                val base64String = imageUrl.substring(commaIndex + 1, imageUrl.length)
                ImageSource.Base64(base64String)
            } else {
                ImageSource.OnlineUrl(imageUrl)
            }
            val type = if (UrlUtils.getFileExtension(imageUrl) == "gif") {
                GalleryItemType.GIF_IMAGE
            } else {
                GalleryItemType.IMAGE
            }
            // Missing width, height or title fall back to 0, 0 and an empty title.
            val width = imageObject.optInt("width", 0)
            val height = imageObject.optInt("height", 0)
            val title = imageObject.optString("title", "")
            return GalleryItem(source, width, height, type, title)
        }
    }
}
