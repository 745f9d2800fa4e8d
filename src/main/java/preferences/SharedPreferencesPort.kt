/*
 * Reads and writes boolean settings by key, with a default value.
 */
package preferences

interface SharedPreferencesPort {
    fun getBoolean(key: String, default: Boolean): Boolean

    fun putBoolean(key: String, value: Boolean)
}
