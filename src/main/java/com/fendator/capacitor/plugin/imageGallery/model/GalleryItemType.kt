/*
 * Marks a gallery item as a still image or a GIF, and can be parcelled.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
enum class GalleryItemType(private val value: String) : Parcelable {
    IMAGE("image"),
    GIF_IMAGE("gif");

    companion object
}
