/*
 * Creates zip archives from files and directories, builds a new archive from existing archives'
 * entries plus new files, and extracts archives into a directory. zip passes each input to
 * zipFile, which recurses into directories. zipIntoArchive first copies every entry of each
 * existing archive through appendEntriesFromArchive and then adds the plain files; both paths
 * write through writeEntryIntoArchive with one shared buffer. Both builders refuse a target that
 * already exists, and unzip returns only the files it actually wrote.
 */
package com.mivonia.utils.tools;

import info.velnonor.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class Zip {
    private Zip() { }

    /**
     * Appends all entries contained in an existing zip file into the specified output stream.
     * I/O errors are printed and not rethrown.
     * @param buffer                The data block used for copying.
     * @param out                   The output stream containing compressed data.
     * @param existingArchiveFile   The existing zip file to append.
     */
    private static void appendEntriesFromArchive(byte[] buffer, ZipOutputStream out, File existingArchiveFile) {
        // Each entry is decompressed from zis and compressed again into out under the same name.
        // No entry metadata other than the name is carried over.
        try (
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(existingArchiveFile)))
        ) {
            ZipEntry entry;
            // getNextEntry moves zis to the next entry, so reading zis until -1 yields only the
            // current entry's data.
            while ((entry = zis.getNextEntry()) != null) {
                // Copy input stream to output stream
                writeEntryIntoArchive(buffer, out, zis, entry.getName());
            }
        } catch (IOException e) {
            // Any error, including a duplicate-name ZipException raised by out, stops copying this
            // archive only. The caller goes on with its remaining archives and files.
            e.printStackTrace();
        }
    }

    /**
     * Unzipping a zip file into the output directory.
     * @param inputZipFile  The zip file to be extracted.
     * @param outputDir     The output directory into which to store extracted data.
     * @param overwrite     If {@code true}, an existing file will be overwritten.
     * @return              A {@link java.util.List} with the extracted unwrapped files.
     * @throws IOException  If any I/O error occurs.
     */
    public static List<File> unzip(File inputZipFile, File outputDir, boolean overwrite) throws IOException {
        // Holds only files whose data was fully copied; skipped entries, directory entries and
        // failed entries are left out.
        List<File> unwrappedFiles = new ArrayList<>();
        // Open the zip file
        try (
                ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(inputZipFile)))
        ) {
            // Create output directory
            if (!outputDir.isDirectory()) {
                // mkdirs also creates missing parents. A failure here aborts before any entry is
                // read.
                if (!outputDir.mkdirs()) throw new IOException("Error creating output directory for extracting");
            }
            Logger.debug(null, () -> "Extracting " + inputZipFile.getAbsolutePath() + " to " + outputDir.getAbsolutePath());
            // Buffer for copying files
            byte[] buffer = new byte[1024];
            // The trailing separator stops a sibling prefix from matching. With output /data/out,
            // an entry resolving to /data/out2/x does not start with /data/out/ and is skipped.
            String outputDirPath = outputDir.getCanonicalPath() + File.separator;
            ZipEntry zipEntry;
            // Loop zip file entries and copy them
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                // Entry names resolve relative to outputDir, so entry a/b.txt maps to
                // outputDir/a/b.txt.
                File outputFile = new File(outputDir, entryName);
                // Skip entries that would end up outside the output directory
                if (!outputFile.getCanonicalPath().startsWith(outputDirPath)) {
                    Logger.warn(null, () -> "Unzip - skipping entry outside output directory: " + entryName);
                    continue;
                }
                // Extract directory
                if (zipEntry.isDirectory()) {
                    // An existing directory is kept as it is. A failed mkdirs only logs a warning,
                    // and extraction continues.
                    if (!outputFile.isDirectory()) {
                        if (!outputFile.mkdirs())
                            Logger.warn(null, () -> "Unzip - error create directory entry: " + entryName);
                    }
                } else {
                    // Existing regular files are skipped unless overwrite is true. When a file is
                    // overwritten, FileOutputStream truncates it first.
                    if (outputFile.isFile()) {
                        if (!overwrite) {
                            Logger.debug(null, () -> "Unzip - skipping file entry: " + entryName);
                            continue;
                        } else {
                            Logger.debug(null, () -> "Unzip - overwriting file entry: " + entryName);
                        }
                    } else {
                        Logger.debug(null, () -> "Unzip - extracting file entry: " + entryName);
                    }
                    // An archive need not hold an entry for each directory, so the parent is made
                    // here. Only the file stream is closed per entry; zipInputStream stays open for
                    // the next entry.
                    outputFile.getParentFile().mkdirs();
                    try (
                            FileOutputStream fileOutputStream = new FileOutputStream(outputFile)
                    ) {
                        int len;
                        // Copy buffer to file
                        while ((len = zipInputStream.read(buffer)) != -1)
                            fileOutputStream.write(buffer, 0, len);
                        // Add extracted file to list
                        unwrappedFiles.add(outputFile);
                    } catch (IOException e) {
                        // After a failure the loop moves on to the next entry, and this file is
                        // not added to the result.
                        Logger.error(null, () -> "Unzip - failed extracting file entry: " + entryName);
                    }
                }
            }
        }
        return unwrappedFiles;
    }

    /**
     * Copies input stream to output stream specified by a zip entry.
     * @param buffer            The data block used for copying.
     * @param out               The output stream containing compressed data.
     * @param inputStream       The input stream containing data to store.
     * @param entryName         The entry name.
     * @throws IOException      If any I/O error occurs.
     */
    private static void writeEntryIntoArchive(byte[] buffer, ZipOutputStream out, InputStream inputStream, String entryName) throws IOException {
        // Create a new ZIP entry
        out.putNextEntry(new ZipEntry(entryName));
        // Write the bytes to the zip file
        int length;
        // Copies until the source reports -1. For a ZipInputStream that is the end of the current
        // entry; for a file stream it is the end of the file.
        while ((length = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        // Close the ZIP entry
        out.closeEntry();
    }

    /**
     * Compresses a bunch of files into a zip file.
     * @param filesToZip    An array with the files to compress;
     * @param archiveName   The destination zip file.
     * @throws IOException  if any I/O error occurs.
     */
    public static void zip(File[] filesToZip, File archiveName) throws IOException {
        // If zip file exists, abort
        if (archiveName.isFile()) throw new IOException("Zip archive already exists");
        // Else if cannot be created, abort
        else if (!archiveName.createNewFile()) throw new IOException("Failed creating zip archive " + archiveName.getAbsolutePath());

        // Create new zip file
        try (
                ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archiveName)))
        ) {
            // Compress the files
            zipOut.setMethod(ZipOutputStream.DEFLATED);

            // Each input becomes a top-level entry, and a directory adds its own entry and then
            // its contents recursively.
            for (File file : filesToZip) {
                zipFile(file, "", zipOut);
            }
        }
    }

    /**
     * Compresses a file or directory to zip output stream.
     * @param file          The file to compress.
     * @param parentPath    The entry name of the directory holding the file, with its trailing
     *                      slash, or empty at the top level.
     * @param zipOut        The output
     * @throws IOException  if any I/O error occurs.
     */
    private static void zipFile(File file, String parentPath, ZipOutputStream zipOut) throws IOException {
        // Entries keep the hierarchy, so a directory logs holding a.txt yields logs/ and then
        // logs/a.txt. A path that is neither a directory nor a regular file, such as a missing
        // one, adds no entry and raises no error; a directory that cannot be listed is an error.
        byte[] buffer = new byte[1024];
        // If file is a directory, zip contents
        if (file.isDirectory()) {
            // New entry may throw error here if a non-dir file (same name as dir) has been added previously
            ZipEntry entry = new ZipEntry(parentPath + file.getName() + "/");
            // Create new zip entry
            zipOut.putNextEntry(entry);
            // A directory entry carries no data; the next putNextEntry closes it.
            Logger.debug(null, () -> "Zip - directory entry added: " + entry.getName());
            // Compress contents
            File[] contentFiles = file.listFiles();
            if (contentFiles == null) throw new IOException("Failed listing directory " + file.getAbsolutePath());
            // listFiles returns no defined order, so the order of a directory's child entries may
            // vary.
            for (File contentFile : contentFiles) {
                zipFile(contentFile, entry.getName(), zipOut);
            }
        } // Else if input is a file
        else if (file.isFile()) {
            // Create a zip entry
            ZipEntry entry = new ZipEntry(parentPath + file.getName());
            // Write zip entry into stream
            zipOut.putNextEntry(entry);
            // Open and close automatically input stream
            try (FileInputStream fis = new FileInputStream(file)) {
                // Write file data into zip file
                int length;
                // The file stream is closed by try-with-resources, but the entry stays open until
                // the next putNextEntry or the close of zipOut.
                while ((length = fis.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, length);
                }
            }
            Logger.debug(null, () -> "Zip - file entry added: " + entry.getName());
        }
    }

    /**
     * Creates a new zip file with the entries of existing archives followed by the given files.
     * @param existingArchives      Existing archives to append into the new zip file, if any.
     * @param zipName               The zip target file. This file must not exist yet.
     * @param filesToZip            An array with the files to be copied into the final zip file.
     * @throws IOException          If {@code zipName} exists or filesToZip has an error on any file.
     */
    public static void zipIntoArchive(List<File> existingArchives, File zipName, File[] filesToZip) throws IOException {
        // If zip file exists, abort
        if (zipName.exists()) throw new IOException("Zip archive already exists");
        // Else if cannot be created, abort
        else if (!zipName.createNewFile()) throw new IOException("Failed creating zip archive " + zipName.getAbsolutePath());

        // Reuse buffer
        byte[] buffer = new byte[1024];

        // Create new zip file
        try (
                ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipName)));
        ) {
            // Copy entries from existing zip file, if any
            if (existingArchives != null && !existingArchives.isEmpty()) {
                // Append entries
                for (File file : existingArchives) {
                    // Archives are copied in list order, and all their entries come before the
                    // entries for filesToZip.
                    appendEntriesFromArchive(buffer, zipOut, file);
                }
            }

            // Copy entries from files to be compressed into the zip file
            for (int i = 0; i < filesToZip.length; i++) {
                File file = filesToZip[i];
                // Only the bare file name is used. Two inputs with the same name, or a name
                // already copied from an existing archive, make putNextEntry throw a ZipException
                // that ends the whole call.
                String entryName = file.getName();
                // A directory or missing path cannot be opened as a FileInputStream, so it throws
                // here and ends the call.
                try (FileInputStream fis = new FileInputStream(file)) {
                    writeEntryIntoArchive(buffer, zipOut, fis, entryName);
                }
            }
        }
    }
}
