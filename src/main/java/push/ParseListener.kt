/*
 * Receives each notification payload once ParsePresenter lets it through.
 */
package push

interface ParseListener {
    fun forward(parseDataPayload: String)
}
