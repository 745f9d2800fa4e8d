package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcelable
import files.DefaultFileCreator
import files.FileCreator
import kotlinx.parcelize.Parcelize
import offline.OfflineResourceManager

/**
 * Where the image comes from; the result of toImageRequestData is a String, file or decrypted
 * data, so callers must accept Any.
 */
sealed interface ImageSource : Parcelable {
    /**
     * Resolves the image represented by this object.
     *
     * @param offlineResourceManager to resolve offline resources
     * @param fileCreator to create the files for unencrypted local images
     *
     * @return the resolved image
     */
    fun toImageRequestData(
        offlineResourceManager: OfflineResourceManager,
        fileCreator: FileCreator = DefaultFileCreator(),
    ): Any =
        when (this) {
            is OnlineUrl -> url
            is LocalFile -> {
                // Encrypted offline files are decrypted by the manager; plain ones go through the
                // file creator.
                if (isEncrypted) {
                    offlineResourceManager.decrypt(path)
                } else {
                    fileCreator.create(path)
                }
            }

            is Base64 -> java.util.Base64.getDecoder().decode(data)
        }

    @Parcelize
    data class Base64(val data: String) : ImageSource

    @Parcelize
    data class LocalFile(val path: String, val isEncrypted: Boolean) : ImageSource

    @Parcelize
    data class OnlineUrl(val url: String) : ImageSource
}
