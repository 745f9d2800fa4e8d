/*
 * Turns the path into a File as is, with no base folder added.
 */
package files

import java.io.File

class DefaultFileCreator : FileCreator {
    override fun create(path: String): File = File(path)
}
