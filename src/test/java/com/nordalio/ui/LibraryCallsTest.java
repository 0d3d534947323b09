/*
 * Robolectric tests of helpers the app calls like a library. UgiLocation waits for a fix accurate
 * to 100 m and reports status strings. UgiQueuedActions keeps actions and invokes each by class
 * and method name until it reports success. UgiJson writes and reads JSON files, and
 * DiscoverGrokDialog builds dialogs, one of which follows the reader's connection. Static state is
 * shared within each test: Upload's sent list and serverUp flag, UgiLocation's stored location and
 * the queue singleton.
 */
package com.nordalio.ui;

import static com.nordalio.discovergrok.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.nordalio.discovergrok.GrokkerField;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.util.android.DiscoverGrokDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    @Rule
    public final GrokkerField field = new GrokkerField("{}");

    /**
     * Every fix has the same coordinates and a current elapsed-realtime stamp, so only the
     * accuracy varies between calls.
     */
    private static Location fix(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.520008);
        location.setLongitude(13.404954);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void locationServicesWaitForAnAccurateFix() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled on the shadow LocationManager before any request, so the
        // simulated fixes below come from an enabled provider.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Without the location permission it waits until cancelled
        List<String> statuses = new ArrayList<>();
        List<Boolean> results = new ArrayList<>();
        UgiLocation.startLocationServices(context, ok -> results.add(ok), status -> statuses.add(status));
        // Without ACCESS_FINE_LOCATION the first status is "waiting for valid location". After
        // cancelling, 1.5 s of idle delivers a single false to the result callback.
        assertEquals("waiting for valid location", statuses.get(0));
        UgiLocation.cancelStartLocationServices();
        idle(1.5);
        assertEquals(List.of(false), results);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // As the README's example calls it
        UgiLocation.startLocationServices(context, ok -> results.add(ok), status -> statuses.add(status));
        // A 250.4 m fix shows as "250M" against the 100 m target and adds no result. The 42 m fix
        // is within 100 m, so true follows the earlier false.
        shadowOf(manager).simulateLocation(fix(250.4f));
        idle(1);
        assertEquals("Accuracy: 250M, looking for 100M", statuses.get(statuses.size() - 1));
        shadowOf(manager).simulateLocation(fix(42f));
        idle(1);
        assertEquals(List.of(false, true), results);
        // The debug string rounds latitude 52.520008 to 52.5200 and longitude 13.404954 to
        // 13.4050, and shows altitude 0 and accuracy 42 as whole numbers.
        assertEquals("gps: lat: 52.5200, long: 13.4050, alt: 0, acc: 42", UgiLocation.debugLocationString(UgiLocation.getLocation()));

        UgiLocation.stopLocationServices();
        // After stopLocationServices a 7 m fix is not taken, and the stored location keeps
        // accuracy 42.
        shadowOf(manager).simulateLocation(fix(7f));
        assertEquals(42f, UgiLocation.getLocation().getAccuracy(), 0);
    }

    /** A queued action's target, as a caller writes it: a public static (Object, QueuedActionCompletion). */
    public static class Upload {
        /**
         * Static, so it collects across every call in the test; data is added only while serverUp
         * is true.
         */
        static final List<Object> sent = new ArrayList<>();
        static boolean serverUp;

        /**
         * Passes serverUp to completion.exec on every call, so while the server is down each
         * action reports failure and stays queued.
         */
        public static void send(Object data, UgiQueuedActions.QueuedActionCompletion completion) {
            if (serverUp) {
                sent.add(data);
            }
            completion.exec(serverUp);
        }
    }

    @Test
    public void queuedActionsRunUntilTheyReportSuccess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UgiQueuedActions queue = UgiQueuedActions.getSingleton();
        // One Map and 19 strings make 20 actions, each queued by class and by the method name
        // "send".
        queue.queueAction(context, Upload.class, "send", Map.of("epc", "300833B2DDD9014000000001"));
        for (int i = 1; i < 20; i++) {
            queue.queueAction(context, Upload.class, "send", "action " + i);
        }
        assertEquals("each action queued in a loop keeps its own file", 20, queue.getQueuedCount(context));

        List<String> counts = new ArrayList<>();
        Upload.serverUp = false;
        // The callback receives the number tried and the number that succeeded: "20/0" while the
        // server is down, then "20/20".
        queue.attemptQueuedActions(context, (total, ok) -> counts.add(total + "/" + ok));
        assertEquals(20, queue.getQueuedCount(context));

        Upload.serverUp = true;
        queue.attemptQueuedActions(context, (total, ok) -> counts.add(total + "/" + ok));
        assertEquals(List.of("20/0", "20/20"), counts);
        assertEquals(0, queue.getQueuedCount(context));
        // sent.get(i) for i = 1 to 19 is "action i", because the Map was sent first and sits at
        // index 0.
        for (int i = 1; i < 20; i++) {
            assertEquals("run in the order queued", "action " + i, Upload.sent.get(i));
        }
        assertEquals("300833B2DDD9014000000001", ((Map<?, ?>) Upload.sent.get(0)).get("epc"));

        queue.queueAction(context, Upload.class, "send", "third");
        queue.removeQueuedActions(context);
        assertEquals(0, queue.getQueuedCount(context));

        // An action whose method is gone is dropped, and the pass still ends
        queue.queueAction(context, Upload.class, "gone", "fourth");
        queue.queueAction(context, Upload.class, "send", "fifth");
        queue.attemptQueuedActions(context, (total, ok) -> counts.add(total + "/" + ok));
        // "2/1" means both actions were tried and only "fifth" succeeded. The count still drops to
        // 0, so the action naming "gone" is not kept for another pass.
        assertEquals(List.of("20/0", "20/20", "2/1"), counts);
        assertEquals(0, queue.getQueuedCount(context));
    }

    @Test
    public void jsonFilesAreWrittenAndReadBack() throws Exception {
        File file = File.createTempFile("ugi", ".json");
        UgiJson.writeToFile(file, Map.of("name", "Apple"));
        assertEquals("Apple", UgiJson.readFromFile(file, Map.class).get("name"));
        file.delete();
        // Reading a file that no longer exists gives null rather than an exception.
        assertEquals(null, UgiJson.readFromFile(file, Map.class));
    }

    @Test
    public void theDialogBuilderShowsItsPartsAndItsRuleRefusesInput() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> taps = new ArrayList<>();
        // build() alone shows the dialog: no show() is called before dialog() is expected to be
        // showing.
        DiscoverGrokDialog dialog = new DiscoverGrokDialog.Builder()
                .withContext(activity)
                .withColor(DiscoverGrokDialog.Color.Orange)
                .withTitle("Name")
                .withMessage("Name the set:")
                .withLeftButtonString("cancel")
                .withLeftButtonListener(v -> taps.add("cancel"))
                .withRightButtonString("save")
                .withRightButtonListener(v -> taps.add("save"))
                .build();
        Dialog shown = dialog();
        assertTrue(shown.isShowing());
        assertEquals("Name the set:", dialogText(R.id.textEditDialogMessage));
        assertEquals("save", dialogText(R.id.rightButtonText));
        EditText text = shown.findViewById(R.id.textEditContents);
        text.setText("Box #1");
        // A "#" in the text disables the right button. "  Box   1 " enables it, and getText
        // returns it trimmed with the run of spaces collapsed: "Box 1".
        assertFalse(shown.findViewById(R.id.textEditDialogRightButton).isEnabled());
        text.setText("  Box   1 ");
        assertTrue(shown.findViewById(R.id.textEditDialogRightButton).isEnabled());
        assertEquals("Box 1", dialog.getText());
        shown.findViewById(R.id.textEditDialogRightButton).performClick();
        assertEquals(List.of("save"), taps);
    }

    @Test
    public void theNotConnectedDialogFollowsTheReader() throws Exception {
        // The reader is written as unplugged and time is advanced before the dialog is made, so it
        // opens titled "disconnected".
        field.write("{'connected': false}");
        idle(1.5);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> cancelled = new ArrayList<>();
        DiscoverGrokDialog dialog = DiscoverGrokDialog.showNotConnectedDialog(activity, () -> cancelled.add("cancel"));
        assertEquals("disconnected", dialogText(R.id.textEditDialogTitle));

        field.write("{}");
        // "{}" leaves "connected" unset; 1.1 s later the open dialog's title has changed to
        // "connecting...".
        idle(1.1);
        assertEquals("connecting...", dialogText(R.id.textEditDialogTitle));

        click(dialog(), R.id.textEditDialogLeftButton);
        assertEquals(List.of("cancel"), cancelled);
        dialog.dismiss();
    }
}
