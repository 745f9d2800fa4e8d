/*
 * A download's bytes together with the file name to save them under.
 */
package app.fetch

class DownloadedFile(val bytes: ByteArray, val fileName: String)
