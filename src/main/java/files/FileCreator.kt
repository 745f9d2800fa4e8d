/*
 * Maps a path or name to the File to write; implementations choose the folder.
 */
package files

import java.io.File

fun interface FileCreator {
    fun create(path: String): File
}
