/*
 * Tests the Parse plug-in against a running Parse server at RemoteConfig.server. It covers channel
 * subscriptions as both the app and the server see them, a server error turned into a rejection,
 * and the order and timing of pushed payloads. It also checks the notification permission and an
 * installation that outlives an activity restart. The page is lazy, so MainActivity starts on
 * first use in each test.
 */
package com.fendator.capacitor.plugin.parse

import android.Manifest
import android.content.Intent
import app.fetch.RemoteConfig
import com.fendator.capacitor.Page
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FendatorParseTest {
    private val page by lazy { Page() }

    /**
     * putOpt skips a null channel, so a call without one sends an empty options object.
     */
    private fun call(method: String, channel: String? = null): JSONObject =
        page.call("FendatorParse", method, JSONObject().putOpt("channel", channel))

    private fun rejection(method: String, channel: String? = null): String =
        call(method, channel).getJSONObject("error").getString("message")

    private fun channels() = call("subscribedChannels").getJSONObject("data").get("channels").toString()

    private fun info() = call("installationInfo").getJSONObject("data")

    /** The installation as the server holds it, read with the master key. */
    private fun onServer(objectId: String) = JSONObject(OkHttpClient().newCall(
        Request.Builder().url("${RemoteConfig.server}/installations/$objectId")
            .header("X-Parse-Application-Id", "fendator").header("X-Parse-Master-Key", "fendator-master").build()
    ).execute().body!!.string())

    /**
     * Fed through onNewIntent; the n value lets the test check the order of the events.
     */
    private fun payload(n: Int) = Intent().putExtra("com.parse.Data", """{"n":$n}""")

    @Test
    fun subscribeAndUnsubscribeChangeTheInstallationsChannels() {
        assertEquals("[]", channels())
        assertEquals(true, call("subscribe", "news").getBoolean("success"))
        assertEquals(true, call("subscribe", "sport").getBoolean("success"))
        assertEquals("""["news","sport"]""", channels())
        // The server's copy, read with the master key, must hold the same channels, which shows
        // that subscribe saved the installation.
        assertEquals("""["news","sport"]""", onServer(info().getString("objectId")).get("channels").toString())
        assertEquals(true, call("unsubscribe", "news").getBoolean("success"))
        assertEquals("""["sport"]""", channels())
        assertEquals("`channel` not provided", rejection("subscribe"))
    }

    @Test
    fun aServerErrorRejectsWithItsText() {
        val config = page.activity.assets.open("capacitor.config.json").use { it.reader().readText() }
        // RemoteConfig is process-wide, so the finally block reloads the real config to keep the
        // changed credential out of later tests.
        RemoteConfig.loadConfig(config.replace("fendator-client", "wrong").byteInputStream())
        try {
            assertEquals("unauthorized", rejection("subscribe", "news"))
        } finally {
            RemoteConfig.loadConfig(config.byteInputStream())
        }
    }

    @Test
    fun payloadsArriveOnceInOrderWhenThePageIsReadyAndTheAppInFront() {
        // Both payloads arrive before there is any listener or readiness call.
        page.controller.newIntent(payload(1))
        page.controller.newIntent(payload(2))
        val id = page.listen("FendatorParse", "messagePushed")
        page.idle()
        // A listener alone is not enough; nothing is sent before notifyReadyForMessages.
        assertEquals(0, page.events(id).size)
        page.call("FendatorParse", "notifyReadyForMessages")
        page.controller.pause()
        page.controller.newIntent(payload(3))
        page.idle()
        // Ready but paused: the queued payloads go out, while payload 3 waits for resume.
        assertEquals(listOf(1, 2), page.events(id).map { it.getInt("n") })
        page.controller.resume()
        page.idle()
        assertEquals(listOf(1, 2, 3), page.events(id).map { it.getInt("n") })
    }

    @Test
    fun registerAsksThePermissionAndSavesAnInstallationThatOutlivesARestart() {
        val installationId = info().getString("installationId")
        call("registerForNotifications")
        page.waitFor { shadowOf(page.activity).lastRequestedPermission }
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(page.activity).lastRequestedPermission.requestedPermissions.toList())
        val objectId = page.waitFor { info().optString("objectId").ifEmpty { null } }
        assertEquals(installationId, onServer(objectId).getString("installationId"))
        // A new Page after destroy shows that both ids are read back from storage, not from
        // memory.
        page.controller.pause().stop().destroy()
        val again = Page().call("FendatorParse", "installationInfo").getJSONObject("data")
        assertEquals(installationId, again.getString("installationId"))
        assertEquals(objectId, again.getString("objectId"))
    }
}
