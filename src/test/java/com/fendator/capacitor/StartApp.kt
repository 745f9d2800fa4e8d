package com.fendator.capacitor

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app (README: `mvn -q test -Dtest=StartApp`): MainActivity under Robolectric, driven
 * as its web page drives it, one call to each plug-in, each reply printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val page = Page()
        // An inline PNG data URL, so the gallery call needs no server.
        val pixel = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
        // Pause stands for the podcast because it needs no url; play without one rejects.
        val calls = listOf(
            Triple("FendatorSystem", "getUserInterfaceIdiom", JSONObject()),
            Triple("FendatorParse", "installationInfo", JSONObject()),
            Triple("FendatorTabs", "open", JSONObject().put("url", "about:blank")),
            Triple("FendatorImageGallery", "openGallery", JSONObject().put("images", JSONArray().put(JSONObject().put("url", pixel).put("title", "Pixel")))),
            Triple("FendatorPodcast", "pause", JSONObject()),
        )
        // Calls run one after another, each waiting up to 10 s for its first reply.
        for ((plugin, method, options) in calls) {
            println("$plugin.$method -> ${page.call(plugin, method, options)}")
        }
    }
}
