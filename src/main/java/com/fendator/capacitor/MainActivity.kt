package com.fendator.capacitor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.fetch.RemoteConfig
import com.fendator.capacitor.plugin.imageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.parse.FendatorParse
import com.fendator.capacitor.plugin.podcast.FendatorPodcast
import com.fendator.capacitor.plugin.system.FendatorSystem
import com.fendator.capacitor.plugin.tabs.FendatorTabs
import com.getcapacitor.BridgeActivity
import push.ParsePresenter

/**
 * The app's start: registers the plug-ins and sets up what they read before the bridge loads them.
 */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // RemoteConfig is loaded first, because every Parse request reads its server and keys from
        // it.
        assets.open("capacitor.config.json").use { RemoteConfig.loadConfig(it) }
        ParsePresenter.initialize(applicationContext)
        // A phone is locked to portrait before the plug-ins load, so FendatorSystem sees a portrait
        // device; a tablet stays free.
        if (resources.getBoolean(R.bool.isPhone)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Plug-ins are registered before super.onCreate, which creates the bridge that loads them.
        registerPlugins(
            listOf(
                FendatorImageGallery::class.java,
                FendatorPodcast::class.java,
                FendatorParse::class.java,
                FendatorSystem::class.java,
                FendatorTabs::class.java,
            )
        )
        super.onCreate(savedInstanceState)
        FendatorSystem.applyScreenshotPolicy(this)

        // Runs on every inset change. The page gets the height in dp, truncated: a 100 px status
        // bar at density 3.0 gives 33.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
            val density = resources.displayMetrics.density
            // The height is given to the page in CSS pixels (dp).
            val height = (insets.getInsets(WindowInsetsCompat.Type.statusBars()).top / density).toInt()
            FendatorSystem.screenDensity = density
            FendatorSystem.statusBarHeight = height
            sendStatusBarResizeBroadcast()
            // The insets are passed on so the views below still apply them.
            ViewCompat.onApplyWindowInsets(view, insets)
        }
    }

    /**
     * A notification opened while the activity is running arrives here. FendatorParse gets it only
     * if the bridge has loaded it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        (bridge?.getPlugin("FendatorParse")?.instance as? FendatorParse)?.handleNewIntent(intent)
    }

    /**
     * Tells the page that the status bar's height is known or changed.
     */
    fun sendStatusBarResizeBroadcast() {
        // The page gets a window event whose data holds the height in dp.
        bridge?.triggerWindowJSEvent("statusBarResize", "{ \"height\": ${FendatorSystem.statusBarHeight} }")
    }
}
