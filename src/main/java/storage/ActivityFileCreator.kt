package storage

import android.app.Activity
import files.FileCreator
import java.io.File

class ActivityFileCreator(private val activity: Activity) : FileCreator {
    override fun create(path: String): File = TODO()
}
