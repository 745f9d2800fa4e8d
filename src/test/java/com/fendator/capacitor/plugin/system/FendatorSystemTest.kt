/*
 * Tests the system plug-in: the interface idiom and orientation on phone and tablet
 * configurations, and the signing-certificate fingerprint and package name in the well-known
 * config options. It also covers the screenshot policy kept in preferences across restarts,
 * dialing that accepts only tel urls, and the status bar height both as a reply and as a page
 * event.
 */
package com.fendator.capacitor.plugin.system

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.Signature
import android.view.WindowManager
import com.fendator.capacitor.Page
import com.fendator.capacitor.RecordingWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class FendatorSystemTest {
    private fun Page.system(method: String, options: JSONObject = JSONObject()) = call("FendatorSystem", method, options)

    @Test
    fun aPhoneIsPortraitUntilAnyOrientationIsAllowed() {
        val page = Page()
        assertEquals("phone", page.system("getUserInterfaceIdiom").getJSONObject("data").getString("idiom"))
        // A phone starts locked to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.requestedOrientation)
        page.system("allowAnyOrientation")
        // allowAnyOrientation hands the orientation to the sensor, and forcePortrait locks it
        // again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, page.activity.requestedOrientation)
        page.system("forcePortrait")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.requestedOrientation)
    }

    /**
     * The sw600dp qualifier gives a 600dp smallest width, which the test expects to be reported as
     * a tablet.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    fun aTabletStaysFree() {
        val page = Page()
        assertEquals("tablet", page.system("getUserInterfaceIdiom").getJSONObject("data").getString("idiom"))
        page.system("forcePortrait")
        // On a tablet, forcePortrait leaves the orientation unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.activity.requestedOrientation)
    }

    @Test
    @Suppress("DEPRECATION")
    fun wellKnownConfigNamesTheSigningCertificateFingerprint() {
        val packageName = RuntimeEnvironment.getApplication().packageName
        val info = shadowOf(RuntimeEnvironment.getApplication().packageManager).getInternalMutablePackageInfo(packageName)
        // With no signatures the call must reject; getString turns the error object into text,
        // which is then parsed back.
        info.signatures = null
        assertEquals("Failed to retrieve signature", Page().system("getWellKnownConfigOptions").getString("error").let { JSONObject(it).getString("message") })

        val certificate = byteArrayOf(1, 2, 3, 0xAB.toByte())
        // Each Page starts a new activity, so the changed package info is read again.
        info.signatures = arrayOf(Signature(certificate))
        val data = Page().system("getWellKnownConfigOptions").getJSONObject("data")
        // SHA-256 of the certificate bytes as upper-case hex pairs joined by colons; bytes 0xAB
        // 0x01 would give "AB:01".
        val expected = MessageDigest.getInstance("SHA-256").digest(certificate).joinToString(":") { "%02X".format(it) }
        assertEquals(expected, data.getString("androidSigningKeySignature"))
        assertEquals(packageName, data.getString("androidPackageName"))
    }

    @Test
    fun screenshotPolicyIsStoredAndAppliedAgainAtTheNextStart() {
        val page = Page()
        page.system("setScreenshotsEnabled", JSONObject().put("enable", false))
        page.idle()
        // idle lets the posted window change run before FLAG_SECURE is checked.
        assertTrue(page.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        page.controller.pause().stop().destroy()

        val next = Page()
        // The new activity applies FLAG_SECURE from the stored preference before any call is made.
        assertTrue(next.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        next.system("setScreenshotsEnabled", JSONObject().put("enable", true))
        next.idle()
        assertEquals(0, next.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        // Re-enabling must store false, because the default of true is read only when nothing is
        // stored.
        assertEquals(false, FendatorSystem.getPreferences(next.activity).getBoolean(FendatorSystem.PREF_DISABLE_SCREENSHOTS, true))
    }

    @Test
    fun openTelephoneUrlDialsOnlyTelUrls() {
        val page = Page()
        // A call with no url and a call with a non-tel url both reject.
        assertEquals(false, page.system("openTelephoneUrl").getBoolean("success"))
        assertEquals(false, page.system("openTelephoneUrl", JSONObject().put("url", "https://x.org")).getBoolean("success"))
        val reply = page.system("openTelephoneUrl", JSONObject().put("url", "tel:+4912345"))
        assertEquals(true, reply.getJSONObject("data").getBoolean("completed"))
        val started = shadowOf(page.activity).nextStartedActivity
        // A tel url starts a dial intent rather than a call, with the url as its data.
        assertEquals(Intent.ACTION_DIAL, started.action)
        assertEquals("tel:+4912345", started.dataString)
    }

    @Test
    fun statusBarInfoAnswersTheHeightAndThePageHearsOfIt() {
        val page = Page()
        val height = page.system("getStatusBarInfo").getJSONObject("data").getInt("height")
        assertEquals(FendatorSystem.statusBarHeight, height)
        // The page hears the height through a statusBarResize window event that the bridge
        // evaluates.
        page.waitFor { RecordingWebView.scripts.lastOrNull { it.contains("\"statusBarResize\", \"window\", { \"height\": $height }") } }
    }
}
