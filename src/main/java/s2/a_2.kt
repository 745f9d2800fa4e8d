package s2

import android.app.Activity
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object a_2 {
    fun a(activity: Activity): (File) -> Uri =
        { FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", it) }
}
