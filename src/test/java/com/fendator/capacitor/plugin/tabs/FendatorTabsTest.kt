/*
 * Tests the tabs plug-in. An open tab is a modal WebView dialog, reached as ModalView.instance,
 * that forwards load events to the page. Per-tab methods are addressed by tabId and reject bad
 * arguments with fixed messages. A login tab opens as a Custom Tab and ends on a redirect intent
 * or on resume. The remaining tests cover camera and location permission for allow-listed urls and
 * the file chooser result. JUnit makes a new instance per test, so each test gets a fresh Page.
 */
package com.fendator.capacitor.plugin.tabs

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.browser.customtabs.CustomTabsIntent
import com.fendator.capacitor.Page
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FendatorTabsTest {
    private val page = Page()
    private val url = "http://127.0.0.1/a"

    /**
     * The pairs become the options object; when a key repeats, toMap keeps the last value.
     */
    private fun call(method: String, vararg pairs: Pair<String, String>) =
        page.call("FendatorTabs", method, JSONObject(pairs.toMap()))

    /**
     * The default url goes first, so a url given in pairs replaces it.
     */
    private fun tab(method: String, vararg pairs: Pair<String, String>) =
        call(method, "url" to url, *pairs).getJSONObject("data").getString("tabId")

    private fun listen(event: String) = page.listen("FendatorTabs", event)

    /**
     * Waits for exactly one event for the tab and returns its result; singleOrNull gives null
     * while zero or several match.
     */
    private fun event(id: String, tabId: String) =
        page.waitFor { page.events(id).singleOrNull { it.getString("tabId") == tabId } }.getJSONObject("result")

    /**
     * The one view in the latest dialog whose text contains the given text, or null when none or
     * several match.
     */
    private fun shown(text: String) = ArrayList<View>().also {
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
    }.singleOrNull()

    @Test
    fun openShowsThePageAndItsLoadsReachThePage() {
        val ids = listOf("loadStarted", "loadFinished", "loadError").map(::listen)
        val tabId = tab("open", "customUserAgent" to "UA/1")
        val view = ModalView.instance.webView
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        assertEquals("UA/1", view.settings.userAgentString)
        // The WebView client is driven by hand, since Robolectric loads no page.
        shadowOf(view).webViewClient.run {
            onPageStarted(view, url, null)
            onPageFinished(view, url)
            onReceivedError(view, -2, "net::ERR", url)
        }
        for (id in ids) assertEquals(url, event(id, tabId).getString("url"))
        assertEquals("net::ERR", event(ids[2], tabId).getString("error"))

        // Without customUserAgent, the tab takes the bridge WebView's user agent.
        tab("open")
        assertEquals(page.activity.bridge.webView.settings.userAgentString, ModalView.instance.webView.settings.userAgentString)
    }

    @Test
    fun tabMethodsActOnTheTabAndRejectBadCalls() {
        val pressed = listen("buttonPressed")
        val closed = listen("closed")
        val tabId = tab("open")
        val modal = ModalView.instance
        call("setTitle", "tabId" to tabId, "title" to "Hello")
        assertNull(shown("Share"))
        call("setRightButton", "tabId" to tabId, "title" to "Share")
        // idle lets the title and button changes reach the views.
        page.idle()
        shown("Hello")!!
        shown("Share")!!.performClick()
        event(pressed, tabId)
        call("openUrl", "tabId" to tabId, "url" to "http://127.0.0.1/b")
        assertEquals("http://127.0.0.1/b", shadowOf(modal.webView).lastLoadedUrl)
        call("close", "tabId" to tabId)
        // A plain close sends an empty result.
        assertEquals(0, event(closed, tabId).length())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(ModalView.instance)

        fun error(method: String, vararg pairs: Pair<String, String>) =
            call(method, *pairs).getJSONObject("error").getString("message")
        // tabId is checked before title, so this call is rejected for tabId.
        assertEquals("`tabId` not provided", error("setTitle", "title" to "x"))
        assertEquals("No tab found with tabId: x", error("close", "tabId" to "x"))
        assertEquals("`title` not provided", error("setTitle", "tabId" to tabId))
        assertEquals("`title` or `icon` should be provided", error("setRightButton", "tabId" to tabId))
        assertEquals("`url` not provided", error("openUrl", "tabId" to tabId))
        assertEquals("url parameter of call is missing", error("openLoginTab"))
    }

    @Test
    fun loginTabReportsItsRedirectOnceOrACancel() {
        val closed = listen("closed")
        val tabId = tab("openLoginTab")
        // openLoginTab starts a Custom Tabs intent for the url, carrying a session extra.
        val started = shadowOf(page.activity).nextStartedActivity
        assertEquals(url, started.dataString)
        assertTrue(started.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        // A redirect arriving as a new VIEW intent ends the login with that url.
        page.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("app://done?code=1")))
        val result = event(closed, tabId)
        assertEquals("app://done?code=1", result.getString("url"))
        assertFalse(result.getBoolean("userCancelled"))

        val second = tab("openLoginTab")
        // Resuming while the second login tab is open counts as a cancel.
        page.controller.pause().resume()
        assertTrue(event(closed, second).getBoolean("userCancelled"))
        // Two closed events in all, so the first tab is not reported again.
        assertEquals(2, page.events(closed).size)
    }

    @Test
    fun thePageGetsLocationOnceAndroidGrantsIt() {
        tab("open", "url" to FendatorTabs.URL_PREFIX_ALLOW_LIST_CAMERA_PERM.first())
        val chrome = shadowOf(ModalView.instance.webView).webChromeClient
        var allowed = true
        chrome.onGeolocationPermissionsShowPrompt("o") { _, a, _ -> allowed = a }
        // Before Android grants anything the prompt answers no, and camera is the permission asked
        // for first.
        assertFalse(allowed)
        val asked = shadowOf(page.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), asked.requestedPermissions)
        shadowOf(page.activity.application).grantPermissions(CAMERA, ACCESS_COARSE_LOCATION)
        // The result for camera leads to a second request that includes fine location.
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        assertTrue(ACCESS_FINE_LOCATION in shadowOf(page.activity).lastRequestedPermission.requestedPermissions)
        chrome.onGeolocationPermissionsShowPrompt("o") { _, a, _ -> allowed = a }
        assertTrue(allowed)
    }

    @Test
    fun aPickedOrCancelledFileReachesThePage() {
        tab("open")
        val view = ModalView.instance.webView
        // A minimal FileChooserParams, because the platform class is abstract.
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val picked = Uri.parse("content://x/1")
        // Starts as a non-null empty array, so neither round can pass unless the callback runs.
        var got: Array<Uri>? = arrayOf()
        for ((code, data) in listOf(Activity.RESULT_OK to Intent().setData(picked), Activity.RESULT_CANCELED to null)) {
            shadowOf(view).webChromeClient.onShowFileChooser(view, ValueCallback { got = it }, params)
            val started = shadowOf(page.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            // Feeds the chooser's result back through the activity.
            shadowOf(page.activity).receiveResult(started.intent, code, data)
            page.idle()
            // A picked file arrives as a one-element array; a cancel gives null.
            if (data != null) assertArrayEquals(arrayOf(picked), got) else assertNull(got)
        }
    }
}
