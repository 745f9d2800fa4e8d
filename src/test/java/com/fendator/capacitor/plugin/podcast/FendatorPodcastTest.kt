/*
 * Tests the podcast plug-in. One test plays a generated audio file from a local HTTP server
 * through a real PodcastService, checking the started and paused events and the title shown on
 * screen. Another checks the rejection when the url is missing. A third checks Podcast's title
 * cleanup, its empty artwork and its Parcel round trip.
 */
package com.fendator.capacitor.plugin.podcast

import android.content.ComponentName
import android.media.MediaFormat
import android.os.Parcel
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import com.fendator.capacitor.Page
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import service.PodcastService
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FendatorPodcastTest {
    private val plugin = "FendatorPodcast"

    @Test
    fun playStartsTheServedMp3AndPauseStopsIt() {
        // 1000 blocks of 417 bytes; each block opens with the same four bytes and is zero
        // elsewhere.
        val mp3 = ByteArray(417 * 1000)
        for (i in mp3.indices step 417) intArrayOf(0xFF, 0xFB, 0x90, 0xC0).forEachIndexed { j, b -> mp3[i + j] = b.toByte() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, mp3.size.toLong()); it.responseBody.use { out -> out.write(mp3) } }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/episode.mp3"
        // Registers an audio/mpeg codec so the player can find a decoder under Robolectric.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 2)).build()
        ).build())
        // The fake decoder consumes each whole input buffer and writes 2304 zero bytes as output.
        ShadowMediaCodec.addDecoder("mp3", ShadowMediaCodec.CodecConfig(20000, 20000) { input, output ->
            input.position(input.limit())
            output.put(ByteArray(2304))
        })
        val service = Robolectric.buildService(PodcastService::class.java).create().get()
        val app = RuntimeEnvironment.getApplication()
        // Binding to PodcastService now returns this instance's binder, so the plug-in and the
        // test share one player.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PodcastService::class.java), service.onBind(null))

        val page = Page()
        val started = page.listen(plugin, "podcastPlaybackStarted")
        val paused = page.listen(plugin, "podcastPlaybackPaused")
        val options = JSONObject().put("url", url).put("title", "episode.mp3").put("subtitle", "show")
        assertTrue(page.call(plugin, "play", options).getBoolean("success"))
        assertEquals(url, page.waitFor { page.events(started).firstOrNull() }.getString("source"))
        // A selected audio track shows that the player picked up the served stream.
        assertTrue(service.player.currentTracks.isTypeSelected(C.TRACK_TYPE_AUDIO))
        val shown = ArrayList<View>().also { page.activity.window.decorView.findViewsWithText(it, "episode", View.FIND_VIEWS_WITH_TEXT) }
        // Exactly one view contains "episode", and its text has the .mp3 ending removed.
        assertEquals(listOf("episode"), shown.map { (it as TextView).text.toString() })

        // Counting the earlier paused events makes the wait pick the event caused by this pause
        // call.
        val before = page.events(paused).size
        assertTrue(page.call(plugin, "pause").getBoolean("success"))
        assertEquals(url, page.waitFor { page.events(paused).getOrNull(before) }.getString("source"))
        server.stop(0)
    }

    @Test
    fun playWithoutUrlRejects() {
        val reply = Page().call(plugin, "play")
        assertEquals("podcast url is empty", reply.getJSONObject("error").getString("message"))
    }

    @Test
    fun podcastStripsAudioExtensionsLeavesEmptyArtworkUnsetAndSurvivesAParcel() {
        val podcast = Podcast("http://a/1.mp3", "", "a.mp3 b.wav c.m4a d.ogg", "show")
        // Each .mp3, .wav, .m4a and .ogg ending is removed, and the words and spaces are kept.
        assertEquals("a b c d", podcast.title)
        // With an empty second argument, no artwork Uri is set.
        assertNull(podcast.toMediaItem().mediaMetadata.artworkUri)
        val parcel = Parcel.obtain()
        podcast.writeToParcel(parcel, 0)
        // The parcel is rewound before reading, and the copy read back must equal the original.
        parcel.setDataPosition(0)
        assertEquals(podcast, Podcast.CREATOR.createFromParcel(parcel))
    }
}
