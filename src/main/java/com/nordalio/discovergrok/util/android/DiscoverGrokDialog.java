/*
 * Builds and immediately shows a custom dialog from a fluent Builder. The dialog has colored
 * background and button images, a title, a message, an optional progress spinner, an optional
 * single-choice list, optional left and right buttons, and an optional text field whose contents
 * enable or disable the right button. The Builder collects the settings, and build() runs the
 * private constructor once and caches the result; the returned object lets callers read the text,
 * change the title and message, reach the buttons and dismiss. A static helper creates a
 * not-connected variant that listens for connection state changes and rewrites its title and
 * message until it is dismissed or canceled.
 */
package com.nordalio.discovergrok.util.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.nordalio.api.Ugi;
import com.nordalio.api.Util;
import com.nordalio.discovergrok.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class DiscoverGrokDialog
{
    /**
     * The one platform dialog behind this object; every accessor below looks its views up in it by
     * id on each call.
     */
    private final Dialog mDialog;

    /**
     * Applies every Builder setting to a new dialog and then shows it, so going through build()
     * both creates and displays the dialog. The builder's context must be set, because it is used
     * for the dialog and for the choices adapter.
     */
    private DiscoverGrokDialog(final Builder builder)
    {
        mDialog = new Dialog(builder.getContext());
        // No system title bar, since the layout supplies its own title view; this request has to
        // come before setContentView.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.discover_grok_dialog_fragment);
        // Taps outside the dialog do not dismiss it; whether the back key cancels it is set
        // separately below, from the builder.
        mDialog.setCanceledOnTouchOutside(false);

        // Set up the colors
        final Color color = builder.getColor();
        mDialog.findViewById(R.id.textEditDialogParentLayout).setBackgroundResource(color.getBackgroundViewId());

        // Set up the title
        final TextView title = (TextView)mDialog.findViewById(R.id.textEditDialogTitle);
        title.setText(builder.getTitle());

        // Set up the message
        final TextView message = (TextView)mDialog.findViewById(R.id.textEditDialogMessage);
        message.setText(builder.getMessage());

        // Turn the progress indicator on/off
        final ProgressBar progressIndicator = (ProgressBar)mDialog.findViewById(R.id.textEditProgressIndicator);
        progressIndicator.setVisibility(builder.shouldShowProgressIndicator() ? View.VISIBLE : View.GONE);

        final ListView listView = (ListView)mDialog.findViewById(R.id.discoverGrokDialogChoicesList);

        // The list is shown only for a non-null, non-empty choices collection; an empty collection
        // hides it, just as no choices would.
        if(builder.shouldShowChoicesList())
        {
            listView.setVisibility(View.VISIBLE);

        	// Set up the adapter for the list
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(builder.getContext(),
                    R.layout.single_list_item,
                    builder.mChoicesList);

            listView.setOnItemClickListener(builder.mChoiceListener);
            listView.setAdapter(adapter);
            // Scrolls to the preselected choice and marks it; the index defaults to 0, the first
            // entry.
            listView.setSelection(builder.getChoiceIndex());
            listView.setItemChecked(builder.getChoiceIndex(), true);

        } else
        {
            listView.setVisibility(View.GONE);
        }

        // Set up the left button
        final View leftLayout = mDialog.findViewById(R.id.textEditLeftButtonLayout);
        // A button's layout appears only when a listener was given; a label set without a listener
        // is never shown.
        if(builder.getLeftButtonListener() != null)
        {
            leftLayout.setVisibility(View.VISIBLE);

            final ImageButton leftButton = (ImageButton)mDialog.findViewById(R.id.textEditDialogLeftButton);

            leftButton.setOnClickListener(builder.getLeftButtonListener());
            leftButton.setImageResource(color.getButtonId());

            final TextView leftButtonText = (TextView)mDialog.findViewById(R.id.leftButtonText);
            leftButtonText.setText(builder.getLeftButtonString());
        } else
        {
            leftLayout.setVisibility(View.GONE);
        }

        // Set up the right button
        final View rightLayout = mDialog.findViewById(R.id.textEditRightButtonLayout);
        // The right button is looked up outside the branch because the text field code further
        // down enables and disables it even when its layout is hidden.
        final ImageButton rightButton = (ImageButton)mDialog.findViewById(R.id.textEditDialogRightButton);
        if(builder.getRightButtonListener() != null)
        {
            rightLayout.setVisibility(View.VISIBLE);

            rightButton.setOnClickListener( builder.getRightButtonListener() );
            rightButton.setImageResource(color.getButtonId());

            final TextView rightButtonText = (TextView)mDialog.findViewById(R.id.rightButtonText);
            rightButtonText.setText(builder.getRightButtonString());
        } else
        {
            rightLayout.setVisibility(View.GONE);
        }

        // Set up the cancel listener and cancelable
        if(builder.getOnCancelListener() != null)
        {
            // Only an explicit cancel listener is installed here; showNotConnectedDialog installs
            // its own afterwards.
            mDialog.setOnCancelListener(builder.getOnCancelListener());
        }
        mDialog.setCancelable(builder.getCancelable());

        // Set up the edit text
        final EditText editText = (EditText)mDialog.findViewById(R.id.textEditContents);

        if(builder.hasEditText())
        {
            CharSequence text = builder.getEditText();
            // Initial right-button state: enabled only when the starting text is non-null and
            // non-empty. When no maximum length is set, a preset of spaces enables it here even
            // though the watcher would reject that text.
            rightButton.setEnabled( (text != null) && ! Strings.isNullOrEmpty(text.toString()) );

            final String filterRegex = builder.getFilterRegex();
            // Captured as final locals so the watcher below can read them; a null maximum length
            // selects the stricter, trimmed check.
            final Integer maximumLength = builder.getMaximumTextLength();

            editText.setVisibility(View.VISIBLE);
            // The text is set before the watcher is added, so the watcher does not fire for the
            // preset text; only later edits re-evaluate the button.
            editText.setText( builder.getEditText() );

            if(maximumLength != null)
            {
                // With a maximum, the filter blocks typing past the length; the watcher's length
                // check still guards the right button.
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maximumLength) });
            }

            // Re-evaluates the right button after every edit; only afterTextChanged does any work.
            editText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
                {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {}

                @Override
                public void afterTextChanged(Editable editable)
                {
                    // A null filter regex skips the pattern test in both branches.
                    boolean isValid;
                    // Without a maximum length, the text is trimmed and inner whitespace runs are
                    // collapsed to one space; it must then contain a visible character and match
                    // the regex. With the default regex, '  my  tag ' becomes 'my tag' and is
                    // valid, '   ' becomes empty and is invalid, and 'my-tag' fails because '-' is
                    // outside the allowed set.
                    if((maximumLength == null))
                    {
                        final String contents = CharMatcher.WHITESPACE.trimAndCollapseFrom(editable.toString(), ' ');
                        isValid = CharMatcher.INVISIBLE.negate().matchesAnyOf(contents) && ((filterRegex == null) || contents.matches(filterRegex));

                    } else
                    {
                        // With a maximum length, the raw text is checked untrimmed, so empty or
                        // all-space text passes the default regex. With a maximum of 5, '' and '
                        // ' are valid, while 'abcdef' (length 6) is not.
                        final String contents = editable.toString();
                        isValid = ((filterRegex == null) || contents.matches(filterRegex)) && (contents.length() <= maximumLength);
                    }

                    rightButton.setEnabled(isValid);
                }
            });

        } else
        {
            editText.setVisibility(View.GONE);
            // With no text field, nothing gates the right button.
            rightButton.setEnabled(true);
        }

        // Set up the window
        final Window window = mDialog.getWindow();
        // A transparent window background lets only the layout's color background show, instead of
        // the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The animation style is set on the window's attributes before the dialog is shown.
        window.getAttributes().windowAnimations = R.style.OvershootDialogAnimation;

        // Show the dialog
        mDialog.show();
    }

    /**
     * Stops connection listening first, then dismisses. Stopping does nothing unless this dialog
     * came from showNotConnectedDialog and is still listening.
     */
    public void dismiss()
    {
    	stopDisconnectedStuff();

    	mDialog.dismiss();
    }

    /**
     * Returns the field's text trimmed, with inner whitespace runs collapsed to single spaces: ' a
     * b ' gives 'a b'. The watcher validates this same normalized form only when no maximum length
     * is set.
     */
    public String getText()
    {
        final EditText editText = (EditText)mDialog.findViewById(R.id.textEditContents);
        return CharMatcher.WHITESPACE.trimAndCollapseFrom(editText.getText().toString(), ' ');
    }

    /**
     * Replaces the title of the showing dialog; the disconnected-state updates write to the same
     * view.
     */
    public void updateTitle(final String newTitle)
    {
        final TextView titleView = (TextView)mDialog.findViewById(R.id.textEditDialogTitle);
        titleView.setText(newTitle);
    }

    public void updateMessage(final String newMessage)
    {
        final TextView messageView = (TextView)mDialog.findViewById(R.id.textEditDialogMessage);
        messageView.setText(newMessage);
    }

    /**
     * Returns the button view even when its layout was hidden because no listener was given.
     */
    public ImageButton getLeftButton()
    {
        return (ImageButton)mDialog.findViewById(R.id.textEditDialogLeftButton);
    }

    public ImageButton getRightButton()
    {
        return (ImageButton)mDialog.findViewById(R.id.textEditDialogRightButton);
    }


    /**
     * Color choices, each pairing a background drawable for the dialog layout with the image used
     * for both buttons.
     */
    public static enum Color
    {
        Blue(R.drawable.blue_dialog_bg, R.drawable.blue_dialog_button),
        Grey(R.drawable.gray_dialog_bg, R.drawable.grey_dialog_button),
        Purple(R.drawable.purple_dialog_bg, R.drawable.purple_dialog_button),
        Orange(R.drawable.orange_dialog_bg, R.drawable.orange_dialog_button);

        private final int mBackgroundViewId;
        private final int mButtonId;

        private Color(final int backgroundViewId, final int buttonId)
        {
            mBackgroundViewId = backgroundViewId;
            mButtonId = buttonId;
        }

        public int getBackgroundViewId()
        {
            return mBackgroundViewId;
        }

        public int getButtonId()
        {
            return mButtonId;
        }
    }


    // If disconnected for this much time or more after connect() called, we can assume a problem with the connection
    private static final int DISCONNECTED_DELAY_AFTER_CONNECT_FOR_PROBLEM = 3000;

    /**
     * Static, so this state is shared by every dialog. The listener's CONNECTING test and the
     * title choice below both compare against it.
     */
    private static Ugi.ConnectionStates disconnectedState = Ugi.ConnectionStates.NOT_CONNECTED;
    /**
     * When a listener last saw the service move from not connected to connecting; null until then.
     * Because it is static, a later dialog inherits the time recorded by an earlier one.
     */
    private static Date disconnectedStartedConnecting = null;
    /**
     * This dialog's own listener registration. It is non-null only while the dialog is listening
     * and is cleared by stopDisconnectedStuff.
     */
    private Ugi.ConnectionStateListener disconnectedConnectionStateListener;

    /**
     * Returns a dialog that displays if we are or should be currently disconnected and assists the user with reconnecting.
     * Call dismiss() when done, which also stops listening for connection state changes.
     *
     */
    public static DiscoverGrokDialog showNotConnectedDialog(final Context appContext, final Runnable completion)
    {
        // The initial text is chosen from the current state, so the dialog opens already showing
        // disconnected, connecting or error.
        String[] messages = getDisconnectedAlertTitleAndMessage();

        // Purple, with no text field and both buttons. The cancel button only runs the completion,
        // which must be non-null; dismissing and unregistering happen only through dismiss() or a
        // back-key cancel.
        final DiscoverGrokDialog d =
            new DiscoverGrokDialog.Builder()
                .withContext(appContext)
                .withColor(DiscoverGrokDialog.Color.Purple)
                .withEditTextEnabled(false)
                .withTitle(messages[0])
                .withMessage(messages[1])
                .withLeftButtonString("cancel")
                .withLeftButtonListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        completion.run();
                    }
                })
                .withRightButtonString("help")
                .withRightButtonListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Opens the help page in a viewer activity; the dialog itself stays open.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.support.example/help-android"));
                        appContext.startActivity(intent);
                    }
                })
                .build();

        // Registers with the shared Ugi instance and keeps the returned handle so
        // stopDisconnectedStuff can remove it.
        d.disconnectedConnectionStateListener = Ugi.getSingleton().addConnectionStateListener(new Ugi.ConnectionStateListener()
        {
            @Override
            public void connectionStateChanged(Ugi.ConnectionStates connectionState)
            {
                // If we were not connected and now we are connected to the service (but not the grokker)
                if( (disconnectedState == Ugi.ConnectionStates.NOT_CONNECTED) && (Ugi.getSingleton().getConnectionState() == Ugi.ConnectionStates.CONNECTING) )
                {
                    disconnectedStartedConnecting = new Date();

                    // After a few seconds if we are still disconnected, then change the message to a more prominent problem
                    Util.runOnMainThreadDelayed(DISCONNECTED_DELAY_AFTER_CONNECT_FOR_PROBLEM + 10, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            d.updateDisconnectedAlert(false);
                        }
                    });
                }

                // Every state change also refreshes the text immediately, independent of the
                // delayed check.
                d.updateDisconnectedAlert(false);
            }
        });
        // Closed with the back key, it stops listening as dismiss() does
        d.mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                d.stopDisconnectedStuff();
            }
        });

        return d;
    }

    /**
     * Recomputes the title and message from the current and shared state, then writes them into
     * the title and message views.
     */
    private void updateDisconnectedAlert(boolean wasDisconnected)
    {
        final String[] messages = getDisconnectedAlertTitleAndMessage();

        ((TextView)mDialog.findViewById(R.id.textEditDialogTitle)).setText(messages[0]);
        ((TextView)mDialog.findViewById(R.id.textEditDialogMessage)).setText(messages[1]);
    }

    /**
     * Returns {title, message}. If CONNECTING was recorded at t=0, a call at t=1200 ms gives
     * 'connecting...' (1200 < 3000), while one at t=3010 ms gives the error text. Whenever the
     * service reports NOT_CONNECTED the result is 'disconnected', regardless of timing.
     */
    private static String[] getDisconnectedAlertTitleAndMessage()
    {
        String title, message;

        // Any state other than NOT_CONNECTED enters this branch unless the shared
        // disconnectedState is CONNECTED.
        if( (Ugi.getSingleton().getConnectionState() != Ugi.ConnectionStates.NOT_CONNECTED) && (disconnectedState != Ugi.ConnectionStates.CONNECTED) )
        {
            // Exactly 3000 ms elapsed already counts as a problem, since the test is >=.
            if( (disconnectedStartedConnecting == null) || ((new Date()).getTime() - disconnectedStartedConnecting.getTime() >= DISCONNECTED_DELAY_AFTER_CONNECT_FOR_PROBLEM) )
            {
                title = "error";
                message = "can't communicate with Grokker\ncheck Grokker battery level";      // If started connecting more than a few seconds ago (or never started connecting), then something is wrong
            } else
            {
                title = "connecting...";
                message = " \n ";    // Intentionally two lines of blank text (space, newline, space)
            }
        } else
        {
            title = "disconnected";
            message = "please connect your Grokker\n ";     // Intentionally a second line holding a single space
        }

        return new String[] {title, message};
    }

    /**
     * Removes the listener at most once: the field is nulled, so repeated calls, or dismiss()
     * after a back-key cancel, do nothing further.
     */
    private void stopDisconnectedStuff()
    {
        if(disconnectedConnectionStateListener != null)
        {
            Ugi.getSingleton().removeConnectionStateListener(disconnectedConnectionStateListener);
            disconnectedConnectionStateListener = null;
        }
    }

    /**
     * Fluent collector of dialog settings whose getters the constructor reads. Defaults: text
     * field shown, cancelable, Blue, no maximum length, a regex allowing only letters, digits,
     * underscore, space and dot, no spinner and no choices.
     */
    public static class Builder
    {
        private Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mEditText;
        private View.OnClickListener mLeftButtonListener;
        private String mLeftButtonString;
        private View.OnClickListener mRightButtonListener;
        private String mRightButtonString;
        private DialogInterface.OnCancelListener mOnCancelListener;
        private boolean mHasEditText = true;
        private boolean mCancelable = true;
        private Color mColor = Color.Blue;
        private Integer mMaximumTextLength = null;
        /**
         * The pattern is anchored and uses *, so empty text matches it. When no maximum is set, it
         * is the visible-character check, not this pattern, that rejects blank input.
         */
        private String mFilterRegex = "^[0-9a-zA-Z_ .]*$";
        private boolean mShowProgressIndicator = false;
        private boolean mShowTextEntry = true;
        private ArrayList<String> mChoicesList;
        private int mChoiceIndex = 0;
        private AdapterView.OnItemClickListener mChoiceListener = null;

        /**
         * Cached product of build(); null until the first build.
         */
        private DiscoverGrokDialog mResult = null;

        public Context getContext()
        {
            return mContext;
        }

        public Builder withContext(final Context context)
        {
            mContext = context;
            return this;
        }

        public CharSequence getTitle()
        {
            return mTitle;
        }

        public Builder withTitle(final CharSequence title)
        {
            mTitle = title;
            return this;
        }

        public CharSequence getMessage()
        {
            return mMessage;
        }

        public Builder withMessage(final CharSequence message)
        {
            mMessage = message;
            return this;
        }

        public CharSequence getEditText()
        {
            return mEditText;
        }

        public Builder withEditText(final CharSequence editText)
        {
            mEditText = editText;
            return this;
        }

        public String getLeftButtonString()
        {
            return mLeftButtonString;
        }

        public Builder withLeftButtonString(final String leftButtonString)
        {
            mLeftButtonString = leftButtonString;
            return this;
        }

        public Builder withLeftButtonStringId(final int leftButtonStringId)
        {
        	// Resolves the string through the builder's context, so withContext must be called
        	// first or this fails on the null context.
        	return withLeftButtonString(mContext.getString(leftButtonStringId));
        }

        public String getRightButtonString()
        {
            return mRightButtonString;
        }

        public Builder withRightButtonString(final String rightButtonString)
        {
            mRightButtonString = rightButtonString;
            return this;
        }

        public Builder withRightButtonStringId(final int rightButtonStringId)
        {
        	// Same ordering rule as the left-button variant: withContext must come first.
        	return withRightButtonString(mContext.getString(rightButtonStringId));
        }

        public View.OnClickListener getLeftButtonListener()
        {
            return mLeftButtonListener;
        }

        public Builder withLeftButtonListener(final View.OnClickListener leftButtonListener)
        {
            mLeftButtonListener = leftButtonListener;
            return this;
        }

        public View.OnClickListener getRightButtonListener()
        {
            return mRightButtonListener;
        }

        public Builder withRightButtonListener(final View.OnClickListener rightButtonListener)
        {
            mRightButtonListener = rightButtonListener;
            return this;
        }

        public DialogInterface.OnCancelListener getOnCancelListener()
        {
            return mOnCancelListener;
        }

        public Builder withOnCancelListener(final DialogInterface.OnCancelListener onCancelListener)
        {
            mOnCancelListener = onCancelListener;
            return this;
        }

        public boolean getCancelable()
        {
            return mCancelable;
        }

        public Builder withCancelable(final boolean cancelable)
        {
            mCancelable = cancelable;
            return this;
        }

        public Color getColor()
        {
            return mColor;
        }

        public Builder withColor(final Color color)
        {
            mColor = color;
            return this;
        }

        /**
         * Constructs, and therefore shows, the dialog only on the first call. Later calls return
         * the same instance even if settings changed in between.
         */
        public DiscoverGrokDialog build()
        {
            if(mResult == null)
            {
                mResult = new DiscoverGrokDialog(this);
            }
            return mResult;
        }

        /**
         * Setting a maximum also switches the watcher to its untrimmed check.
         */
        public Builder withMaximumTextLength(final int maximumLength)
        {
            mMaximumTextLength = maximumLength;
            return this;
        }

        public Integer getMaximumTextLength()
        {
            return mMaximumTextLength;
        }

        public String getFilterRegex()
        {
            return mFilterRegex;
        }

        public Builder withFilterRegex(final String filterRegex)
        {
            mFilterRegex = filterRegex;
            return this;
        }

        public Builder withEditTextEnabled(final boolean hasEditText)
        {
            mHasEditText = hasEditText;
            return this;
        }

        public boolean hasEditText()
        {
            return mHasEditText;
        }

        public Builder withProgressIndicator(final boolean showProgressIndicator)
        {
            mShowProgressIndicator = showProgressIndicator;
            return this;
        }

        public boolean shouldShowProgressIndicator()
        {
            return mShowProgressIndicator;
        }

        public Builder withChoices(final Collection<String> choices, final int choiceIndex, final AdapterView.OnItemClickListener choiceListener)
        {
            // Copies the choices, so later changes to the caller's collection do not reach the
            // list; a null collection fails at once in checkNotNull. An empty collection is
            // accepted but leaves the list hidden, and the index is not range-checked here.
            mChoicesList = new ArrayList<String>(Preconditions.checkNotNull(choices));
            mChoiceIndex = choiceIndex;
            mChoiceListener = choiceListener;
            return this;
        }

        public boolean shouldShowChoicesList()
        {
            return (mChoicesList != null) && !mChoicesList.isEmpty();
        }

        public int getChoiceIndex()
        {
            return mChoiceIndex;
        }

        public DiscoverGrokDialog getDialog()
        {
            // Null before build() has been called.
            return mResult;
        }
    }

}
