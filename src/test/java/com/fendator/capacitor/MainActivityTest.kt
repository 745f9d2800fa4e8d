/*
 * Starts MainActivity under Robolectric and checks that five plug-ins are registered and the
 * bundled config is loaded into RemoteConfig. Also checks that the dotted-key JSON readers walk
 * nested objects, and that loadConfig throws on an empty JSON object.
 */
package com.fendator.capacitor

import app.fetch.RemoteConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.getBoolean
import util.getString

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersThePluginsAndLoadsTheConfig() {
        val page = Page()
        // The name is the assertion message, so a failure names the missing plug-in.
        for (name in listOf("FendatorImageGallery", "FendatorPodcast", "FendatorParse", "FendatorSystem", "FendatorTabs")) {
            assertNotNull(name, page.activity.bridge.getPlugin(name))
        }
        assertEquals("fendator", RemoteConfig.slug)
        assertEquals("http://127.0.0.1:1337/parse", RemoteConfig.server)
        assertEquals(true, RemoteConfig.updateNotifications)
        assertEquals("#1e88e5", RemoteConfig.backgroundColor)
        assertEquals("unused-here", RemoteConfig.firebaseProjectId)
        // A round trip through the bridge, showing that the page can reach a plug-in right after
        // start.
        assertEquals(true, page.call("FendatorSystem", "getUserInterfaceIdiom").getBoolean("success"))
    }

    @Test
    fun dottedKeysWalkNestedObjectsAndMissingPartsGiveTheDefault() {
        val json = JSONObject("""{"a": {"b": {"c": "x", "on": true}}, "top": "t"}""")
        assertEquals("x", json.getString("a.b.c", "d"))
        assertEquals("t", json.getString("top", "d"))
        // A missing middle object ends the walk, so the default comes back instead of an
        // exception.
        assertEquals("d", json.getString("a.missing.c", "d"))
        assertEquals("d", json.getString("a.b.none", "d"))
        assertEquals(true, json.getBoolean("a.b.on", false))
        assertEquals(false, json.getBoolean("a.x.on", false))
    }

    @Test
    fun aConfigWithoutPluginsThrows() {
        assertThrows(Exception::class.java) { RemoteConfig.loadConfig("{}".byteInputStream()) }
    }
}
