/*
 * Runs a screen for commissioning RFID tags. While an inventory runs, it checks whether exactly
 * one untracked tag is visible and a name has been typed; when both hold, the user can write a new
 * EPC to that tag or keep its current one, and the name, EPC and a photo are then stored. Photos
 * come from the camera or a picker; each is scaled, rotated by its EXIF orientation and written to
 * one temporary JPEG in the data directory, which the photo view and the save step share.
 * Inventory callbacks, text edits and connection changes all lead into updateStatusUi, which picks
 * the mCurrentVisibleTag that the programming paths read. Inventory is stopped before the result
 * dialog appears and started again when the user tags another or retries.
 */
package com.nordalio.discovergrok.ui.tag;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiEpc;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.db.FileSystem;
import com.nordalio.discovergrok.db.Tags;
import com.nordalio.discovergrok.db.data.TagDb;
import com.nordalio.discovergrok.db.data.TaggedObject;
import com.nordalio.discovergrok.util.android.DiscoverGrokDialog;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as both inventory delegate and tag-change listener: startInventory passes this fragment to
 * the reader, and inventoryTagChanged is the callback that keeps the status box current.
 */
public class TagFragment extends DiscoverGrokFragment implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryTagChangedListener
{
	/**
	 * Short-range locate configuration used for every inventory this screen starts, with a history
	 * depth of 4 at 500 ms intervals and the FIRST_FIND sound type.
	 */
	private static final UgiRfidConfiguration LOCATE_TAG_CONFIG = new UgiRfidConfiguration.Builder(UgiRfidConfiguration.LOCATE_SHORT_RANGE).withHistoryDepth(4).withHistoryIntervalMSec(500).withSoundType(UgiRfidConfiguration.SoundTypes.FIRST_FIND).build();
	/**
	 * Static, so the chosen mode outlives this fragment instance and is shared by every instance
	 * in the process; it starts as NewEpc.
	 */
	private static CommissionType sCommissionType = CommissionType.NewEpc;
	/**
	 * Start and end colours for the background blob, returned by getBlobStartColor and
	 * getBlobEndColor.
	 */
	public static final int START_COLOR = Color.parseColor("#FF7A8CB3");
	public static final int END_COLOR = Color.parseColor("#00FFFFFF");
	/**
	 * Used for every status message, including in the states where the status box background turns
	 * green.
	 */
	private static final int RED_TEXT = Color.parseColor("#FF96323B");
	private static final int GREEN_TEXT = Color.parseColor("#FF437F56");

	private static final String TAG = "TagFragment";
	/**
	 * One fixed file name in the data directory for the scaled photo of the tag being built; each
	 * save replaces it and retrievePhotoBitmap reads it.
	 */
	private static final String TEMPORARY_PHOTO_FILE_NAME = "temporaryPhotoForTagFragment.jpg";

	private enum CommissionType { NewEpc, UseExistingEpc }

	private DiscoverGrokDialog mDialog;

	/**
	 * Tag that will be programmed or recorded. updateStatusUi sets it only when exactly one
	 * untracked tag is visible and a name is typed; otherwise it keeps its earlier value until tag
	 * another clears it or a programming result replaces it.
	 */
	private UgiTag mCurrentVisibleTag;
	private View mRootView;

	/**
	 * Mirrors the name field through the text watcher; used for the stored tag and in the success
	 * message.
	 */
	private String mTagName;

	/**
	 * Camera output location between launching capture and handling its result; saved across
	 * activity recreation and set to null once the photo is consumed.
	 */
	private Uri mImageUri;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.tag_fragment, container, false);
		super.setDynamicBackground(mRootView);
		ImageButton button = (ImageButton) mRootView.findViewById(R.id.tagBackButton);
		button.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Leaving discards any unsaved photo before inventory is stopped.
				deleteTempFile();
				stopInventoryAndReturnToDashboard();
			}
		});

		// If the user started up the camera and their activity got killed,
		// onSaveInstanceState will have been called, and we need to pick up
		// the URI of their photo here.
		if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA_IMAGE_URI_SAVE_KEY))
		{
			mImageUri = Uri.parse(savedInstanceState.getString(CAMERA_IMAGE_URI_SAVE_KEY));
			Log.i(TAG, "OnCreateView, mImageUri set to " + mImageUri);
		}
		else
		{
			// On a fresh start the photo view shows whatever temporary photo already exists, or
			// the placeholder; the restore branch above does not refresh the photo view.
			mImageUri = null;
			updateUiBitmap();
			Log.i(TAG, "OnCreateView, no savedInstanceState/image URI key.");
		}

		configureButtons(mRootView);
		configureTextListener(mRootView);

		Button statusButton = (Button) mRootView.findViewById(R.id.tagStatusBoxButton);
		statusButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stays unclickable until updateStatusUi shows the button again in the ready
				// state, so a double tap cannot start two programming runs.
				v.setClickable(false);
				createNewTag();
			}
		});

		// Started before the status refresh because updateStatusUi returns early when there is no
		// active inventory.
		startInventory();

		updateStatusUi();
		updateUIForCommissionType();

		return mRootView;
	}

	@Override
	public View getRootView()
	{
		return mRootView;
	}

	@Override
	public int getBlobStartColor()
	{
		return START_COLOR;
	}

	@Override
	public int getBlobEndColor()
	{
		return END_COLOR;
	}

	@Override
	public Point getUpperLeftBlobLocation(int wid, int ht)
	{
		return new Point(0, 50);
	}

	@Override
	public Point getLowerRightBlobLocation(int wid, int ht)
	{
		// For a 1000 by 1600 root the lower-right point is (750, 1376).
		return new Point((int) (wid * 0.75f), (int) (ht * 0.86f));
	}

	@Override
	public void setBackground(View rootView)
	{
		super.setBackground(rootView);

		// Measured sizes are used, so this must run after the root view has been measured; every
		// size and margin below is a fraction of them.
		int availableHeight = rootView.getMeasuredHeight();
		int availableWidth = rootView.getMeasuredWidth();

		final float labelWidthPct = 0.48f;
		final float valueWidthPct = 0.87f;
		final float valueLeftStartPct = 0.09f;

		// Name section.
		final float nameLabelHeightPct = 0.14f;
		final float nameLabelTopStartPct = 0.07f;
		final float nameValueTopStartPct = 0.13f;

		int width = (int) (availableWidth * labelWidthPct);
		int height = (int) (availableHeight * nameLabelHeightPct);
		// For a 1000 by 1600 root the name label is 480 by 224 at top 112, and the name field
		// below starts at left 90, top 208.
		resizeAndPositionView(rootView, R.id.tagNameImage, width, height, 0, (int) (availableHeight * nameLabelTopStartPct));

		int valueWidth = (int) (availableWidth * valueWidthPct);
		int valueLeftStart = (int) (availableWidth * valueLeftStartPct);
		int valueTopStart = (int) (availableHeight * nameValueTopStartPct);
		resizeAndPositionView(rootView, R.id.tagNameUi, valueWidth, ViewGroup.LayoutParams.WRAP_CONTENT, valueLeftStart, valueTopStart);

		// Photo text section.
		final float photoTextWidthPct = labelWidthPct;
		final float photoTextHeightPct = 0.11f;
		final float photoTextTopStartPct = 0.21f;
		final float photoTextStartLeftPct = 0;

		final float photoWidthPct = 0.51f;
		final float photoStartLeftPct = valueLeftStartPct;
		final float photoStartTopPct = 0.27f;

		// Photo
		width = (int) (availableWidth * photoWidthPct);
		// Height copies the width so the photo is square whatever the screen's aspect; at 1000 by
		// 1600 it is 510 by 510 at left 90, top 432.
		height = width;
		resizeAndPositionView(rootView, R.id.tagPhoto, width, height, (int) (availableWidth * photoStartLeftPct), (int) (availableHeight * photoStartTopPct));

		// Photo text
		width = (int) (availableWidth * photoTextWidthPct);
		height = (int) (availableHeight * photoTextHeightPct);
		resizeAndPositionView(rootView, R.id.tagPhotoText, width, height, (int) (availableWidth * photoTextStartLeftPct), (int) (availableHeight * photoTextTopStartPct));

		final float statusTitleWidthPct = 0.45f;
		final float statusTitleHeightPct = 0.09f;
		final float statusTitleTopStartPct = 0.61f;
		final float statusTitleLeftStartPct = 0f;

		final float statusTextWidthPct = 0.82f;
		final float statusTextHeightPct = 0.2f;
		final float statusTextTopStartPct = 0.67f;
		final float statusTextLeftStartPct = 0.09f;

		width = (int) (availableWidth * statusTitleWidthPct);
		height = (int) (availableHeight * statusTitleHeightPct);
		resizeAndPositionView(rootView, R.id.tagStatusNameImage, width, height, (int) (availableWidth * statusTitleLeftStartPct), (int) (availableHeight * statusTitleTopStartPct));

		width = (int) (availableWidth * statusTextWidthPct);
		height = (int) (availableHeight * statusTextHeightPct);
		resizeAndPositionView(rootView, R.id.tagStatusBox, width, height, (int) (availableWidth * statusTextLeftStartPct), (int) (availableHeight * statusTextTopStartPct));

		final float modeTitleWidthPct = labelWidthPct;
		final float modeTitleHeightPct = statusTitleHeightPct;
		final float modeTitleTopStartPct = 0.86f;
		final float modeTitleLeftStartPct = 0;

		final float modeButtonTopStartPct = 0.92f;
		final float modeButtonLeftStartPct = valueLeftStartPct;

		width = (int) (availableWidth * modeTitleWidthPct);
		height = (int) (availableHeight * modeTitleHeightPct);
		resizeAndPositionView(rootView, R.id.tagModeNameImage, width, height, (int) (availableWidth * modeTitleLeftStartPct), (int) (availableHeight * modeTitleTopStartPct));

		// SPECIAL CASE: We want the text height to remain as set in the view, and
		// the width to fill the parent.
		width = ViewGroup.LayoutParams.MATCH_PARENT;
		height = ViewGroup.LayoutParams.WRAP_CONTENT;
		resizeAndPositionView(rootView, R.id.commissionModeUi, width, height, (int) (availableWidth * modeButtonLeftStartPct), (int) (availableHeight * modeButtonTopStartPct));
	}

	private void resizeAndPositionView(View rootView, int viewId, int width, int height, int marginLeft, int marginTop)
	{
		// A new params object replaces the old one, so any RelativeLayout rules from the layout
		// file are dropped and the view is placed only by its top and left margins.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.setMargins(marginLeft, marginTop, 0, 0);
		View view = rootView.findViewById(viewId);
		view.setLayoutParams(layoutParams);
	}

	protected void stopInventoryAndReturnToDashboard()
	{
		// UgiUiUtil shows a waiting UI while the inventory stops; the return happens only in the
		// completion, after the stop has finished.
		showAnimation(false);

		UgiUiUtil.stopInventoryWithCompletionShowWaiting(this.getContext(), new UgiInventory.StopInventoryCompletion()
		{
			@Override
			public void exec()
			{
				returnToCallingActivity();
			}
		});
	}

	private void configureTextListener(View rootView)
	{
		EditText nameView = (EditText) rootView.findViewById(R.id.tagNameText);
		nameView.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// We don't care about this event.
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// We don't care about this event.
			}

			public void afterTextChanged(Editable s)
			{
				// Each edit updates the stored name and re-evaluates readiness, since an empty
				// name keeps the status box in the no-name state.
				mTagName = s.toString();
				updateStatusUi();
			}
		});
	}

	private void configureButtons(View rootView)
	{
		ImageButton changeModeButton = (ImageButton) rootView.findViewById(R.id.tagChangeButton);

		changeModeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleCommissionType();
			}
		});

		ImageButton takePhotoButton = (ImageButton) rootView.findViewById(R.id.tagTakePhotoButton);
		takePhotoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				File photo = null;

				try
				{
					// createTempFile picks a unique name in the app's external pictures directory;
					// the file is deleted at once, so only the name is kept and handed to the
					// camera as EXTRA_OUTPUT. An IOException here ends in a RuntimeException.
					photo = File.createTempFile("DiscoverGrok", ".jpg", getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
					photo.delete();
				}
				catch (IOException e)
				{
					throw new RuntimeException("Unable to create a temporary file for the photo.", e);
				}

				mImageUri = Uri.fromFile(photo);
				Log.i(TAG, "Temp file URI for picture: " + mImageUri);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
				// The URI must last until handlePhotoResult runs, which is why onSaveInstanceState
				// stores it.
				startActivityForResult(intent, PHOTO_REQUEST_CODE);
			}
		});

		ImageButton choosePhotoButton = (ImageButton) rootView.findViewById(R.id.tagChoosePhotoButton);
		choosePhotoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				// Asks for openable, local images only, offered through a chooser.
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				startActivityForResult(Intent.createChooser(intent, "Choose image with"), CHOOSE_REQUEST_CODE);
			}
		});
	}

	private static final String CAMERA_IMAGE_URI_SAVE_KEY = "cameraImageUri";

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a pending camera URI is saved; onCreateView reads it back under the same key.
		if (mImageUri != null)
		{
			outState.putString(CAMERA_IMAGE_URI_SAVE_KEY, mImageUri.toString());
		}
	}

	private static final int CHOOSE_REQUEST_CODE = 1966;
	private static final int PHOTO_REQUEST_CODE = 1989;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes are ignored.
		switch (requestCode)
		{
			case CHOOSE_REQUEST_CODE:
				Log.i(TAG, "Returned from choose activity.");
				handleChooseResult(resultCode, data);
				break;

			case PHOTO_REQUEST_CODE:
				Log.i(TAG, "Returned from photo activity.");
				handlePhotoResult(resultCode, data);
				break;
		}
	}

	private void handleChooseResult(int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_OK)
		{
			Log.i(TAG, "Result != OK: " + resultCode);
			return;
		}

		if (data == null)
		{
			Log.w(TAG, "data is null, which is odd.  Returning.");
			return;
		}

		Uri imageUri = data.getData();
		// The MediaStore file path is preferred; when that lookup gives null, the URI's own path
		// is tried for the EXIF read.
		String filePath = getPath(imageUri);

		if (filePath == null)
		{
			filePath = imageUri.getPath();
		}

		// Figure out what orientation the image has, so it can be rotated
		// accordingly when scaled.
		int orientation = ExifInterface.ORIENTATION_NORMAL;

		try
		{
			ExifInterface exif = new ExifInterface(filePath);
			String orient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			// When the attribute is missing, getAttribute returns null and parseInt throws
			// NumberFormatException, so orientation stays ORIENTATION_NORMAL.
			orientation = Integer.parseInt(orient);
		}
		catch (IOException | NumberFormatException e)
		{
			Log.e(TAG, "While reading orientation of photo", e);
		}

		Bitmap image;

		try
		{
			// The bitmap is read through the content resolver from the original URI, not from
			// filePath.
			image = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
		}
		catch (IOException e)
		{
			Log.e(TAG, "While retrieving chosen image file " + imageUri, e);
			return;
		}

		if (image == null)
		{
			Log.w(TAG, "Image null, ignoring.");
			return;
		}

		// Scaled and rotated, then written over the temporary file and shown.
		Bitmap scaled = Tags.createScaledTagImageBitmap(image, orientation);
		saveImageToTempFile(scaled);
		updateUiBitmap();
	}

	/**
	 * Looks up the MediaStore DATA column for the URI. Returns null when the query yields no
	 * cursor, no such column or no row.
	 */
	public String getPath(Uri uri)
	{
		String[] projection = { MediaStore.Images.Media.DATA };
		String result = null;

		Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
		
		if (cursor != null)
		{
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst())
			{
				result = cursor.getString(column_index);
			}
			// Closed on every path that obtained a cursor.
			cursor.close();
		}

		return result;
	}

	private void deleteTempFile()
	{
		File tempFile = FileSystem.getFileInDataDirectory(TEMPORARY_PHOTO_FILE_NAME);

		// A false return means no file existed or it could not be removed; both cases pass
		// silently.
		if (tempFile.delete())
		{
			Log.i(TAG, "Deleted temporary file: " + TEMPORARY_PHOTO_FILE_NAME);
		}
	}

	private Bitmap retrievePhotoBitmap()
	{
		Bitmap result = null;
		File imageFile = FileSystem.getFileInDataDirectory(TEMPORARY_PHOTO_FILE_NAME);

		if (imageFile.exists())
		{
			// decodeFile can give null for an unreadable file, which also falls through to the
			// placeholder.
			result = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		}

		if (result == null)
		{
			result = Tags.noPhotoImage();
		}

		return result;
	}

	private void saveImageToTempFile(Bitmap scaled)
	{
		// The old photo is removed before writing. Any failure while writing is only logged, and
		// retrievePhotoBitmap then shows whatever decodes, or the placeholder.
		deleteTempFile();
		File imageFile = FileSystem.getFileInDataDirectory(TEMPORARY_PHOTO_FILE_NAME);

		try (FileOutputStream fos = new FileOutputStream(imageFile))
		{
			// JPEG at quality 85; try-with-resources closes the stream after the flush.
			scaled.compress(Bitmap.CompressFormat.JPEG, 85, fos);
			fos.flush();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "While writing save file " + TEMPORARY_PHOTO_FILE_NAME, ex);
		}
	}

	private void updateUiBitmap()
	{
		Bitmap photo = retrievePhotoBitmap();
		ImageView photoImageView = (ImageView) mRootView.findViewById(R.id.tagPhoto);
		photoImageView.setImageBitmap(photo);
	}

	private void handlePhotoResult(int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_OK)
		{
			Log.i(TAG, "Result != OK: " + resultCode);
			return;
		}

		// Relies on mImageUri, set by the camera button or restored in onCreateView.
		File photoFile = new File(mImageUri.getPath());
		Bitmap photo = Tags.decodeIntoScaledImage(photoFile);

		// Orientation is read from the camera file before that file is deleted below; read or
		// parse failures keep ORIENTATION_NORMAL.
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		String filePath = mImageUri.getPath();

		try
		{
			ExifInterface exif = new ExifInterface(filePath);
			String orient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			orientation = Integer.parseInt(orient);
		}
		catch (IOException | NumberFormatException e)
		{
			Log.e(TAG, "While reading orientation of photo", e);
		}

		Bitmap scaled = Tags.createScaledTagImageBitmap(photo, orientation);
		saveImageToTempFile(scaled);

		if (photoFile.delete())
		{
			Log.d(TAG, "Successfully used and deleted photo file: " + mImageUri);
		}
		else
		{
			Log.w(TAG, "Unable to delete temporary photo file " + mImageUri);
		}

		// Cleared so a later onSaveInstanceState no longer records the consumed file.
		mImageUri = null;

		updateUiBitmap();
	}

	private void showProgrammingDialog()
	{
		// Any open dialog is replaced first, so mDialog holds at most one dialog.
		dismissDialog();

		mDialog = new DiscoverGrokDialog.Builder().withContext(getActivity()).withColor(DiscoverGrokDialog.Color.Blue).withEditTextEnabled(false)
				.withTitle(getString(R.string.tag_dialog_programming_title)).withMessage(getString(R.string.tag_dialog_programming_message))
				.withLeftButtonStringId(R.string.cancel).withLeftButtonListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Cancel closes the dialog and refreshes the status box; it does not touch
						// the pending programTag call.
						dismissDialog();
						updateStatusUi();
					}
				}).build();
	}

	private void showNoInventoryDialog()
	{
		dismissDialog();

		// Shown when programming is requested while there is no active inventory.
		mDialog = new DiscoverGrokDialog.Builder().withContext(getActivity()).withColor(DiscoverGrokDialog.Color.Blue).withEditTextEnabled(false)
				.withTitle(getString(R.string.tag_dialog_programming_title)).withMessage(getString(R.string.tag_dialog_programming_unable_to_program))
				.withLeftButtonStringId(R.string.ok).withLeftButtonListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dismissDialog();
					}
				}).build();
	}

	private void showResultsDialog(final UgiInventory.TagAccessReturnValues result)
	{
		// Inventory is stopped before the dialog appears; the buttons that go on tagging restart
		// it with startInventory.
		UgiUiUtil.stopInventoryWithCompletionShowWaiting(this.getContext(), new UgiInventory.StopInventoryCompletion()
		{
			@Override
			public void exec()
			{
				continueShowResultsDialog(result);
			}
		});
	}

	private void continueShowResultsDialog(final UgiInventory.TagAccessReturnValues result)
	{
		Activity parent = getActivity();
		dismissDialog();

		if (result == UgiInventory.TagAccessReturnValues.OK)
		{
			// The typed name is formatted into the success message resource.
			String messageFormat = parent.getResources().getString(R.string.tag_dialog_success_message_format);

			mDialog = new DiscoverGrokDialog.Builder().withContext(parent).withColor(DiscoverGrokDialog.Color.Blue).withEditTextEnabled(false)
					.withTitle(getString(R.string.tag_dialog_success_title)).withMessage(String.format(messageFormat, mTagName))
					.withLeftButtonStringId(R.string.done).withLeftButtonListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Done drops the temporary photo and leaves; the inventory is already
							// stopped.
							dismissDialog();
							deleteTempFile();
							returnToCallingActivity();
						}
					}).withRightButtonStringId(R.string.tag_another).withRightButtonListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dismissDialog();
							// Tag another resets all per-tag state before restarting inventory.
							// clearTagName fires the text watcher, which sets mTagName to the
							// empty string and refreshes the status box.
							mCurrentVisibleTag = null;
							deleteTempFile();
							mImageUri = null;
							mTagName = null;
							clearTagName();
							updateUiBitmap();
							startInventory();
							updateStatusUi();
						}
					}).build();
		}
		else
		{
			// The failure dialog has no message text; both of its buttons restart inventory.
			mDialog = new DiscoverGrokDialog.Builder().withContext(parent).withColor(DiscoverGrokDialog.Color.Blue).withEditTextEnabled(false)
					.withTitle(getString(R.string.unsuccessful)).withLeftButtonStringId(R.string.cancel).withLeftButtonListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dismissDialog();
							startInventory();
							updateStatusUi();
						}
					}).withRightButtonStringId(R.string.try_again).withRightButtonListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dismissDialog();
							startInventory();
							updateStatusUi();
							// Always takes the new-EPC path, whatever sCommissionType is, and
							// reuses the mCurrentVisibleTag kept from the failed attempt.
							createNewTagWithNewEpc();
						}
					}).build();
		}
	}

	protected void clearTagName()
	{
		EditText nameView = (EditText) mRootView.findViewById(R.id.tagNameText);
		nameView.setText("");
	}

	public void dismissDialog()
	{
		// The field is cleared before dismiss, so a dismissDialog call made while the old dialog
		// closes finds nothing and cannot dismiss it twice.
		DiscoverGrokDialog oldDialog = mDialog;
		mDialog = null;

		if (oldDialog != null)
		{
			oldDialog.dismiss();
		}
	}

	protected void toggleCommissionType()
	{
		// Flips between the two modes and relabels the mode text; the choice applies to the next
		// createNewTag.
		if (sCommissionType == CommissionType.NewEpc)
		{
			sCommissionType = CommissionType.UseExistingEpc;
		}
		else
		{
			sCommissionType = CommissionType.NewEpc;
		}

		updateUIForCommissionType();
	}

	private void updateUIForCommissionType()
	{
		TextView commissionType = (TextView) mRootView.findViewById(R.id.tagCommissionText);

		if (sCommissionType == CommissionType.NewEpc)
		{
			commissionType.setText(R.string.tag_commission_epc);
		}
		else
		{
			commissionType.setText(R.string.tag_existing_epc);
		}
	}

	public void connectionStateChanged(Ugi.ConnectionStates newState)
	{
		// Passing the state lets CONNECTING be shown even though the reader does not yet report
		// itself connected.
		updateStatusUi(newState);
	}

	public void showAnimation(boolean show)
	{
		ImageView imageView = (ImageView) mRootView.findViewById(R.id.tagSearchingAnimation);
		// The view's background must be an AnimationDrawable, or this cast fails.
		final AnimationDrawable animation = (AnimationDrawable) imageView.getBackground();
		int visibility = View.INVISIBLE;

		if (show)
		{
			visibility = View.VISIBLE;
		}

		imageView.setVisibility(visibility);

		if (show)
		{
			// Start and stop are posted to the view's queue instead of called now, so they run on
			// the UI thread after pending layout work.
			imageView.post(new Runnable()
			{
				@Override
				public void run()
				{
					animation.start();
				}
			});
		}
		else
		{
			imageView.post(new Runnable()
			{
				@Override
				public void run()
				{
					animation.stop();
				}
			});
		}
	}

	private void updateStatusUi()
	{
		// A null state skips the CONNECTING branch and decides by isConnected and the tag list.
		updateStatusUi(null);
	}

	private void updateStatusUi(Ugi.ConnectionStates newState)
	{
		final int ERROR_MESSAGE_COLOR = RED_TEXT;

		View statusBox = mRootView.findViewById(R.id.tagStatusBox);
		TextView statusBoxTitle = (TextView) mRootView.findViewById(R.id.tagStatusBoxTitle);
		TextView statusBoxMessage = (TextView) mRootView.findViewById(R.id.tagStatusBoxMessage);
		Button statusBoxButton = (Button) mRootView.findViewById(R.id.tagStatusBoxButton);
		EditText nameText = (EditText) mRootView.findViewById(R.id.tagNameText);

		if (newState == Ugi.ConnectionStates.CONNECTING)
		{
			showAnimation(false);

			statusBoxTitle.setText(R.string.tag_connecting_title);
			statusBoxMessage.setVisibility(View.VISIBLE);
			statusBoxButton.setVisibility(View.GONE);
			statusBoxMessage.setText(R.string.tag_connecting_message);
			statusBoxMessage.setTextColor(ERROR_MESSAGE_COLOR);
			statusBox.setBackgroundResource(R.drawable.statusbox_red);
		}
		else if (!this.getUgi().isConnected())
		{
			showAnimation(false);

			statusBoxTitle.setText(R.string.tag_not_connected_title);
			statusBoxMessage.setVisibility(View.VISIBLE);
			statusBoxButton.setVisibility(View.GONE);
			statusBoxMessage.setText(R.string.tag_not_connected_message);
			statusBoxMessage.setTextColor(ERROR_MESSAGE_COLOR);
			statusBox.setBackgroundResource(R.drawable.statusbox_red);
		}
		else
		{
			// A statusResId left at -1 marks the ready state: the message is hidden and the create
			// button is shown.
			int statusResId = -1;
			int backgroundResId = R.drawable.statusbox_red;
			int messageColor = ERROR_MESSAGE_COLOR;

			showAnimation(true);

			String tagName = nameText.getText().toString();

			UgiInventory inv = getUgi().getActiveInventory();

			// Without an active inventory the title, message and button keep their previous state,
			// though the animation has already been started.
			if (inv == null)
			{
				return;
			}

			List<UgiTag> visibleTags = inv.getTags();
			List<UgiTag> validTags = new ArrayList<UgiTag>();

			for (UgiTag tag : visibleTags)
			{
				// Only tags that are visible and not yet in the tag database count;
				// getEpcsToIgnore keeps tracked EPCs out of the inventory, and this check also
				// drops any EPC added since it started.
				if (tag.getTagReadState().isVisible())
				{
					TagDb tagDb = DiscoverGrokSingleton.getTagDb();
					
					// If it isn't already tracked...
					if (tagDb.getTag(tag.getEpc().toString()) == null)
					{
						validTags.add(tag);
					}
				}
			}

			Log.d(TAG, "visibleTags: " + validTags);

			int titleResId = -1;

			// Cases in order: none; exactly two; more, which means three or more since two is
			// caught first; one without a name; one with a name. For example, three visible
			// untracked tags give the multiple-detected title.
			if (validTags.isEmpty())
			{
				titleResId = R.string.tag_not_detected_title;
				statusResId = R.string.tag_not_detected_message;
			}
			else if (validTags.size() == 2)
			{
				titleResId = R.string.tag_two_detected_title;
				statusResId = R.string.tag_multiple_detected_message;
			}
			else if (validTags.size() > 1)
			{
				titleResId = R.string.tag_multiple_detected_title;
				statusResId = R.string.tag_multiple_detected_message;
			}
			else if (Strings.isNullOrEmpty(tagName))
			{
				// Just one, but missing the name.
				titleResId = R.string.tag_one_detected_title;
				statusResId = R.string.tag_no_name_message;
				backgroundResId = R.drawable.statusbox_green;
			}
			else
			{
				// Just one, with a name: ready to tag.
				titleResId = R.string.tag_one_detected_title;
				backgroundResId = R.drawable.statusbox_green;

				// Only this branch picks the tag to program.
				mCurrentVisibleTag = validTags.get(0);
			}

			statusBoxTitle.setText(titleResId);

			if (statusResId == -1)
			{
				statusBoxMessage.setVisibility(View.GONE);
				statusBoxButton.setVisibility(View.VISIBLE);
				statusBoxButton.setClickable(true);
			}
			else
			{
				statusBoxMessage.setVisibility(View.VISIBLE);
				statusBoxButton.setVisibility(View.GONE);
				statusBoxMessage.setText(statusResId);
				statusBoxMessage.setTextColor(messageColor);
			}

			statusBox.setBackgroundResource(backgroundResId);
		}
	}

	protected void createNewTag()
	{
		// The mode is read from the static sCommissionType at the moment the button is tapped.
		if (sCommissionType.equals(CommissionType.NewEpc))
		{
			createNewTagWithNewEpc();
		}
		else
		{
			createTagWithCurrentEpc();
		}
	}

	private void createNewTagWithNewEpc()
	{
		final UgiInventory inventory = getUgi().getActiveInventory();

		if (inventory == null)
		{
			showNoInventoryDialog();
			return;
		}

		// When this returns no dialog is shown, and the status button stays unclickable until the
		// next ready refresh.
		if (mCurrentVisibleTag == null)
		{
			Log.w(TAG, "Can't create a new tag... visible tag is null.");
			return;
		}

		showProgrammingDialog();

		// A freshly constructed UgiEpc is the value written over the tag's current EPC.
		UgiEpc newEpc = new UgiEpc();
		Log.i(TAG, String.format("Indicating we want to program old EPC %s with new EPC %s... ", mCurrentVisibleTag.getEpc(), newEpc));

		Log.i(TAG, "Reprogramming EPC request.  Firing away...");
		
		// The completion dismisses the programming dialog, stores the tag on success, and then
		// shows the results dialog whatever the result.
		inventory.programTag(mCurrentVisibleTag.getEpc(), newEpc, 0, new UgiInventory.TagAccessCompletion()
		{
			@Override
			public void exec(UgiTag tag, final UgiInventory.TagAccessReturnValues result)
			{
				dismissDialog();
				Log.i(TAG, String.format("Reached inventoryTagProgrammed.  result = %s, tag = %s", result, tag));
				
				if (result == UgiInventory.TagAccessReturnValues.OK)
				{
					mCurrentVisibleTag = tag;

					// Stored with the EPC of the tag passed to the completion, the typed name, and
					// the current temporary photo or the placeholder.
					Tags.addAndPersistNewTag(mTagName, mCurrentVisibleTag.getEpc().toString(), retrievePhotoBitmap());
				}

				showResultsDialog(result);
			}
		});
	}

	private void createTagWithCurrentEpc()
	{
		// Nothing is programmed here. When connected, the tag's existing EPC is stored directly
		// and the success dialog follows; when not connected nothing happens, and the status
		// button stays unclickable.
		boolean isConnected = Ugi.getSingleton().isConnected();

		if (isConnected)
		{
			Tags.addAndPersistNewTag(mTagName, mCurrentVisibleTag.getEpc().toString(), retrievePhotoBitmap());
			showResultsDialog(UgiInventory.TagAccessReturnValues.OK);
		}
	}

	private UgiInventory startInventory()
	{
		Log.i(TAG, "Starting inventory.");

		// Already tracked EPCs are passed in to be ignored, so they do not reach the inventory's
		// tag list.
		showAnimation(true);
		return getUgi().startInventoryIgnoringEpcs(this, LOCATE_TAG_CONFIG, getEpcsToIgnore());
	}

	private List<UgiEpc> getEpcsToIgnore()
	{
		TagDb tagDb = DiscoverGrokSingleton.getTagDb();
		// A null database gives an empty ignore list.
		List<? extends TaggedObject> trackedObjects = (tagDb == null ? Collections.<TaggedObject>emptyList() : tagDb.getTaggedObjects());
		List<UgiEpc> list = new ArrayList<UgiEpc>(trackedObjects.size());

		for (TaggedObject trackedObject : trackedObjects)
		{
			list.add(new UgiEpc(trackedObject.getEpc()));
		}

		return list;
	}

	@Override
	public void inventoryTagChanged(UgiTag tag, boolean isNewTag)
	{
		// Every tag change re-evaluates the status box, which may select a new mCurrentVisibleTag.
		Log.i(TAG, String.format("Reached inventoryTagChanged. firstFind = %b, tag = %s", isNewTag, tag));
		updateStatusUi();
	}
}
