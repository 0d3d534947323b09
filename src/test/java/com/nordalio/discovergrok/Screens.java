/*
 * Static helpers the screen tests share to act as a user. Robolectric moves main-looper time only
 * when idle runs it, so open, openAndLeave and click each idle after acting and posted work has
 * run before callers assert. Dialogs are found through Robolectric's record of the latest dialog,
 * list rows by laying out a ListView at a fixed size, and jpeg writes a one-color test image.
 * MediaProvider answers call with a file URI for the path it gets and returns empty cursors for
 * queries.
 */
package com.nordalio.discovergrok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the screen tests do as a user: let time pass, open a screen, read a list, read and tap a dialog.
 */
public class Screens {

    public static void idle(double seconds) {
        // Fractions become whole milliseconds, truncated: 0.5 gives 500 ms and 1.1 gives 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible; the half
        // second then runs work posted during those steps.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(0.5);
        return activity;
    }

    /** Opens a screen, lets it run, then leaves it with the phone's Back key. */
    public static void openAndLeave(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        idle(1);
        // onBackPressed only asks the activity to finish; Robolectric does not run the later
        // lifecycle callbacks by itself, so the controller drives pause, stop and destroy.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        idle(0.5);
    }

    /** The titles of a list of tag_list_item rows. */
    public static List<String> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // A ListView creates child rows only when laid out; rows below 3000 pixels are not created
        // and so are not counted.
        list.measure(0, 0);
        list.layout(0, 0, 480, 3000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row must contain tagDbListItemText, or this throws a NullPointerException.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tagDbListItemText)).getText().toString());
        }
        return titles;
    }

    public static Dialog dialog() {
        // Null when no dialog has been shown since Robolectric's dialog record was last reset.
        return ShadowDialog.getLatestDialog();
    }

    public static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    public static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(0.5);
    }

    public static File jpeg(File file, int color) throws Exception {
        // A 640 by 480 bitmap filled with one color, written as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The system's media provider, as far as the camera intent asks it: a file's URI for a file. Its
     * images have no row for a query.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // arg is taken as a file path and returned as a file URI under EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // An empty cursor with the asked-for columns, so every query finds no rows.
            return new android.database.MatrixCursor(p);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }
}
