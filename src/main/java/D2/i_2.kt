package D2

import android.app.Activity
import files.FileCreator

object i_2 {
    /** Downloads go to the activity's cache folder. */
    fun a_2(activity: Activity) = FileCreator { activity.cacheDir.resolve(it) }
}
