/*
 * Asks for POST_NOTIFICATIONS from the activity on its UI thread, with request code 0; the answer
 * is not read here.
 */
package permission

import android.Manifest
import android.app.Activity
import androidx.core.app.ActivityCompat

class ActivityNotificationPermissionRequester(private val activity: Activity) : NotificationPermissionRequester {
    override fun request() = activity.runOnUiThread {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }
}
