package D2

import android.app.Activity
import files.FileCreator

object i_2 {
    fun a_2(activity: Activity): FileCreator = TODO()
}
