/*
 * Exposes one Capacitor plugin method that reads an image list and viewing options from the
 * JavaScript call and passes them to a gallery presenter. The call resolves with no data right
 * after the gallery is asked to open.
 */
package com.fendator.capacitor.plugin.imageGallery

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONException
import org.json.JSONObject

@CapacitorPlugin(name = "FendatorImageGallery")
class FendatorImageGallery : Plugin() {
    companion object {
        const val KEY_IMAGES = "images"
        const val KEY_DISPLAY_INDEX = "displayIndex"
        const val KEY_SHARE_ENABLED = "shareEnabled"
        const val KEY_DOWNLOAD_ENABLED = "downloadEnabled"
    }

    /**
     * Built from the bridge the first time openGallery shows images.
     */
    private val presenter by lazy { GalleryPresenter.create(bridge) }

    @PluginMethod
    @Throws(JSONException::class)
    fun openGallery(call: PluginCall) {
        val images = call.getArray(KEY_IMAGES)?.toList<JSONObject>().orEmpty()
        // An absent or empty images array resolves the call without opening any gallery.
        if (images.isEmpty()) {
            call.resolve()
            return
        }

        presenter.show(
            images = images,
            displayIndex = call.getInt(KEY_DISPLAY_INDEX),
            downloadEnabled = call.getBoolean(KEY_DOWNLOAD_ENABLED),
            shareEnabled = call.getBoolean(KEY_SHARE_ENABLED),
        )
        call.resolve()
    }
}
