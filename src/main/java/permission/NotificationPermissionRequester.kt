/*
 * Asks for the notification permission where the platform needs one.
 */
package permission

interface NotificationPermissionRequester {
    fun request()
}
