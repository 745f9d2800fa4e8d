package download

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri

object BitmapUtils {
    fun toUri(bitmap: Bitmap, activity: Activity): Uri = TODO()
}
