/*
 * Keeps one process-wide reader facade that polls the Grokker on the main looper, turns what it
 * sees into connection states, and passes those states, battery snapshots and inventory changes on
 * to registered listeners. openConnection starts a check that reposts itself every second. A newly
 * plugged reader goes through CONNECTING and, half a second later, becomes CONNECTED or
 * INCOMPATIBLE_READER according to its protocol version. Inventories, antenna tuning and firmware
 * writes all run as Runnables posted to the same main-looper Handler that drives the checks. Each
 * screen must call the activity lifecycle hooks so that menus open on the front screen,
 * orientation follows the stored jack location and foreground inventories end with their screen.
 * Firmware goes in two steps: loadUpdate keeps the downloaded image, and firmwareUpdate later
 * writes it.
 */
package com.nordalio.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.nordalio.grokker.Grokker;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader facade: the connection to the Grokker, its state and battery, and the active inventory.
 * Created once with {@link #createSingleton(Context)}. Every callback is delivered on the main thread.
 */
public class Ugi {

    /**
     * Log tag used by log() and by the update-list warning.
     */
    private static final String TAG = "Ugi";

    /** The reader protocol this library needs; readers below it are INCOMPATIBLE_READER. */
    static final int REQUIRED_PROTOCOL_VERSION = 20;

    /**
     * SharedPreferences file that holds the jack location; it is read and written through the
     * stored context.
     */
    private static final String PREFERENCES = "com.nordalio.api";
    /**
     * Key under which the jack location is stored as AUDIO_JACK_BOTTOM or AUDIO_JACK_TOP; when
     * nothing is stored, bottom is assumed.
     */
    private static final String AUDIO_JACK_KEY = "audioJackLocation";
    private static final String AUDIO_JACK_BOTTOM = "bottom";
    private static final String AUDIO_JACK_TOP = "top";

    /**
     * Region codes offered by invokeSetRegion, in menu order; each code is passed unchanged to the
     * Grokker.
     */
    private static final String[] REGIONS = {"US", "EU", "JP", "CN", "KR", "AU", "IN", "BR"};
    /**
     * Delay before resetGrokker checks the connection, resets and reports.
     */
    private static final long RESET_MSEC = 1000;
    /**
     * Highest CH810 capacitor setting that tuneAntenna tries; it compares settings 0 through 31,
     * so 32 candidates per frequency.
     */
    private static final int MAX_CAP = 31;
    /**
     * Pause before each frequency is tuned, the first included; for example, a reader offering 8
     * frequencies takes at least 8 × 200 = 1600 ms.
     */
    private static final long TUNE_FREQUENCY_MSEC = 200;
    /**
     * Bytes counted per firmware progress step; a 1000-byte image reports 256, 512, 768 and 1000,
     * and only the last step is marked done.
     */
    private static final int FIRMWARE_BLOCK_BYTES = 256;
    /**
     * Pause before each firmware progress step, the first included, so the 1000-byte example takes
     * four steps of 50 ms.
     */
    private static final long FIRMWARE_BLOCK_MSEC = 50;

    /** How often the connection and battery are checked and reported. */
    private static final long REPORT_INTERVAL_MSEC = 1000;

    /** How long the reader takes from being seen to answering commands. */
    private static final long CONNECTING_MSEC = 500;

    /**
     * NOT_CONNECTED until the Grokker reports a reader, CONNECTING for CONNECTING_MSEC after that,
     * then CONNECTED or INCOMPATIBLE_READER depending on the protocol version.
     */
    public enum ConnectionStates { NOT_CONNECTED, CONNECTING, CONNECTED, INCOMPATIBLE_READER }

    /**
     * What report() tells battery reporters the reader is busy with; while an inventory is active
     * it reports INVENTORY, whatever ongoingOperation holds.
     */
    public enum OngoingOperations { INACTIVE, INVENTORY, FIRMWARE_UPDATE }

    /**
     * Called only on a real change of state, so it never receives the same state twice in a row.
     */
    public interface ConnectionStateListener {
        void connectionStateChanged(ConnectionStates connectionState);
    }

    /**
     * Receives report() snapshots: once soon after registering, on each check tick while the
     * connection is open, and on every state, inventory or operation change. The
     * charging-via-higher-power, backup-source and USB flags are always false here; the other
     * flags are false and the level is 0 while not CONNECTED.
     */
    public interface ReportConnectionStateAndBatteryInfoPeriodicallyCallback {
        void exec(ConnectionStates connectionState, OngoingOperations ongoingOperation, boolean batteryInfoValid,
                  boolean externalPowerConnected, boolean charging, boolean chargingViaHigherPower, boolean inventoryPaused,
                  boolean hot, boolean usingBackupSource, boolean warm, boolean usbDetected, int batteryLevelRemaining,
                  String batteryStatusDetailString);
    }

    public interface ResetGrokkerCompletion {
        void exec(boolean success);
    }

    /**
     * epcAverage is the integer mean of the matched readings and ch810Average the integer mean of
     * the capacitor settings, both taken over antennaFrequencies().
     */
    public interface GetAntennaTuningCompletion {
        void exec(boolean success, int epcAverage, int ch810Average);
    }

    /**
     * Called after each frequency is tuned, with its best reading, the 1-based count done so far
     * and the total; returning true cancels the remaining frequencies.
     */
    public interface TuneAntennaOneFrequencyTunedCompletion {
        boolean exec(int freq, int reading, int num, int total);
    }

    public interface TuneAntennaCompletion {
        void exec(boolean success);
    }

    /**
     * Receives null when the download fails or the list cannot be parsed.
     */
    public interface LoadUpdatesCompletion {
        void exec(List<UgiFirmwareUpdateInfo> updates);
    }

    public interface LoadUpdateCompletion {
        void exec(boolean success);
    }

    public interface FirmwareUpdateDelegate {
        boolean firmwareUpdateProgress(int bytesCompleted, int totalBytes, boolean phaseCompleted);

        void firmwareUpdateCompleted(FirmwareUpdateReturnValues retVal, int totalBytesWritten);
    }

    /**
     * SUCCESS also covers the case where the reader already runs the image's version and nothing
     * was written.
     */
    public enum FirmwareUpdateReturnValues { SUCCESS, NOT_CONNECTED, NO_UPDATE_LOADED, CANCELLED, WRITE_FAILED }

    /**
     * Null until the first createSingleton call, and replaced by each later one.
     */
    private static Ugi sSingleton;

    /**
     * The application context when one exists, so the singleton does not keep a reference to an
     * activity.
     */
    final Context context;
    /**
     * Runs every timer, tuning step, firmware step and inventory round, so their work is
     * serialised on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The reader link; UgiInventory also uses it directly for rounds and tag access.
     */
    final Grokker grokker = new Grokker();

    private ConnectionStates connectionState = ConnectionStates.NOT_CONNECTED;
    /**
     * Stops openConnection from starting a second check loop.
     */
    private boolean connectionOpen = false;
    /**
     * Bit flags tested by log().
     */
    private int loggingStatus;
    /**
     * The front screen, used as the parent for library menus; it becomes null once that screen is
     * destroyed, until another screen is created or resumed.
     */
    private Activity currentActivity;
    /**
     * Screens whose orientation follows the jack location.
     */
    private final List<Activity> handlesOrientation = new ArrayList<>();
    /** Screens created without inventoryInBackground: their inventory ends when they finish. */
    private final List<Activity> inventoryInForeground = new ArrayList<>();
    /**
     * At most one inventory runs at a time; inventoryEnded clears this field only for the
     * inventory it matches.
     */
    private UgiInventory activeInventory;
    /** The screen in front when the active inventory started. */
    private Activity inventoryActivity;
    private OngoingOperations ongoingOperation = OngoingOperations.INACTIVE;
    /**
     * Image kept by loadUpdate for firmwareUpdate; cleared at the start of each loadUpdate and
     * left null if the download fails.
     */
    private byte[] loadedUpdate;

    private final List<ConnectionStateListener> connectionStateListeners = new ArrayList<>();
    /**
     * The handles given back to callers are the callbacks themselves.
     */
    private final List<ReportConnectionStateAndBatteryInfoPeriodicallyCallback> batteryReporters = new ArrayList<>();
    /**
     * Run on every inventory start, end, pause and resume.
     */
    private final List<Runnable> inventoryStateListeners = new ArrayList<>();

    /**
     * Checks the plug state, pushes a battery report, then reschedules itself every
     * REPORT_INTERVAL_MSEC until closeConnection removes it.
     */
    private final Runnable checkConnection = new Runnable() {
        @Override
        public void run() {
            checkConnection();
            reportBattery();
            handler.postDelayed(this, REPORT_INTERVAL_MSEC);
        }
    };

    private Ugi(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Each call builds a fresh instance and replaces the previous one; nothing is carried over
     * from the previous instance or closed.
     */
    public static Ugi createSingleton(Context context) {
        sSingleton = new Ugi(context);
        return sSingleton;
    }

    public static Ugi getSingleton() {
        return sSingleton;
    }

    /** True on the PD67 handheld, whose reader is built in (it has no battery of its own). */
    public static boolean isPD67() {
        return "PD67".equals(Build.MODEL);
    }

    /** Logging flags: 0x1000 logs connection changes, 0x2 inventory starts and ends. */
    public void setLoggingStatus(int flags) {
        loggingStatus = flags;
    }

    void log(int flag, String message) {
        // A message is logged when any of its flag bits is set in loggingStatus.
        if ((loggingStatus & flag) != 0) {
            Log.i(TAG, message);
        }
    }

    /** Starts watching for the reader; the connection states follow as it is plugged and unplugged. */
    public void openConnection() {
        // Repeat calls while the connection is open do nothing, so only one check loop runs.
        if (!connectionOpen) {
            connectionOpen = true;
            handler.post(checkConnection);
        }
    }

    /**
     * Both pending runnables are removed before NOT_CONNECTED is reported, so a delayed connected
     * cannot raise the state again afterwards.
     */
    void closeConnection() {
        connectionOpen = false;
        handler.removeCallbacks(checkConnection);
        handler.removeCallbacks(connected);
        setConnectionState(ConnectionStates.NOT_CONNECTED);
    }

    /**
     * Fires CONNECTING_MSEC after a reader is seen. It acts only if the state is still CONNECTING
     * and the reader is still there, so an unplug in between leaves NOT_CONNECTED. For example,
     * protocol 19 gives INCOMPATIBLE_READER, and 20 or more gives CONNECTED.
     */
    private final Runnable connected = new Runnable() {
        @Override
        public void run() {
            if (connectionState == ConnectionStates.CONNECTING && grokker.isConnected()) {
                setConnectionState(grokker.getProtocolVersion() < REQUIRED_PROTOCOL_VERSION
                        ? ConnectionStates.INCOMPATIBLE_READER : ConnectionStates.CONNECTED);
            }
        }
    };

    /**
     * Only two edges change the state: an unplug in any state other than NOT_CONNECTED drops to
     * NOT_CONNECTED and cancels a pending connected, and a plug while NOT_CONNECTED moves to
     * CONNECTING. A reader that stays plugged is left in whatever state it has.
     */
    private void checkConnection() {
        boolean plugged = grokker.isConnected();
        if (!plugged && connectionState != ConnectionStates.NOT_CONNECTED) {
            handler.removeCallbacks(connected);
            setConnectionState(ConnectionStates.NOT_CONNECTED);
        } else if (plugged && connectionState == ConnectionStates.NOT_CONNECTED) {
            setConnectionState(ConnectionStates.CONNECTING);
            handler.postDelayed(connected, CONNECTING_MSEC);
        }
    }

    private void setConnectionState(ConnectionStates state) {
        // Repeated states are dropped, so listeners and reporters hear each change once.
        if (state == connectionState) {
            return;
        }
        connectionState = state;
        log(0x1000, "connection state: " + state);
        // Iterates over a copy so that a listener can add or remove listeners during its callback.
        for (ConnectionStateListener l : new ArrayList<>(connectionStateListeners)) {
            l.connectionStateChanged(state);
        }
        // Battery reporters also get a snapshot on every state change, so they need not wait for
        // the next tick.
        reportBattery();
    }

    /**
     * Returns the listener so it can be passed to removeConnectionStateListener; a listener added
     * twice is called twice.
     */
    public ConnectionStateListener addConnectionStateListener(ConnectionStateListener l) {
        connectionStateListeners.add(l);
        return l;
    }

    public void removeConnectionStateListener(ConnectionStateListener l) {
        connectionStateListeners.remove(l);
    }

    public ConnectionStates getConnectionState() {
        return connectionState;
    }

    public boolean isConnected() {
        return connectionState == ConnectionStates.CONNECTED;
    }

    public int getReaderProtocolVersion() {
        // Returns 0 only while NOT_CONNECTED; during CONNECTING and INCOMPATIBLE_READER it returns
        // the reader's own version.
        return connectionState == ConnectionStates.NOT_CONNECTED ? 0 : grokker.getProtocolVersion();
    }

    public int getRequiredProtocolVersion() {
        return REQUIRED_PROTOCOL_VERSION;
    }

    /** The reader's firmware version, or null while not connected. */
    String getFirmwareVersion() {
        return isConnected() ? grokker.getFirmware() : null;
    }

    //
    // Activity lifecycle: the library's own dialogs open on the activity in front.
    //

    public void activityOnCreate(Activity activity, boolean handleOrientation, boolean inventoryInBackground) {
        // The new screen becomes the front screen at once; activityOnResume sets it again later.
        currentActivity = activity;
        if (handleOrientation) {
            handlesOrientation.add(activity);
            applyOrientation(activity);
        }
        // Such screens are remembered so that activityOnPause can end their inventory when they
        // finish.
        if (!inventoryInBackground) {
            inventoryInForeground.add(activity);
        }
    }

    /**
     * Removes the screen from both lists; currentActivity is cleared only if this screen was still
     * in front.
     */
    public void activityOnDestroy(Activity activity) {
        handlesOrientation.remove(activity);
        inventoryInForeground.remove(activity);
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    public void activityOnResume(Activity activity) {
        currentActivity = activity;
        // The jack location may have changed while another screen was in front
        if (handlesOrientation.contains(activity)) {
            applyOrientation(activity);
        }
    }

    public void activityOnPause(Activity activity) {
        // The connection and any inventory go on while another screen comes to the front; a screen
        // that is left ends its own inventory, unless it runs it in the background
        if (activity.isFinishing() && inventoryInForeground.contains(activity)
                && activeInventory != null && inventoryActivity == activity) {
            // Only the inventory this screen started is ended, and end() does not call its
            // delegate.
            activeInventory.end();
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    //
    // Connection and battery reports
    //

    public Object reportConnectionStateAndBatteryInfoPeriodically(ReportConnectionStateAndBatteryInfoPeriodicallyCallback cb) {
        // The first report is posted rather than run here, and it is skipped if the callback is
        // removed before it runs; later reports come from the ticks and the change notifications.
        batteryReporters.add(cb);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (batteryReporters.contains(cb)) {
                    report(cb);
                }
            }
        });
        // The handle is the callback itself; pass it to
        // endReportConnectionStateAndBatteryInfoPeriodically.
        return cb;
    }

    public void endReportConnectionStateAndBatteryInfoPeriodically(Object handle) {
        batteryReporters.remove(handle);
    }

    private void reportBattery() {
        // Iterates over a copy so that a callback can end its own reports from inside exec.
        for (ReportConnectionStateAndBatteryInfoPeriodicallyCallback cb : new ArrayList<>(batteryReporters)) {
            report(cb);
        }
    }

    /**
     * Reader values are read only when CONNECTED. Otherwise the temperature defaults to "normal",
     * so hot and warm are false, and the status string is empty. For example, level 80 while
     * charging gives "battery 80%, charging".
     */
    private void report(ReportConnectionStateAndBatteryInfoPeriodicallyCallback cb) {
        boolean valid = isConnected();
        OngoingOperations operation = activeInventory != null ? OngoingOperations.INVENTORY : ongoingOperation;
        boolean paused = activeInventory != null && activeInventory.isPaused();
        String temperature = valid ? grokker.getTemperature() : "normal";
        boolean external = valid && grokker.hasExternalPower();
        boolean charging = valid && grokker.isCharging();
        int level = valid ? grokker.getBattery() : 0;
        cb.exec(connectionState, operation, valid, external, charging, false, paused,
                temperature.equals("hot"), false, temperature.equals("warm"), false, level,
                valid ? "battery " + level + "%" + (charging ? ", charging" : "") : "");
    }

    /**
     * Reports at once, so reporters see the operation start and end.
     */
    void setOngoingOperation(OngoingOperations operation) {
        ongoingOperation = operation;
        reportBattery();
    }

    //
    // Inventory
    //

    public UgiInventory getActiveInventory() {
        return activeInventory;
    }

    public UgiInventory startInventory(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration) {
        // A null EPC list reports every tag.
        return start(new UgiInventory(this, delegate, configuration, null, false));
    }

    public UgiInventory startInventory(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration, UgiEpc epc) {
        List<UgiEpc> epcs = new ArrayList<>();
        epcs.add(epc);
        return start(new UgiInventory(this, delegate, configuration, epcs, false));
    }

    public UgiInventory startInventory(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration, List<UgiEpc> epcs) {
        // The caller's list is copied, so later changes to it do not alter the running filter.
        return start(new UgiInventory(this, delegate, configuration, new ArrayList<>(epcs), false));
    }

    public UgiInventory startInventoryIgnoringEpcs(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration, List<UgiEpc> epcs) {
        // The list is copied the same way, but here the listed EPCs are the ones left out.
        return start(new UgiInventory(this, delegate, configuration, new ArrayList<>(epcs), true));
    }

    /**
     * The order matters. The old inventory is ended first, which clears activeInventory through
     * inventoryEnded. Then the new one is stored and the front screen is recorded for
     * activityOnPause. Only after that do the rounds begin and the listeners hear of it.
     */
    private UgiInventory start(UgiInventory inventory) {
        if (activeInventory != null) {
            // One inventory at a time: the one running is ended without calling its delegate
            activeInventory.end();
        }
        activeInventory = inventory;
        inventoryActivity = currentActivity;
        log(0x2, "inventory started: " + inventory.getRfidConfiguration());
        inventory.begin();
        inventoryStateChanged();
        return inventory;
    }

    /**
     * Called from an inventory's end(); it ignores inventories that were already replaced, so
     * ending an old one cannot clear the new one.
     */
    void inventoryEnded(UgiInventory inventory) {
        if (activeInventory == inventory) {
            log(0x2, "inventory ended");
            activeInventory = null;
            inventoryStateChanged();
        }
    }

    void inventoryStateChanged() {
        // Runs the listeners over a copy, then refreshes the battery reporters so their inventory
        // and paused flags stay current.
        for (Runnable r : new ArrayList<>(inventoryStateListeners)) {
            r.run();
        }
        reportBattery();
    }

    /**
     * The token returned is the Runnable itself.
     */
    public Object addInventoryStateListener(Runnable r) {
        inventoryStateListeners.add(r);
        return r;
    }

    public void removeInventoryStateListener(Object token) {
        inventoryStateListeners.remove(token);
    }

    //
    // Library UI and reader maintenance
    //

    /** Troubleshooting: closes the connection to the reader and opens it again. */
    public void invokeAudioReconfiguration() {
        // Drops to NOT_CONNECTED at once; the reopened loop then goes through CONNECTING again if
        // the reader is still there.
        closeConnection();
        openConnection();
    }

    /**
     * Asks where the phone's audio jack is, and keeps the answer. Screens created with handleOrientation
     * turn so that the reader in the jack points away from the user.
     */
    public void invokeAudioJackLocation() {
        UgiUiUtil.showMenu(currentActivity, "Where is the audio jack?", null,
                new UgiUiUtil.MenuTitleAndHandler("bottom", () -> setAudioJackLocation(AUDIO_JACK_BOTTOM)),
                new UgiUiUtil.MenuTitleAndHandler("top", () -> setAudioJackLocation(AUDIO_JACK_TOP)));
    }

    private void setAudioJackLocation(String location) {
        // The value is stored, then applied at once to the front screen if that screen follows the
        // jack; other such screens pick it up on their next resume.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(AUDIO_JACK_KEY, location).commit();
        if (currentActivity != null && handlesOrientation.contains(currentActivity)) {
            applyOrientation(currentActivity);
        }
    }

    String getAudioJackLocation() {
        // Defaults to bottom when nothing has been chosen.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(AUDIO_JACK_KEY, AUDIO_JACK_BOTTOM);
    }

    private void applyOrientation(Activity activity) {
        // A jack at the top gives portrait; any other value gives reverse portrait.
        activity.setRequestedOrientation(getAudioJackLocation().equals(AUDIO_JACK_TOP)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    }

    public boolean getUserCanSetRegion() {
        return isConnected() && grokker.canSetRegion();
    }

    /** Lets the user pick the reader's region from a list; with showCurrent the list's title names the one set now. */
    public void invokeSetRegion(boolean showCurrent) {
        // One menu item per region; each handler captures its own region through a final local.
        UgiUiUtil.MenuTitleAndHandler[] items = new UgiUiUtil.MenuTitleAndHandler[REGIONS.length];
        for (int i = 0; i < REGIONS.length; i++) {
            final String region = REGIONS[i];
            items[i] = new UgiUiUtil.MenuTitleAndHandler(region, () -> grokker.setRegion(region));
        }
        // The current region is read from the Grokker only when showCurrent is set.
        UgiUiUtil.showMenu(currentActivity, showCurrent ? "Region (now " + grokker.getRegion() + ")" : "Region", null, items);
    }

    /** Resets the reader; the completion hears whether it was reset. */
    public void resetGrokker(final ResetGrokkerCompletion completion) {
        // The connection check and the reset both happen after RESET_MSEC on the main thread; the
        // completion gets false when the reader is not connected or the reset fails.
        handler.postDelayed(() -> completion.exec(isConnected() && grokker.reset()), RESET_MSEC);
    }

    /** The antenna's average matched power over the region's frequencies, and the average CH810 capacitor setting. */
    public void getAntennaTuning(final GetAntennaTuningCompletion completion) {
        // Posted, so the completion never runs inside the caller's call.
        handler.post(() -> {
            if (!isConnected()) {
                completion.exec(false, 0, 0);
                return;
            }
            // Sums the reading each frequency gives at its stored capacitor setting. The averages
            // use integer division, so readings 10, 11 and 12 over three frequencies give 11, and
            // caps 3 and 4 over two frequencies give 3.
            int[] frequencies = grokker.antennaFrequencies();
            int readings = 0;
            int caps = 0;
            for (int freq : frequencies) {
                int cap = grokker.getAntennaCap(freq);
                readings += grokker.antennaReading(freq, cap);
                caps += cap;
            }
            completion.exec(true, readings / frequencies.length, caps / frequencies.length);
        });
    }

    /**
     * Tunes the antenna one frequency at a time: tries every CH810 capacitor setting and keeps the one with
     * the best reading. perFrequency hears each frequency's result and returns true to cancel.
     */
    public void tuneAntenna(final TuneAntennaOneFrequencyTunedCompletion perFrequency, final TuneAntennaCompletion completion) {
        // The frequency list is taken once, at call time; each step tunes one frequency, and the
        // completion runs once.
        final int[] frequencies = grokker.antennaFrequencies();
        handler.postDelayed(new Runnable() {
            // Index of the next frequency to tune, kept across reposts of this same Runnable.
            int next = 0;

            @Override
            public void run() {
                // A disconnect at any step ends tuning with false; frequencies tuned earlier keep
                // their new settings.
                if (!isConnected()) {
                    completion.exec(false);
                    return;
                }
                int freq = frequencies[next];
                // Starts from setting 0 and moves only on a strictly higher reading, so a tie
                // keeps the lower setting; for example, readings 5, 7 and 7 for settings 0, 1 and
                // 2 keep setting 1.
                int bestCap = 0;
                for (int cap = 1; cap <= MAX_CAP; cap++) {
                    if (grokker.antennaReading(freq, cap) > grokker.antennaReading(freq, bestCap)) {
                        bestCap = cap;
                    }
                }
                // The best setting is stored before perFrequency hears of it, so a cancel still
                // keeps every frequency tuned so far.
                grokker.setAntennaCap(freq, bestCap);
                next++;
                // next now holds the count done: for the first of eight frequencies, num is 1 and
                // total is 8.
                if (perFrequency.exec(freq, grokker.antennaReading(freq, bestCap), next, frequencies.length)) {
                    completion.exec(false);
                } else if (next == frequencies.length) {
                    completion.exec(true);
                } else {
                    handler.postDelayed(this, TUNE_FREQUENCY_MSEC);
                }
            }
        }, TUNE_FREQUENCY_MSEC);
    }

    /** The firmware versions a channel ("release", "development") offers, from the vendor's server; null on failure. */
    public void loadUpdatesFromChannel(String channel, final LoadUpdatesCompletion completion) {
        // The URL is the server base followed by /firmware/<channel>/updates.json; only status 200
        // with parsable JSON produces a list.
        Util.loadUrlToByteArray(UgiServer.getSingleton().getBaseUrl() + "/firmware/" + channel + "/updates.json", "GET", null, null,
                UgiServer.getSingleton().getTimeoutSeconds(), (data, status, error) -> {
                    List<UgiFirmwareUpdateInfo> updates = null;
                    if (status == 200) {
                        try {
                            // Gson fills the UgiFirmwareUpdateInfo fields by name from a JSON
                            // array.
                            updates = Arrays.asList(new Gson().fromJson(new String(data, StandardCharsets.UTF_8), UgiFirmwareUpdateInfo[].class));
                        } catch (JsonParseException e) {
                            Log.w(TAG, "Bad update list from " + channel, e);
                        }
                    }
                    // Called on every outcome, with null for a non-200 status or bad JSON.
                    completion.exec(updates);
                });
    }

    /** Downloads the firmware image (and the HF one, when named) for a later firmwareUpdate. */
    public void loadUpdate(String name, final String hfName, final LoadUpdateCompletion completion) {
        // Cleared first, so a failed or pending download never leaves an earlier image for
        // firmwareUpdate.
        loadedUpdate = null;
        Util.loadUrlToByteArray(UgiServer.getSingleton().getBaseUrl() + "/firmware/images/" + name, "GET", null, null,
                UgiServer.getSingleton().getTimeoutSeconds(), (data, status, error) -> {
                    if (status != 200) {
                        completion.exec(false);
                    } else if (hfName == null) {
                        loadedUpdate = data;
                        completion.exec(true);
                    } else {
                        // Downloads the HF image through a nested call with no further HF name.
                        // The inner call stores the HF image, and this completion then replaces it
                        // with the main image, so loadedUpdate ends as the main image on success
                        // and null on failure.
                        loadUpdate(hfName, null, success -> {
                            loadedUpdate = success ? data : null;
                            completion.exec(success);
                        });
                    }
                });
    }

    /**
     * Writes the loaded image to the reader in blocks, reporting progress; the delegate's progress returns
     * true to cancel. When the reader already runs that version, nothing is written unless updateEvenIfCurrent.
     */
    public void firmwareUpdate(boolean updateEvenIfCurrent, final FirmwareUpdateDelegate delegate) {
        // The image is captured now, so a later loadUpdate does not change a write that is already
        // running.
        final byte[] image = loadedUpdate;
        // These early results are posted, so the delegate never hears before this method returns;
        // a missing image is reported ahead of a missing connection.
        if (image == null || !isConnected()) {
            handler.post(() -> delegate.firmwareUpdateCompleted(image == null
                    ? FirmwareUpdateReturnValues.NO_UPDATE_LOADED : FirmwareUpdateReturnValues.NOT_CONNECTED, 0));
            return;
        }
        // The image is decoded as UTF-8 and checked for a header line naming the reader's current
        // firmware; a match means that version is already on the reader.
        if (!updateEvenIfCurrent && new String(image, StandardCharsets.UTF_8).startsWith("GROKKER FIRMWARE " + grokker.getFirmware() + "\n")) {
            handler.post(() -> delegate.firmwareUpdateCompleted(FirmwareUpdateReturnValues.SUCCESS, 0));
            return;
        }
        // Reporters see FIRMWARE_UPDATE until the loop reaches a result, and each ending of the
        // loop sets INACTIVE before the delegate hears.
        setOngoingOperation(OngoingOperations.FIRMWARE_UPDATE);
        handler.postDelayed(new Runnable() {
            // Bytes counted so far; this is the totalBytesWritten that firmwareUpdateCompleted
            // receives.
            int written = 0;

            @Override
            public void run() {
                FirmwareUpdateReturnValues result = null;
                if (!isConnected()) {
                    result = FirmwareUpdateReturnValues.NOT_CONNECTED;
                } else {
                    // Advances one block, capped at the image length; the whole image goes to the
                    // reader only when the last step is reached.
                    written = Math.min(written + FIRMWARE_BLOCK_BYTES, image.length);
                    boolean done = written == image.length;
                    // phaseCompleted is true only on the last step, and returning true there
                    // cancels before anything is written.
                    if (delegate.firmwareUpdateProgress(written, image.length, done)) {
                        result = FirmwareUpdateReturnValues.CANCELLED;
                    } else if (done) {
                        result = grokker.takeFirmware(image) ? FirmwareUpdateReturnValues.SUCCESS : FirmwareUpdateReturnValues.WRITE_FAILED;
                    }
                }
                // A null result means keep going; any other result ends the loop.
                if (result == null) {
                    handler.postDelayed(this, FIRMWARE_BLOCK_MSEC);
                } else {
                    setOngoingOperation(OngoingOperations.INACTIVE);
                    delegate.firmwareUpdateCompleted(result, written);
                }
            }
        }, FIRMWARE_BLOCK_MSEC);
    }

    public boolean getHasHfReader() {
        return isConnected() && grokker.hasHfReader();
    }
}
