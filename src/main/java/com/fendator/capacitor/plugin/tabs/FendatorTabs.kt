/*
 * Lets the web layer open and drive in-app tab modals and an external login tab, reporting back
 * through plugin events. Each open call creates a ModalView stored under its callback id, and
 * later calls find it again through the `tabId` argument. The login tab is a Custom Tab whose id
 * and URL stay in fields until the app gets a new intent with data or resumes; either emits one
 * `closed` event and clears them. The companion keeps the last started instance so static callers
 * can emit events through notifyEvent, and holds the URL prefixes that trigger camera and location
 * permission requests.
 */
package com.fendator.capacitor.plugin.tabs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.activity.result.ActivityResult
import androidx.browser.customtabs.CustomTabsIntent

import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.util.WeakHashMap

@CapacitorPlugin(
	name = FendatorTabs.PLUGIN_NAME,
	permissions = [
		Permission(
			alias = FendatorTabs.PERMISSION_FINE_LOCATION,
			strings = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION]
		),
		Permission(
			alias = FendatorTabs.PERMISSION_COARSE_LOCATION,
			strings = [Manifest.permission.ACCESS_COARSE_LOCATION]
		),
		Permission(
			alias = FendatorTabs.PERMISSION_CAMERA,
			strings = [Manifest.permission.CAMERA]
		)
	]
)
class FendatorTabs : Plugin() {
	/**
	 * Each value carries the event name that web listeners subscribe to.
	 */
	enum class TabEvent(private val eventName: String) {
		CLOSED("closed"),
		BUTTON_PRESSED("buttonPressed"),
		LOAD_STARTED("loadStarted"),
		LOAD_FINISHED("loadFinished"),
		LOAD_ERROR("loadError");

		fun getEventName(): String {
			return eventName
		}
	}

	var loginTabId: String? = null
	var loginTabUrl: String? = null

	/**
	 * Keyed by the callbackId of the open call that created each modal; weak keys keep an entry
	 * only while its key string is referenced elsewhere.
	 */
	val modalViews = WeakHashMap<String, ModalView>()

	/**
	 * Looks up the ModalView for the call's `tabId`, rejecting the call if there is none.
	 */
	private fun getTabModal(call: PluginCall): ModalView? {
		// Callers must simply return on null, because the call has already been rejected here.
		val tabId = call.getString("tabId") ?: run {
			call.reject("`tabId` not provided")
			return null
		}

		val modalView = modalViews[tabId] ?: run {
			call.reject("No tab found with tabId: $tabId")
			return null
		}

		return modalView
	}

	@PluginMethod
	fun open(call: PluginCall) {
		// Passes the name of the activity callback that handles file-chooser results; this method
		// does not resolve the call itself.
		val modal = ModalView(this, "pickFileResult")
		modalViews[call.callbackId] = modal
		bridge.executeOnMainThread {
			modal.show(call, getTabUserAgent(call))
		}
	}

	@PluginMethod
	fun close(call: PluginCall) {
		val modal = getTabModal(call) ?: return
		modal.close()
		call.resolve()
	}

	@PluginMethod
	fun openUrl(call: PluginCall) {
		// The url is checked before the tab lookup, so a missing url is reported even when the
		// tabId is also bad.
		val url = call.getString("url") ?: run {
			call.reject("`url` not provided")
			return
		}

		val modal = getTabModal(call) ?: return
		// Resolves only after the load has run on the main thread, where WebView methods must be
		// called.
		bridge.executeOnMainThread {
			modal.webView.loadUrl(url)
			call.resolve()
		}
	}

	@PluginMethod
	fun setRightButton(call: PluginCall) {
		val modal = getTabModal(call) ?: return

		val title = call.getString("title")
		val icon = call.getString("icon")

		// At least one of title or icon is required; both are passed on as given.
		if (title == null && icon == null) {
			call.reject("`title` or `icon` should be provided")
			return
		}

		val data = JSObject().apply {
			put("title", title)
			put("icon", icon)
		}

		bridge.executeOnMainThread {
			modal.setRightButton(data)
			call.resolve()
		}
	}

	@PluginMethod
	fun setTitle(call: PluginCall) {
		val modal = getTabModal(call) ?: return

		val title = call.getString("title") ?: run {
			call.reject("`title` not provided")
			return
		}

		// Unlike openUrl and setRightButton, this runs on the calling thread.
		modal.setTitle(title)
		call.resolve()
	}

	@PluginMethod
	fun openLoginTab(call: PluginCall) {
		val url = call.getString("url")

		// Blank URLs count as missing, so an empty string is rejected like null.
		if (url.isNullOrBlank()) {
			call.reject("url parameter of call is missing")
			return
		}

		// Only one login tab is tracked; opening another overwrites the stored id and URL.
		loginTabId = call.callbackId
		loginTabUrl = url

		val customTabsIntent = CustomTabsIntent.Builder().build()
		customTabsIntent.launchUrl(activity, Uri.parse(url))

		val data = JSObject().apply {
			put("tabId", call.callbackId)
		}
		// Resolves at once with the tabId; the outcome arrives later as a `closed` event.
		call.resolve(data)
	}

	/**
	 * Keeps a reference to the running plugin for the companion's `instance`.
	 */
	override fun handleOnStart() {
		super.handleOnStart()

		_instance = this
	}

	override fun handleOnNewIntent(intent: Intent?) {
		super.handleOnNewIntent(intent)

		// An incoming intent with data is reported as a non-cancelled close carrying that URI.
		intent?.let { i ->
			i.data?.let {
				notifyLoginTabClosed(false, it.toString())
			}
		}
	}

	override fun handleOnResume() {
		super.handleOnResume()

		// Each resume reports a cancelled close with the original URL; Android calls onNewIntent
		// before onResume, so when a new intent already reported the close, loginTabId is null and
		// nothing is sent.
		notifyLoginTabClosed(true, loginTabUrl);
	}

	fun notifyLoginTabClosed(userCancelled: Boolean, url: String?) {
		val eventName = TabEvent.CLOSED.getEventName()

		val data = JSObject().apply {
			// This return leaves the whole function, so with no pending login tab no event is sent
			// and the fields stay as they are.
			put("tabId", loginTabId ?: return)
			put("result", JSObject().apply {
				put("url", url)
				put("userCancelled", userCancelled)
			})
		}

		notifyListenersWrapper(eventName, data)

		// Clearing both fields makes each login tab produce at most one `closed` event.
		loginTabId = null
		loginTabUrl = null
	}

	fun notifyListenersWrapper(eventName: String, data: JSObject) {
		notifyListeners(eventName, data)
	}

	fun getTabUserAgent(call: PluginCall): String {
		// A caller-supplied user agent wins; otherwise the bridge WebView's own agent is reused.
		return call.getString("customUserAgent") ?: bridge.webView.settings.userAgentString
	}

	/**
	 * Callback for the pick file operation
	 *
	 * @param call the plugin call
	 * @param result Activity result
	 */
	@ActivityCallback
	fun pickFileResult(call: PluginCall, result: ActivityResult) {
		Logger.debug("Got file upload intent result.")
		// A result that arrives after the modal has closed is dropped.
		if (ModalView.instance == null) {
			Logger.debug("onActivityResult: ModalView.instance is null (already closed)")
			return
		}
		// Cancelled or empty results still call onFileChosen, with null, so the modal is told in
		// both cases.
		if (result.data != null && result.resultCode == Activity.RESULT_OK) {
			ModalView.instance.onFileChosen(result.data?.data)
		} else {
			ModalView.instance.onFileChosen(null)
		}
	}

	// ============================================================================
	// Location and Camera Permissions
	// ============================================================================

	@PermissionCallback
	fun locationPermissionsCallback(call: PluginCall) {
	}

	@PermissionCallback
	fun cameraPermissionsCallback(call: PluginCall) {
		// When a URL needs both permissions, requestPermissionsIfNeeded asks for camera first and
		// location follows from here.
		if (needsLocationPermission) {
			requestLocationPermission(call)
		}
	}

	var needsLocationPermission = false;

	fun requestPermissions(aliases: Array<String>, call: PluginCall, callbackName: String) {
		requestPermissionForAliases(aliases, call, callbackName)
	}

	fun requestPermissionsIfNeeded(url: String, call: PluginCall) {
		// Both lists are the same object, so any matching URL needs camera and location: camera is
		// requested first and location waits for cameraPermissionsCallback.
		val urlPrefix = URL_PREFIX_ALLOW_LIST_LOCATION_PERM.find { url.startsWith(it) }
		// Kept on the plugin so the camera callback can read it; the next check overwrites it.
		this.needsLocationPermission = urlPrefix != null;

		val urlPrefixGD = URL_PREFIX_ALLOW_LIST_CAMERA_PERM.find { url.startsWith(it) }
		if (urlPrefixGD != null) {
			this.requestCameraPermission(call)
		} else if (this.needsLocationPermission) {
			requestLocationPermission(call)
		}
	}

	fun requestLocationPermission(call: PluginCall) {
		// The fine alias already lists the coarse permission as well.
		requestPermissions(
			arrayOf(PERMISSION_FINE_LOCATION, PERMISSION_COARSE_LOCATION),
			call,
			LOCATION_CALLBACK_FUNCTION_NAME
		)
	}

	fun requestCameraPermission(call: PluginCall) {
		requestPermissions(
			arrayOf(PERMISSION_CAMERA),
			call,
			CAMERA_CALLBACK_FUNCTION_NAME
		)
	}

	companion object {
		val URL_PREFIX_ALLOW_LIST_CAMERA_PERM = listOf(
			"https://app.greatdayhr.com/"
		)
		val URL_PREFIX_ALLOW_LIST_LOCATION_PERM = URL_PREFIX_ALLOW_LIST_CAMERA_PERM

		private var _instance: FendatorTabs? = null
		/**
		 * Throws until handleOnStart has run once; afterwards it returns the last started plugin.
		 */
		val instance: FendatorTabs
			get() {
				if (_instance == null) {
					throw Exception("TabsPlugin not initialized!")
				}
				return _instance!!
			}

		const val PERMISSION_FINE_LOCATION = "permissionFineLocation"
		const val PERMISSION_COARSE_LOCATION = "permissionCoarseLocation"
		const val PERMISSION_CAMERA = "permissionCamera"
		const val LOCATION_CALLBACK_FUNCTION_NAME = "locationPermissionsCallback"
		const val CAMERA_CALLBACK_FUNCTION_NAME = "cameraPermissionsCallback"
		const val PLUGIN_NAME = "FendatorTabs"

		/**
		 * Uses the call's callbackId as tabId, the same key open stores modals under, and wraps
		 * data under `result`.
		 */
		fun notifyEvent(call: PluginCall, event: TabEvent, data: JSObject) {
			val eventName = event.getEventName()
			val eventData = JSObject().apply {
				put("tabId", call.callbackId)
				put("result", data)
			}
			instance.notifyListeners(eventName, eventData)
		}
	}
}
