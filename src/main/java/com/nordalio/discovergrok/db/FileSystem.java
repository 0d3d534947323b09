/*
 * Maps tag database names to locations under the app's private files directory: a root at db/tags,
 * with one folder per database holding data.json and an images folder. Lookups return null when a
 * folder or file is missing and leave the check to callers, while the getOrCreate and images
 * helpers create directories as needed. Some helpers take the context and the current database
 * name from DiscoverGrokSingleton, so they work only after its onCreate has run.
 */
package com.nordalio.discovergrok.db;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.db.data.TaggedObject;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Static library for all file/directory-related actions for the app
 */
public class FileSystem {
    private static final String TAG = "FileSystem";

    public static final String APP_NAME = "DiscoverGrok";
    public static final String DB_PATH = "db/tags";

    // Note that all tagged object images in a db directory
    // are relative to the db/images directory and share the
    // name to_<id> where id is the database id
    public static final String IMAGE_DIRECTORY_NAME = "images";
    public static final String JSON_FILE_NAME = "data.json";

    public static final String TAGGED_OBJECT_IMAGE_PREFIX = "to_";

    public static final String TAG_DB_DEFAULT = "FlashCards";

    /**
     * Returns data.json in the named database folder, or null when it is absent or unreadable; an
     * empty or null name throws IllegalArgumentException.
     */
    public static File getSerializedDbFile(Context context, String dbName) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dbName));

        File dbDirectory = getDbDirectory(context, dbName);
        File dbFile = new File(dbDirectory, JSON_FILE_NAME);
        if (!dbFile.isFile() || !dbFile.canRead()) {
            Log.w(TAG, "No readable " + dbFile.getAbsolutePath());
            return null;
        }

        return dbFile;
    }

    public static File getDbRootDirectory(Context context) {
        Preconditions.checkNotNull(context);

        // getFilesDir() is never-null according to the Android docs
        File dbDirectory = new File(context.getFilesDir(), DB_PATH);

        // Runs on every lookup so the root exists before it is listed or joined; mkdirs also
        // returns false for an existing directory, so its result is not used.
        dbDirectory.mkdirs();

        return dbDirectory;
    }

    /*
     * Recursive folder delete.
     */
    public static void DeleteRecursive(File fileOrDirectory) {
      if (fileOrDirectory == null) {
        return;
      }
      // Children are removed first because File.delete fails on a directory that still has
      // entries.
      if (fileOrDirectory.isDirectory()) {
        for (File child : fileOrDirectory.listFiles()) {
          DeleteRecursive(child);
        }
      }
      fileOrDirectory.delete();
    }

    /**
     * Returns null rather than a path when the folder is missing or is a plain file.
     */
    public static File getDbDirectory(Context context, String dbName) {
        File dbRootDirectory = getDbRootDirectory(context);
        File dbDirectory = new File(dbRootDirectory, dbName);

        if (!dbDirectory.isDirectory()) {
            Log.w(TAG, "No DB subdirectory in " + dbDirectory.getAbsolutePath());
            return null;
        }

        return dbDirectory;
    }

    // Returns a File object that points to a Db directory for dbName,
    // creating all necessary subdirectories if necessary
    public static File getOrCreateDbDirectory(Context context, String dbName) {
        File dbRoot = FileSystem.getDbRootDirectory(context);
        File dbDir = new File(dbRoot, dbName);
        // mkdirs also creates the root and database folders if they are absent; data.json is not
        // written here, which Initializer.createNewDbFileFromTemplate does.
        dbDir.mkdirs();
        File imagesDir = new File(dbDir, FileSystem.IMAGE_DIRECTORY_NAME);
        imagesDir.mkdirs();

        return dbDir;
    }

    public static void deleteDbFolder(Context context, String tagDbName) {
        // A missing folder yields null, which DeleteRecursive ignores, so deleting an absent
        // database does nothing beyond the log line.
        File folder = getDbDirectory(context, tagDbName);
        Log.i(TAG, "Deleting db directory " + folder);
        DeleteRecursive(folder);
    }

    public static File getDbImagesDirectory(Context context, String dbName) {
        File dbDirectory = getDbDirectory(context, dbName);
        if (dbDirectory == null) {
            return null;
        }
        if (!dbDirectory.isDirectory()) {
            Log.w(TAG, "No DB subdirectory in " + dbDirectory.getAbsolutePath());
            return null;
        }

        File dbImagesDirectory = new File(dbDirectory, IMAGE_DIRECTORY_NAME);
        // A DB without an images directory gets one, so its tags' images can be saved
        if (!dbImagesDirectory.isDirectory()) {
            Log.w(TAG, "No DB images subdirectory in " + dbDirectory.getAbsolutePath() + "; creating it");
            dbImagesDirectory.mkdirs();
        }

        return dbImagesDirectory;
    }

    public static File getTagImageFile(TaggedObject taggedObject) {
        Preconditions.checkNotNull(taggedObject);
        String dbPath = FileSystem.getDbImagesDirectory(DiscoverGrokSingleton.getContext(),
                DiscoverGrokSingleton.getTagDbName()).getAbsolutePath();

        // Builds the path as the images directory, a separator, then to_ and the id; for example,
        // id 42 in the FlashCards database gives .../db/tags/FlashCards/images/to_42.
        return new File(String.format("%s%c%s%s", dbPath, File.separatorChar,
                FileSystem.TAGGED_OBJECT_IMAGE_PREFIX, taggedObject.get_id()));
    }

    public static boolean nonDefaultDbsExist() {
        List<String> dbNames = getDbNames();
        if (dbNames.isEmpty()) {
            // Gotta be something around that makes sense
            Log.e(TAG, "Empty/non-existant root directory?! Something's not right.");
            return false;
        }

        // Returns at the first name that differs from the default: [FlashCards] gives false, and
        // [FlashCards, Quiz] gives true.
        for (String dbName : dbNames) {
            if (!FileSystem.TAG_DB_DEFAULT.equals(dbName)) {
                return true;
            }
        }

        return false;
    }

    public static List<String> getDbNames() {
        File rootDir = FileSystem.getDbRootDirectory(DiscoverGrokSingleton.getContext());

        // list() returns null when the root cannot be read; otherwise it holds every child name,
        // plain files included, in no guaranteed order.
        String[] dbFolderNames = rootDir.list();
        if (dbFolderNames == null) {
            return Collections.emptyList();
        }

        return Arrays.asList(dbFolderNames);
    }

    public static File getFileInDataDirectory(String fileName) {
        // Resolves against the files directory itself, not the db root.
        File dataDir = DiscoverGrokSingleton.getContext().getFilesDir();
        return new File(dataDir, fileName);
    }
}
