/*
 * Tests the image gallery plug-in against a local HTTP server, sending openGallery calls through
 * Page and taking the toolbar and ViewPager out of the dialog's layout. The tests check the
 * starting index, titles, menu icons, loaded bitmaps, sharing and the offline copy, plus
 * FileDownloader's file naming and its handling of errors. Each test image is a PNG whose width
 * tells which source it came from.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import app.fetch.FileDownloader
import com.fendator.capacitor.Page
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import offline.OfflineResourceStore
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    /**
     * A blank square PNG of the given side; widths() reads that side back to tell the images
     * apart.
     */
    private fun png(size: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Port 0 lets the OS pick a free port. /cd/ paths and /x.png answer a 3-pixel PNG, the /cd/
     * ones with a Content-Disposition naming photo.png; any other path gets a 404 with a text
     * body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val cd = ex.requestURI.path.startsWith("/cd/")
            if (cd) ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"photo.png\"")
            val found = cd || ex.requestURI.path == "/x.png"
            val body = if (found) png(3) else "missing".toByteArray()
            ex.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            ex.responseBody.write(body)
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    private fun image(url: String, title: String) = JSONObject().put("url", url).put("title", title)

    private fun call(page: Page, options: JSONObject) =
        assertEquals(true, page.call("FendatorImageGallery", "openGallery", options).getBoolean("success"))

    private fun open(page: Page, options: JSONObject): Pair<Toolbar, ViewPager> {
        call(page, options)
        // The dialog content's first child is taken to be a LinearLayout holding the toolbar and
        // then the pager; waitFor loops until a dialog exists.
        val root = page.waitFor { ShadowDialog.getLatestDialog() }.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        return root.getChildAt(0) as Toolbar to root.getChildAt(1) as ViewPager
    }

    /**
     * Widths of the pages the pager has created so far; a page whose drawable is not yet a bitmap
     * is left out.
     */
    private fun widths(pager: ViewPager) = (0 until pager.childCount).mapNotNull {
        ((pager.getChildAt(it) as ImageView).drawable as? BitmapDrawable)?.bitmap?.width
    }.toSet()

    private fun Toolbar.shown() = listOf(R.id.downloadOrSaveIcon, R.id.downloadOrSaveIconCrossed, R.id.share).filter { menu.findItem(it).isVisible }

    @Test
    fun opensAtTheIndexWithTitlesAndSharesADownload() {
        val page = Page()
        // An empty image list still succeeds but opens no dialog.
        call(page, JSONObject().put("images", JSONArray()))
        assertNull(ShadowDialog.getLatestDialog())

        val data = "data:image/png;base64," + Base64.encodeToString(png(1), Base64.NO_WRAP)
        val images = JSONArray().put(image("$base/cd/a.png", "first")).put(image(data, "second"))
        val (toolbar, pager) = open(page, JSONObject().put("images", images).put("displayIndex", 1).put("downloadEnabled", true))
        assertEquals("second", toolbar.title)
        // Widths 3 and 1 mean both the served image and the data-URL image have loaded.
        page.waitFor { widths(pager).takeIf { it == setOf(3, 1) } }
        pager.currentItem = 0
        assertEquals("first", toolbar.title)
        // Download is enabled and sharing is not requested, so the test expects only the download
        // icon.
        page.waitFor { toolbar.shown().takeIf { it == listOf(R.id.downloadOrSaveIcon) } }

        toolbar.menu.performIdentifierAction(R.id.downloadOrSaveIcon, 0)
        val chooser = page.waitFor { shadowOf(page.activity).nextStartedActivity }
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The chooser wraps the send intent, and the content Uri ends in the Content-Disposition
        // name rather than the URL's a.png.
        assertEquals("content" to "photo.png", uri.scheme to uri.lastPathSegment)
    }

    @Test
    fun menuFollowsFlagsGifAndLoadAndOfflineCopyWins() {
        val page = Page()
        val offline = "$base/gone.png"
        // Puts a 5-pixel PNG where the offline store keeps this URL, which the server would answer
        // with a 404.
        File(OfflineResourceStore.from(page.activity.bridge).getPath(offline)).apply { parentFile!!.mkdirs() }.writeBytes(png(5))
        val images = JSONArray().put(image("$base/missing.png", "a")).put(image("$base/anim.GIF?x=1", "b")).put(image(offline, "c"))
        val (toolbar, pager) = open(page, JSONObject().put("images", images).put("shareEnabled", true))
        // The first image gets a 404, so the crossed download icon is expected, together with
        // share.
        page.waitFor { toolbar.shown().takeIf { it == listOf(R.id.downloadOrSaveIconCrossed, R.id.share) } }
        pager.currentItem = 1
        // This URL ends in .GIF before its query, and the test expects no menu icons at all for
        // it.
        assertEquals(listOf<Int>(), toolbar.shown())
        pager.currentItem = 2
        page.waitFor { toolbar.shown().takeIf { it == listOf(R.id.downloadOrSaveIcon, R.id.share) } }
        // Width 5 proves that the offline copy was shown instead of the server's 404.
        page.waitFor { widths(pager).takeIf { 5 in it } }
    }

    @Test
    fun fileDownloaderNamesFilesAndGivesNullForErrors() = runBlocking {
        val client = OkHttpClient()
        assertNull(FileDownloader.download("$base/missing.png", client))
        // One idle pooled connection after the 404 means the failed response was released.
        assertEquals(1, client.connectionPool.idleConnectionCount())
        assertEquals("photo.png", FileDownloader.download("$base/cd/a.png", client)!!.fileName)
        // Without a Content-Disposition header the expected name is the URL's last path segment.
        assertEquals("x.png", FileDownloader.download("$base/x.png", client)!!.fileName)
    }
}
