package permission

class DefaultNotificationPermissionRequester : NotificationPermissionRequester {
    override fun request(onResult: (Boolean) -> Unit) = onResult(true)
}
