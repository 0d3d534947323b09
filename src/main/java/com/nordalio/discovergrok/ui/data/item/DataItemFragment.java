package com.nordalio.discovergrok.ui.data.item;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.db.FileSystem;
import com.nordalio.discovergrok.db.Tags;
import com.nordalio.discovergrok.db.data.TaggedObject;
import com.nordalio.discovergrok.util.android.DiscoverGrokDialog;
import com.nordalio.discovergrok.util.android.DiscoverGrokFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This fragment views (and maybe edits) an "item" of data: the
 * details of an image taken and tagged by the user.
 *
 */
public class DataItemFragment extends DiscoverGrokFragment {

	/**
	 * Bundle key for the pending camera output Uri, so handlePhotoResult can still find the file
	 * after the fragment is recreated during capture.
	 */
	private static final String CAMERA_IMAGE_URI_SAVE_KEY = "com.nordalio.discovergrok.ui.data.item.cameraImageUri";
	private static final String TAG = "DataItemFragment";
	/**
	 * Request codes tell the two results apart in onActivityResult, so they must stay distinct.
	 */
	private static final int CHOOSE_REQUEST_CODE = 1966;
	private static final int PHOTO_REQUEST_CODE = 1989;
	public static final int START_COLOR = Color.parseColor("#FF7A8CB3");
	public static final int END_COLOR = Color.parseColor("#00FFFFFF");
	private View _rootView;
	private TaggedObject _tag;
	private Uri _imageUri;
	/**
	 * Working copy of the edited image in the data directory. It holds an unsaved image change
	 * until saveAndReturn copies it to the tag. Save, discard and delete all remove it.
	 */
	private static final String TEMPORARY_PHOTO_FILE_NAME = "temporaryPhotoForDataItemFragment.jpg";
	private static final String IMAGE_CHANGED_FLAG_KEY = "com.nordalio.discovergrok.ui.data.item.imageChanged";
	private static final String NAME_CHANGED_FLAG_KEY = "com.nordalio.discovergrok.ui.data.item.nameChanged";
	/**
	 * The dirty flags decide whether Back asks to save. They are kept in the saved instance state
	 * so the prompt still appears after recreation.
	 */
	private boolean _imageChanged = false;
	private boolean _nameChanged = false;
	private String _tagName; //The name of the tag, as edited in the UI.
	private DiscoverGrokDialog _dialog; //The dialog currently being displayed; null if none.
	private final View.OnClickListener DISMISS_DIALOG_LISTENER = new View.OnClickListener() {
		public void onClick(View v) {
			dismissDialog();
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_rootView = inflater.inflate(R.layout.data_item_fragment, container, false);
		this.setDynamicBackground(_rootView);
		
		// Let's see if it has a save state with imageUri saved.
		if (savedInstanceState != null) {
			// This key is only written while a camera capture is pending, because
			// onSaveInstanceState skips a null _imageUri.
			if (savedInstanceState.containsKey(CAMERA_IMAGE_URI_SAVE_KEY)) {
				_imageUri = Uri.parse(savedInstanceState.getString(CAMERA_IMAGE_URI_SAVE_KEY));
				Log.i(TAG, "OnCreateView, mImageUri set to "+_imageUri);
			}
			_imageChanged = savedInstanceState.getBoolean(IMAGE_CHANGED_FLAG_KEY,false);
			_nameChanged = savedInstanceState.getBoolean(NAME_CHANGED_FLAG_KEY,false);
			Log.i(TAG,String.format("onCreateView, recovered saved instance state: imageChanged = %b, nameChanged = %b.",_imageChanged,_nameChanged));
		} else {
			Log.i(TAG, "OnCreateView, no savedInstanceState.");
		}
		buildBackButton(_rootView);
		
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			// The caller passes the tag's EPC under this extra. The tag is looked up again on
			// every recreation.
			String epc = intent.getStringExtra("com.nordalio.discovergrok.ui.data.DataFragment.epcValue");
			_tag = DiscoverGrokSingleton.getTagDb().getTag(epc);
		}
		if (_tag == null) {
			Log.e(TAG, "No matching EPC tag found.  Exiting.");
			this.returnToCallingActivity();
			return _rootView;
		}
		setTagDetails(_rootView,_tag);
		buildButtons(_rootView);
		return _rootView;
	}

	/** Returns the root view. */
	public View getRootView() {
		return _rootView;
	}

	/**
	 * Back disables itself on click so repeated taps cannot start a second dialog or return. With
	 * pending changes it asks before leaving.
	 */
	private void buildBackButton( View view ) {
		final ImageButton backButton = (ImageButton)view.findViewById(R.id.dataItemEditBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backButton.setEnabled(false);
				if (_imageChanged || _nameChanged) {
					showCancelSaveDiscardDialog();
				} else {
					returnToCallingActivity(backButton);
				}
			}
		});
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
	public Point getUpperLeftBlobLocation(int width, int height) {
		return new Point(0, 50);
	}
	@Override
	public Point getLowerRightBlobLocation(int width, int height) {
		// Example: a 1080x1920 view gives (810, 1651).
		return new Point((int)(width*.75f),(int)(height*.86f));
	}
	
	/**
	 * Uses the measured size, so call it only after layout. A zero width or height makes
	 * Bitmap.createBitmap throw.
	 */
	public void setBackground(View rootView) {
		// First, some calculations regarding the size of the view.
		// The background is built from the size of the view so that its
		// contents (half circles) resize depending on screen size.
		int rootViewHeight = rootView.getMeasuredHeight();
		int rootViewWidth = rootView.getMeasuredWidth();
		int blobStartColor = getBlobStartColor();
		int blobEndColor = getBlobEndColor();
		
		// This is the first shapeDrawable created, which is a white rectangle as the background of the layout.
		ShapeDrawable bgShapeDrawable = new ShapeDrawable(new RectShape());
		bgShapeDrawable.getPaint().setColor(Color.WHITE);

		// This is the second shapeDrawable created, which is a gradient circle around the upper-left blob location.
		Point upperLeftBlobLocation = getUpperLeftBlobLocation(rootViewWidth, rootViewHeight);
		ShapeDrawable radialShapeDrawable1 = new ShapeDrawable(new RectShape());
		Paint paint1 = radialShapeDrawable1.getPaint();
		// The radius is 0.86 of the width. CLAMP keeps END_COLOR beyond it, and its alpha is 00,
		// so the rest of the view stays clear.
		paint1.setShader(new RadialGradient(
				upperLeftBlobLocation.x, upperLeftBlobLocation.y, rootViewWidth*0.86f,
				blobStartColor, blobEndColor, Shader.TileMode.CLAMP));

		// This is the third shapeDrawable created, which is a gradient circle around the lower-right blob location.
		Point lowerRightBlobLocation = getLowerRightBlobLocation(rootViewWidth, rootViewHeight);
		ShapeDrawable radialShapeDrawable2 = new ShapeDrawable(new RectShape());
		Paint paint2 = radialShapeDrawable2.getPaint();
		paint2.setShader( new RadialGradient(
				lowerRightBlobLocation.x, lowerRightBlobLocation.y, rootViewWidth*0.5f,
				blobStartColor, blobEndColor, Shader.TileMode.CLAMP));
		
		// This is the 4th shapeDrawable created, which is the tiled dots image.
		ShapeDrawable rainDropShapeDrawable = new ShapeDrawable(new RectShape());
		rainDropShapeDrawable.getPaint().setShader( new BitmapShader(BitmapFactory.decodeResource(getResources(), R.drawable.home_dots), 
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		
		// This creates a bitmap with a single half arc, the top half of an oval extending below the screen.
		Bitmap bitmap = Bitmap.createBitmap(rootViewWidth, rootViewHeight, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		
		// The oval is 1.2 times the height wide, centered horizontally, and starts at 80% of the
		// height. Example with 1080x1920: left -612, top 1536, right 1692, bottom 3840. Only the
		// top edge of the arc shows on screen.
		int top = (int)(rootViewHeight*0.80f);
		double left = rootViewWidth/2;
		double right = rootViewWidth/2;
		left -= rootViewHeight*0.6;
		right += rootViewHeight*0.6;
		RectF ovalRect = new RectF((int)left, top, (int)right, top + (int)(rootViewHeight*1.2f));
		Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
		white.setColor(Color.parseColor("#FFF6F7FB"));
		white.setStyle(Paint.Style.FILL);
		Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
		border.setStrokeWidth(2.0f);
		border.setColor(Color.parseColor("#ff979FB3"));
		border.setStyle(Paint.Style.STROKE);
		border.setShadowLayer(4.0f, 1.0f, 4.0f, Color.parseColor("#cc000000"));
		// The arc starts at 180 degrees and sweeps 180, so only the upper half is drawn. The fill
		// goes first so the stroke and its shadow sit on top.
		canvas.drawArc(ovalRect, 180f, 180f, false, white);
		canvas.drawArc(ovalRect, 180f, 180f, false, border);
		
		BitmapDrawable newBM = new BitmapDrawable(getResources(), bitmap);
		// Layers paint back to front: white, the two gradients, the dots, then the arc.
		LayerDrawable layers = new LayerDrawable(new Drawable[] {bgShapeDrawable, radialShapeDrawable1, radialShapeDrawable2, rainDropShapeDrawable, newBM});
		rootView.setBackgroundDrawable(layers);
	}	

	/**
	 * Saves any changes, removes the temporary file and returns to the calling screen.
	 */
	private void saveAndReturn() {
		Log.d(TAG,"Saving and returning...");
		// The tag is fetched again by EPC and the title is set on that object. If it is gone, this
		// returns early, leaving the temp file and the screen as they are.
		if (_nameChanged || _imageChanged) {
			TaggedObject tag = DiscoverGrokSingleton.getTagDb().getTag(_tag.getEpc());
			if (tag == null) {
				Log.e(TAG, "No such tag in the db: "+_tagName);
				return;
			}
			if (_nameChanged) {
				tag.setViewableTitle(_tagName);
			}
			if (_imageChanged) {
				// Falls back to the current DB image if the temp file is missing or unreadable.
				Tags.saveTagImage(_tag, getImageFromTempFile());
			}
			// One write of the database covers both the name and the image change.
			Tags.saveCurrentDb();
		} else {
			Log.d(TAG, "No changes to image or name, so not saving.");
		}
		deleteTempFile();
		
		returnToCallingActivity();
	}

	/**
	 * Deletes the editable version of the photo, typically after confirming the edit, or
	 * undoing one.
	 */
	private void deleteTempFile() {
		File file = FileSystem.getFileInDataDirectory(TEMPORARY_PHOTO_FILE_NAME);
		// delete() returns false when no edit was made, which is the normal case.
		if (file.delete()) {
			Log.i(TAG, "Deleted temporary file: "+TEMPORARY_PHOTO_FILE_NAME);
		}
	}

	/**
	 * Returns the tag image from the temporary file, or the DB if not available.
	 * @return The bitmap.
	 */
	private Bitmap getImageFromTempFile() {
		Bitmap bitmap = null;
		File file = FileSystem.getFileInDataDirectory(TEMPORARY_PHOTO_FILE_NAME);
		if (file.exists()) {
			bitmap = Tags.decodeIntoScaledImage(file); 
		}
		if (bitmap == null) {
			bitmap = Tags.getImage(_tag);
		}
		return bitmap;		
	}

	/**
	 * Replaces any earlier working copy with a JPEG at quality 85. Write errors are only logged,
	 * and readers then fall back to the DB image.
	 */
	private void saveImageToTempFile(Bitmap bitmap) {
		deleteTempFile();
		File file = FileSystem.getFileInDataDirectory(TEMPORARY_PHOTO_FILE_NAME);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.flush();
	 	} catch (Exception e) {
	 		Log.e(TAG,"While writing save file "+TEMPORARY_PHOTO_FILE_NAME, e);
	 	}
	}

	private void setTagDetails( View rootView, TaggedObject tag ) {
		_tagName = tag.getViewableTitle();
		
		TextView title = (TextView)rootView.findViewById(R.id.dataItemEditTitle);
		title.setText(_tagName);
		
		// Fill in image name and listen for changes.
		TextView nameText = (TextView)rootView.findViewById(R.id.dataItemNameText);
		// The text is set before the watcher is attached, so filling the field does not count as a
		// name change.
		nameText.setText(tag.getViewableTitle());
		nameText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				_tagName = s.toString();
				_nameChanged = true;
			}
		});

		updateUiBitmap();
	}

	/**
	 * Attempts to retrieve a photo from a temporary file.  If the bitmap can't be
	 * read, or if there is no photo there, then it retrieves the image for the tag
	 * from the database.
	 * @return The Bitmap to show for the photo.
	 */
	private Bitmap retrievePhotoOrUseDefaultImage(TaggedObject tag) {
		Bitmap bitmap = null;
		File file = FileSystem.getFileInDataDirectory(TEMPORARY_PHOTO_FILE_NAME);
		if (file.exists()) {
			bitmap = Tags.decodeIntoScaledImage(file);
			Log.d(TAG,"Using temp file for image");
		}
		if (bitmap == null) {
			bitmap = Tags.getImage( tag );
			Log.d(TAG,"Using DB file for image");
		}
		return bitmap;
	}

	private void updateUiBitmap() {
		ImageView imageView = (ImageView)_rootView.findViewById(R.id.dataItemImage);
		imageView.setImageBitmap(retrievePhotoOrUseDefaultImage(_tag));
	}

	private void showCancelSaveDiscardDialog() {
		FragmentActivity activity = getActivity();
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  // Do this before setting contents.
		dialog.setContentView(R.layout.data_item_dialog_fragment);
		// The user must pick one of the three buttons; tapping outside does nothing.
		dialog.setCanceledOnTouchOutside(false);
		
		ImageButton cancelButton = (ImageButton)dialog.findViewById(R.id.dataItemDialogCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				// Cancel keeps editing, so Back works again. The flags and the temp file are left untouched.
				_rootView.findViewById(R.id.dataItemEditBackButton).setEnabled(true);
				dialog.dismiss();
		}});
		
		ImageButton saveButton = (ImageButton)dialog.findViewById(R.id.dataItemDialogSaveButton);
		saveButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				dialog.dismiss();
				saveAndReturn();
		}});
		
		ImageButton discardButton = (ImageButton)dialog.findViewById(R.id.dataItemDialogDiscardButton);
		discardButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				dialog.dismiss();
				// Discard throws away the working copy without writing the name or the image.
				deleteTempFile();
				returnToCallingActivity();
		}});
		
		dialog.show();
	}

	private void buildButtons(View rootView) {
		ImageButton photoButton = (ImageButton)rootView.findViewById(R.id.dataItemTakePhotoButton);
		photoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				File photoFile = null;
				try {
					// createTempFile only reserves a unique name in the app's external pictures
					// directory.
					photoFile = File.createTempFile("DiscoverGrok", ".jpg", getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
					// We don't need this file now, just the file name.  The camera activity will create the file.
			        photoFile.delete();
			        if (photoFile == null) {
			            throw new RuntimeException("Unable to create a temporary file for the photo.");
			        }
				} catch (IOException e) {
					Log.e("DEBUG","Can't create temp file",e);
					throw new RuntimeException("Unable to create a temporary file for the photo.",e);
				}
		        // Kept because, with EXTRA_OUTPUT set, the camera writes the image to this Uri
		        // rather than returning it in the result Intent.
		        _imageUri = Uri.fromFile(photoFile);
		        Log.i(TAG,"Temp file URI for picture: "+_imageUri);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, _imageUri);
				startActivityForResult(intent, PHOTO_REQUEST_CODE);
			}
		});
		
		ImageButton chooseButton = (ImageButton)rootView.findViewById(R.id.dataItemChooseButton);
		chooseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			    intent.setType("image/*");
			    intent.addCategory(Intent.CATEGORY_OPENABLE);
			    intent.putExtra(Intent.EXTRA_LOCAL_ONLY,true);  //No web search for images.
			    // The chooser wrapper lets the user pick the app each time.
			    startActivityForResult(Intent.createChooser(intent, "Choose image with"), CHOOSE_REQUEST_CODE);			
			}
		});
		
		ImageButton saveButton = (ImageButton)rootView.findViewById(R.id.dataItemEditSaveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				saveAndReturn();
			}
		});
		
		ImageButton deleteButton = (ImageButton)rootView.findViewById(R.id.dataItemEditDeleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDeleteDialogBox();
			}
		});
	}

    /**
     * Brings up a confirmation ("Are you sure?") dialog box.
     */
    protected void showDeleteDialogBox() {
    	Activity activity = getActivity();
    	String msgFormat = activity.getResources().getString(R.string.data_item_delete_message_format);
        // Stored in _dialog so the button listeners can close it through dismissDialog.
        _dialog = new DiscoverGrokDialog.Builder()
        		.withContext(activity)
                .withColor(DiscoverGrokDialog.Color.Blue)
                .withEditTextEnabled(false)
                .withTitle(getString(R.string.confirmation))
                .withMessage(String.format(msgFormat,_tag.getViewableTitle()))
                .withLeftButtonStringId(R.string.cancel)
                .withLeftButtonListener(DISMISS_DIALOG_LISTENER)
                .withRightButtonStringId(R.string.delete)
                .withRightButtonListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	dismissDialog();
                        deleteTagAndReturn();
                    }
                })
                .build();
    }

    /**
     * Dismisses whatever dialog is currently showing
     */
    public void dismissDialog() {
        DiscoverGrokDialog dialog = _dialog; // make a copy to minimize race conditions
        _dialog = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    protected void deleteTagAndReturn() {
		// The tag is removed and the database is persisted before the working copy is dropped and
		// the screen is left.
		Tags.deleteTagFromDb(_tag);
		Tags.saveCurrentDb();
		deleteTempFile();
		returnToCallingActivity();		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are passed only to super.
		switch (requestCode) {
		case CHOOSE_REQUEST_CODE:
			Log.i(TAG,"Returned from choose activity.");
			handleChooseResult(resultCode,data);
			break;
		case PHOTO_REQUEST_CODE:
			Log.i(TAG,"Returned from photo activity.");
			handlePhotoResult(resultCode,data);
			break;
		}
	}

	/**
	 * Reacts to returning from the device's photo application.  Reads the image and sets it to the UI image.
	 * @param resultCode Result (if OK it's -1)
	 * @param data The returned Intent; the full image is read from _imageUri instead.
	 */
	private void handlePhotoResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			Log.i(TAG,"Result != OK: "+resultCode);
			return;
		}
		// Reads the file the camera wrote to the Uri set before capture.
		File file = new File(_imageUri.getPath());
		Bitmap bitmap = Tags.decodeIntoScaledImage(file);
		String path = _imageUri.getPath();
        int orientation = ExifInterface.ORIENTATION_NORMAL;
		try {
        	ExifInterface exif = new ExifInterface(path);
        	String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        	// A missing tag makes getAttribute return null, and parseInt then throws. Orientation
        	// stays ORIENTATION_NORMAL in that case.
        	orientation = Integer.parseInt(orientString);
		} catch (IOException e) {
	 		Log.e(TAG,"While reading orientation of photo",e);
		} catch (NumberFormatException e) {
	 		Log.e(TAG,"While reading orientation of photo",e);
		}
		// Scaling uses the orientation read above, and only the result is stored in the working
		// copy.
		bitmap = Tags.createScaledTagImageBitmap(bitmap, orientation);
		saveImageToTempFile(bitmap);
		_imageChanged = true;
		
		// The camera's full-size file is no longer needed once its scaled copy is saved.
		if (file.delete()) {
			Log.d(TAG, "Successfully used and deleted photo file: "+_imageUri);
		} else {
			Log.w(TAG, "Unable to delete temporary photo file "+_imageUri);
		}
		// Cleared so onSaveInstanceState stops saving a finished capture.
		_imageUri = null;
		updateUiBitmap();
	}

	/**
	 * Reads the result of using the choose activity to find the image.
	 * @param resultCode Return result code; only -1 is recognized.
	 * @param data  The data Intent, which points to the file with the image.
	 */
	private void handleChooseResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			Log.i(TAG,"Result != OK: "+resultCode);
			return;
		}
		if (data == null) {
			Log.w(TAG, "data is null, which is odd.  Returning.");
			return;
		}
		Uri uri = data.getData();
		
		// Now read the image orientation to rotate the photo if necessary.
		String path = getPath(uri);
		if (path== null) {
			path = uri.getPath();  //This is probably wrong, but just in case, try it.
		}
        int orientation = ExifInterface.ORIENTATION_NORMAL;
		try {
        	ExifInterface exif = new ExifInterface(path);
        	String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        	orientation = Integer.parseInt(orientString);
		} catch (IOException e) {
	 		Log.e(TAG,"While reading orientation of photo",e);
		} catch (NumberFormatException e) {
	 		Log.e(TAG,"While reading orientation of photo",e);
		}
		
		Bitmap bitmap = null;
		try {
			// Loading through the content resolver works even when no file path could be found.
			bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
		} catch (IOException e) {
			Log.e(TAG, "While retrieving chosen image file "+uri, e);
			return;
		}
		if (bitmap == null) {
			Log.w(TAG, "Image null, ignoring.");
			return;
		}
		bitmap = Tags.createScaledTagImageBitmap(bitmap, orientation);
		saveImageToTempFile(bitmap);
		_imageChanged = true;
		updateUiBitmap();
	}

	/**
	 * Gets the file path for a content Uri by querying its data column through a cursor.
	 * @param uri The Uri to get a path to
	 * @return The path for the Uri, or null if the query returned no cursor, no data column or no row
	 */
	public String getPath(Uri uri) {
        // Asks MediaStore for the DATA column of the Uri. A null cursor yields null.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
            .getColumnIndex(MediaStore.Images.Media.DATA);
            String path = (column_index >= 0 && cursor.moveToFirst()) ? cursor.getString(column_index) : null;
            cursor.close();
            return path;
        }
        return null;
    }
	
	 @Override
	  public void onSaveInstanceState(Bundle outState) {
		 
		 // The Uri is saved only while a camera capture is in progress.
		 if (_imageUri != null) {
			 outState.putString(CAMERA_IMAGE_URI_SAVE_KEY, _imageUri.toString());
		 }
		 outState.putBoolean(NAME_CHANGED_FLAG_KEY, _nameChanged);
		 outState.putBoolean(IMAGE_CHANGED_FLAG_KEY, _imageChanged);
		 
		 super.onSaveInstanceState(outState);
		 Log.i(TAG,String.format("Saving instance state: imageChanged = %b, nameChanged = %b.",_imageChanged,_nameChanged));
	 }

}
