/*
 * Connects a Capacitor plugin to a ParsePresenter that does the push work. This class only turns
 * JavaScript calls into presenter calls and presenter results into resolve or reject. Pushed
 * payloads come back through the ParseListener forward callback and go to web listeners as
 * messagePushed events. Lifecycle callbacks are passed on to the presenter. handleOnStart chooses
 * the permission requester that registerForNotifications later uses, so that method depends on
 * start having run first.
 */
package com.fendator.capacitor.plugin.parse

import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import device.DeviceCheck
import permission.ActivityNotificationPermissionRequester
import permission.DefaultNotificationPermissionRequester
import permission.NotificationPermissionRequester
import push.ChannelsResult
import push.ParseListener
import push.ParsePresenter
import push.SubscribeResult

@CapacitorPlugin(name = "FendatorParse", permissions = [])
class FendatorParse : Plugin(), ParseListener {

    companion object {
        enum class MessageType(val value: String) {
            MESSAGE_PUSHED("messagePushed")
        }
    }

    /**
     * Passes this plugin as the listener, so the presenter calls forward on it for each pushed
     * payload.
     */
    private val presenter = ParsePresenter(this)

    /**
     * The JSObject constructor parses the payload string as JSON and throws JSONException if the
     * text is not a valid object.
     */
    override fun forward(parseDataPayload: String) =
        notifyListeners(MessageType.MESSAGE_PUSHED.value, JSObject(parseDataPayload))

    @PluginMethod
    fun installationInfo(call: PluginCall) =
        call.resolve(presenter.getInstallationInfo())

    @PluginMethod
    fun notifyReadyForMessages(call: PluginCall) {
        presenter.notifyReadyForMessages()
        call.resolve()
    }

    @PluginMethod
    fun registerForNotifications(call: PluginCall) {
        presenter.registerForNotifications(notificationPermissionRequester)
        call.resolve()
    }

    @PluginMethod
    fun subscribe(call: PluginCall) {
        // A missing channel rejects the call, and the return inside run exits subscribe itself, so
        // the presenter is never reached.
        val channel = call.getString("channel") ?: run {
            call.reject("`channel` not provided")
            return
        }

        // The call settles later, inside the presenter callback, with either success or the
        // failure's error text.
        presenter.subscribe(channel) {
            when (it) {
                is SubscribeResult.Success -> call.resolve()
                is SubscribeResult.Failure -> call.reject(it.error)
            }
        }
    }

    @PluginMethod
    fun unsubscribe(call: PluginCall) {
        val channel = call.getString("channel") ?: run {
            call.reject("`channel` not provided")
            return
        }

        presenter.unsubscribe(channel) {
            when (it) {
                is SubscribeResult.Success -> call.resolve()
                is SubscribeResult.Failure -> call.reject(it.error)
            }
        }
    }

    @PluginMethod
    fun subscribedChannels(call: PluginCall) {
        when (val result = presenter.getSubscribedChannels()) {
            is ChannelsResult.Success -> call.resolve(
                JSObject().put("channels", result.channels)
            )

            is ChannelsResult.Failure -> call.reject(result.error)
        }
    }

    /**
     * These three resolve at once with no data and never consult the presenter.
     */
    @PluginMethod
    fun getBadgeNumber(call: PluginCall) = call.resolve()

    @PluginMethod
    fun setBadgeNumber(call: PluginCall) = call.resolve()

    @PluginMethod
    fun getPushStatus(call: PluginCall) = call.resolve()

    /**
     * Assigned in handleOnStart; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var notificationPermissionRequester: NotificationPermissionRequester

    fun handleNewIntent(intent: Intent?) =
        presenter.handleIntent(intent)

    override fun handleOnPause() {
        super.handleOnPause()
        presenter.onPause()
    }

    override fun handleOnResume() {
        super.handleOnResume()
        presenter.onResume()
    }

    override fun handleOnStart() {
        super.handleOnStart()

        // Devices that DeviceCheck says need a runtime notification permission get an
        // activity-backed requester, and all others get the default one. This runs on every start
        // and replaces the previous requester.
        notificationPermissionRequester = if (DeviceCheck.requiresNotificationPermission()) {
            ActivityNotificationPermissionRequester(activity)
        } else {
            DefaultNotificationPermissionRequester()
        }
    }
}
