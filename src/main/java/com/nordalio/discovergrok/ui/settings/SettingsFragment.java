/*
 * Builds the settings screen and wires each row to a handler. The database rows cover create,
 * switch, reset, delete, emailing as CSV and importing from the clipboard. When the launching
 * intent carries the extra flag, reader maintenance rows also appear for reset, region, antenna
 * tuning and firmware update. onCreateView inflates the layout, then buildDatabaseUi and
 * buildAdvancedUi attach listeners, and buildDatabaseUi runs again after every change to the
 * current database so enabled states match it. Dialogs built with DiscoverGrokDialog.Builder are
 * stored in the single mDialog field, which dismissDialog clears, while reader operations are
 * asynchronous and each hides its waiting indicator in its completion before showing a result.
 */
package com.nordalio.discovergrok.ui.settings;

import static com.nordalio.discovergrok.util.android.DiscoverGrokDialog.Color.Blue;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.net.UrlEscapers;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiFirmwareUpdateInfo;
import com.nordalio.api.UgiServer;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.Util;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.db.FileSystem;
import com.nordalio.discovergrok.db.Tags;
import com.nordalio.discovergrok.db.data.TagDb;
import com.nordalio.discovergrok.db.data.TaggedObject;
import com.nordalio.discovergrok.util.android.DiscoverGrokDialog;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends DiscoverGrokFragment
{
	/**
	 * Intent extra read in onCreateView; when true the advanced rows are shown and wired,
	 * otherwise they are hidden with GONE and get no listeners.
	 */
	public static final String		SHOW_EXTRA_UI_KEY	= "com.nordalio.discovergrok.ui.settings.extraUiKey";

	private static final String		TAG					= "SettingsFragment";
	private final static String		EMAIL_REGEX			= "^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}$";

	private View					mRootView;
	/**
	 * Holds the dialog most recently built through DiscoverGrokDialog.Builder; each build
	 * overwrites it, and both the tuning progress callback and handleNewCreateDb read it, so it
	 * must be the open dialog when those run.
	 */
	private DiscoverGrokDialog		mDialog;
	/**
	 * The database selection dialog; the adapter's click handlers look up the change button
	 * through it, so it must stay set while that dialog is showing.
	 */
	private Dialog					mDbNameSelectorDialog;
	/**
	 * Set by the tuning progress Cancel button and returned to tuneAntenna from each per-frequency
	 * callback; reset to false before each tuning run.
	 */
	private boolean					mCancelTuning		= false;
	/**
	 * Running sum of readings during one tuning run, divided by the number of frequencies done so
	 * far to show a running average.
	 */
	private int						mAntennaTuningTotal	= 0;

	private boolean					mShowAdvancedUi;

	/**
	 * Shared listener for buttons that only close the dialog; it goes through dismissDialog so
	 * mDialog is cleared as well.
	 */
	private final OnClickListener	DISMISS_DIALOG_LISTENER	= new OnClickListener()
															{
																@Override
																public void onClick(View v)
																{
																	dismissDialog();
																}
															};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without attaching to the container, and assigned before the build methods run,
		// because buildAdvancedUi and later rebuilds look rows up through mRootView.
		mRootView = inflater.inflate(R.layout.settings_fragment, container, false);

		Intent intent = getActivity().getIntent();
		// A missing intent or a missing extra both leave the advanced section hidden.
		mShowAdvancedUi = (intent != null) && intent.getBooleanExtra(SHOW_EXTRA_UI_KEY, false);

		TableRow versionRow = ((TableRow) mRootView.findViewById(R.id.versionInformationRow));
		versionRow.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UgiUiUtil.showVersionAlert(getActivity(), null, mShowAdvancedUi);
			}
		});

		TableRow screenRotationsRow = ((TableRow) mRootView.findViewById(R.id.screenRotationsRow));
		screenRotationsRow.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSetScreenRotation();
			}
		});

		TableRow troubleshooting = ((TableRow) mRootView.findViewById(R.id.settingsConnectionTroubleshooting));
		troubleshooting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getUgi().invokeAudioReconfiguration();
			}
		});

		configureBackButton(mRootView, R.id.settingsBackButton);

		// The database section is built before the advanced one, and only the database section is
		// rebuilt after later changes; the advanced section is configured once here.
		buildDatabaseUi(mRootView);
		buildAdvancedUi(mRootView, mShowAdvancedUi);

		return mRootView;
	}

	/**
	 * Shows or hides the four advanced rows and their four dividers together; listeners are
	 * attached only when shown. Two rows are found through mRootView rather than rootView, which
	 * is why onCreateView assigns mRootView first.
	 */
	private void buildAdvancedUi(View rootView, boolean show)
	{
		View advancedUiResetGrokker = rootView.findViewById(R.id.settingsResetGrokker);
		View advancedUiAntennaTuning = rootView.findViewById(R.id.settingsAntennaTuning);
		View advancedUiSetRegion = mRootView.findViewById(R.id.setRegionRow);
		View advancedUiFirmwareUpdate = mRootView.findViewById(R.id.settingsFirmwareUpdate);
		for (View view : ImmutableList.of(advancedUiResetGrokker, advancedUiAntennaTuning, advancedUiSetRegion,
			advancedUiFirmwareUpdate, rootView.findViewById(R.id.advancedUiDivider1),
			rootView.findViewById(R.id.advancedUiDivider2), rootView.findViewById(R.id.advancedUiDivider3),
			rootView.findViewById(R.id.advancedUiDivider4)))
		{
			view.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		if (show)
		{
			advancedUiSetRegion.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showSetRegion();
				}
			});
			advancedUiResetGrokker.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showResetGrokkerDialog();
				}
			});
			advancedUiAntennaTuning.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showAntennaTuningDialog();
				}
			});
			advancedUiFirmwareUpdate.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					doFirmware();
				}
			});
		}
	}

	/**
	 * Checks in order that the reader is connected and that its protocol version is at least 25,
	 * and only then asks for confirmation. The reset runs after confirmation behind a waiting
	 * indicator that the completion hides before reporting success as a toast or failure as an OK
	 * alert.
	 */
	private void showResetGrokkerDialog()
	{
		if (!getUgi().isConnected())
		{
			showOkDialog("Reset Grokker", getString(R.string.dialog_please_connect_your_grokker));
		}
		else if (Ugi.getSingleton().getReaderProtocolVersion() < 25)
		{
			showOkDialog("Reset Grokker", "This Grokker's firmware does not support resetting");
		}
		else
		{
			UgiUiUtil.showOkCancel(getContext(), "Reset Grokker", "Are you sure you want to reset this Grokker?", "", "", new Runnable() {
				@Override
				public void run() {
					UgiUiUtil.showWaiting(getContext(), "resetting Grokker");
					Ugi.getSingleton().resetGrokker(new Ugi.ResetGrokkerCompletion() {
						@Override
						public void exec(boolean success)
						{
							UgiUiUtil.hideWaiting();
							if (success)
							{
								UgiUiUtil.showToast(getContext(), "Reset Grokker", "success");
							}
							else
							{
								UgiUiUtil.showOk(getContext(), "Reset Grokker", "failure");
							}
						}
					});
				}
			}, null);
		}
	}

	/**
	 * Reads the current tuning figures from the reader. On success it shows them in a dialog whose
	 * Retune button closes it and starts showTuningProgressDialog; on failure an error dialog is
	 * shown instead.
	 */
	private void showAntennaTuningDialog()
	{
		if (!getUgi().isConnected())
		{
			showOkDialog(getString(R.string.settings_antenna_tuning), getString(R.string.dialog_please_connect_your_grokker));
		}
		else
		{
			UgiUiUtil.showWaiting(getContext(), "getting tuning info");
			getUgi().getAntennaTuning(new Ugi.GetAntennaTuningCompletion() {
				@Override
				public void exec(boolean success, int epcAverage, int ch810Average) {
					UgiUiUtil.hideWaiting();
					if (!success) {
						showOkDialog(getString(R.string.settings_antenna_tuning), getString(R.string.settings_cannot_read_antenna));
					} else {
						DiscoverGrokDialog.Builder builder = new DiscoverGrokDialog.Builder();
						builder.withContext(getActivity());
						builder.withColor(Blue);
						builder.withEditTextEnabled(false);

						builder.withTitle(getString(R.string.settings_antenna_tuning));
						// The format receives the EPC average first and the ch810 average second,
						// so the string resource's placeholders must follow that order.
						builder.withMessage(String.format(getString(R.string.settings_antenna_tuning_format), epcAverage, ch810Average));

						builder.withLeftButtonStringId(R.string.cancel);
						builder.withLeftButtonListener(DISMISS_DIALOG_LISTENER);

						builder.withRightButtonStringId(R.string.retune);
						builder.withRightButtonListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Dismissed first so mDialog is free for the progress dialog
									// that showTuningProgressDialog builds.
									dismissDialog();
									showTuningProgressDialog();
								}
							}
						);

						mDialog = builder.build();
					}
				}
			});
		}
	}

	/**
	 * Builds the progress dialog before calling tuneAntenna so the per-frequency callback has a
	 * dialog to update. It resets the cancel flag and the running total, and Cancel stops the run
	 * through the callback's return value.
	 */
	private void showTuningProgressDialog()
	{
		DiscoverGrokDialog.Builder builder = new DiscoverGrokDialog.Builder();
		builder.withContext(getActivity());
		builder.withColor(Blue);
		builder.withEditTextEnabled(false);

		builder.withTitle(getString(R.string.settings_antenna_tuning));
		builder.withMessage(getString(R.string.settings_tuning_start_message));

		builder.withLeftButtonStringId(R.string.cancel);
		builder.withLeftButtonListener(new OnClickListener() {
										   @Override
										   public void onClick(View v) {
											   dismissDialog();
											   mCancelTuning = true;
										   }
									   }
		);

		mCancelTuning = false;
		mAntennaTuningTotal = 0;

		mDialog = builder.build();
		getUgi().tuneAntenna(
			new Ugi.TuneAntennaOneFrequencyTunedCompletion()
			{
				@Override
				public boolean exec(int freq, int reading, int num, int total)
				{
					// Updates are skipped once cancelled, or when mDialog is null after
					// dismissDialog.
					if (!mCancelTuning && (mDialog != null))
					{
						// Example: readings 40, 50 and 60 at num 1, 2 and 3 give totals 40, 90 and
						// 150 and averages 40, 45 and 50 by integer division. The frequency is
						// divided by 1000000.0, so 915000000 is shown as 915.0 before formatting.
						mAntennaTuningTotal += reading;
						mDialog.updateTitle(getString(R.string.settings_antenna_tuning_title_format, num, total));
						mDialog.updateMessage(getString(R.string.settings_antenna_tuning_progress_format, freq / 1000000.0, reading,
							mAntennaTuningTotal / num));
					}

					// Returning true asks tuneAntenna to stop; the flag becomes true only after
					// Cancel is pressed.
					return mCancelTuning;
				}
			},
			new Ugi.TuneAntennaCompletion()
			{
				@Override
				public void exec(boolean success)
				{
					Log.i(TAG, "completed: " + (success ? "successful" : "FAILED"));

					// After a cancel the user has already closed the dialog, so no result is
					// shown. Otherwise the progress dialog is closed and the tuning figures are
					// read again to report the new values.
					if (!mCancelTuning)
					{
						dismissDialog();
						if (success)
						{
							UgiUiUtil.showWaiting(getContext(), "getting tuning info");
							getUgi().getAntennaTuning(new Ugi.GetAntennaTuningCompletion() {
								@Override
								public void exec(boolean subSuccess, int epcAverage, int ch810Average) {
									UgiUiUtil.hideWaiting();
									if (!subSuccess) {
										showOkDialog(getString(R.string.settings_antenna_tuning), getString(R.string.settings_cannot_read_antenna));
									} else {
										showOkDialog(getString(R.string.settings_antenna_tuning), String.format(getString(R.string.settings_antenna_tuning_success_format), epcAverage, ch810Average));
									}
								}
							});
						}
						else
						{
							showOkDialog(getString(R.string.settings_antenna_tuning), getString(R.string.settings_antenna_tuning_failed));
						}
					}
				}
			});
	}

	@Override
	public View getRootView()
	{
		return mRootView;
	}

	/**
	 * Rebuilds the database section from current state. The header names the current database,
	 * reset is enabled only for the default database, delete only for a non-default one, and
	 * switch only when a non-default database exists. Listeners are replaced on each call, and
	 * disabled rows get a null listener so an earlier handler does not stay attached.
	 */
	private void buildDatabaseUi(View rootView)
	{
		TextView headerTextView = ((TextView) rootView.findViewById(R.id.settingsDatabaseHeader));
		headerTextView.setText(String.format(getActivity().getString(R.string.settings_database_header_format), DiscoverGrokSingleton.getTagDbName()));

		TableRow createDbRow = ((TableRow) rootView.findViewById(R.id.settingsCreateNewDatabaseRow));
		createDbRow.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCreateNewDatabaseDialog();
			}
		});

		TableRow     switchDbRow = ((TableRow) rootView.findViewById(R.id.settingsSwitchDatabaseRow));
		TextView   switchDbLabel = ((TextView) rootView.findViewById(R.id.settingsSwitchDatabaseText));
		TableRow       resetDbRow = ((TableRow) rootView.findViewById(R.id.settingsResetDatabaseRow));
		TextView     resetDbLabel = ((TextView) rootView.findViewById(R.id.settingsResetDatabaseText));
		TableRow      deleteDbRow = ((TableRow) rootView.findViewById(R.id.settingsDeleteDatabaseRow));
		TextView    deleteDbLabel = ((TextView) rootView.findViewById(R.id.settingsDeleteDatabaseText));
		TableRow       emailDbRow = ((TableRow) rootView.findViewById(R.id.settingsEmailDatabaseRow));
		TableRow      importDbRow = ((TableRow) rootView.findViewById(R.id.settingsImportDatabaseRow));

		// Both flags are read once per rebuild, so the rows reflect state only as of the last
		// call.
		boolean usingDefault = DiscoverGrokSingleton.usingDefaultDb();
		boolean nonDefaultsExist = FileSystem.nonDefaultDbsExist();

		resetDbLabel.setEnabled(usingDefault);
		resetDbRow.setClickable(usingDefault);
		resetDbRow.setEnabled(usingDefault);
		resetDbRow.setOnClickListener(usingDefault ? new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showResetDialog();
			}
		} : null);

		switchDbLabel.setEnabled(nonDefaultsExist);
		switchDbRow.setClickable(nonDefaultsExist);
		switchDbRow.setEnabled(nonDefaultsExist);
		switchDbRow.setOnClickListener(nonDefaultsExist ? new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSelectDbNameDialog();
			}
		} : null);

		deleteDbLabel.setEnabled(!usingDefault);
		deleteDbRow.setClickable(!usingDefault);
		deleteDbRow.setEnabled(!usingDefault);
		deleteDbRow.setOnClickListener(usingDefault ? null : new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDeleteDatabaseDialog();
			}
		});

		emailDbRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emailDatabase();
			}
		});

		importDbRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				importDatabase();
			}
		});
	}

	/**
	 * Asks for confirmation, naming the current database, before the right button runs
	 * deleteDatabase.
	 */
	protected void showDeleteDatabaseDialog()
	{
		DiscoverGrokDialog.Builder builder = new DiscoverGrokDialog.Builder();
		builder.withContext(getActivity());
		builder.withColor(Blue);
		builder.withEditTextEnabled(false);

		builder.withTitle(getString(R.string.confirmation));
		builder.withMessage(String.format(getString(R.string.settings_delete_confirmation_format), DiscoverGrokSingleton.getTagDbName()));

		builder.withLeftButtonStringId(R.string.cancel);
		builder.withLeftButtonListener(DISMISS_DIALOG_LISTENER);

		builder.withRightButtonStringId(R.string.delete);
		builder.withRightButtonListener(
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismissDialog();
					deleteDatabase();
				}
			}
		);

		mDialog = builder.build();
	}

	/**
	 * Rechecks the default case at delete time. Either branch rebuilds the database section so row
	 * states match whatever database is current afterwards.
	 */
	protected void deleteDatabase()
	{
		if (DiscoverGrokSingleton.usingDefaultDb())
		{
			// The default database is never deleted; just refresh the UI.
			buildDatabaseUi(mRootView);
		}
		else
		{
			DiscoverGrokSingleton.deleteCurrentDb();
			buildDatabaseUi(mRootView);

			String tipTitle = getString(R.string.settings_delete_db);
			String tipText = getString(R.string.settings_database_deleted);
			showOkDialog(tipTitle, tipText);
		}
	}

	/**
	 * Region setting requires a connected reader whose getUserCanSetRegion is true; otherwise an
	 * explanatory OK dialog is shown.
	 */
	private void showSetRegion()
	{
		if(!getUgi().isConnected()){
			showOkDialog("Set region", "Connect your Grokker to set its region");
		}
		else if (getUgi().getUserCanSetRegion()){
			getUgi().invokeSetRegion(true);
		}
		else{
			showOkDialog("Set region", "This firmware version does not support region setting. Please update the firmware first.");
		}
	}

	private void showSetScreenRotation()
	{
		getUgi().invokeAudioJackLocation();
	}

	/**
	 * One-button informational dialog. It replaces mDialog, so an earlier dialog meant to close
	 * must be dismissed before this is called.
	 */
	private void showOkDialog(CharSequence title, CharSequence message)
	{
		DiscoverGrokDialog.Builder builder = new DiscoverGrokDialog.Builder();
		builder.withContext(getActivity());
		builder.withColor(Blue);
		builder.withEditTextEnabled(false);

		builder.withTitle(title);
		builder.withMessage(message);

		builder.withLeftButtonStringId(R.string.ok);
		builder.withLeftButtonListener(DISMISS_DIALOG_LISTENER);

		mDialog = builder.build();
	}

	/**
	 * Clears the field before dismissing, so a repeated call finds null and does nothing.
	 */
	public void dismissDialog()
	{
		DiscoverGrokDialog dialog = mDialog;
		mDialog = null;
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}

	/**
	 * On confirmation the default database is reset and a completion dialog follows. dismissDialog
	 * runs first because showDbResetDoneDialog overwrites mDialog.
	 */
	private void showResetDialog()
	{
		DiscoverGrokDialog.Builder builder = new DiscoverGrokDialog.Builder();
		builder.withContext(getActivity());
		builder.withColor(Blue);
		builder.withEditTextEnabled(false);

		builder.withTitle(getString(R.string.confirmation));
		builder.withMessage(getString(R.string.settings_reset_confirmation));

		builder.withLeftButtonStringId(R.string.cancel);
		builder.withLeftButtonListener(DISMISS_DIALOG_LISTENER);

		builder.withRightButtonStringId(R.string.ok);
		builder.withRightButtonListener(
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismissDialog();
					DiscoverGrokSingleton.resetDefaultDb();
					showDbResetDoneDialog();
				}
			}
		);

		mDialog = builder.build();
	}

	/**
	 * Unlike the other builder dialogs this one does not disable the edit text, and
	 * handleNewCreateDb reads the typed name from it.
	 */
	private void showCreateNewDatabaseDialog()
	{
		DiscoverGrokDialog.Builder builder = new DiscoverGrokDialog.Builder();
		builder.withContext(getActivity());
		builder.withColor(Blue);

		builder.withTitle(getString(R.string.settings_create_new_db));
		builder.withMessage(getString(R.string.settings_dialog_db_name));

		builder.withLeftButtonStringId(R.string.cancel);
		builder.withLeftButtonListener(DISMISS_DIALOG_LISTENER);

		builder.withRightButtonStringId(R.string.create);
		builder.withRightButtonListener(
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handleNewCreateDb();
				}
			}
		);

		mDialog = builder.build();
	}

	protected void handleNewCreateDb()
	{
		// The name must be read before dismissDialog, which sets mDialog to null.
		String dbName = mDialog.getText();
		dismissDialog();

		// A null result from Tags.createNewDb is reported as a duplicate name. Otherwise the new
		// database becomes current and the section is rebuilt before the success dialog.
		if (Tags.createNewDb(dbName) == null)
		{
			showDuplicateDbDialog(dbName);
		}
		else
		{
			DiscoverGrokSingleton.setTagDb(dbName);
			buildDatabaseUi(mRootView);

			showCreatedDatabaseDialog(dbName);
		}
	}

	private void showCreatedDatabaseDialog(String dbName)
	{
		showOkDialog(getString(R.string.settings_create_new_db), String.format(getString(R.string.settings_created_db_format), dbName));
	}

	private void showDuplicateDbDialog(String dbName)
	{
		showOkDialog(getString(R.string.settings_create_new_db), String.format(getString(R.string.settings_duplicate_db_format), dbName));
	}

	protected void showDbResetDoneDialog()
	{
		showOkDialog(getString(R.string.done), getString(R.string.database_reset));
	}

	private void emailDatabase() {
		emailDatabase("");
	}

	/**
	 * Prompts for an address prefilled with the previous attempt. An address failing EMAIL_REGEX
	 * offers a retry that reopens this prompt with the rejected text so it can be corrected. A
	 * valid address exports every tagged object of the current database as CSV and posts it
	 * through sendEmail.
	 */
	private void emailDatabase(final String previousEmailAddress)
	{
		UgiUiUtil.showTextInput(getContext(), "email database", "email address to send to:", "send email", previousEmailAddress, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null, false, new UgiUiUtil.ShowTextInputCompletion() {
			@Override
			public void exec(final String emailAddress, boolean ok) {
				if (!emailAddress.matches(EMAIL_REGEX)) {
					UgiUiUtil.showOkCancel(getContext(), "email database", "please enter a valid email address", "retry", "", new Runnable() {
						@Override
						public void run() {
							SettingsFragment.this.emailDatabase(emailAddress);
						}
					}, null);
				} else {
					TagDb db = DiscoverGrokSingleton.getTagDb();
					// A header row followed by one line per object: escaped title, comma, EPC. For
					// example, an object titled Box, A with EPC 3000AB becomes "Box, A",3000AB.
					StringBuilder csvBuffer = new StringBuilder("name=Name;type=Text;required=true,epc");
					for (TaggedObject obj : db.getTaggedObjects())
					{
						csvBuffer.append('\n');
						csvBuffer.append(csvEscape(obj.getViewableTitle()));
						csvBuffer.append(',');
						csvBuffer.append(obj.getEpc());
					}
					sendEmail(emailAddress, "U Grok It database", csvBuffer.toString(), new SendEmailCompletion() {
						@Override
						public void completed(String errorMessage) {
							if (errorMessage == null) {
								showOkDialog("Email database", "Database emailed to " + emailAddress);
							} else {
								showOkDialog("Failure", "Error emailing database to " + emailAddress + "\n\n" + errorMessage);
							}
						}
					});
				}
			}
		}, null, null);
	}

	/**
	 * Doubles every double quote, then wraps the value in quotes if it contains a comma, pipe,
	 * semicolon, colon or newline. For example, say "hi" becomes say ""hi"" without wrapping,
	 * while a:b becomes "a:b"; quotes alone do not cause wrapping.
	 */
	private static String csvEscape(String string)
	{
		String escaped = string.replaceAll("\"", "\"\"");

		if ((escaped.indexOf(',') != -1) ||
			(escaped.indexOf('|') != -1) ||
			(escaped.indexOf(';') != -1) ||
			(escaped.indexOf(':') != -1) ||
			(escaped.indexOf('\n') != -1))
		{
			escaped = "\"" + escaped + "\"";
		}

		return escaped;
	}

	/**
	 * Receives null on success or an error message on failure.
	 */
	private interface SendEmailCompletion {
		void completed(String errorMessage);
	}

	/**
	 * Address and subject are form-escaped into the query string, while the CSV text is sent as
	 * the POST body. Only status 200 counts as success; any other status passes on the loader's
	 * error message.
	 */
	private void sendEmail(String address, String subject, String body, SendEmailCompletion completion) {
		String url = UgiServer.getSingleton().getBaseUrl() + "/misc/emailNoUser?" +
			"address=" + UrlEscapers.urlFormParameterEscaper().escape(address) +
			"&subject=" + UrlEscapers.urlFormParameterEscaper().escape(subject) +
			"&apiDeveloperId=" + "YOUR_API_DEVELOPER_ID" + "&apiDeveloperKey=" + "YOUR_API_DEVELOPER_KEY";
		UgiUiUtil.showWaiting(getContext(), "sending email");
		Util.loadUrlToByteArray(url, "POST", body.getBytes(), "application/text", UgiServer.getSingleton().getTimeoutSeconds(),
			new Util.LoadUrlToByteArrayCompletion() {
				@Override
				public void exec(byte[] data, int statusCode, String errorMessage) {
					UgiUiUtil.hideWaiting();
					if (statusCode == 200) {
						completion.completed(null);
					} else {
						completion.completed(errorMessage);
					}
				}
			});
	}

	/**
	 * Parses plain clipboard text line by line, splitting each line at its last comma so titles
	 * may themselves contain commas. A line is kept only when the part after that comma is
	 * non-empty hex. The header line emailDatabase writes is dropped this way, because its last
	 * field, epc, contains a p.
	 */
	private void importDatabase() {
		String data = pasteFromClipboard();
		List<TaggedObject> taggedObjects = new ArrayList<>();
		if (data != null) {
			// Carriage returns become newlines so CRLF and CR text splits too; CRLF then yields
			// empty lines, which have no comma and are ignored.
			String[] lines = data.replace('\r', '\n').split("\n");
			for (String line : lines) {
				int commaPos = line.lastIndexOf(',');
				if (commaPos != -1) {
					String name = line.substring(0, commaPos);
					String epc = line.substring(commaPos + 1);
					if (epc.matches("^[0-9a-fA-F]+$")) {
						// Example: "Box, A",3000AB splits at the last comma into "Box, A" and
						// 3000AB, and the outer quotes are removed to give Box, A. Doubled quotes
						// inside the name are left as they are.
						if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) {
							name = name.substring(1, name.length() - 1);
						}
						taggedObjects.add(new TaggedObject(epc, name, false));
					}
				}
			}
		}
		// An import replaces the current database's objects and clears its object sets, then
		// saves. When no line is valid, nothing is changed.
		if (taggedObjects.size() > 0) {
			TagDb tagDb = DiscoverGrokSingleton.getTagDb();
			tagDb.setTaggedObjects(taggedObjects);
			tagDb.setObjectSets(new ArrayList<>());
			Tags.saveCurrentDb();
			UgiUiUtil.showOk(getActivity(), "Import Database from Clipboard", "Imported " + taggedObjects.size() + " tags");
		} else {
			UgiUiUtil.showOk(getActivity(), "Import Database from Clipboard", "Can't import clipboard data");
		}
	}

	/**
	 * Returns the text of the primary clip's first item when the clip is described as plain text,
	 * else null.
	 */
	public String pasteFromClipboard() {
		String result = null;
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		if ((clipboard != null) && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
			ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
			result = item.getText().toString();
		}
		return result;
	}

	/**
	 * Builds a dialog with no title and a transparent background that lists all databases. The
	 * change button starts disabled, and the adapter enables it once a name other than the current
	 * one is picked.
	 */
	private void showSelectDbNameDialog()
	{
		mDbNameSelectorDialog = new Dialog(getActivity());

		mDbNameSelectorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mDbNameSelectorDialog.setContentView(R.layout.settings_select_db_dialog_fragment);

		ListView listView = (ListView) mDbNameSelectorDialog.findViewById(R.id.selectDbList);
		listView.setAdapter(new DbListAdapter());

		ImageButton cancelButton = ((ImageButton) mDbNameSelectorDialog.findViewById(R.id.selectDbCancelButton));
		cancelButton.setOnClickListener(
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mDbNameSelectorDialog.dismiss();
					mDbNameSelectorDialog = null;
				}
			}
		);

		ImageButton changeButton = ((ImageButton) mDbNameSelectorDialog.findViewById(R.id.selectDbChangeButton));
		changeButton.setEnabled(false);

		Window window = mDbNameSelectorDialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.getAttributes().windowAnimations = R.style.OvershootDialogAnimation;

		mDbNameSelectorDialog.show();
	}

	/**
	 * Adapter over the database names in natural String order, tracking the tapped name so the
	 * check mark and the change button follow it.
	 */
	private class DbListAdapter extends BaseAdapter
	{
		private String       mCurrentlySelectedName;
		private List<String> mDbNameList;

		DbListAdapter()
		{
			mDbNameList = new ArrayList<>(FileSystem.getDbNames());
			Collections.sort(mDbNameList);
			mCurrentlySelectedName = DiscoverGrokSingleton.getTagDbName();
		}

		@Override
		public int getCount()
		{
			return mDbNameList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mDbNameList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The id is the name's hash code, so it stays the same for a given name each time the
			// list is bound.
			return getItem(position).hashCode();
		}

		/**
		 * Reuses convertView when given. Every call rebinds the text, the checked state and the
		 * click listener, so a recycled row never keeps the handler of an earlier position.
		 */
		@Override
		public View getView(final int fPosition, View convertView, ViewGroup parent)
		{
			View view = convertView;

			if (view == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.settings_select_db_list_item, null);
			}

			if (fPosition < mDbNameList.size())
			{
				String dbName = (String) getItem(fPosition);

				CheckedTextView tv = (CheckedTextView) view.findViewById(R.id.dbListItemText);
				tv.setText(dbName);
				tv.setChecked(mCurrentlySelectedName.equals(dbName));
				tv.setOnClickListener(
					new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Picking the current database leaves the change button disabled.
							// Picking another enables it and attaches a handler that switches to
							// that name, rebuilds the database section and closes the dialog.
							mCurrentlySelectedName = (String) getItem(fPosition);
							boolean enableChangeButton = !mCurrentlySelectedName.equals(DiscoverGrokSingleton.getTagDbName());

							ImageButton changeButton = (ImageButton) mDbNameSelectorDialog.findViewById(R.id.selectDbChangeButton);
							changeButton.setEnabled(enableChangeButton);
							if (enableChangeButton)
							{
								changeButton.setOnClickListener(
									new OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											DiscoverGrokSingleton.setTagDb(mCurrentlySelectedName);
											buildDatabaseUi(mRootView);
											mDbNameSelectorDialog.dismiss();
											mDbNameSelectorDialog = null;
										}
									}
								);
							}
							// Redraws the rows so the check mark moves to the new pick.
							notifyDataSetChanged();
						}
					}
				);
			}

			return view;
		}
	}

	/**
	 * Requires a connection, then offers two channels; the chosen one flows through
	 * doFirmwareHaveChannel, doFirmwareHaveInfo and doFirmwareHaveInfoAfterConfirmation in turn.
	 */
	private void doFirmware()
	{
		if (!getUgi().isConnected())
		{
			showOkDialog("fiemware update", getString(R.string.dialog_please_connect_your_grokker));
		}
		else
		{
			UgiUiUtil.showMenu(getContext(), "select channel", null,
				new UgiUiUtil.MenuTitleAndHandler("release", () -> {
					doFirmwareHaveChannel("release");
				}),
				new UgiUiUtil.MenuTitleAndHandler("development", () -> {
					doFirmwareHaveChannel("development");
				})
			);
		}
	}

	/**
	 * Loads the update list for the channel, where a null list means failure. Otherwise each entry
	 * becomes a menu item labelled major.minor.build plus any suffix from getHfString, for example
	 * 1.2.3 when that suffix is empty.
	 */
	private void doFirmwareHaveChannel(String channel)
	{
		UgiUiUtil.showWaiting(getContext(), "loading firmware");
		Ugi.getSingleton().loadUpdatesFromChannel(channel, (updates) -> {

			UgiUiUtil.hideWaiting();

			if (updates == null)
			{
				UgiUiUtil.showOk(getContext(), "firmware update", "failed");
			}
			else
			{
				Collection<UgiUiUtil.MenuTitleAndHandler> handlers = new ArrayList<UgiUiUtil.MenuTitleAndHandler>();
				for (UgiFirmwareUpdateInfo update : updates)
				{
					handlers.add(new UgiUiUtil.MenuTitleAndHandler(String.format(Locale.ENGLISH, "%1$d.%2$d.%3$d%4$s",
						update.getSoftwareVersionMajor(), update.getSoftwareVersionMinor(), update.getSoftwareVersionBuild(), getHfString(update)),
						() -> doFirmwareHaveInfo(update)));
				}
				UgiUiUtil.showMenu(getContext(), "select version", null, handlers.toArray(new UgiUiUtil.MenuTitleAndHandler[handlers.size()]));
			}
		});
	}

	/**
	 * Shows the version and release notes and continues only on confirmation.
	 */
	private void doFirmwareHaveInfo(UgiFirmwareUpdateInfo update)
	{
		String hfString = getHfString(update);

		UgiUiUtil.showOkCancel(getContext(), "loading firmware", String.format(Locale.ENGLISH,
			"version: %1$d.%2$d.%3$d%4$s\n%5$s",
			update.getSoftwareVersionMajor(), update.getSoftwareVersionMinor(), update.getSoftwareVersionBuild(), hfString, update.getNotes()),
			"", "", () -> {
				doFirmwareHaveInfoAfterConfirmation(update);
			}, null);
	}

	/**
	 * Loads the chosen images, then runs the update. One-element arrays let the callbacks change
	 * flags: the first waiting indicator gets a handler that sets the cancel flag. On the first
	 * progress call with phaseCompleted false it is replaced by one shown without that handler, so
	 * the flag can only be set before then. That flag is returned from each progress call and
	 * suppresses the final result alert.
	 */
	private void doFirmwareHaveInfoAfterConfirmation(UgiFirmwareUpdateInfo update)
	{
		UgiUiUtil.showWaiting(getContext(), "loading firmware");
		Ugi.getSingleton().loadUpdate(update.getName(), update.getHfName(), success -> {

			UgiUiUtil.hideWaiting();

			if (!success)
			{
				UgiUiUtil.showOk(getContext(), "firmware update", "failed");
			}
			else
			{
				final boolean[] finalCancelPossibleContainer = new boolean[] {true};
				final boolean[] finalCancelContainer = new boolean[] {false};

				// Starts at 0 of 10000, so the message reads 0% until real progress arrives.
				UgiUiUtil.showWaiting(getContext(), getUpdateMessage(0, 10000), () -> { finalCancelContainer[0] = true; });

				Ugi.getSingleton().firmwareUpdate(true, new Ugi.FirmwareUpdateDelegate() {
					@Override
					public boolean firmwareUpdateProgress(int bytesCompleted, int totalBytes, boolean phaseCompleted) {
						if (finalCancelPossibleContainer[0] && !phaseCompleted) {
							UgiUiUtil.hideWaiting();
							UgiUiUtil.showWaiting(getContext(), getUpdateMessage(bytesCompleted, totalBytes));
							finalCancelPossibleContainer[0] = false;
						} else {
							UgiUiUtil.updateWaiting(getUpdateMessage(bytesCompleted, totalBytes));
						}
						return finalCancelContainer[0];
					}

					@Override
					public void firmwareUpdateCompleted(Ugi.FirmwareUpdateReturnValues retVal, int totalBytesWritten) {
						UgiUiUtil.hideWaiting();

						if (!finalCancelContainer[0])
						{
							UgiUiUtil.showOk(getContext(), "firmware update", (retVal == Ugi.FirmwareUpdateReturnValues.SUCCESS) ? "successful" : "failed");
						}
					}
				});
			}
		});
	}

	/**
	 * Returns a formatted suffix only when the reader reports getHasHfReader and the update has an
	 * HF name; otherwise it returns an empty string, so labels show just the main version.
	 */
	private String getHfString(UgiFirmwareUpdateInfo update)
	{
		if (Ugi.getSingleton().getHasHfReader() && update.getHfName() != null)
		{
			return String.format(getString(R.string.UgiReaderDescriptionConnectedHf), update.getHfVersionMajor(), update.getHfVersionMinor(), update.getHfVersionBuild());
		}
		else
		{
			return "";
		}
	}

	/**
	 * Whole-number percentage: 2500 of 10000 gives 25%. Because the division is done in double, a
	 * totalBytes of zero gives a non-finite value rather than an exception.
	 */
	final String getUpdateMessage(int bytesCompleted, int totalBytes)
	{
		return String.format(Locale.ENGLISH, "%.0f%%", bytesCompleted * 100.0 / totalBytes);
	}
}
