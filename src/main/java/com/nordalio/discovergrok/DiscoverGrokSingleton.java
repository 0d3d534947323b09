/*
 * Serves as the Android Application object and keeps app-wide state in static fields, so other
 * classes reach the context, the Ugi instance, the selected tag database and the user settings
 * through static getters. On creation it makes sure the default database exists on disk, reads the
 * saved settings, and loads the selected database, falling back to the default. It then creates
 * and opens the Ugi connection. Every setter that changes the database name, branding or ASCII
 * display flag writes all three back to shared preferences, so the stored values follow the static
 * ones.
 */
package com.nordalio.discovergrok;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.Log;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiServer;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.discovergrok.db.FileSystem;
import com.nordalio.discovergrok.db.Initializer;
import com.nordalio.discovergrok.db.Tags;
import com.nordalio.discovergrok.db.data.TagDb;

public class DiscoverGrokSingleton extends Application implements Ugi.ConnectionStateListener {

    private static final String PREFERENCES_KEY = "com.nordalio.discovergrok";
    private static final String TAG = "DiscoverGrokSingleton";
    private static final String DB_SELECTION_KEY = PREFERENCES_KEY + ".db.selection";
    private static final String BRANDING_KEY = PREFERENCES_KEY + ".branding";
    private static final String USER_ASCII_DISPLAY_KEY = PREFERENCES_KEY + ".userAsciiDisplay";
    /**
     * Unlike the other keys this one has no prefix, and saveSettings never writes it; only its own
     * getter and setter below read and write it.
     */
    private static final String HAVE_SHOWN_OBSOLETE_MESSAGE_KEY = "haveShownObsoleteMessage";

    /**
     * Name of the selected database folder under the db root; it is reset to the default name
     * whenever that folder fails to load.
     */
    private static String sTagDbName;
    private static String sBranding;
    private static boolean sUserAsciiDisplay;

    private static DiscoverGrokSingleton sApplicationSingleton;

    private static Ugi sUgi;
    private static TagDb sTagDb;

    @Override
    public void onCreate() {
        super.onCreate();
        // Reset the VM policy to an empty one
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Assigned before anything else because Initializer, loadDbFromSettings and the FileSystem
        // helpers reach the context through the static getContext().
        sApplicationSingleton = this;

        // Make sure default db's are available
        // This may involve unzipping a default db if this is the first launch
        Initializer.initializeDbDefaults(sApplicationSingleton);

        // Load settings, including the default database
        loadSettings();
        // Must follow loadSettings, which fills sTagDbName from preferences; loading also saves
        // the settings back.
        loadDbFromSettings();

        UgiServer.getSingleton().setDebugLevel(UgiServer.DebugLevels.OneLine);
        sUgi = Ugi.createSingleton(sApplicationSingleton);
        UgiUiUtil.setUseNordaLioStyleAlerts(true);
        // Logging status flags (0x1002)
        sUgi.setLoggingStatus(4098);
        sUgi.openConnection();
        sUgi.addConnectionStateListener(this);
    }

    /**
     * Resolves sTagDb from sTagDbName with two fallbacks, first the default database and then an
     * empty TagDb, so sTagDb is never null after this returns. For example, a saved name whose
     * folder was deleted logs an error, switches to the default and stores that name.
     */
    private static void loadDbFromSettings() {
        sTagDb = Tags.getDb(sApplicationSingleton, sTagDbName);

        if (sTagDb == null) {
            Log.e(TAG, String.format("Unable to load TagDb %s. Reverting to default DB", sTagDbName));
            sTagDbName = FileSystem.TAG_DB_DEFAULT;
            sTagDb = Tags.getDb(getContext(), sTagDbName);

            // In case even the default DB did not populate, force at least something so we don't crash
            if (sTagDb == null) {
                sTagDb = new TagDb();
            }
        }

        // Persist the (possibly reverted) selection
        sApplicationSingleton.saveSettings();
    }

    private void loadSettings() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        // First-launch defaults are the default database name, empty branding and ASCII display
        // off.
        sTagDbName = prefs.getString(DB_SELECTION_KEY, FileSystem.TAG_DB_DEFAULT);
        sBranding = prefs.getString(BRANDING_KEY, "");
        sUserAsciiDisplay = prefs.getBoolean(USER_ASCII_DISPLAY_KEY, false);

        Log.i(TAG, "Current db: " + sTagDbName);
    }

    private void saveSettings() {
        SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE).edit();
        editor.putString(DB_SELECTION_KEY, sTagDbName);
        editor.putString(BRANDING_KEY, sBranding);
        editor.putBoolean(USER_ASCII_DISPLAY_KEY, sUserAsciiDisplay);
        // commit() writes synchronously, so the values are on disk when the calling setter
        // returns.
        editor.commit();
    }

    public static boolean getHaveShownObsoleteMessage() {
        return sApplicationSingleton.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE)
                .getBoolean(HAVE_SHOWN_OBSOLETE_MESSAGE_KEY, false);
    }

    public static void setHaveShownObsoleteMessage(boolean haveShownObsoleteMessage) {
        SharedPreferences.Editor editor =
                sApplicationSingleton.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE).edit();
        editor.putBoolean(HAVE_SHOWN_OBSOLETE_MESSAGE_KEY, haveShownObsoleteMessage);
        editor.commit();
    }

    public static void resetDefaultDb() {
        // The folder is deleted first because initializeDbDefaults skips unzipping whenever an
        // entry with the default name is present; removing it forces a fresh copy from the bundled
        // archive.
        FileSystem.deleteDbFolder(sApplicationSingleton, FileSystem.TAG_DB_DEFAULT);
        Initializer.initializeDbDefaults(sApplicationSingleton);

        sTagDbName = FileSystem.TAG_DB_DEFAULT;
        loadDbFromSettings();
    }

    public static void deleteCurrentDb() {
        // The default folder is the fallback target below, so a request to delete it is refused.
        if (usingDefaultDb()) {
            Log.e(TAG, "Attempted to delete the default DB? Ignoring request.");
            return;
        }

        FileSystem.deleteDbFolder(sApplicationSingleton, sTagDbName);

        // Once the folder is gone, the selection moves to the default and loadDbFromSettings saves
        // that choice.
        sTagDbName = FileSystem.TAG_DB_DEFAULT;
        loadDbFromSettings();
    }

    public static boolean usingDefaultDb() {
        return FileSystem.TAG_DB_DEFAULT.equals(sTagDbName);
    }

    public static Context getContext() {
        return sApplicationSingleton;
    }

    public static Ugi getUgi() {
        return sUgi;
    }

    public static String getTagDbName() {
        return sTagDbName;
    }

    public static TagDb getTagDb() {
        return sTagDb;
    }

    public static void setTagDb(String tagName) {
        TagDb tagDb = Tags.getDb(getContext(), tagName);

        // First, verify it loads
        if (tagDb == null) {
            throw new IllegalArgumentException("Unable to load DB: " + tagName);
        }

        // Set all data together
        sTagDbName = tagName;
        sTagDb = tagDb;

        // Save as default for next instantiation
        sApplicationSingleton.saveSettings();
    }

    public static String getBranding() {
        return sBranding;
    }

    public static void setBranding(String branding) {
        sBranding = branding;
        sApplicationSingleton.saveSettings();
    }

    public static boolean getUserAsciiDisplay() { return sUserAsciiDisplay; }

    public static void setUserAsciiDisplay(boolean val) {
        sUserAsciiDisplay = val;
        sApplicationSingleton.saveSettings();
    }

    @Override
    public void connectionStateChanged(Ugi.ConnectionStates connectionState) {
        // Only the incompatible-reader state is handled; every other state is ignored. The dialog
        // needs the window of the screen in front, so none shows while no screen is there.
        Activity activity = sUgi.getCurrentActivity();
        if (connectionState == Ugi.ConnectionStates.INCOMPATIBLE_READER && activity != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("Incompatible Reader");
            alert.setMessage("Reader (protocol "+ sUgi.getReaderProtocolVersion() +
                    ") is incompatible with host (protocol " +
                    sUgi.getRequiredProtocolVersion() + ")");
            alert.setNeutralButton("Ok", null);
            alert.show();
        }
    }
}
