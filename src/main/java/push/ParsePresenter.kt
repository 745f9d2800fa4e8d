package push

import android.content.Context
import android.content.Intent
import com.getcapacitor.JSObject
import permission.NotificationPermissionRequester

class ParsePresenter(private val listener: ParseListener) {
    fun getInstallationInfo(): JSObject = TODO()
    fun notifyReadyForMessages(): Unit = TODO()
    fun registerForNotifications(requester: NotificationPermissionRequester): Unit = TODO()
    fun subscribe(channel: String, callback: (SubscribeResult) -> Unit): Unit = TODO()
    fun unsubscribe(channel: String, callback: (SubscribeResult) -> Unit): Unit = TODO()
    fun getSubscribedChannels(): ChannelsResult = TODO()
    fun handleIntent(intent: Intent?): Unit = TODO()
    fun onPause(): Unit = TODO()
    fun onResume(): Unit = TODO()

    companion object {
        fun initialize(context: Context): Unit = TODO()
    }
}
