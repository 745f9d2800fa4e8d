/*
 * Gives a function that maps a file to a content Uri through FileProvider, under the authority
 * "<package name>.fileprovider".
 */
package storage

import android.app.Activity
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object FileUriProvider {
    fun from(activity: Activity): (File) -> Uri =
        { FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", it) }
}
