package offline

object UrlUtils {
    fun getFileExtension(url: String): String = TODO()
}
