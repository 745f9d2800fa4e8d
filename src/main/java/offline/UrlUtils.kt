/*
 * Lowercased extension of a URL's last path part: "a/b.JPG?x" gives "jpg".
 */
package offline

object UrlUtils {
    fun getFileExtension(url: String): String =
        url.substringBefore('?').substringBefore('#').substringAfterLast('/').substringAfterLast('.', "").lowercase()
}
