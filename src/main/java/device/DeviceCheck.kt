package device

import android.os.Build

/**
 * Questions about the running device, answered from its SDK level.
 */
object DeviceCheck {
    /**
     * Android 13 and later ask the user before an app may post notifications.
     */
    fun requiresNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
