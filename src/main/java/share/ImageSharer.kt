package share

import android.app.Activity
import android.net.Uri

class ImageSharer(private val activity: Activity) {
    fun share(uri: Uri): Unit = TODO()
}
