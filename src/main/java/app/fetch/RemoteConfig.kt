/*
 * Holds app settings read from a JSON stream in a singleton whose properties only loadConfig can
 * change. Until a load succeeds, each property keeps its default. Values come from two objects
 * under "plugins": "extra" and "FendatorParse". Each key is read through util helpers that take a
 * fallback value.
 */
package app.fetch

import util.getBoolean
import util.getString
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONObject

/**
 * Holds the current configuration.
 */
object RemoteConfig {
    /**
     * Readers see these defaults until loadConfig has run, so it should be called before any
     * setting is used.
     */
    var updateNotifications: Boolean = false
        private set
    var showNotificationsWhileVisible: Boolean = false
        private set
    var backgroundColor: String = "#ffffff"
        private set
    var slug: String = ""
        private set
    var backendUrl: String = ""
        private set
    var server: String = ""
        private set
    var applicationId: String = ""
        private set
    var clientKey: String = ""
        private set
    var firebaseApiKey: String = ""
        private set
    var firebaseApplicationId: String = ""
        private set
    var firebaseProjectId: String = ""
        private set

    /**
     * Loads the config from the given stream.
     * @param inputStream The config file input stream
     */
    fun loadConfig(inputStream: InputStream) {
        // Closing the reader through use also closes the given stream. Text that is not valid JSON
        // throws before any field changes.
        BufferedReader(InputStreamReader(inputStream)).use { bufferedReader ->
            val config = JSONObject(bufferedReader.readText())
            // A missing "plugins", "extra" or "FendatorParse" object throws, leaving fields set
            // by earlier loads or defaults.
            val pluginsJson = config.getJSONObject("plugins")

            // Because "extra" is read before "FendatorParse", a stream that has "extra" but lacks
            // "FendatorParse" updates slug and backendUrl and then throws, leaving the other
            // fields unchanged.
            val extraJson = pluginsJson.getJSONObject("extra")
            slug = extraJson.getString("slug", "")
            backendUrl = extraJson.getString("backendUrl", "")

            val parseJson = pluginsJson.getJSONObject("FendatorParse")
            updateNotifications = parseJson.getBoolean("android.updateNotifications", false)
            showNotificationsWhileVisible = parseJson.getBoolean("android.showNotificationsWhileVisible", false)
            // The fallback matches the initial value, so a missing key gives the same color as
            // never loading.
            backgroundColor = parseJson.getString("android.backgroundColor", "#ffffff")

            // Server connection settings fall back to empty strings when their keys are absent.
            server = parseJson.getString("server", "")
            applicationId = parseJson.getString("applicationId", "")
            clientKey = parseJson.getString("clientKey", "")

            // Firebase settings are read from the same "FendatorParse" object, with empty-string
            // fallbacks.
            firebaseApiKey = parseJson.getString("android.firebase.apiKey", "")
            firebaseApplicationId = parseJson.getString("android.firebase.applicationId", "")
            firebaseProjectId = parseJson.getString("android.firebase.projectId", "")
        }
    }
}
