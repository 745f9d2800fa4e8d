/*
 * Keeps the device's Parse installation in step with the server and hands notification payloads to
 * the listener. initialize must run first: it opens the parse preferences and stores a random
 * installationId once, which is kept across launches. Saves and channel changes run one at a time,
 * in call order, on a single shared worker thread, while getSubscribedChannels blocks its caller.
 * Payload handling is synchronized: payloads queue until notifyReadyForMessages and onResume have
 * both happened, and onPause holds them again.
 */
package push

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import app.fetch.RemoteConfig
import com.getcapacitor.JSObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import permission.NotificationPermissionRequester
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The app's Parse client over Parse's REST API. Its installation is saved by installationId, which
 * creates it on the server the first time and updates it after; payloads from opened
 * notifications wait until the page is ready and the app is in front.
 */
class ParsePresenter(private val listener: ParseListener) {
    private val payloads = ArrayDeque<String>()
    private var ready = false
    private var resumed = false

    fun getInstallationInfo() = JSObject().apply {
        put("installationId", prefs.getString("installationId", null))
        putOpt("objectId", prefs.getString("objectId", null))
    }

    @Synchronized
    fun notifyReadyForMessages() {
        ready = true
        flush()
    }

    @Synchronized
    fun handleIntent(intent: Intent?) {
        // A null intent, or one without the com.parse.Data extra, adds nothing but still flushes.
        payloads.addAll(listOfNotNull(intent?.getStringExtra("com.parse.Data")))
        flush()
    }

    @Synchronized
    fun onPause() {
        resumed = false
    }

    @Synchronized
    fun onResume() {
        resumed = true
        flush()
    }

    private fun flush() {
        // Called only under the lock; each payload is removed before it is forwarded, so it is
        // delivered once.
        while (ready && resumed && payloads.isNotEmpty()) listener.forward(payloads.removeFirst())
    }

    fun registerForNotifications(requester: NotificationPermissionRequester) {
        requester.request()
        // Runs after the permission request is sent, not after it is answered; any failure is
        // dropped.
        worker.execute { runCatching { save(JSONObject()) } }
    }

    fun subscribe(channel: String, callback: (SubscribeResult) -> Unit) = change("AddUnique", channel, callback)

    fun unsubscribe(channel: String, callback: (SubscribeResult) -> Unit) = change("Remove", channel, callback)

    private fun change(op: String, channel: String, callback: (SubscribeResult) -> Unit) = worker.execute {
        // For example, "news" with AddUnique sends channels
        // {"__op":"AddUnique","objects":["news"]} for the server to merge into its list.
        val channels = JSONObject().put("__op", op).put("objects", JSONArray().put(channel))
        // The callback runs on the worker thread; an exception without a message falls back to its
        // toString.
        callback(
            runCatching { save(JSONObject().put("channels", channels)) }
                .fold({ SubscribeResult.Success }, { SubscribeResult.Failure(it.message ?: "$it") })
        )
    }

    /** Reads the installation from the server; none saved yet has no channels. */
    fun getSubscribedChannels(): ChannelsResult = runCatching {
        // This return leaves getSubscribedChannels itself, skips fold and makes no request.
        val objectId = prefs.getString("objectId", null) ?: return ChannelsResult.Success(JSONArray())
        request("GET", "installations/$objectId", null).optJSONArray("channels") ?: JSONArray()
    }.fold({ ChannelsResult.Success(it) }, { ChannelsResult.Failure(it.message ?: "$it") })

    private fun save(changes: JSONObject) {
        changes.put("installationId", prefs.getString("installationId", null)).put("deviceType", "android")
        // Only a creation answers an objectId.
        request("POST", "installations", changes).optString("objectId").ifEmpty { null }
            ?.let { prefs.edit().putString("objectId", it).apply() }
    }

    companion object {
        private lateinit var prefs: SharedPreferences
        private val client = OkHttpClient()
        private val worker = Executors.newSingleThreadExecutor()

        fun initialize(context: Context) {
            // Must run before any method that reads prefs, because prefs is unset until then.
            prefs = context.getSharedPreferences("parse", Context.MODE_PRIVATE)
            if (!prefs.contains("installationId")) {
                prefs.edit().putString("installationId", UUID.randomUUID().toString()).apply()
            }
        }

        /** Answers the server's JSON; a server error throws with the server's error text. */
        private fun request(method: String, path: String, body: JSONObject?): JSONObject {
            val request = Request.Builder().url("${RemoteConfig.server}/$path")
                .header("X-Parse-Application-Id", RemoteConfig.applicationId)
                .header("X-Parse-Client-Key", RemoteConfig.clientKey)
                .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(request).execute().use {
                // The body is parsed before the status check, so a non-JSON reply throws here even
                // on an error status.
                val answer = JSONObject(it.body!!.string())
                // The server's error field becomes the message that subscribe, unsubscribe and
                // getSubscribedChannels pass on.
                if (!it.isSuccessful) throw IOException(answer.optString("error"))
                return answer
            }
        }
    }
}
