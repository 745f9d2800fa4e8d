/*
 * Exposes native device functions to the web layer as Capacitor plugin calls: status bar height,
 * phone or tablet idiom, signing-key fingerprint and package name, screenshot blocking, dialing
 * telephone URLs and switching orientation. Screenshot blocking is stored as a preference and
 * applied through the companion, so it can be reapplied with any activity without a plugin
 * instance. Orientation calls only act when load() found the activity locked to portrait.
 * statusBarHeight is companion state, shared outside any instance.
 */
package com.fendator.capacitor.plugin.system

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.R

import preferences.SharedPreferencesAdapter
import preferences.SharedPreferencesPort
import util.HexUtils

@CapacitorPlugin(name = "FendatorSystem")
class FendatorSystem : Plugin() {

	/**
	 * Loaded on first use by getWellKnownConfigOptions; if loading throws, the exception reaches
	 * that method's catch and the next access tries again.
	 */
	private val apkContent by lazy { ApkContent.load(activity) }

	@PluginMethod
	fun updateStatusBarColor(call: PluginCall) {
		call.resolve()
	}

	@PluginMethod
	fun getStatusBarInfo(call: PluginCall) {
		// Resolves with a null height when none is known; the resize broadcast is only sent when a
		// height exists.
		call.resolve(
			JSObject().put("height", statusBarHeight)
		)
		if (statusBarHeight != null) {
			// Assumes the host activity is MainActivity; any other activity makes the cast throw.
			val mainActivity = bridge.activity as MainActivity
			mainActivity.runOnUiThread {
				mainActivity.sendStatusBarResizeBroadcast()
			}
		}
	}

	@PluginMethod
	fun getUserInterfaceIdiom(call: PluginCall) {
		val idiom = if (activity.resources.getBoolean(R.bool.isPhone)) "phone" else "tablet"
		call.resolve(
			JSObject().apply {
				put("idiom", idiom)
			}
		)
	}

	@PluginMethod
	fun getWellKnownConfigOptions(call: PluginCall) {
		val signingKeySignature: String

		try {
			val signature = apkContent.apkSignatureSha256Signature
			// Passes ':' as the separator; the result is upper-cased when the options are built.
			signingKeySignature = HexUtils.bytesToHex(signature.toByteArray(), ":")
		} catch (e: Exception) {
			e.printStackTrace()
			call.reject("Failed to retrieve signature")
			return
		}

		val options = JSObject().apply {
			put("androidSigningKeySignature", signingKeySignature.uppercase())
			put("androidPackageName", activity.packageName)
		}

		call.resolve(options)
	}

	override fun load() {
		super.load()
		// Captured once: isPortraitDevice is not recomputed after allowAnyOrientation switches to
		// sensor, so forcePortrait still works afterwards.
		this.isPortraitDevice = this.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
	}

	@PluginMethod
	fun setScreenshotsEnabled(call: PluginCall) {
		// A missing `enable` counts as false, which disables screenshots.
		val enabled = call.getBoolean(KEY_SCREENSHOT_ENABLED) ?: false

		// Stores the inverse, so with no stored value the default false allows screenshots.
		getPreferences(activity)
			.putBoolean(PREF_DISABLE_SCREENSHOTS, !enabled)

		// Re-reads the stored flag instead of using enabled, so the window always matches what was
		// persisted.
		applyScreenshotPolicy(activity)

		call.resolve()
	}

	@PluginMethod
	fun openTelephoneUrl(call: PluginCall) {
		val url = call.getString("url")
		if (url == null) {
			call.reject("Must provide a url to open")
			return
		}

		if (!url.startsWith("tel:")) {
			call.reject("Must provide a telephone url")
			return
		}

		// Resolves with completed false instead of rejecting when neither intent could start.
		val completed = this.fireDialerIntent(url)
		call.resolve(
			JSObject().put("completed", completed)
		)
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call; if
	 * starting it throws, the fallback is tried.
	 */
	fun fireDialerIntent(url: String): Boolean {
		var completed = false
		val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))

		try {
			fireIntentFromActivity(intent)
			completed = true
		} catch (exception: Exception) {
			completed = fireFallbackIntent(url)
		}

		return completed
	}

	fun fireFallbackIntent(url: String): Boolean {
		// The URL itself is looked up as a package name, so the result may be null.
		val intent = getLaunchIntentForPackage(url)

		return try {
			fireIntentFromActivity(intent)
			true
		} catch (exception: Exception) {
			false
		}
	}

	fun getLaunchIntentForPackage(url: String): Intent? {
		val pm = this.activity.packageManager
		val intent = pm.getLaunchIntentForPackage(url)

		// Attaches the URL as data when a launch intent exists; otherwise returns null.
		intent?.let {
			it.data = Uri.parse(url)
			return it
		} ?: return null
	}

	fun fireIntentFromActivity(intent: Intent?) {
		this.activity.startActivity(intent)
	}

	@PluginMethod
	fun disableScrolling(call: PluginCall) {
		call.resolve()
	}

	@PluginMethod
	fun allowAnyOrientation(call: PluginCall) {
		// Does nothing for activities not locked to portrait at load; the call resolves either
		// way.
		if (this.isPortraitDevice) {
			this.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
		}
		call.resolve()
	}

	@PluginMethod
	fun forcePortrait(call: PluginCall) {
		if (this.isPortraitDevice) {
			this.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		}
		call.resolve()
	}

	var isPortraitDevice = false

	companion object {
		const val PREF_DISABLE_SCREENSHOTS = "PREF_DISABLE_SCREENSHOTS"
		/**
		 * Builds a new adapter on each call; nothing is cached.
		 */
		fun getPreferences(context: Context): SharedPreferencesPort {
			return SharedPreferencesAdapter(context)
		}

		const val KEY_SCREENSHOT_ENABLED = "enable"

		// Screen density
		var screenDensity: Float? = null

		// Status bar height
		var statusBarHeight: Int? = null

		fun applyScreenshotPolicy(activity: AppCompatActivity) {
			val disabled = getPreferences(activity).getBoolean(PREF_DISABLE_SCREENSHOTS, false)

			// Window flags are changed on the UI thread, so the update is posted there.
			activity.runOnUiThread {
				setScreenshotFlag(disabled, activity)
			}
		}

		private fun setScreenshotFlag(disabled: Boolean, activity: AppCompatActivity) {
			// FLAG_SECURE blocks screenshots of the window; clearing it allows them again.
			if (disabled) {
				activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
			} else {
				activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
			}
		}
	}
}
