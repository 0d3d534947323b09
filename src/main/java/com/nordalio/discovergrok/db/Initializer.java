/*
 * Copies bundled assets into the database root: the default database archive on first launch,
 * another named archive on request, and a template data.json for a newly created database folder.
 * Failures to open an archive are logged and swallowed, while a failed template copy is rethrown
 * unchecked.
 */
package com.nordalio.discovergrok.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.util.android.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

// Sets up tag databases from the bundled assets
public class Initializer {
    private static final String TAG = "DB Initializer";
    public static final String TEMPLATE_DB_JSON_FILE = "db_template.json";

    public static void initializeDbDefaults(Context context) {
        Preconditions.checkNotNull(context);

        AssetManager am = context.getResources().getAssets();

        File dataDir = FileSystem.getDbRootDirectory(context);
        String[] children = dataDir.list();
        // getDbRootDirectory has just tried to create the root, so null from list() means it still
        // does not exist or cannot be read.
        if (null == children) {
            throw new RuntimeException("Unable to create data directory.");
        }

        // If we have a flash cards dir, assume we're up and running
        List<String> childrenList = Arrays.asList(children);
        // Only the name is checked, so any entry called by the default name, even an empty folder,
        // skips the unzip; this is why resetDefaultDb deletes the folder first.
        if (childrenList.contains(FileSystem.TAG_DB_DEFAULT)) {

            Log.i(TAG, String.format("Found %s in %s, no unzipping needed.",
                    FileSystem.TAG_DB_DEFAULT, dataDir.getAbsolutePath()));
            return;
        }

        // When we got here, we know we don't yet have a flashcards directory
        // so let's do all that we can to get one
        Log.i(TAG, "No default db directory found; unzipping default db.");
        try {
            InputStream inputStream = am.open("flashcards.zip");
            ZipUtil.unzipAssetIntoDirectory(inputStream, dataDir.getAbsolutePath());
        } catch (IOException e) {
            // The error is not rethrown, so startup continues and the singleton falls back to an
            // empty TagDb if the default cannot be loaded.
            Log.e(TAG, "While opening asset flashcards.zip", e);
        }
    }

    public static void useOtherZip(Context context, String zipName, String tagDbName) {
        AssetManager am = context.getResources().getAssets();

        File dataDir = FileSystem.getDbRootDirectory(context);
        try {
            InputStream inputStream = am.open(zipName);
            ZipUtil.unzipAssetIntoDirectory(inputStream, dataDir.getAbsolutePath());
            // Reached only if opening and unzipping raised no IOException; setTagDb then selects
            // and saves the new database, and throws if it cannot load.
            DiscoverGrokSingleton.setTagDb(tagDbName);
        } catch (IOException e) {
            Log.e(TAG, "While opening asset " + zipName, e);
        }
    }

    public static void createNewDbFileFromTemplate(Context context, File dbDirectory) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(dbDirectory);
        Preconditions.checkArgument(dbDirectory.isDirectory(), "dbDirectory must be a valid directory.");

        AssetManager am = context.getResources().getAssets();

        try {
            File dbFile = new File(dbDirectory, FileSystem.JSON_FILE_NAME);

            // Closer closes both streams in reverse order of registration, and rethrow keeps the
            // copy error as the primary exception if closing also fails.
            Closer closer = Closer.create();
            try {
                InputStream in = closer.register(am.open(TEMPLATE_DB_JSON_FILE));
                // FileOutputStream truncates an existing data.json, so the template replaces any
                // previous content.
                OutputStream out = closer.register(new FileOutputStream(dbFile));
                ByteStreams.copy(in, out);
            } catch (Throwable t) {
                throw closer.rethrow(t);
            } finally {
                closer.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "While creating new db file from template", e);
            // Wrapped unchecked so callers need not declare IOException but still see the failure.
            throw new RuntimeException(e);
        }
    }
}
