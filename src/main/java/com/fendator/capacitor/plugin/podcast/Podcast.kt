/*
 * Holds one podcast's audio URL, artwork URL, title and subtitle. It builds a Media3 MediaItem for
 * playback and implements Parcelable by hand so it can be placed in a Parcel.
 */
package com.fendator.capacitor.plugin.podcast

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

data class Podcast(
        val audioUrl: String,
        val imageUrl: String,
        var title: String,
        private val subtitle: String
) : Parcelable {

    /**
     * Cleans the title on every construction, including a rebuild from a Parcel.
     */
    init {
        title = formatTitle()
    }

    /**
     * Removes these extensions anywhere in the text, not just at the end: "ep1.mp3" becomes "ep1"
     * and "a.wav b" becomes "a b".
     */
    private fun formatTitle(): String {
        return title
                .replace(".mp3", "")
                .replace(".wav", "")
                .replace(".m4a", "")
                .replace(".ogg", "")
    }

    /**
     * The subtitle fills both artist and album title, and artwork is set only when imageUrl is
     * non-empty.
     */
    private fun buildMetadata(): MediaMetadata = MediaMetadata.Builder().apply {
        setTitle(title)
        setArtist(subtitle)
        setAlbumTitle(subtitle)

        if (imageUrl.isNotEmpty()) {
            setArtworkUri(Uri.parse(imageUrl))
        }

        setIsPlayable(true)
    }.build()

    fun toMediaItem(): MediaItem {
        return MediaItem.Builder().apply {
            setMediaId("podcast")
            setUri(Uri.parse(audioUrl))
            setMimeType("audio/mpeg")
            setMediaMetadata(buildMetadata())
        }.build()
    }

    override fun describeContents(): Int = 0

    /**
     * This write order must match the read order in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(audioUrl)
        dest.writeString(imageUrl)
        dest.writeString(title)
        dest.writeString(subtitle)
    }

    companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Podcast> = PodcastCreator()
    }

    class PodcastCreator : Parcelable.Creator<Podcast> {
        override fun createFromParcel(source: Parcel): Podcast {
            // The non-null assertions rely on every written field being a non-null String.
            return Podcast(
                audioUrl = source.readString()!!,
                imageUrl = source.readString()!!,
                title = source.readString()!!,
                subtitle = source.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Podcast?> {
            return arrayOfNulls(size)

        }
    }
}
