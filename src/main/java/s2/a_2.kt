package s2

import android.app.Activity
import android.net.Uri
import java.io.File

object a_2 {
    fun a(activity: Activity): (File) -> Uri = TODO()
}
