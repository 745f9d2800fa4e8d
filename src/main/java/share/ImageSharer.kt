/*
 * Opens the system share chooser for an image Uri and grants the chosen app read access to it.
 */
package share

import android.app.Activity
import android.content.Intent
import android.net.Uri

class ImageSharer(private val activity: Activity) {
    fun share(uri: Uri) {
        val send = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(send, null))
    }
}
