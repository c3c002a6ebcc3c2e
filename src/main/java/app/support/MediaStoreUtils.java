/*
 * Publishes local files to the shared media store and reads metadata from content URIs. From
 * Android Q on, scanFiles copies each file into a new MediaStore entry on a cached thread pool. It
 * picks a collection and relative path from the MIME type, makes the display name unique, writes
 * the bytes while the entry is pending, then publishes it and deletes the source. Older versions
 * hand the paths to the media scanner instead. Either way, results reach the SaveCallback on the
 * main thread.
 */
package app.support;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MediaStoreUtils
{
	@SuppressLint("InlinedApi")
	public static boolean hasCamera(Context context) {
		return context
				.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| context
				.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
				|| context
				.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void scanFile(final Context context, File file, String mimeType, final SaveCallback callback) {
		// An empty or null MIME type becomes a null array, leaving the type to the scanner or to
		// probing.
		scanFiles(context, new File[]{file}, TextUtils.isEmpty(mimeType) ? null : new String[]{mimeType}, callback);
	}

	private static Executor executor;

	private static final Object executorLock = new Object();

	private static HashSet<String> directoryNames;

	private static final Object directoryLock = new Object();

	/**
	 * Keeps the tail of parentPath starting at the last component that is a standard Environment
	 * directory name. Example: "/storage/emulated/0/Pictures/Trips" gives "Pictures/Trips". An
	 * empty path, or one with no such component, returns fallback.
	 */
	private static String getRelativePath(String parentPath, String fallback) {
		if (TextUtils.isEmpty(parentPath)) return fallback;
		String[] components = parentPath.split("/");
		final HashSet<String> directoryNames = getDirectoryNames();
		int first = -1;
		// Scanning from the end picks the deepest match, so a path ending in "DCIM/Music" yields
		// "Music".
		for (int i = components.length - 1; i >= 0; i--) {
			String component = components[i];
			if (directoryNames.contains(component)) {
				first = i;
				break;
			}
		}
		if (first >= 0) {
			final StringBuilder strBuilder = new StringBuilder();
			for (int i = first; i < components.length; i++) {
				if (strBuilder.length() > 0) strBuilder.append('/');
				strBuilder.append(components[i]);
			}
			return strBuilder.toString();
		} else {
			return fallback;
		}
	}

	public static String probeMimeType(File file) {
		// From Android O the file system probe is tried first. Its result, null included, is
		// returned as is; only an IOException leads to the extension lookup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				return Files.probeContentType(file.toPath());
			} catch (IOException e) {
				Logger.warn("Could not probe file for content type. "
						+ "Resorting to get mime-type from MimeTypeMap instead.", e);
			}
		}
		return getMimeType(file);
	}

	/**
	 * File URIs return their last path segment directly. Other URIs are queried for a display
	 * name, falling back to the file name of the DATA path when the name is null and that file
	 * exists.
	 */
	public static String getDisplayName(Context context, Uri uri) {
		String scheme = uri.getScheme();
		if ("file".equals(scheme)) {
			return uri.getLastPathSegment();
		}
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(uri,
				new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA},
				null, null, null);
		// No cursor, or a cursor with no rows below, gives null.
		if (cursor == null) {
			return null;
		}
		String displayName = null;
		// An empty cursor yields no display name.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		int displayNameCol = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		if (displayNameCol != -1) {
			displayName = cursor.getString(displayNameCol);
			if (displayName == null) {
				int dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (dataCol != -1) {
					String dataPath = cursor.getString(dataCol);
					if (dataPath != null) {
						File dataFile = new File(dataPath);
						if (dataFile.exists()) {
							displayName = dataFile.getName();
						}
					}
				}
			}
		}
		cursor.close();
		return displayName;
	}

	/**
	 * Created lazily under a lock and shared by every save batch.
	 */
	private static Executor getExecutor() {
		synchronized (executorLock) {
			if (executor == null) {
				executor = Executors.newCachedThreadPool();
			}
		}
		return executor;
	}

	/**
	 * Builds the name set once. It reads every Environment field whose name starts with
	 * "directory" in any case, such as DIRECTORY_MUSIC. Public and declared fields are merged in a
	 * set so each field is read once.
	 */
	private static HashSet<String> getDirectoryNames() {
		synchronized (directoryLock) {
			if (directoryNames == null) {
				HashSet<String> directoryNames = new HashSet<>();
				HashSet<Field> fields = new HashSet<>();
				fields.addAll(Arrays.asList(Environment.class.getFields()));
				fields.addAll(Arrays.asList(Environment.class.getDeclaredFields()));
				for (Field field : fields) {
					if (field.getName().toLowerCase(Locale.US).startsWith("directory")) {
						// The previous accessibility is restored in finally, whether or not
						// reading the value succeeds.
						boolean lastAccessible = field.isAccessible();
						try {
							field.setAccessible(true);
							try {
								Object value = field.get(null);
								if (value != null) {
									directoryNames.add(value.toString());
								}
							} catch (IllegalAccessException e) {
								Logger.error("Could not get field value from Environment!", e);
							}
						} finally {
							field.setAccessible(lastAccessible);
						}
					}
				}
				MediaStoreUtils.directoryNames = directoryNames;
			}
		}
		return directoryNames;
	}

	/**
	 * Runs inline when already on the main thread so callbacks are not delayed; otherwise posts to
	 * the main looper.
	 */
	private static void runOnMainThread(Runnable runnable) {
		if (isOnMainThread()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	/**
	 * Prefixes a counter until no entry matches. Example: with "a.jpg" and "0_a.jpg" both present,
	 * the loop tries "0_a.jpg" and then "1_0_a.jpg", because each prefix is added to the previous
	 * candidate.
	 */
	private static String uniqueDisplayName(ContentResolver contentResolver, String displayName, Uri externalContentUri) {
		long num = 0;
		String newDisplayName = displayName;
		while (existsInMediaStore(contentResolver, newDisplayName, externalContentUri)) {
			newDisplayName = String.format(Locale.US, "%d_%s", num, newDisplayName);
			num += 1;
		}
		return newDisplayName;
	}

	private static boolean existsInMediaStore(ContentResolver contentResolver,
											  String displayName, Uri externalContentUri) {
		// Any row whose display name matches counts as taken. Try-with-resources closes the
		// cursor.
		try (Cursor cursor = contentResolver.query(externalContentUri,
				new String[]{MediaStore.Images.Media._ID},
				String.format(Locale.US, "%s LIKE ?", MediaStore.Images.Media.DISPLAY_NAME),
				new String[]{displayName}, null)) {
			return cursor != null && cursor.moveToNext();
		}
	}

	/**
	 * Uses the text after the last dot. A name with no dot, a name ending in a dot, or an
	 * extension unknown to MimeTypeMap gives null.
	 */
	public static String getMimeType(File file) {
		// get file mime type from file extension
		String extension = null;
		String fileName = file.getName();
		int extensionSeparator = fileName.lastIndexOf('.');
		if (extensionSeparator >= 0) {
			extension = fileName.substring(extensionSeparator + 1);
		}
		// get mime type
		String mimeType = null;
		if (!TextUtils.isEmpty(extension)) {
			mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension);
		}
		return mimeType;
	}

	private static SaveResult saveFileToMediaStore(Context context, File file, String mimeType) {
		// Every early return yields a failed result with no URI: missing file, empty name, or no
		// MIME type after probing.
		if (!file.exists()) {
			Logger.warn(String.format(Locale.US, "Cannot save a file that does not exist! File: '%s'", file));
			return new SaveResult(null, false);
		}
		String displayName = file.getName();
		if (TextUtils.isEmpty(displayName)) {
			Logger.warn(String.format(Locale.US, "Could not get a file name for '%s'.", file));
			return new SaveResult(null, false);
		}
		if (TextUtils.isEmpty(mimeType)) {
			mimeType = probeMimeType(file);
		}

		if (TextUtils.isEmpty(mimeType)) {
			Logger.warn(String.format("Could not get a mime type for '%s'.", file));
			return new SaveResult(null, false);
		}
		Uri externalContentUri;
		String relativePath;
		// Audio goes to the audio collection under its own path or Music. Images go to the image
		// collection under their path or DCIM. Everything else goes to the files collection under
		// Documents.
		if (mimeType.startsWith("audio")) {
			externalContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			relativePath = getRelativePath(file.getParent(), Environment.DIRECTORY_MUSIC);
		} else if (mimeType.startsWith("image")) {
			externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			relativePath = getRelativePath(file.getParent(), Environment.DIRECTORY_DCIM);
		} else {
			externalContentUri = MediaStore.Files.getContentUri("external");
			relativePath = Environment.DIRECTORY_DOCUMENTS;
		}

		ContentResolver contentResolver = context.getContentResolver();

		displayName = uniqueDisplayName(contentResolver, displayName, externalContentUri);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		// IS_PENDING keeps the entry hidden from other apps while bytes are copied. It is cleared
		// only after a complete copy.
		values.put(MediaStore.MediaColumns.IS_PENDING, true);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);

		Uri entryUri = contentResolver.insert(externalContentUri, values);
		if (entryUri == null) {
			Logger.warn(String.format(Locale.US, "Failed to create new MediaStore record for '%s'.", file));
			return new SaveResult(null, false);
		}
		boolean success = false;
		try (InputStream inputStream = new FileInputStream(file);
			 OutputStream outputStream = contentResolver.openOutputStream(entryUri)) {
			// FileUtils.copy returns the byte count. A count short of the file length throws an
			// IOException, which the catch below logs, leaving success false.
			long copied = FileUtils.copy(inputStream, outputStream);
			success = copied == file.length();
			if (!success) {
				throw new IOException(String.format(Locale.US, "Failed to copy all data from file '%s', copied: %d/%d bytes", file, copied, file.length()));
			}
		} catch (IOException e) {
			Logger.error(String.format(Locale.US, "Failed to write '%s' into MediaStore.", file), e);
		}
		// On success the entry is published and the source file removed. On failure the pending
		// entry is deleted so no empty record remains.
		if (success) {
			values.clear();
			values.put(MediaStore.MediaColumns.IS_PENDING, false);
			contentResolver.update(entryUri, values, null, null);
			// we move files rather than copying them, so we delete the original file
			if (!file.delete()) {
				Logger.debug("Could not delete original file after copy into MediaStore.");
			}
		} else {
			contentResolver.delete(entryUri, null, null);
		}
		return new SaveResult(entryUri, success);
	}

	/**
	 * Saves one after another, so results match files by index. Files beyond a missing or short
	 * mimeTypes array get a null type and are probed.
	 */
	private static SaveResult[] saveFiles(final Context context, final File[] files, final String[] mimeTypes) {
		final Context applicationContext = context.getApplicationContext();
		final SaveResult[] saveResults = new SaveResult[files.length];
		for (int i = 0; i < files.length; i++) {
			saveResults[i] = saveFileToMediaStore(applicationContext, files[i], mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : null);
		}
		return saveResults;
	}

	private static boolean isOnMainThread() {
		// Looper.isCurrentThread exists only from M on, so older versions compare threads
		// directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return handler.getLooper().isCurrentThread();
		} else {
			return Thread.currentThread() == handler.getLooper().getThread();
		}
	}

	public static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {
		return context.getContentResolver().openInputStream(uri);
	}

	public static String getTypeOrDefault(Context context, Uri uri, String defaultType) {
		ContentResolver contentResolver = context.getContentResolver();
		String type = contentResolver.getType(uri);
		// The resolver's type wins, and defaultType is used only when it reports none.
		if (type != null) return type;
		return defaultType;
	}

	public static void scanFiles(final Context context, final File[] files,
								 final String[] mimeTypes, final SaveCallback callback) {
		// From Q on, files are copied into the MediaStore and then deleted; before Q they are
		// scanned in place by path. The scanner route calls back once per scanned path, and a
		// result succeeds only when a URI came back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			saveFilesAsync(context, files, mimeTypes, callback);
		} else {
			String[] filePaths = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				filePaths[i] = files[i].getPath();
			}
			MediaScannerConnection.scanFile(context, filePaths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					if (callback != null) {
						final SaveResult saveResult = new SaveResult(uri, uri != null);
						runOnMainThread(new Runnable() {
							@Override
							public void run() {
								callback.onSaved(saveResult);
							}
						});
					}

				}
			});
		}
	}

	/**
	 * Runs the whole batch on the pool, then delivers every result on the main thread, in file
	 * order, within one posted task. The callback may be null.
	 */
	public static void saveFilesAsync(final Context context, final File[] files,
									  final String[] mimeTypes, final SaveCallback callback) {
		Executor executor = getExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final SaveResult[] results = saveFiles(context, files, mimeTypes);
				if (callback != null) {
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							for (SaveResult result : results) {
								callback.onSaved(result);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Outcome for one file. The uri is null when no entry was created, and success tells whether
	 * the file reached the media store.
	 */
	public static class SaveResult
	{
		public final Uri uri;
		public final boolean success;

		SaveResult(Uri uri, boolean success) {
			this.uri = uri;
			this.success = success;
		}
	}

	public interface SaveCallback
	{
		void onSaved(SaveResult result);
	}
}
