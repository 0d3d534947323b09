/*
 * Displays one RFID tag's EPC and user memory, taken from the launching activity's intent, and
 * lets the user rewrite them or turn on user memory reads. A button handler builds a TagChange,
 * and showTagChangeDialog opens an editor (or a not-connected dialog). On confirm,
 * sendGrokkerChangeRequest dispatches to updateEpc, updateUserMemory or handleReadEnableRequest.
 * The two tag writes start or resume an inventory, show a progress dialog, and in their completion
 * put the inventory back, show the result and refresh the fields. The pending request, the single
 * dialog reference and the prior-inventory flag are shared across these steps. returnToBasicRfid
 * finally hands the current values back to the caller as the activity result.
 */
package com.nordalio.discovergrok.ui.basicRfid.tagDetail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiEpc;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiTag;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.ui.basicRfid.config.BasicRfidConfiguration;
import com.nordalio.discovergrok.ui.basicRfid.config.LocalizedInventoryTypes;
import com.nordalio.discovergrok.util.android.DiscoverGrokDialog;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;

/**
 * Shows the EPC and user memory of a single tag and lets the user reprogram them.
 */
public class BasicRfidTagDetailFragment extends DiscoverGrokFragment implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryTagChangedListener, UgiInventoryDelegate.InventoryHistoryIntervalListener  {
    private static final String TAG = "Tag Detail Fragment";

    private static final boolean INTERNAL_TEST_TAG = false;
    private static final String INTERNAL_TEST_TYPE = "setPassword";
    private static final int INTERNAL_TEST_PASSWORD = -837667634;

    /**
     * Background blob colours are parsed as ARGB: the start is an opaque grey and the end has zero
     * alpha, so the blob fades to transparent.
     */
    public static final int START_COLOR = Color.parseColor("#FF8b8b8b");
	public static final int END_COLOR = Color.parseColor("#00FFFFFF");

    private View mRootView;
    /**
     * Sent back as the configChangedFlag extra; only returnToBasicRfidAndClearTags sets it to
     * true.
     */
    private boolean mClearTags;
    private BasicRfidConfiguration mConfig;
    /**
     * EPC currently shown; replaced by the programmed EPC after a successful write, so it can
     * differ from mOriginalEpcValue when the screen closes.
     */
    private String mEpcValue;
    /**
     * Raw user memory bytes, or null when the caller passed none; replaced by the written bytes
     * after a successful user memory write.
     */
    private byte[] mUserMemoryValue;
    /**
     * Fixed when the view is built, from the passed configuration; false when that configuration
     * is missing. It picks the display or the warning branch of buildReadUserMemoryUi.
     */
    private boolean mReadUserMemoryEnabled;
    /**
     * EPC as received, never reassigned, so the caller can match the result against the tag it
     * opened.
     */
    private String mOriginalEpcValue;
    /**
     * The one dialog this fragment tracks; each show call overwrites it and dismissDialog nulls
     * it.
     */
    private DiscoverGrokDialog mDialog;
    /**
     * Pending change; it outlives the not-connected dialog so the change can resume once a reader
     * connects, and the editor's cancel button clears it.
     */
    private TagChange mTagChangeRequest;
    /**
     * Whether an inventory was already running when the view was built. It makes programming
     * resume and then pause that inventory, rather than start and then stop a new one, so the
     * reader is left as it was found.
     */
    private boolean mActiveInventoryInProgress = false;
    /**
     * Set while the not-connected dialog is up; connectionStateChanged acts on CONNECTED only when
     * this is true.
     */
    private boolean mNotConnectedDialogDisplayed;

    /**
     * One requested change: its kind, the string ids for the editor's title and message, the
     * editor's length limit, the proposed value and whether the user already confirmed it.
     */
    private static class TagChange {
        private final Type mType;
        private final int mTitleId;
        private final int mMessageId;
        /**
         * Passed to the editor as its maximum text length. For ASCII user memory it is a byte
         * count, and the confirmed text is padded to twice this many hex digits.
         */
        private final int mExactTextLength;
        /**
         * Starts as the value on screen; after confirmation it holds the text to write, always hex
         * digits for user memory.
         */
        private String mChangeTo;
        /**
         * True once the user confirmed, or from the start for a read-enable request. On reconnect
         * it decides between sending at once and reopening the editor.
         */
        private boolean mChangeAttempted;

        public TagChange(Type type, int titleId, int messageId, int exactTextLength, String initialValue) {
            mType = type;
            mTitleId = titleId;
            mMessageId = messageId;
            mExactTextLength = exactTextLength;
            mChangeTo = initialValue;
        }

        public String getChangeTo() {
            return mChangeTo;
        }

        public void setChangeTo(String changeTo) {
            mChangeTo = changeTo;
        }

        public Type getType() {
            return mType;
        }

        public int getTitleId() {
            return mTitleId;
        }

        public int getMessageId() {
            return mMessageId;
        }

        public boolean wasChangeAttempted() {
            return mChangeAttempted;
        }

        public void setChangeAttempted(boolean changeAttempted) {
            mChangeAttempted = changeAttempted;
        }

        public int getExactTextLength() {
            return mExactTextLength;
        }

        /**
         * EPC and UserMemory write to the tag; UserMemoryReadEnable only changes the
         * configuration.
         */
        public enum Type {
            EPC,
            UserMemory,
            UserMemoryReadEnable
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.basicrfid_tag_fragment, container, false);
        // Add the dynamic background
        super.setDynamicBackground(mRootView);

        // Pull in the EPC, user memory and configuration passed in by the caller
        Intent intent = getActivity().getIntent();
        // The EPC, user memory and configuration all come from string keys shared with the caller;
        // if the config string does not deserialize, user memory reads stay disabled.
        if (intent != null) {
            mEpcValue = intent.getStringExtra("com.nordalio.discovergrok.BasicRfidFragment.originalEpcValue");
            mOriginalEpcValue = mEpcValue;
            mUserMemoryValue = intent.getByteArrayExtra("com.nordalio.discovergrok.BasicRfidFragment.userMemoryValue");
            mConfig = BasicRfidConfiguration.deserialize(intent.getStringExtra("com.nordalio.discovergrok.BasicRfidFragment.serializedConfig"));
            mReadUserMemoryEnabled = mConfig != null && mConfig.wantsReadUserMemory();
        } else {
            // Without an intent, a locate-distance configuration is used and the EPC and user
            // memory stay null.
            mConfig = new BasicRfidConfiguration.Builder(LocalizedInventoryTypes.LOCATE_DISTANCE, UgiRfidConfiguration.LOCATE_DISTANCE).build();
        }

        buildBackButton(mRootView);
        buildEpcUi(mRootView);
        buildReadUserMemoryUi(mRootView);

        // If there is already an inventory running, we want to reuse that one...
        mActiveInventoryInProgress = getUgi().getActiveInventory() != null;

        return mRootView;
    }

    @Override
    public View getRootView() {
        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState() called");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG,"onActivityCreated() called");
    }

    @Override
    public int getBlobStartColor() {
        return START_COLOR;
    }

    @Override
    public int getBlobEndColor() {
        return END_COLOR;
    }

    @Override
    public Point getUpperLeftBlobLocation (int bgImageWidth, int bgImageHeight) {
        // Fixed position that ignores the image size.
        return new Point(0,100);
    }

    @Override
    public Point getLowerRightBlobLocation (int bgImageWidth, int bgImageHeight) {
        // Scales with the image; for a 1000 by 2000 image this gives (750, 1720).
        return new Point((int)(bgImageWidth* 0.75f),(int)(bgImageHeight*.86f));
    }

    /**
     * Used after enabling user memory reads, so the caller receives configChangedFlag as true
     * along with the new configuration.
     */
    private void returnToBasicRfidAndClearTags() {
        mClearTags = true;
        returnToBasicRfid();
    }

    /**
     * Builds the activity result from the current fields and closes the activity; every exit from
     * this screen ends here.
     */
    private void returnToBasicRfid() {
        Activity activity = getActivity();
        Intent data = new Intent();
        if (mConfig != null) {
            // The configuration is only returned when one exists, so a caller must allow the extra
            // to be absent.
            data.putExtra("com.nordalio.discovergrok.BasicRfidFragment.serializedConfig", mConfig.serialize());
        }
        data.putExtra("com.nordalio.discovergrok.BasicRfidFragment.configChangedFlag", mClearTags);
        data.putExtra("com.nordalio.discovergrok.BasicRfidFragment.originalEpcValue", mOriginalEpcValue);
        // The new EPC is added only when programming changed it. For example, original "3000" and
        // current "3000" send no newEpcValue extra.
        if (!mOriginalEpcValue.equals(mEpcValue)) {
            data.putExtra("com.nordalio.discovergrok.BasicRfidFragment.newEpcValue", mEpcValue);
        }
        // User memory bytes are always sent back, including after a rewrite, so the caller sees
        // the updated content.
        data.putExtra("com.nordalio.discovergrok.BasicRfidFragment.userMemoryValue", mUserMemoryValue);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();

        // Overriding the default 'push left' activity animation so we can instead push right.
        activity.overridePendingTransition(R.anim.slide_enter_left, R.anim.slide_exit_right);
    }

    /**
     * The back button returns without setting the clear flag.
     */
    private void buildBackButton(View root) {
        ImageButton imageButton = (ImageButton) root.findViewById(R.id.basicRfidTagBackButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToBasicRfid();
            }
        });
    }

    /**
     * Called at creation and again after a successful EPC write, so the text refreshes to
     * mEpcValue.
     */
    private void buildEpcUi(View root) {
        // Set the EPC display value to the given EPC
        TextView epcText = (TextView) root.findViewById(R.id.basicRfidTagEpcText);
        epcText.setText(mEpcValue);

        Button changeEpcButton = (Button) root.findViewById(R.id.basicRfidTagChangeEpcButton);
        changeEpcButton.setClickable(true);
        changeEpcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChangeEpcRequest();
            }
        });
    }

    /**
     * Rebuilds the whole user memory section from the fields. It is called at creation, whenever
     * the ASCII toggle changes and after a successful write, so listeners and texts are set anew
     * each time.
     */
    private void buildReadUserMemoryUi(View root) {
        TextView userMemoryTitleText = (TextView)root.findViewById(R.id.basicRfidTagUserMemoryTitle);
        LinearLayout userMemoryToggleLayout = (LinearLayout)root.findViewById(R.id.basicRfidTagUserMemoryToggleLayout);
        final ToggleButton userMemoryAsciiToggle = (ToggleButton)root.findViewById(R.id.basicRfidTagUserMemoryAsciiToggle);
        TextView userMemoryText = (TextView)root.findViewById(R.id.basicRfidTagUserMemoryText);
        Button changeUserMemoryButton = (Button)root.findViewById(R.id.basicRfidTagChangeUserMemoryButton);
        changeUserMemoryButton.setClickable(true);

        if (mReadUserMemoryEnabled) {
            // With no bytes, the title shows a length of 0 and the text is left empty.
            int userMemoryLength=0;
            String userMemoryValue=null;
            if(mUserMemoryValue != null){
                userMemoryLength = mUserMemoryValue.length;
                userMemoryValue = getUserMemoryDisplay();
            }
            // The title reports the byte count, not the length of the displayed string; for 64
            // bytes it shows 64 whether the text is hex or ASCII.
            userMemoryTitleText.setText(String.format(DiscoverGrokSingleton.getContext().getString(R.string.basicrfid_tag_user_memory_title_format), userMemoryLength));
            userMemoryText.setText(userMemoryValue);
            changeUserMemoryButton.setText(R.string.basicrfid_tag_user_memory_change_button);
            changeUserMemoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleChangeUserMemoryRequest();
                }
            });
            // The toggle mirrors the ASCII display setting kept in DiscoverGrokSingleton rather
            // than state of this fragment.
            userMemoryAsciiToggle.setChecked(DiscoverGrokSingleton.getUserAsciiDisplay());
            userMemoryToggleLayout.setVisibility(View.VISIBLE);
            userMemoryAsciiToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The setting is stored first because the rebuild reads it back through
                    // getUserMemoryDisplay.
                    DiscoverGrokSingleton.setUserAsciiDisplay(userMemoryAsciiToggle.isChecked());
                    buildReadUserMemoryUi(mRootView);
                }
            });
        } else {
            // With reads disabled, the change button instead enables user memory reads, and the
            // ASCII toggle is hidden.
            userMemoryTitleText.setText(R.string.basicrfid_tag_user_memory_title_warning);
            userMemoryText.setText(R.string.basicrfid_tag_user_memory_warning);
            changeUserMemoryButton.setText(R.string.basicrfid_tag_user_memory_enable_read_user_memory);
            changeUserMemoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleEnableReadUserMemoryRequest();
                }

            });
            userMemoryToggleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Callers reach the ASCII branch only with non-null bytes; in hex mode a null array yields
     * null.
     */
    private String getUserMemoryDisplay() {
        String hexDisplay = byteArrayToString(mUserMemoryValue);
        if (DiscoverGrokSingleton.getUserAsciiDisplay()) {
            // Show as ASCII up to the first zero byte; fall back to hex on any non-ASCII byte
            StringBuilder sb = new StringBuilder();
            // Examples: bytes 48 69 00 FF give "Hi", because the zero byte stops the scan before
            // FF; bytes 48 C3 give "48c3"; a leading zero byte gives the hex string.
            for (byte b : mUserMemoryValue) {
                if (b == 0) {
                    break;
                } else if ((b & 0xff) >= 0x80) {
                    return hexDisplay;
                }
                sb.append((char)b);
            }
            // An empty ASCII result, such as from a leading zero byte, falls back to hex.
            return (sb.length() > 0) ? sb.toString() : hexDisplay;
        }
        return hexDisplay;
    }

    /**
     * True when user memory shows as ASCII: the toggle is on and the display did not fall back to
     * hex.
     */
    private boolean isUserMemoryAscii() {
        // The ASCII text of n bytes has at most n characters while the hex has 2n, so the two
        // match only when the array is empty; an empty array therefore counts as hex.
        return DiscoverGrokSingleton.getUserAsciiDisplay()
                && !getUserMemoryDisplay().equals(byteArrayToString(mUserMemoryValue));
    }

    protected void handleEnableReadUserMemoryRequest() {
        if (!getUgi().isConnected()) {
            // The request is remembered, as already made, so the not-connected dialog resends it
            // once a reader connects; it has no editor to reopen.
            mTagChangeRequest = new TagChange(TagChange.Type.UserMemoryReadEnable,0,0,0,null);
            mTagChangeRequest.setChangeAttempted(true);
            showNotConnectedDialog();
        } else {
            // When connected, the configuration is changed at once; no tag access is needed.
            handleReadEnableRequest();
        }
    }

    /**
     * We're showing a dialog that the user does not have a connected Grokker.  Request that they connect
     * one so that we can modify the tag.
     */
    private void showNotConnectedDialog() {
        mNotConnectedDialogDisplayed = true;
        mDialog = DiscoverGrokDialog.showNotConnectedDialog(getActivity(), new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                mNotConnectedDialogDisplayed = false;
                showTagChangeDialog();
            }
        });
    }

    /**
     * Shown after programTag is issued; the completion callback dismisses it through
     * dismissDialog.
     */
    private void showProgrammingEpcDialog(String toEpc) {
        // Cancelling stops waiting for the tag to be programmed.
        View.OnClickListener rightActionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                pauseOrStopInventory();
            }
        };
        // The title and message are fixed English text, not string resources.
        showDialog("Programming EPC",
                String.format("Updating the EPC to %s...", toEpc),
                rightActionListener,
                R.string.cancel);
    }

    private void showProgrammingUserMemoryDialog(String toEpc) {
        // Cancelling stops waiting for the tag to be written.
        View.OnClickListener rightActionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                pauseOrStopInventory();
            }
        };
        showDialog("Programming User Memory",
                String.format("Updating user memory for EPC %s...", toEpc),
                rightActionListener,
                R.string.cancel);
    }

    /**
     * On failure, the message names whatever EPC the completion passed in, which is the old EPC
     * when no tag was reported.
     */
    private void showEpcProgrammingResultDialog(String toEpc, UgiInventory.TagAccessReturnValues result) {
        if (result == UgiInventory.TagAccessReturnValues.OK) {
            showOkDialog("Success!", String.format("Updated the EPC to %s.", toEpc));
        } else {
            showOkDialog("Unsuccessful",
                    String.format("Unable to update the EPC from %s.", toEpc));
        }
    }

    private void showUserMemoryProgrammingResultDialog(String toEpc, UgiInventory.TagAccessReturnValues result) {
        if (result == UgiInventory.TagAccessReturnValues.OK) {
            showOkDialog("Success!", "Updated User Memory!");
        } else {
            // The failure result enum is appended by its toString value.
            showOkDialog("Unsuccessful", "Unable to update the tag's User Memory: " + result);
        }
    }

    private void showOkDialog(String title, String message) {
        showDialog(title, message, DISMISS_DIALOG_LISTENER, R.string.ok);
    }

    /**
     * Builds a single-button dialog with editing off; the given label and listener go on the left
     * button. The new dialog replaces the mDialog reference, so dismissDialog closes the latest
     * one.
     */
    private void showDialog(CharSequence title, CharSequence message, View.OnClickListener rightActionListener, int rightActionStringId) {
        mDialog = new DiscoverGrokDialog.Builder()
                .withContext(getActivity())
                .withColor(DiscoverGrokDialog.Color.Grey)
                .withEditTextEnabled(false)
                .withTitle(title)
                .withMessage(message)
                .withLeftButtonStringId(rightActionStringId)
                .withLeftButtonListener(rightActionListener)
                .build();
    }

    /**
     * The field is cleared before dismissing, so a second call does nothing.
     */
    public void dismissDialog() {
        DiscoverGrokDialog temp = mDialog;
        mDialog = null;
        if (temp != null) {
            temp.dismiss();
        }
    }

    /**
     * The editor allows at most the current EPC length, so a 24-digit EPC gives a 24-character
     * limit. The value starts as the current EPC and is not yet marked attempted.
     */
    protected void handleChangeEpcRequest() {
        mTagChangeRequest = new TagChange(TagChange.Type.EPC,
                R.string.basicrfid_tag_epc_dialog_title,
                R.string.basicrfid_tag_epc_dialog_message,
                mEpcValue.length(),
                mEpcValue);
        showTagChangeDialog();
    }

    /**
     * This and the other request handlers replace any earlier pending request.
     */
    protected void handleChangeUserMemoryRequest() {
        // A tag read without user memory has nothing to change
        if (mUserMemoryValue == null) {
            return;
        }
        // For bytes 48 69 00 00, ASCII mode shows "Hi" with a limit of 4 (the byte count), and hex
        // mode shows "48690000" with a limit of 8.
        String userMemoryDisplay = getUserMemoryDisplay();
        // While it shows as ASCII the length is the byte count, otherwise the number of hex digits
        mTagChangeRequest = new TagChange(TagChange.Type.UserMemory,
                R.string.basicrfid_tag_user_memory_dialog_title,
                R.string.basicrfid_tag_user_memory_dialog_message,
                isUserMemoryAscii() ? mUserMemoryValue.length : userMemoryDisplay.length(),
                userMemoryDisplay);
        showTagChangeDialog();
    }

    /**
     * Opens the editor for the pending request; without a connection the request is kept and the
     * not-connected dialog appears instead.
     */
    private void showTagChangeDialog() {
        if (mTagChangeRequest == null) {
            Log.w(TAG, "Asked to show the text edit dialog, but no state set.  Ignoring.");
            return;
        }
        if (!getUgi().isConnected()) {
            showNotConnectedDialog();
        } else {
            final String textValue = mTagChangeRequest.getChangeTo();
            DiscoverGrokDialog.Builder builder = new DiscoverGrokDialog.Builder()
                    .withContext(getActivity())
                    .withMaximumTextLength(mTagChangeRequest.getExactTextLength())
                    .withColor(DiscoverGrokDialog.Color.Grey)
                    .withEditTextEnabled(true)
                    .withEditText(textValue)
                    .withTitle(getString(mTagChangeRequest.getTitleId()))
                    .withMessage(getString(mTagChangeRequest.getMessageId()))
                    .withLeftButtonStringId(R.string.cancel)
                    .withLeftButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // They cancelled this operation, so forget the requested change.
                            mTagChangeRequest = null;
                            BasicRfidTagDetailFragment.this.dismissDialog();
                        }
                    })
                    .withRightButtonStringId(R.string.change)
                    .withRightButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is read through mDialog, which must still hold this
                            // editor when the button fires.
                            String changeTo = mDialog.getText();
                            if (mTagChangeRequest.getType() == TagChange.Type.UserMemory && isUserMemoryAscii()) {
                                // Convert the user text into hex digits
                                StringBuilder sb = new StringBuilder();
                                // Each character becomes its char code in hex; "Hi" becomes
                                // "4869".
                                for(int i=0; i < changeTo.length(); i++) {
                                    char c = changeTo.charAt(i);
                                    // Codes below 0x10 get a leading zero so every character
                                    // yields two digits; a tab, 0x09, becomes "09".
                                    if (c < 0x10) {
                                        sb.append('0');
                                    }
                                    sb.append(Integer.toHexString(c));
                                }
                                // Pads with zero bytes up to the full user memory size. With a
                                // limit of 4 bytes, "4869" becomes "48690000", so the write covers
                                // the whole area.
                                while (sb.length() < mTagChangeRequest.getExactTextLength()*2) {
                                    sb.append("00");
                                }
                                changeTo = sb.toString();
                            }
                            // The value is marked attempted before sending, so if the connection
                            // is gone the reconnect path resends it without reopening the editor.
                            mTagChangeRequest.setChangeTo(changeTo);
                            mTagChangeRequest.setChangeAttempted(true);
                            dismissDialog();

                            sendGrokkerChangeRequest();
                        }
                    });
            // ASCII editing accepts any text; otherwise the editor only accepts hex digits of
            // either case.
            if (mTagChangeRequest.getType() == TagChange.Type.UserMemory && isUserMemoryAscii()) {
                builder = builder.withFilterRegex(null);
            } else {
                builder = builder.withFilterRegex("^[0-9a-fA-F]*$");
            }
            mDialog = builder.build();
        }

    }

    /**
     * Reacts only to the tag being shown; it logs matches for the two write kinds and changes no
     * state.
     */
    @Override
    public void inventoryTagChanged(UgiTag tag, boolean isTagAdded) {
        if (!tag.getEpc().toString().equals(mEpcValue)) {
            return;
        }
        if (mTagChangeRequest != null) {
            switch(mTagChangeRequest.getType()) {
                case EPC:
                    Log.i(TAG, "Detected tag to be changed.  Programmed EPC!");
                    break;

                case UserMemory:
                    Log.i(TAG, "Detected tag to be changed.  Programmed user memory!");
                    break;
            }
        }
    }

    /**
     * On CONNECTED while the not-connected dialog is up, the dialog is closed and the pending
     * request is sent if already confirmed, or else its editor is reopened. Nothing happens if no
     * dialog is tracked. Every other state stops the searching animation.
     */
    public void connectionStateChanged(Ugi.ConnectionStates state) {
        // The reference is taken up front so the dialog dismissed is the one open when the event
        // arrived.
        final DiscoverGrokDialog dialog = mDialog;
        Log.i(TAG, "New connection state: " + state);

        switch(state) {
            case CONNECTED:
                if (mNotConnectedDialogDisplayed) {
                    mNotConnectedDialogDisplayed = false;

                    // They've connected a Grokker.  If they have a dialog up, close it and
                    // ask for information as necessary.
                    if (dialog != null) {
                        dialog.dismiss();
                        mDialog = null;

                        if (mTagChangeRequest != null) {
                            if (mTagChangeRequest.wasChangeAttempted()) {
                                sendGrokkerChangeRequest();
                            } else {
                                showTagChangeDialog();
                            }
                        }
                    }
                }
                break;

            default:
                showAnimation(false);
                break;
        }
    }

    @Override
    public void inventoryHistoryInterval() {
    }

    /**
     * Central dispatch for a confirmed request. It needs a pending request and a connection; when
     * not connected it shows the not-connected dialog and keeps the request for the reconnect
     * path.
     */
    private void sendGrokkerChangeRequest() {
        if (mTagChangeRequest == null) {
            Log.w(TAG, "attempt to write a change with no details. Ignoring.");
            return;
        }

        if (!getUgi().isConnected()) {
            // We aren't connected, so show the not connected dialog.
            showNotConnectedDialog();
            return;
        }

        switch(mTagChangeRequest.getType()) {
            case EPC:
                updateEpc(mTagChangeRequest);
                break;
            case UserMemory:
                updateUserMemory(mTagChangeRequest);
                break;
            case UserMemoryReadEnable:
                handleReadEnableRequest();
                break;
        }
    }

    /**
     * Copies the current configuration with user memory reads turned on. It needs mConfig to be
     * non-null. Pressing OK returns with the clear flag, so the caller gets the new configuration
     * and must scan again to see user memory.
     */
    private void handleReadEnableRequest() {
        BasicRfidConfiguration.Builder builder = new BasicRfidConfiguration.Builder(mConfig);
        mConfig = builder.withReadUserMemory(true).build();

        showDialog("Success!", "The Read User Memory feature is now enabled. Scan tags again to access User Memory.",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        returnToBasicRfidAndClearTags();
                    }
                },
                R.string.ok);
    }

    /**
     * Update the user memory of the tag we're playing with.
     */
    private void updateUserMemory(final TagChange tagChange) {
        Log.d(TAG,"User Memory change request to " + tagChange.getChangeTo());
        final UgiEpc tagEpc = new UgiEpc(mEpcValue);

        resumeOrStartInventory();
        getUgi().getActiveInventory().writeTag(tagEpc,
                UgiRfidConfiguration.MemoryBank.User,
                0,
                stringToByteArray(mTagChangeRequest.getChangeTo()),
                null,
                0,
                new UgiInventory.TagAccessCompletion() {
                    @Override
                    public void exec(UgiTag tag, UgiInventory.TagAccessReturnValues result) {
                        Log.i(TAG, String.format("inventoryTagWritten: tag=%s, result=%s", tag, result));

                        pauseOrStopInventory();
                        dismissDialog();

                        // Without a reported tag, the requested EPC is shown.
                        String newEpcValue = (tag == null) ? tagEpc.toString() : tag.getEpc().toString();
                        showUserMemoryProgrammingResultDialog(newEpcValue, result);
                        if (result == UgiInventory.TagAccessReturnValues.OK) {
                            // Grab what we programmed therein
                            mUserMemoryValue = stringToByteArray(mTagChangeRequest.getChangeTo());
                            Log.i(TAG, String.format("New bytes: %s", byteArrayToString(mUserMemoryValue)));
                            buildReadUserMemoryUi(mRootView);
                        }
                    }
                });
        showProgrammingUserMemoryDialog(tagEpc.toString());
    }

    /**
     * The animation shows only while connected. An inventory that was running before is resumed
     * with this fragment as its delegate; otherwise a new one is started from mConfig, which must
     * not be null.
     */
    private void resumeOrStartInventory() {
        // Start the animation back up before we try to program the tag.
        showAnimation(isConnected());

        if (mActiveInventoryInProgress) {
            getUgi().getActiveInventory().resumeInventory(this);
        } else {
            getUgi().startInventory(this, mConfig.toRfidConfiguration());
        }
    }

    /**
     * The view's background must be an AnimationDrawable for the cast to succeed.
     */
    private void showAnimation(boolean enable) {
        ImageView img = (ImageView) mRootView.findViewById(R.id.basicRfidTagSearchingAnimation);
        AnimationDrawable imageAnimation = (AnimationDrawable) img.getBackground();
        // Hide it as well so that it's not shown while idle
        img.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        if (enable) {
            imageAnimation.start();
        } else {
            imageAnimation.stop();
        }
    }

    private void pauseOrStopInventory() {
        // Shut down the animation while we're not actively hunting.
        showAnimation(false);

        // With no active inventory, only the animation is stopped.
        UgiInventory activeInventory = getUgi().getActiveInventory();
        if (activeInventory == null) {
            Log.w(TAG, "No inventory in progress; pause/stop inventory is a no-op.");
            return;
        }

		/*
		 * Return inventory to the state it was in *before* we started
		 * programming the tag.
		 */
        if (mActiveInventoryInProgress) {
            activeInventory.pauseInventory();
        } else {
            activeInventory.stopInventory();
        }
    }

    // Update the EPC of this tag.
    private void updateEpc(final TagChange tagChange) {
        String newEpcValueRaw = tagChange.getChangeTo();

        // If they're trying to replace the EPC Value with its current value, that's
        // a no-op.  Easy.
        if (newEpcValueRaw.equalsIgnoreCase(mEpcValue)) {
            Log.i(TAG, "EPC change request to the initial value.  Done, I guess.");
            return;
        }

        // We've got the existing EPC Value so pad the new value to the same length
        // using leading zeroes.
        final UgiEpc fromEpc = new UgiEpc(mEpcValue);
        // The padding target comes from the UgiEpc string form of the current EPC.
        int fromEpcLength = fromEpc.toString().length();
        String newEpcValue = newEpcValueRaw;
        // Left-padding keeps the EPC length: with a 24-digit current EPC, "ABC" becomes 21 zeros
        // followed by "ABC". A longer value is passed on unchanged.
        while(newEpcValue.length() < fromEpcLength) {
            newEpcValue = "0" + newEpcValue;
        }

        final UgiEpc toEpc = new UgiEpc(newEpcValue);
        Log.d(TAG, String.format("EPC change request: %s -> %s", mEpcValue, newEpcValue));

        resumeOrStartInventory();
        getUgi().getActiveInventory().programTag(fromEpc, toEpc, 0, new UgiInventory.TagAccessCompletion() {
            @Override
            public void exec(UgiTag tag, UgiInventory.TagAccessReturnValues result) {
                Log.i(TAG, String.format("inventoryTagProgrammed: tag=%s, success=%s", tag, result));
                pauseOrStopInventory();
                dismissDialog();

                // Without a reported tag this falls back to the old EPC. On success that value
                // becomes mEpcValue, and returnToBasicRfid sends it as newEpcValue.
                String newEpcValue = (tag == null) ? fromEpc.toString() : tag.getEpc().toString();
                showEpcProgrammingResultDialog(newEpcValue, result);
                if (result == UgiInventory.TagAccessReturnValues.OK) {
                    // Before we return, remember what we programmed it to be so that it
                    // still appears correct on the main Basic RFID fragment.
                    mEpcValue = newEpcValue;
                    // Rebuild EPC with the new EPC now that it's been changed
                    buildEpcUi(mRootView);
                }
            }
        });
        showProgrammingEpcDialog(toEpc.toString());
    }

    /**
     * Writes each byte as two lower-case hex digits, high nibble first; {0x4A, (byte)0xF0} gives
     * "4af0". The mask after the shift removes the sign extension of negative bytes. A null array
     * gives null.
     */
    static String byteArrayToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder(bytes.length*2);
            for(byte b : bytes) {
                char v1 = NibbleToChar((b >> 4) & 0xf);
                char v2 = NibbleToChar(b & 0xf);
                sb.append(v1);
                sb.append(v2);
            }
            return sb.toString();
        }
    }

    /**
     * Reads pairs of characters, high nibble first, so "4af0" gives {0x4A, (byte)0xF0}. An odd
     * trailing character is ignored ("4af" gives one byte), an empty string gives an empty array,
     * and any character CharToNibble rejects makes the whole result null.
     */
    private static byte[] stringToByteArray(String writeTo) {
        byte[] result = new byte[writeTo.length()/2];
        for(int i=0; i < result.length; i++) {
            int v1 = CharToNibble(writeTo.charAt(i*2));
            if (v1 == -1) return null;

            int v2 = CharToNibble(writeTo.charAt((i*2)+1));
            if (v2 == -1) return null;

            result[i] = (byte) ((v1 << 4 | v2));
        }
        return result;
    }

    /**
     * Digits map to 0 to 9 and letters to 10 upwards in either case, so 'b' and 'B' both give 11.
     * Any other character gives -1.
     */
    private static int CharToNibble(char c) {
        if (c >= '0' && c <= '9') {
            return (c - '0');
        } else if (c >= 'a' && c <= 'z') {
            return ((c - 'a') +10);
        } else if (c >= 'A' && c <= 'Z') {
            return ((c - 'A') +10);
        } else {
            return -1;
        }
    }

    private static char NibbleToChar(int b) {
        // Nibbles 10 to 15 map to 'a' through 'f', so digits come out lower case.
        return (char)(b < 10 ? '0' + b : 'a' + (b - 10));
    }

    /**
     * Shared listener used by showOkDialog; it closes whatever dialog mDialog currently holds.
     */
    private final View.OnClickListener DISMISS_DIALOG_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissDialog();
        }
    };
}
