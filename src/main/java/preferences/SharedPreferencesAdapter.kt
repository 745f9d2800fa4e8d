/*
 * Stores booleans in the preferences file named after the package; apply writes asynchronously, so
 * putBoolean returns before the value reaches disk.
 */
package preferences

import android.content.Context

/**
 * The app's private SharedPreferences behind the port.
 */
class SharedPreferencesAdapter(context: Context) : SharedPreferencesPort {
    private val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    override fun getBoolean(key: String, default: Boolean): Boolean =
        preferences.getBoolean(key, default)

    override fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
