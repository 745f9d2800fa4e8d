package util

import org.json.JSONObject

/**
 * Reads a string at a key that may be dotted ("android.firebase.apiKey" walks the nested objects);
 * a missing part gives the default.
 */
fun JSONObject.getString(key: String, default: String): String =
    parentOf(key)?.optString(key.substringAfterLast('.'), default) ?: default

/**
 * Reads a boolean at a key that may be dotted; a missing part gives the default.
 */
fun JSONObject.getBoolean(key: String, default: Boolean): Boolean =
    parentOf(key)?.optBoolean(key.substringAfterLast('.'), default) ?: default

/**
 * Walks every part but the last, so a key without a dot gives this object. A part that is missing
 * or not an object gives null.
 */
private fun JSONObject.parentOf(key: String): JSONObject? =
    key.split('.').dropLast(1).fold(this as JSONObject?) { json, part -> json?.optJSONObject(part) }
