package storage

import android.app.Activity
import files.FileCreator
import java.io.File

/** A relative path is taken inside the activity's files folder. */
class ActivityFileCreator(private val activity: Activity) : FileCreator {
    /**
     * File.resolve returns an absolute path unchanged, so only relative paths stay inside
     * filesDir.
     */
    override fun create(path: String): File = activity.filesDir.resolve(path)
}
