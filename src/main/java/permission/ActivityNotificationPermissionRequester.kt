package permission

import android.app.Activity

class ActivityNotificationPermissionRequester(private val activity: Activity) : NotificationPermissionRequester {
    override fun request(onResult: (Boolean) -> Unit): Unit = TODO()
}
