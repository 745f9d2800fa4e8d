package files

import java.io.File

interface FileCreator {
    fun create(path: String): File
}
