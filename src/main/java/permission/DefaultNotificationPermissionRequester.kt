package permission

/** Before Android 13 notifications need no permission: nothing to ask. */
class DefaultNotificationPermissionRequester : NotificationPermissionRequester {
    /**
     * Returns at once; callers go on as if permission were granted.
     */
    override fun request() = Unit
}
