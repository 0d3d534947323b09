package com.nordalio.discovergrok.db;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.nordalio.discovergrok.DiscoverGrokSingleton;
import com.nordalio.discovergrok.R;
import com.nordalio.discovergrok.db.data.PersistentObject;
import com.nordalio.discovergrok.db.data.TagDb;
import com.nordalio.discovergrok.db.data.TaggedObject;
import com.nordalio.discovergrok.util.android.ZipUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class Tags {

  private static final String TAG = "Tags";

  private static final int FULL_IMAGE_HEIGHT = 320;
  private static final int FULL_IMAGE_WIDTH = 320;

  private static final int THUMBNAIL_WIDTH = 72;
  private static final int THUMBNAIL_HEIGHT = 72;



  /**
   * Cache for tag images scaled to a given size.
   */
  private static final LoadingCache<TaggedObject, Bitmap> sThumbnailCache =
      CacheBuilder.newBuilder().maximumSize(100).build(
          new CacheLoader<TaggedObject, Bitmap>() {
            @Override
            public Bitmap load(TaggedObject tag) {
              return loadThumbnailForCache(tag);
            }
          });

  public static List<String> getDbNames(final Context context) {
    List<String> streams = new ArrayList<String>();
    File[] subdirs =
        FileSystem.getDbRootDirectory(context).listFiles(new FileFilter() {
          @Override
          public boolean accept(File pathname) {
            // Only subdirectories count as dbs; plain files in the root are skipped. The order of
            // the names follows listFiles and is not guaranteed.
            return pathname.isDirectory();
          }
        });
    for (File subdir : subdirs) {
      streams.add(subdir.getName());
    }
    return streams;
  }

  /**
   * Returns the TagDb for user directory. This can allocate and can perform File
   * I/O.
   * 
   * @param context The current context.
   * @param dbName Name of the db to read.
   * @return The db, or null if it could not be read.
   */
  public static TagDb getDb(Context context, String dbName) {
    TagDb db = null;

    // Newly (re)loaded tags.
    Tags.sThumbnailCache.invalidateAll();

    File serializedFile = FileSystem.getSerializedDbFile(context, dbName);
    if (serializedFile == null) {
      Log.e(TAG, "No readable file for DB " + dbName);
      return db;
    }

    // Starting to read a db file, so start with a fresh next-id counter.
    PersistentObject.resetNextId();

    Gson gson = new Gson();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(serializedFile));
      // Gson returns null for an empty file, and every caught error also leaves db null. Callers
      // must handle a null result.
      db = gson.fromJson(reader, TagDb.class);
    } catch (JsonSyntaxException ex) {
      Log.e(TAG, "While reading from " + serializedFile.getAbsolutePath(), ex);
    } catch (JsonIOException ex) {
      Log.e(TAG, "While reading from " + serializedFile.getAbsolutePath(), ex);
    } catch (FileNotFoundException ex) {
      Log.e(TAG, "While reading from " + serializedFile.getAbsolutePath(), ex);
    } finally {
      ZipUtil.safelyClose(reader);
    }

    // Make sure that all of the Ids used up to here are reserved so they don't
    // get used twice.
    PersistentObject.ensureNextId(db);

    return db;
  }

  /**
   * Returns an image to be used at the top of the image card detail view. This
   * is essentially the image that was created. If there is no image associated
   * with this tag, then a sample of no image available will be
   * used rather than leaving an empty space.
   * 
   * If there is an image in the file system that is the image, unless there is
   * an error reading that file, that will be used. Errors will also result in
   * getting the no-image image.
   * 
   * @param tag The tag.
   * @return Image, or error or no-image image.
   */
  public static Bitmap getImage(TaggedObject tag) {
    Preconditions.checkNotNull(tag);

    if (!tag.hasImage()) {
      return noPhotoImage();
    }

    Bitmap image = loadImage(tag);
    return null != image ? image : noPhotoImage();
  }

  /**
   * Returns a bitmap that is either the cached thumbnail of the image stored
   * in a file associated with this tag, or the no-image icon. Errors while
   * loading the image also result in the no-image icon.
   * 
   * @param tag The tag from which to load the image. Non-null.
   * @return The thumbnail associated with this tag, or the no-image icon.
   */
  public static Bitmap getThumbnail(TaggedObject tag) {
    Preconditions.checkNotNull(tag);

    if (!tag.hasImage()) {
      return noPhotoIcon();
    }

    try {
      return sThumbnailCache.get(tag);
    } catch (ExecutionException ex) {
      Log.e(TAG, "While retrieving tag " + tag, ex);
    }
    return noPhotoIcon();
  }

  /**
   * Scales down the image found for this tag and returns it, or the
   * no-image icon if the image can't be loaded.
   * 
   * @param tag The tag.
   * @return The stored scaled photo.
   */
  private static Bitmap loadThumbnailForCache(TaggedObject tag) {
    Bitmap raw = loadRawImage(tag);
    // LoadingCache does not accept a null from load, so a missing or undecodable file must map to
    // the icon here rather than to null.
    if (null == raw) {
      return noPhotoIcon();
    }
    return Bitmap.createScaledBitmap(raw, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, false);
  }

  /**
   * Loads the image from the file system and scales it down to a
   * predetermined size, maintaining aspect and picking the middle of the
   * image. Loading is done by {@link #loadRawImage(TaggedObject)}.
   * 
   * @param tag The tag.
   * @return The stored scaled photo, or the no-image image.
   */
  public static Bitmap loadImage(TaggedObject tag) {
    Bitmap bitmap = loadRawImage(tag);
    // A null raw image gives the no-photo image. A stored 320x320 file is re-cropped at scale 1
    // with zero offset, which yields an unchanged copy.
    return createScaledTagImageBitmap(bitmap);
  }

  /**
   * Loads from a file into a bitmap, or null if that's not possible.
   * 
   * @param tag The tag to load the image for.
   * @return a {@link Bitmap}, null if there was an error or no image.
   */
  private static Bitmap loadRawImage(TaggedObject tag) {
    File imageFile = FileSystem.getTagImageFile(tag);
    return BitmapFactory.decodeFile(imageFile.getAbsolutePath());
  }

  /**
   * Each call decodes the resource again and returns a new bitmap. This smaller icon serves
   * thumbnails, and noPhotoImage serves the full-size view.
   */
  public static Bitmap noPhotoIcon() {
    Resources r = DiscoverGrokSingleton.getContext().getResources();
    return BitmapFactory.decodeResource(r, R.drawable.no_photo_icon);
  }

  public static Bitmap noPhotoImage() {
    Resources r = DiscoverGrokSingleton.getContext().getResources();
    return BitmapFactory.decodeResource(r, R.drawable.no_photo);
  }

  /**
   * Saves a passed in bitmap to disk. This will save the bitmap to the image
   * file of this tag (based on this tag's image id).
   * 
   * @param tag The tagged object by which the image is identified.
   * @param bitmap The bitmap of the image to save.
   */
  public static void saveTagImage(TaggedObject tag, Bitmap bitmap) {
    Preconditions.checkNotNull(tag);
    Preconditions.checkNotNull(bitmap);

    Bitmap sizedBitmap = createScaledTagImageBitmap(bitmap);
    File imageFile = FileSystem.getTagImageFile(tag);
    Log.i(TAG, "Writing file: " + imageFile.getAbsolutePath());
    try {
      FileOutputStream outputStream = new FileOutputStream(imageFile);
      // JPEG at quality 50; the size is always the fixed 320x320 produced above.
      sizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
      outputStream.close();
      tag.setI(true);
    } catch (Exception e) {
      Log.e(TAG, "While writing out file " + imageFile, e);
    }

    // Invalidate the cache.
    sThumbnailCache.invalidate(tag);
  }

  /**
   * Deletes the file associated with the tag image.
   * 
   * @param tag The tag whose image file is deleted.
   */
  public static void deleteTagImage(TaggedObject tag) {
    Preconditions.checkNotNull(tag);

    File imageFile = FileSystem.getTagImageFile(tag);
    boolean deleted = imageFile.delete();
    Log.i(
        TAG,
        String.format("%s file: %s",
            deleted ? "Deleted" : "Attempted to delete non-existant",
            imageFile.getAbsolutePath()));

    // Deletion does not throw for a missing file, and the cache is cleared either way so no stale
    // thumbnail stays visible.
    sThumbnailCache.invalidate(tag);
  }

  /**
   * Creates a fixed-sized, scaled tag image from the given bitmap. This will
   * determine scale factor etc from the dimensions of the bitmap, but the
   * result will be a bitmap that is FULL_IMAGE_WIDTH x FULL_IMAGE_HEIGHT in
   * size, and matches the required aspect ratio, and is centered over the
   * center of the provided photo (modulo the final whole-pixel approximation in
   * building the final bitmap).
   * 
   * @param photo The bitmap image of the photo.
   * @return Image bitmap of the proper size, or the no-image image if the
   *         photo is null. This is not the same bitmap as the passed in.
   */
  public static Bitmap createScaledTagImageBitmap(Bitmap photo) {
    // ORIENTATION_NORMAL takes the default branch, so no rotation is applied.
    return createScaledTagImageBitmap(photo, ExifInterface.ORIENTATION_NORMAL);
  }

  /**
   * Creates a fixed-sized, scaled tag image from the given bitmap. This will
   * determine scale factor etc from the dimensions of the bitmap, but the
   * result will be a bitmap that is FULL_IMAGE_WIDTH x FULL_IMAGE_HEIGHT in
   * size, and matches the required aspect ratio, and is centered over the
   * center of the provided photo (modulo the final whole-pixel approximation in
   * building the final bitmap). If passed an ExifInterface value, will also
   * rotate the photo.
   * 
   * @param photo The bitmap image of the photo.
   * @param exifOrientation An Exif interface orientation, used to rotate
   *        photos from the camera. -1 means the orientation could not be read.
   * @return Image bitmap of the proper size, or the no-image image if the
   *         photo is null. This is not the same bitmap as the passed in.
   */
  public static Bitmap createScaledTagImageBitmap(Bitmap photo,
      int exifOrientation) {
    if (null == photo) {
      return noPhotoImage();
    }
    // scaleCenterCrop takes height before width, so keep this argument order if the two sizes ever
    // differ.
    Bitmap bitmap = scaleCenterCrop(photo, FULL_IMAGE_HEIGHT, FULL_IMAGE_WIDTH);
    // Rotation runs after the crop. This keeps the output size only because FULL_IMAGE_HEIGHT
    // equals FULL_IMAGE_WIDTH; with a non-square size, 90 and 270 degree rotations would swap the
    // dimensions.
    return rotateBitmap(bitmap, exifOrientation);
  }

  /**
   * Rotates a bitmap based on Android's ExifInterface's orientation tag
   * constants.
   * 
   * @see android.media.ExifInterface
   * 
   * @param bitmap The bitmap to maybe rotate.
   * @param exifOrientation The orientation value. Can be -1 for error, which
   *        returns the passed in bitmap.
   * @return The passed in bitmap, rotated if the orientation is rotated, or the
   *         original as passed in otherwise.
   */
  public static Bitmap rotateBitmap(Bitmap bitmap, int exifOrientation) {
    if (-1 == exifOrientation) {
      Log.d(TAG, "Error getting orientation from Exif data.");
      return bitmap;
    }

    int degrees = 0;
    switch (exifOrientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        degrees = 90;
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        degrees = 180;
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        degrees = 270;
        break;
      // Flip and transpose orientations also come here and are returned unrotated.
      default:
        return bitmap;
    }

    Matrix mtx = new Matrix();
    mtx.postRotate(degrees);
    // For 90 and 270 degrees the width and height of the result are swapped. The result is a new
    // bitmap placed at the origin.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
        bitmap.getHeight(), mtx, false);
  }

  /**
   * Scales and crops a bitmap to be exactly the given width/height using the
   * aspect ratio to center crop. Scales to make sure that the center part is
   * fully shown. Finds minimum amount of that dimension to crop off.
   * 
   * @param inBitmap The existing bitmap.
   * @param outHeight Height of the result bitmap.
   * @param outWidth Width of the result.
   * @return The new bitmap. Not the same bitmap as the provided one.
   */
  public static Bitmap scaleCenterCrop(Bitmap inBitmap, int outHeight,
      int outWidth) {
    int origWidth = inBitmap.getWidth();
    int origHeight = inBitmap.getHeight();

    // Get the scale to use.
    float scaleX = outWidth / ((float) origWidth);
    float scaleY = outHeight / ((float) origHeight);
    // Taking the larger factor makes the scaled photo cover the whole output in both directions,
    // and the overflow in the other direction is cropped. For example, 640x480 into 320x320 gives
    // scaleX 0.5 and scaleY 0.667, so the scale is 0.667 and the scaled size is about 427x320.
    float scale = Math.max(scaleX, scaleY);

    // Create a bitmap to return and a canvas to draw onto that bitmap.
    Bitmap adjustedBitmap =
        Bitmap.createBitmap(outWidth, outHeight, inBitmap.getConfig());
    Canvas canvas = new Canvas(adjustedBitmap);

    Matrix matrix = new Matrix();
    matrix.postScale(scale, scale);
    // This is applied after the scale, so the offsets are in output pixels. Centering the 427x320
    // example shifts it by (320 - 427) / 2, about -53 in x and 0 in y, which drops about 53 pixels
    // from each side.
    matrix.postTranslate((outWidth - (origWidth * scale)) / 2,
        (outHeight - (origHeight * scale)) / 2);

    canvas.drawBitmap(inBitmap, matrix, null);

    return adjustedBitmap;
  }

  /**
   * Decodes the specified file into a bitmap. supports the photo types
   * supported by the BitmapFactory.
   * 
   * @param photoFile Must not be null.
   * @return Either the decoded photo, or an 'error' photo if an I/O error
   *         occurs.
   */
  public static Bitmap decodeIntoScaledImage(File photoFile) {
    Bitmap photo = null;
    try {
      photo = decodeFileIntoScaledImage(photoFile);
    } catch (IOException ex) {
      Log.e(TAG, String.format("While opening/decoding file %s", photoFile), ex);
      // Only I/O failures get the placeholder. A file that opens but fails to decode still returns
      // null.
      photo = Tags.noPhotoImage();
    }
    return photo;
  }

  private static final int IMAGE_MAX_SIZE = 320;

  /**
   * Decodes an actual file into a bitmap, subsampled by a power of two so that
   * it is close to IMAGE_MAX_SIZE. Helper for
   * {@link #decodeIntoScaledImage(File)}.
   * 
   * @param photoFile The photo file.
   * @return Photo bitmap, or null if it can't be decoded.
   * @throws IOException If the file can't be opened or read.
   */
  public static Bitmap decodeFileIntoScaledImage(File photoFile)
      throws IOException {

    // Just want the photo's size, not the photo itself.
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills outWidth and
    // outHeight. If the bounds can't be read they are -1, so the scale stays 1.
    decodeOptions.inJustDecodeBounds = true;

    // Report bounds and bail out.
    FileInputStream fileInputStream = new FileInputStream(photoFile);
    BitmapFactory.decodeStream(fileInputStream, null, decodeOptions);
    fileInputStream.close();

    // Find the correct scale value. It should be the power of 2.
    int scale = 1;
    if (decodeOptions.outHeight > IMAGE_MAX_SIZE
        || decodeOptions.outWidth > IMAGE_MAX_SIZE) {
      // The exponent is log2(maxDimension / IMAGE_MAX_SIZE), rounded to the nearest whole number,
      // so the sample size is a power of two. For example, a 1280x960 photo gives 1280/320 = 4,
      // exponent 2 and scale 4, which decodes to 320x240. A 2000-pixel side gives 6.25, which
      // rounds to exponent 3 and scale 8, so the result can fall below IMAGE_MAX_SIZE.
      scale =
          (int) Math.pow(
              2,
              (int) Math.round(Math.log(IMAGE_MAX_SIZE
                  / (double) Math.max(decodeOptions.outHeight,
                      decodeOptions.outWidth))
                  / Math.log(0.5)));
    }
    Log.i(TAG, String.format(
        "Decoding %dx%d photo file reduced by a scale factor of %d",
        decodeOptions.outWidth, decodeOptions.outHeight, scale));

    // Decode with inSampleSize
    BitmapFactory.Options o2 = new BitmapFactory.Options();
    o2.inSampleSize = scale;
    // The first pass consumed the stream, so the file is opened again for the real decode.
    fileInputStream = new FileInputStream(photoFile);
    Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, o2);
    fileInputStream.close();

    return bitmap;
  }

  /**
   * Persists the tag database for this user.
   */
  public static void saveCurrentDb() {
    writeDb(DiscoverGrokSingleton.getContext(),
        DiscoverGrokSingleton.getTagDbName(), DiscoverGrokSingleton.getTagDb());
  }

  /**
   * Creates a brand new set of Db files in a new stream with the given name.
   * 
   * @param streamName Name of the stream to create.
   * @return The newly created Tag Db, or null if that stream already exists.
   */
  public static TagDb createNewDb(String streamName) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(streamName));
    Context context = DiscoverGrokSingleton.getContext();
    // A directory that already exists means the stream exists, so nothing is overwritten.
    if (null != FileSystem.getDbDirectory(context, streamName)) {
      return null;
    }

    // First, create directory for the new stream.
    File newStreamDir =
        FileSystem.getOrCreateDbDirectory(context, streamName);
    // Reading the new file back through getDb also resets the id counter and clears the thumbnail
    // cache.
    Initializer.createNewDbFileFromTemplate(context, newStreamDir);

    // Get the db.
    TagDb db = getDb(context, streamName);

    // Update db with group and time.
    db.getGroup().setName(streamName);
    long now = System.currentTimeMillis();
    db.getGroup().set_c(now);

    // Persist.
    writeDb(context, streamName, db);

    return db;
  }

  /**
   * Writes out the given db to the canonical file for this db name.
   * 
   * @param context The current context.
   * @param dbName Name of the db to write.
   * @param db Db to write to the canonical file for this user.
   */
  public static void writeDb(Context context, String dbName, final TagDb db) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(dbName));
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(db);

    File serializedFile = FileSystem.getSerializedDbFile(context, dbName);

    // Write serialized object out as a string.
    Gson gson = new Gson();
    // Serializing before the FileWriter is opened means a Gson failure leaves the existing file
    // intact; opening a FileWriter truncates the file.
    String serialized = gson.toJson(db);

    FileWriter fileWriter = null;
    try {
      fileWriter = new FileWriter(serializedFile);
      BufferedWriter writer = new BufferedWriter(fileWriter);
      writer.write(serialized);
      writer.close();
    } catch (IOException ex) {
      Log.e(TAG, "While writing db file " + serializedFile.getAbsolutePath(), ex);
    } finally {
      if (null != fileWriter) {
        try {
          // Closing the BufferedWriter already closes this writer, and a second close has no
          // effect. This close covers the case where the write threw first.
          fileWriter.close();
        } catch (IOException ex) {
          Log.e(TAG, "While closing db file " + serializedFile.getAbsolutePath(),
              ex);
        }
      }
    }
  }

  /**
   * Remove all findable references to a tag from the db and delete its images.
   * Call {@link #saveCurrentDb()} to persist.
   * 
   * @param tag The tag to delete.
   */
  public static void deleteTagFromDb(TaggedObject tag) {
    // A null tag is ignored.
    if (null == tag) {
      return;
    }
    // This changes the in-memory db only; saveCurrentDb must follow to make the removal
    // persistent.
    DiscoverGrokSingleton.getTagDb().nukeTag(tag);
    Tags.deleteTagImage(tag);
  }

  /**
   * Adds the given tag (with optional image) to the DB.
   * 
   * @param name Name of the tagged object.
   * @param epc EPC of the tag.
   * @param image Optional image, or null if there isn't one.
   */
  public static void addAndPersistNewTag(String name, String epc,
      Bitmap image) {

    TagDb db = DiscoverGrokSingleton.getTagDb();

    TaggedObject taggedObject =
        new TaggedObject(epc, name, image != null);

    // The image file is written before the tag is added and the db is saved.
    if (image != null) {
      saveTagImage(taggedObject, image);
    }

    db.addNewTag(taggedObject);
    Tags.saveCurrentDb();
  }
}
