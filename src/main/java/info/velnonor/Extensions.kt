/*
 * Extracts a zip archive into a folder, skips entries that would land outside it, and reports
 * whether any bytes were written.
 */
package info.velnonor

import java.io.File
import java.util.zip.ZipFile

fun File.unzip(unzipLocationRoot: File? = null): Boolean {
    // By default, /data/a.zip unpacks into /data/a, beside the archive.
    val rootFolder = unzipLocationRoot
            ?: File(parentFile.absolutePath + File.separator + nameWithoutExtension)
    if (!rootFolder.exists()) {
        rootFolder.mkdirs()
    }
    // The trailing separator keeps a sibling such as /data/a2 from passing the prefix check
    // against /data/a.
    val rootPath = rootFolder.canonicalPath + File.separator
    return ZipFile(this).use { zip ->
        zip
                .entries()
                .asSequence()
                .map {
                    ZipIO(it, File(rootFolder.absolutePath + File.separator + it.name))
                }
                // skip entries whose names would resolve outside the target folder
                .filter { it.output.canonicalPath.startsWith(rootPath) }
                .onEach {
                    it.output.parentFile?.apply {
                        if (!exists()) {
                            mkdirs()
                        }
                    }
                }
                .filter { !it.entry.isDirectory }
                .map {
                    // Each copy yields its byte count, so the result is false for an empty archive
                    // or one holding only directories or empty files.
                    zip.getInputStream(it.entry).use { input ->
                        it.output.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                }.sum() > 0
    }
}
