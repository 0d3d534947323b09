/*
 * Static helpers used by the library's screens: colour arithmetic on ARGB ints, and dialogs built
 * through one AlertDialog.Builder factory whose theme follows the alert-style flag. A single
 * shared ProgressDialog in sWaiting is the waiting indicator; showWaiting replaces it, and
 * hideWaiting, its cancel button and the inventory-stop helper take it down. The stop helpers look
 * up the active inventory through the Ugi singleton and run their completions after it has stopped
 * or after the alert is dismissed. Version and error texts are built from Ugi's reader state and
 * from inventory stop reasons.
 */
package com.nordalio.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The library's theme colours and its dialogs: alerts, menus, text input, the waiting indicator, version
 * information, and stopping an inventory while one shows. All on the main thread.
 */
public class UgiUiUtil {

    /** "No colour": use the theme. A fully transparent colour no caller passes as a real one. */
    public static final int NULL_COLOR = 0x00000001;

    /** The library's version, shown in the version information. */
    static final String LIBRARY_VERSION = "1.0";

    /** A view that takes its colours from the theme. */
    public interface UgiThemeColored {
        void updateThemeColors();
    }

    /** One item of a menu: its title and what choosing it runs. */
    public static class MenuTitleAndHandler {
        /**
         * An item's position in the varargs array is the index the menu reports back; see
         * showMenu.
         */
        final String title;
        final Runnable handler;

        public MenuTitleAndHandler(String title, Runnable handler) {
            this.title = title;
            this.handler = handler;
        }
    }

    public interface ShowTextInputCompletion {
        /**
         * showTextInput only ever passes ok as true; cancelling goes to a separate Runnable
         * instead.
         */
        void exec(String text, boolean ok);
    }

    /**
     * Opaque ARGB: the 0xFF top byte is full alpha.
     */
    private static int sThemeColor = 0xFF1E6BB8;
    private static boolean sUseNordaLioStyleAlerts = false;
    /**
     * The one waiting indicator, or null when none is showing.
     */
    private static ProgressDialog sWaiting;

    public static int getThemeColorToUse() {
        return sThemeColor;
    }

    /**
     * Always white, whatever the theme colour is.
     */
    public static int getTextColorOnThemeColorToUse() {
        return Color.WHITE;
    }

    /**
     * Weighted brightness from 0.0 to 1.0 that ignores alpha: white gives 1.0, black gives 0.0 and
     * pure green gives 0.587.
     */
    private static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    /** Darkens the colour in steps until its luminance is at least 0.4 below the background's. */
    public static int modifyColorToBeSufficientlyDarkForText(int color, int backgroundColor) {
        // Each pass scales every channel by 9/10 with integer division and keeps alpha. On a white
        // background (luminance 1.0), grey 192 has luminance 0.753, a gap of 0.247, so it goes to
        // 172, then 154, then 138, where the gap is 0.459 and the loop stops with 0xFF8A8A8A. The
        // second condition ends the loop at black, which is where any background with luminance
        // below 0.4 leaves the colour.
        while (luminance(backgroundColor) - luminance(color) < 0.4 && (Color.red(color) | Color.green(color) | Color.blue(color)) != 0) {
            color = Color.argb(Color.alpha(color), Color.red(color) * 9 / 10, Color.green(color) * 9 / 10, Color.blue(color) * 9 / 10);
        }
        return color;
    }

    /** Moves the colour towards white by the amount, 0.0 to 1.0. */
    public static int lightenColor(int color, double amount) {
        // Each channel moves that fraction of its distance to 255, truncated by the int cast: red
        // 0xFFFF0000 at 0.5 gives 0xFFFF7F7F, because 0 + 255 * 0.5 = 127.5 becomes 127.
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) + (255 - Color.red(color)) * amount),
                (int) (Color.green(color) + (255 - Color.green(color)) * amount),
                (int) (Color.blue(color) + (255 - Color.blue(color)) * amount));
    }

    /** The library's light alert style, instead of the device's default one. */
    public static void setUseNordaLioStyleAlerts(boolean use) {
        sUseNordaLioStyleAlerts = use;
    }

    private static AlertDialog.Builder alertBuilder(Context c) {
        // With the flag on, every dialog here uses the device's light theme; otherwise it uses the
        // context's own dialog theme.
        return sUseNordaLioStyleAlerts
                ? new AlertDialog.Builder(c, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                : new AlertDialog.Builder(c);
    }

    private static String orDefault(String title, String fallback) {
        // Both null and empty titles fall back, so passing "" asks for the default label.
        return title == null || title.isEmpty() ? fallback : title;
    }

    public static Object showOk(Context c, String title, String message) {
        // The empty okTitle gives the "OK" label, and no completion runs.
        return showOk(c, title, message, "", null);
    }

    /** An alert with one button; completion runs when it is pressed. Returns the dialog. */
    public static Object showOk(Context c, String title, String message, String okTitle, final Runnable completion) {
        // The returned object is the shown AlertDialog, which stopInventoryWithShownAlert can cast
        // back to a Dialog.
        return alertBuilder(c).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(orDefault(okTitle, "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (completion != null) {
                            completion.run();
                        }
                    }
                }).show();
    }

    public static void showOkCancel(Context c, String title, String message, String okTitle, String cancelTitle,
                                    final Runnable onOk, final Runnable onCancel) {
        // Either Runnable may be null; the button still closes the dialog.
        alertBuilder(c).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(orDefault(okTitle, "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                })
                .setNegativeButton(orDefault(cancelTitle, "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                }).show();
    }

    public static void showToast(Context c, String title, String message) {
        // A short toast reading "title: message"; a null part prints as "null".
        Toast.makeText(c, title + ": " + message, Toast.LENGTH_SHORT).show();
    }

    public static void showWaiting(Context c, String message) {
        showWaiting(c, message, null);
    }

    /** The one waiting indicator, replacing any shown; with onCancel it has a cancel button that runs it. */
    public static void showWaiting(Context c, String message, final Runnable onCancel) {
        // Dismissing any earlier indicator first keeps at most one on screen, so the latest
        // caller's message and cancel action win.
        hideWaiting();
        sWaiting = new ProgressDialog(c);
        sWaiting.setMessage(message);
        sWaiting.setIndeterminate(true);
        // Not cancelable, so the back key leaves it up; it goes away only through hideWaiting,
        // called directly or by the cancel button.
        sWaiting.setCancelable(false);
        if (onCancel != null) {
            sWaiting.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The indicator is dismissed and cleared before onCancel runs, so onCancel may
                    // show a new one.
                    hideWaiting();
                    onCancel.run();
                }
            });
        }
        sWaiting.show();
    }

    public static void updateWaiting(String message) {
        if (sWaiting != null) {
            sWaiting.setMessage(message);
        }
    }

    public static void hideWaiting() {
        if (sWaiting != null) {
            sWaiting.dismiss();
            sWaiting = null;
        }
    }

    /** A list of choices; choosing one runs its handler, cancelling runs onCancel. */
    public static void showMenu(Context c, String title, final Runnable onCancel, final MenuTitleAndHandler... items) {
        // Titles are copied in order, so the clicked index maps straight back to items[which].
        String[] titles = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            titles[i] = items[i].title;
        }
        // The builder is cancelable by default, so the back key or a touch outside runs onCancel;
        // choosing an item closes the list without calling it.
        alertBuilder(c).setTitle(title)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        items[which].handler.run();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                }).show();
    }

    /**
     * Asks for a line of text. The action button gives it to the completion; the cancel button runs
     * onCancel. Unless allowEmpty, the action button is off while the text is empty. This dialog offers no
     * second action: secondButtonTitle and secondButtonCompletion are not used.
     */
    public static void showTextInput(Context c, String title, String message, String actionButtonTitle, String initialText,
                                     int inputType, String secondButtonTitle, boolean allowEmpty,
                                     final ShowTextInputCompletion completion, final Runnable onCancel,
                                     final ShowTextInputCompletion secondButtonCompletion) {
        final EditText editText = new EditText(c);
        editText.setInputType(inputType);
        editText.setSingleLine(true);
        if (initialText != null) {
            editText.setText(initialText);
        }
        // The completion gets the text as typed and is called without a null check, so one must be
        // given.
        final AlertDialog dialog = alertBuilder(c).setTitle(title).setMessage(message).setView(editText)
                .setPositiveButton(orDefault(actionButtonTitle, "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completion.exec(editText.getText().toString(), true);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                }).show();
        // The positive button exists only once the dialog is shown, so its enabled state is set
        // after show(); the watcher then recomputes it on every edit, so deleting the last
        // character turns it off.
        if (!allowEmpty) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(editText.length() > 0);
            editText.addTextChangedListener(new android.text.TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(android.text.Editable s) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() > 0);
                }
            });
        }
    }

    /** The app's, the library's and the reader's versions; more detail with showAdvanced. extraInfo is appended. */
    public static void showVersionAlert(Context c, String extraInfo, boolean showAdvanced) {
        // Built line by line into one message for a single OK alert; the app line falls back to
        // "unknown" when the package manager cannot find this package.
        Ugi ugi = Ugi.getSingleton();
        StringBuilder sb = new StringBuilder();
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            sb.append("app: ").append(info.versionName).append('\n');
        } catch (PackageManager.NameNotFoundException e) {
            sb.append("app: unknown\n");
        }
        sb.append("library: ").append(LIBRARY_VERSION).append('\n');
        // Firmware and battery, plus protocol, region and temperature with showAdvanced, are read
        // only while connected; otherwise one status line says whether the reader is incompatible,
        // with its protocol version, or not connected.
        if (ugi.isConnected()) {
            sb.append("Grokker firmware: ").append(ugi.getFirmwareVersion()).append('\n');
            sb.append("battery: ").append(ugi.grokker.getBattery()).append('%');
            if (showAdvanced) {
                sb.append("\nreader protocol: ").append(ugi.getReaderProtocolVersion())
                        .append("\nhost protocol: ").append(ugi.getRequiredProtocolVersion())
                        .append("\nregion: ").append(ugi.grokker.getRegion())
                        .append("\ntemperature: ").append(ugi.grokker.getTemperature());
            }
        } else {
            sb.append("Grokker: ").append(ugi.getConnectionState() == Ugi.ConnectionStates.INCOMPATIBLE_READER
                    ? "incompatible (protocol " + ugi.getReaderProtocolVersion() + ")" : "not connected");
        }
        if (extraInfo != null) {
            sb.append('\n').append(extraInfo);
        }
        showOk(c, "Version information", sb.toString());
    }

    /** The message for an inventoryDidStop reason; 0 and 99 are normal stops and show nothing. */
    public static void showInventoryError(Context c, int reason) {
        String message;
        // Codes 0 and 99 return before any alert. The listed codes get fixed texts, and any other
        // code is shown as a number: 42 gives "Grokker error: 42".
        switch (reason) {
            case 0:
            case 99:
                return;
            case 7:
                message = "Grokker battery too low";
                break;
            case 8:
                message = "Grokker temperature too high";
                break;
            case 9:
                message = "Grokker not provisioned";
                break;
            case 10:
                message = "Grokker region not set";
                break;
            case 98:
                message = "Error communicating with the Grokker";
                break;
            default:
                message = "Grokker error: " + reason;
                break;
        }
        showOk(c, "Inventory Error", message);
    }

    public static String getTagAccessErrorMessage(UgiInventory.TagAccessReturnValues v) {
        // Every value not listed reads "invalid data".
        switch (v) {
            case OK:
                return "success";
            case TAG_NOT_FOUND:
                return "tag not found";
            case READER_NOT_CONNECTED:
                return "Grokker not connected";
            case MEMORY_OVERRUN:
                return "the tag has no memory there";
            default:
                return "invalid data";
        }
    }

    /** Stops the active inventory with a waiting indicator; the completion runs when it has stopped, or at once when none runs. */
    public static void stopInventoryWithCompletionShowWaiting(Context c, final UgiInventory.StopInventoryCompletion completion) {
        UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
        // With no active inventory, the completion runs at once on the calling thread and no
        // indicator appears.
        if (inventory == null) {
            completion.exec();
            return;
        }
        // This replaces any waiting indicator already shown, and the inner completion hides it
        // before the caller's completion runs.
        showWaiting(c, "stopping");
        inventory.stopInventory(new UgiInventory.StopInventoryCompletion() {
            @Override
            public void exec() {
                hideWaiting();
                completion.exec();
            }
        });
    }

    /** Stops the active inventory while the alert stays up; completion runs when the alert is dismissed. */
    public static void stopInventoryWithShownAlert(Context c, Object alert, final Runnable completion) {
        UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
        if (inventory != null) {
            // The stop is requested without waiting for it; only the alert's dismissal is tied to
            // the completion.
            inventory.stopInventory();
        }
        if (completion != null) {
            ((Dialog) alert).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    completion.run();
                }
            });
        }
    }
}
