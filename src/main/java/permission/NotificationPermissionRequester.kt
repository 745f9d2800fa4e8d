package permission

interface NotificationPermissionRequester {
    fun request(onResult: (Boolean) -> Unit)
}
