package io.tormera.sdk

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * The SDK's files in one folder (the ads' media and icons), each under a name without slashes.
 */
internal class FileSystem(private val folder: File) {

    /**
     * The path is returned whether or not the file exists.
     */
    fun pathOf(name: String): String = File(folder, name).absolutePath

    /** The stored file of that name, null while there is none. */
    fun find(name: String): File? = File(folder, name).takeIf { it.isFile }

    /** Writes the stream whole to a temporary file first, so a broken download leaves no file behind. */
    fun save(stream: InputStream, name: String): File {
        // The folder is made first so a save works in a fresh folder.
        folder.mkdirs()
        val file = File(folder, name)
        val part = File(folder, "$name.part")
        // Both streams are closed even when the copy throws; a broken copy leaves only the ".part"
        // file, never one under name.
        stream.use { input -> part.outputStream().use { input.copyTo(it) } }
        part.renameTo(file)
        return file
    }

    /**
     * Throws when nothing was deleted, as for a missing name or a folder that is not empty.
     */
    @Throws(FileNotFoundException::class)
    fun delete(name: String) {
        val file = File(folder, name)
        if (!file.delete()) throw FileNotFoundException(file.absolutePath)
    }
}
