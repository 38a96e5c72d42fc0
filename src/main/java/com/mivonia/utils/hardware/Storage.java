/*
 * Provides file-system helpers: a free-space check on external storage, a root shell test for file
 * existence, recursive deletion with optional pruning of emptied parent directories, asset and
 * file copying, recursive file listing and a map of storage roots. Deletion renames an entry to a
 * timestamp-suffixed name before deleting it. With cascade, it then walks upward through
 * deleteEmptyParents until it reaches a non-empty directory or the given root. clearDirectory uses
 * listFileTree to find files and deleteFile to remove them. userDirectoryName must be assigned
 * before the first getUserDirectoryPath call, because the resulting File is cached in
 * userDirectory and reused.
 */
package com.mivonia.utils.hardware;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.mivonia.utils.shell.ShellProcess;
import com.mivonia.utils.shell.command.ShellCommand;

import info.velnonor.log.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Static class for handling resources.
 *
 */
public class Storage
{
    /**
     * External SD card storage location default alias.
     */
    private static final String EXTERNAL = "external";
    /**
     * External SD card storage location first alias.
     */
    private static final String EXTERNAL_SD_CARD = "externalSdCard";
    /**
     * Secondary storage root device.
     */
    private static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";
    /**
     * The user directory to use for the application.
     */
    public static String userDirectoryName;
    /**
     * Java representation of the used user directory.
     */
    private static File userDirectory;

    /**
     * Verify there is enough external memory available.
     *
     * @param requiredMemory required external memory (in megabytes)
     * @return true if more external memory than required is available, false otherwise
     */
    public static boolean checkExternalStorageCapacity(long requiredMemory)
    {
        try
        {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Available bytes are blocks times block size, and required megabytes are scaled by
            // 1048576, so 500 MB needs more than 524,288,000 bytes. Exactly equal capacity returns
            // false, as does any exception from StatFs.
            if (stat.getAvailableBlocksLong() * stat.getBlockSizeLong() > requiredMemory * 1048576)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            // Error while checking storage capacity.
        }
        return false;
    }

    /**
     * Check if a file path exits.
     *
     * @param filePath the file path
     * @return true if path exists, false otherwise
     */
    public static boolean existsFileShell(String filePath)
    {
        // Single-quote the path so it is passed to the shell as one literal argument
        String quotedPath = "'" + String.valueOf(filePath).replace("'", "'\\''") + "'";
        // The quoting closes the literal, adds an escaped quote and reopens it, so a'b becomes
        // 'a'\''b'. The command runs as root and its exit code is compared. test -f exits 0 only
        // for an existing regular file, so a directory path yields false.
        int result = new ShellProcess(new ShellCommand("[ -f " + quotedPath + " ]")).setAsRoot(true).setProcessStreams(true).exec();
        return result == 0;
    }

    /**
     * Remove the content of a directory.
     *
     * @param directory directory
     */
    public static void clearDirectory(File directory) throws InterruptedException
    {
        // Only the contents are removed; the directory itself stays, and these deletions do not
        // cascade to parents.
        if (directory == null || !directory.exists() || !directory.isDirectory())
        {
            return;
        }
        String[] fileNames = directory.list();
        if (fileNames == null)
        {
            return;
        }
        for (String fileName : fileNames)
        {
            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }
            deleteFile(new File(directory, fileName));
        }
    }

    /**
     * Remove specific file extensions.
     *
     * @param directory target directory
     * @param extensions extensions to remove
     */
    public static void clearDirectory(File directory, String[] extensions) throws InterruptedException
    {
        if (directory == null || extensions == null || extensions.length == 0)
        {
            return;
        }

        // listFileTree returns regular files from every depth and never directories, so the
        // patterns are tested against files in all subdirectories.
        Collection<File> allFiles = listFileTree(directory);

        if (allFiles.isEmpty())
        {
            return;
        }

        List<Pattern> patterns = new ArrayList<>();
        for (String contentType : extensions)
        {
            // Each pattern must match the whole file name, ending in a dot and the extension,
            // case-sensitively: jpg matches a.b.jpg but not a.JPG, a.jpeg or jpgfile. The
            // extension is inserted as regular expression text.
            patterns.add(Pattern.compile(".*\\." + contentType));
        }
        for (File file : allFiles)
        {
            if (file.exists() && file.isFile())
            {
                for (Pattern pattern : patterns)
                {
                    if (pattern.matcher(file.getName()).matches())
                    {
                        // Cascading with directory as root removes subdirectories emptied by this
                        // deletion but stops before directory itself. When two patterns match one
                        // file, the later call finds the file gone and does nothing.
                        deleteFile(file, true, directory);
                    }
                }
            }
        }
    }

    /**
     * Copy the content of a file from /assets path.
     *
     * @param context the application Context
     * @param assetsFileName the asset name
     * @throws IOException on copy error
     */
    public static void copyAssetsFile(Context context, String assetsFileName) throws IOException
    {
        // The asset is written under the same name into the app's private files directory.
        // MODE_PRIVATE replaces any existing file, and try-with-resources closes both streams even
        // when copying fails.
        try (InputStream is = context.getAssets().open(assetsFileName); OutputStream fos = context.openFileOutput(assetsFileName, Context.MODE_PRIVATE))
        {
            byte[] buffer = new byte[1024];
            int length;

            // read returns -1 at end of stream, and only the bytes actually read are written.
            while ((length = is.read(buffer)) != -1)
            {
                fos.write(buffer, 0, length);
            }
            fos.flush();
        }
    }

    /**
     * Tries to copy the content of a file from /assets path without throwing an exception.
     *
     * @param context the application Context
     * @param assetsFileName the asset name
     * @return true if file copied successfully, false otherwise
     */
    public static boolean copyAssetsFileQuietly(Context context, String assetsFileName)
    {
        try
        {
            // Any IOException, whether from opening or from copying, becomes a logged warning and
            // false, and a partly written target may remain.
            copyAssetsFile(context, assetsFileName);
            return true;
        }
        catch (IOException e)
        {
            Logger.warn(null, () -> "Error while copying file " + assetsFileName + " from assets" + (e.getMessage() == null ? "." : e.getMessage()));
            return false;
        }
    }

    /**
     * Copy a file into another location.
     *
     * @param file source file path
     * @param newFile target file path
     * @throws IOException on copy error
     */
    public static void copyFile(File file, File newFile) throws IOException
    {
        // FileOutputStream creates or truncates newFile, whose parent directory must already
        // exist. The copy proceeds in 1024-byte chunks until read returns no more bytes.
        try (InputStream is = new FileInputStream(file); OutputStream os = new FileOutputStream(newFile))
        {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0)
            {
                os.write(buffer, 0, length);
            }
        }
    }

    /**
     * Remove empty parent directories.
     *
     * @param directory directory to remove
     * @param root local root directory
     */
    private static void deleteEmptyParents(File directory, File root) throws InterruptedException
    {
        // Nothing happens unless directory is an existing directory, and the walk starts at
        // directory itself, not at its parent.
        if (directory == null || !directory.exists() || !directory.isDirectory())
        {
            return;
        }
        // Delete empty directories, walking up until the root or a non-empty directory
        while (directory != null)
        {
            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }
            // Paths are compared as absolute paths, so root itself is never removed. With a null
            // root the walk continues until it reaches a non-empty directory or the top of the
            // file system.
            if (root != null && directory.getAbsolutePath().equals(root.getAbsolutePath()))
            {
                break;
            }
            // The first directory that still has entries, or that cannot be listed, ends the walk,
            // since its ancestors contain it and cannot be empty.
            File[] entries = directory.listFiles();
            if (entries == null || entries.length > 0)
            {
                break;
            }
            // The directory is renamed to its path plus the current millisecond count before
            // deletion. If renaming fails, nothing is deleted here and the walk moves on to the
            // parent, which still contains this directory and so stops the loop.
            File tempFile = new File(directory.getAbsolutePath() + System.currentTimeMillis());
            if (directory.renameTo(tempFile))
            {
                String directoryPath = directory.getAbsolutePath();
                if (tempFile.delete())
                {
                    Logger.debug(null, () -> "Directory " + directoryPath + " deleted successfully.");
                }
                else
                {
                    Logger.warn(null, () -> "Error while deleting " + directoryPath + " directory!");
                }
            }
            directory = directory.getParentFile();
        }
    }

    /**
     * Delete a file or directory recursively.
     *
     * @param targetFile file to delete
     */
    public static void deleteFile(File targetFile) throws InterruptedException
    {
        deleteFile(targetFile, false, null);
    }

    /**
     * Delete a file or directory recursively.
     *
     * @param targetFile file to delete
     * @param cascade delete directory or file recursively up to the root
     * @param rootDirectory maximum path to delete up to (while cascading the operation up to the
     *        parents path)
     */
    public static void deleteFile(File targetFile, boolean cascade, File rootDirectory) throws InterruptedException
    {
        // Null or missing targets are ignored without a log.
        if (targetFile != null && targetFile.exists())
        {
            if (targetFile.isDirectory())
            {
                // Children are removed first, depth first, because a directory can only be deleted
                // once it is empty. cascade and rootDirectory are passed down to every child.
                String[] children = targetFile.list();
                if (children != null && children.length != 0)
                {
                    for (String childName : children)
                    {
                        if (Thread.interrupted())
                        {
                            throw new InterruptedException();
                        }
                        deleteFile(new File(targetFile, childName), cascade, rootDirectory);
                    }

                }
                // Rename first, then delete the renamed directory.
                File tempFile = new File(targetFile.getAbsolutePath() + System.currentTimeMillis());
                // If the timestamp rename fails, deletion is tried under the original name; either
                // way a failure is only logged, never thrown.
                if (targetFile.renameTo(tempFile))
                {
                    if (!tempFile.delete())
                    {
                        Logger.warn(null, () -> "Error while deleting " + targetFile.getAbsolutePath() + " directory!");
                    }
                    else
                    {
                        Logger.debug(null, () -> "Directory " + targetFile.getAbsolutePath() + " deleted successfully.");
                    }
                }
                else if (targetFile.delete())
                {
                    Logger.debug(null, () -> "Directory " + targetFile.getAbsolutePath() + " deleted successfully.");
                }
                else
                {
                    Logger.warn(null, () -> "Error while deleting " + targetFile.getAbsolutePath() + " directory!");
                }
                // For a directory the cascade runs whether or not the deletion succeeded, starting
                // from its parent.
                if (cascade)
                {
                    deleteEmptyParents(targetFile.getParentFile(), rootDirectory);
                }
            }
            else
            {
                // Rename first, then delete the renamed file.
                File tempFile = new File(targetFile.getAbsolutePath() + System.currentTimeMillis());
                // For a file, a failed delete after a successful rename returns early and skips
                // the cascade.
                if (targetFile.renameTo(tempFile))
                {
                    if (!tempFile.delete())
                    {
                        Logger.warn(null, () -> "Error while deleting " + targetFile.getAbsolutePath() + " file!");
                        return;
                    }
                    Logger.debug(null, () -> "File " + targetFile.getAbsolutePath() + " deleted successfully.");
                    if (cascade)
                    {
                        deleteEmptyParents(targetFile.getParentFile(), rootDirectory);
                    }
                }
                else if (targetFile.delete())
                {
                    Logger.debug(null, () -> "File " + targetFile.getAbsolutePath() + " deleted successfully.");
                    if (cascade)
                    {
                        deleteEmptyParents(targetFile.getParentFile(), rootDirectory);
                    }
                }
                else
                {
                    Logger.warn(null, () -> "Error while deleting " + targetFile.getAbsolutePath() + " file!");
                }
            }
        }
    }

    /**
     * Get all storage locations available. The external SD card will be in "external" by default.
     *
     * @return Map of available storage locations
     */
    public static Map<String, String> getAllStorageLocations()
    {
        // The external key always holds the user directory path, which getUserDirectoryPath
        // creates if it is missing.
        Map<String, String> map = new HashMap<>(10);
        String defaultPath = getUserDirectoryPath();
        map.put(EXTERNAL, defaultPath);
        String rawSecondaryStoragesStr = System.getenv(ENV_SECONDARY_STORAGE);
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr))
        {
            // SECONDARY_STORAGE is read as a colon-separated path list; an unset or empty variable
            // adds nothing.
            String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(":");
            for (int i = 0; i < rawSecondaryStorages.length; i++)
            {
                // The first entry is keyed externalSdCard and later ones get an index suffix, so
                // /a:/b:/c gives externalSdCard, externalSdCard_1 and externalSdCard_2. Empty
                // segments between colons are stored as empty paths.
                map.put(EXTERNAL_SD_CARD.concat(String.format(i == 0 ? "" : "_%d", i)), rawSecondaryStorages[i]);
            }

        }
        return map;
    }

    /**
     * Get the main directory path to use. Will be located on the external storage device.
     *
     * @return the main directory path
     */
    public synchronized static String getUserDirectoryPath()
    {
        // The File is built once, under the class lock, from the value of userDirectoryName at
        // that moment; later changes to the name have no effect.
        if (userDirectory == null)
        {
            // Initialize the user directory
            userDirectory = new File(Environment.getExternalStorageDirectory(), userDirectoryName);
        }
        // Creation is retried on every call while the directory is missing. A failed mkdirs is not
        // reported, and the path is returned anyway.
        if (!userDirectory.isDirectory() && userDirectory.mkdirs())
        {
            Logger.debug(null, () -> "Successfully created directory for user files.");
        }
        return userDirectory.getAbsolutePath();
    }

    /**
     * List all files within a root directory.
     *
     * @param root the root directory
     * @return list of files
     */
    public static Collection<File> listFileTree(File root) throws InterruptedException
    {
        return listFileTree(root, null);
    }

    /**
     * List all files within a root directory.
     *
     * @param root the root directory
     * @param filter the file filter
     * @return list of files
     */
    public static Collection<File> listFileTree(File root, FileFilter filter) throws InterruptedException
    {
        // A HashSet gives no particular order and discards duplicates. A null root or an
        // unlistable directory yields an empty set.
        Set<File> fileTree = new HashSet<>();
        if (root == null)
        {
            return fileTree;
        }
        // The filter also applies to subdirectories, so a directory it rejects is never descended
        // into.
        File[] subFiles = root.listFiles(filter);
        if (subFiles == null)
        {
            return fileTree;
        }
        for (File entry : subFiles)
        {
            if (Thread.interrupted())
            {
                throw new InterruptedException();
            }
            // Anything that is not a regular file is treated as a directory and recursed into, and
            // only files are added.
            if (entry.isFile())
            {
                fileTree.add(entry);
            }
            else
            {
                fileTree.addAll(listFileTree(entry, filter));
            }
        }
        return fileTree;
    }
}
