package files

import android.app.Activity

/**
 * Each given name is resolved against the activity's cache folder.
 */
object CacheFileCreator {
    /** Downloads go to the activity's cache folder. */
    fun from(activity: Activity) = FileCreator { activity.cacheDir.resolve(it) }
}
