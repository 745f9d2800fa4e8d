package com.fendator.capacitor

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps every script that the bridge evaluates, not just the last one (robolectric.properties
 * installs it).
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * super keeps the shadow's own record; the list adds the full history.
     */
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
    }

    companion object {
        /**
         * Static and thread-safe, because scripts can be evaluated while waitFor iterates it;
         * start() clears it.
         */
        val scripts = CopyOnWriteArrayList<String>()
    }
}

/**
 * Drives MainActivity as its web page does: a call goes in through postMessage on the
 * "androidBridge" JavaScript interface, replies and events come back as the JavaScript that the
 * bridge evaluates.
 */
class Page(val controller: ActivityController<MainActivity> = start()) {
    val activity: MainActivity get() = controller.get()
    private var nextId = 0

    /** Sends a call and gives its callback id. */
    fun send(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        // Ids restart at test0 for each Page, so replies are told apart only because start()
        // clears the record.
        val id = "test${nextId++}"
        val message = JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options)
        // The interface object can be reached only by reflection; postMessage takes the message as
        // one JSON string.
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge")
        handler.javaClass.getMethod("postMessage", String::class.java).invoke(handler, message.toString())
        return id
    }

    /** The first reply to a call: {"success": .., "data" or "error": ..}. */
    fun call(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject {
        val id = send(plugin, method, options)
        // Later replies to the same id, such as events, are left for replies().
        return waitFor { replies(id).firstOrNull() }
    }

    /** Listens for a plug-in's event; its callback id collects the events. */
    fun listen(plugin: String, event: String): String =
        send(plugin, "addListener", JSONObject().put("eventName", event))

    /** Every reply or event sent so far to the callback id, in order; each one's "data". */
    fun replies(id: String): List<JSONObject> = RecordingWebView.scripts
        .filter { it.startsWith("window.Capacitor.fromNative(") }
        .map { JSONObject(it.substringAfter('(').substringBeforeLast(')')) }
        .filter { it.optString("callbackId") == id }

    /**
     * Throws if a reply to the id has no "data", as an error reply does.
     */
    fun events(id: String): List<JSONObject> = replies(id).map { it.getJSONObject("data") }

    /** Lets both loopers run until the value is there. */
    fun <T> waitFor(seconds: Long = 10, value: () -> T?): T {
        // Wall-clock deadline: 10 s gives 10000 ms, with a 5 ms sleep between checks.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Idles before each check so that queued main-looper work runs first.
            idle()
            value()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("nothing arrived in $seconds s")
    }

    /**
     * Moves the paused main looper's clock on by 10 ms and runs whatever falls due.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

    companion object {
        /** The device's WebView version, which Capacitor checks before it loads. */
        fun start(): ActivityController<MainActivity> {
            // Clears the record so replies to an earlier Page with the same ids are not matched.
            RecordingWebView.scripts.clear()
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.0.0" })
            // setup() runs create, start, post-create, resume and visible.
            return Robolectric.buildActivity(MainActivity::class.java).setup()
        }
    }
}
