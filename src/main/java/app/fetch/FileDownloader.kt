/*
 * Downloads a URL into memory with OkHttp and returns its bytes with a file name, or null on any
 * failure. The single suspend function wraps OkHttp's callback-based enqueue in a cancellable
 * coroutine, and cancelling the caller also cancels the HTTP call. fileNameFor chooses the name
 * once the body has been read.
 */
package app.fetch

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

object FileDownloader {
    suspend fun download(url: String, client: OkHttpClient): DownloadedFile? =
        suspendCancellableCoroutine { cont ->
            val call = client.newCall(Request.Builder().url(url).build())
            // Cancelling the coroutine cancels the in-flight call, which stops network work the
            // caller no longer waits for.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (!cont.isCancelled) cont.resume(null)
                }
                override fun onResponse(call: Call, response: Response) {
                    // A non-2xx status gives null, and the unread response is closed first so its
                    // connection is released.
                    if (!response.isSuccessful) {
                        response.close()
                        cont.resume(null)
                        return
                    }
                    val body = response.body ?: run {
                        cont.resume(null)
                        return
                    }
                    try {
                        // The whole body is buffered in memory, and use closes the stream even if
                        // reading throws.
                        val bytes = body.byteStream().use { it.readBytes() }
                        // If the caller was cancelled during the read, the bytes are dropped
                        // instead of resuming.
                        if (cont.isCancelled) return
                        cont.resume(DownloadedFile(bytes, fileNameFor(response, url)))
                    } catch (e: Exception) {
                        cont.resume(null)
                    }
                }
            })
        }

    // Prefers the name from the Content-Disposition header, else the last path segment of the URL
    private fun fileNameFor(response: Response, url: String): String {
        val disposition = response.header("Content-Disposition")
        if (disposition != null) {
            // For example, attachment; filename="report.pdf" captures report.pdf, with the
            // optional quotes left out of the group.
            val match = Regex("filename=\"?([^\"]+)\"?").find(disposition)
            if (match != null) {
                return match.groupValues[1]
            }
        }

        // For example, x/y/a.zip?v=1 gives a.zip?v=1 because the query string is kept, and a URL
        // ending in a slash gives an empty name.
        return url.substringAfterLast('/')
    }
}
