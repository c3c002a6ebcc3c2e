/*
 * Loads an image from a URI on a background task and decodes it into a Bitmap scaled toward a
 * requested size. decodeData reads only the bounds first, picks a sample size, then decodes the
 * same bytes again. Listeners run once onPostExecute marks the loader finished. loadInto maps the
 * loader's state onto an ImageView with placeholder resources and starts a task that has not run
 * yet.
 */
package app.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.ImageView;

import app.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BitmapLoader extends UriLoader<Bitmap> {

	/**
	 * A resource id of zero, the default, means no placeholder of that kind, because loadInto uses
	 * an id only when it is above zero.
	 */
	public static class Placeholders {

		private int emptyResId;
		private int loadingResId;
		private int errorResId;

		public Placeholders withEmpty(int resId) {
			this.emptyResId = resId;
			return this;
		}

	}

	public static interface BitmapCallback {

		void onLoaded(BitmapLoader loader);

	}

	/**
	 * Cancellation is tested before isFinished, since isFinished is also true when cancelled. A
	 * finished load without a bitmap prefers the error image, and a cancelled one prefers the
	 * empty image. Only a PENDING task is executed, so calling this again for a running loader
	 * only adds the callback.
	 */
	public static void loadInto(BitmapLoader loader, ImageView imageView, Placeholders placeholders, BitmapCallback callback) {
		if (loader == null) {
			if (placeholders.emptyResId > 0) {
				imageView.setImageResource(placeholders.emptyResId);
			} else {
				imageView.setImageBitmap(null);
			}
		} else if (loader.isCancelled()) {
			if (placeholders.emptyResId > 0) {
				imageView.setImageResource(placeholders.emptyResId);
			} else if (placeholders.errorResId > 0) {
				imageView.setImageResource(placeholders.errorResId);
			} else {
				imageView.setImageBitmap(null);
			}
		} else if (loader.isFinished()) {
			Bitmap bitmap = loader.getBitmap();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (placeholders.errorResId > 0) {
				imageView.setImageResource(placeholders.errorResId);
			} else if (placeholders.emptyResId > 0) {
				imageView.setImageResource(placeholders.emptyResId);
			} else {
				imageView.setImageBitmap(null);
			}
		} else {
			if (placeholders.loadingResId > 0) {
				imageView.setImageResource(placeholders.loadingResId);
			} else {
				imageView.setImageBitmap(null);
			}
			if (callback != null) {
				loader.addListener(callback);
			}
			if (loader.getStatus() == Status.PENDING) {
				loader.execute((Void) null);
			}
		}
	}

	private final List<BitmapCallback> listeners = new ArrayList<BitmapCallback>();
	private final int reqWidth;
	private final int reqHeight;
	private boolean finished;

	public BitmapLoader(Uri uri, int reqWidth, int reqHeight) {
		this(uri, reqWidth, reqHeight, null, null);
	}

	public BitmapLoader(Uri uri, int reqWidth, int reqHeight, CacheStore store, CachePolicy interceptor) {
		super(uri, null, store, interceptor);
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
	}

	/**
	 * A listener that is already registered is not added twice. A listener added after
	 * onPostExecute is called immediately, even if it was already registered.
	 */
	public void addListener(BitmapCallback listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		if (finished) {
			listener.onLoaded(this);
		}
	}

	private Rect decodeBounds(InputStream stream) {
		Options tempOpts = new Options();
		tempOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, tempOpts);
		Rect rect = new Rect();
		rect.top = 0;
		rect.bottom = tempOpts.outHeight;
		rect.left = 0;
		rect.right = tempOpts.outWidth;
		return rect;
	}

	@Override
	protected Bitmap decodeData(byte[] data) {
		if (data == null) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			InputStream stream = new ByteArrayInputStream(data);
			Rect rect = decodeBounds(stream);
			final int width = rect.width();
			final int height = rect.height();
    	// Each factor is the integer ratio of actual to requested size. A -1 request copies the
    	// other side's factor, and with both at -1 the image decodes at full size. The smaller
    	// factor keeps both sides at or above the request: 1000x800 asked as 250x400 gives 4 and
    	// 2, so the image decodes at 500x400. A factor of 0 acts as 1 in BitmapFactory.
    	int horzSample = 1;
    	int vertSample = 1;
    	if (reqWidth != -1) {
    		horzSample = width / reqWidth;
    	}
    	if (reqHeight != -1) {
    		vertSample = height / reqHeight;
    		if (reqWidth == -1) {
    			horzSample = vertSample;
    		}
    	} else {
    		vertSample = horzSample;
    	}
    	// The bounds pass consumed the stream, so reset rewinds the ByteArrayInputStream to its
    	// start for the real decode.
    	stream.reset();
    	bitmap = decodeSampled(stream, Math.min(horzSample, vertSample));
		} catch (IllegalStateException e) {
			Logger.error("Error loading bitmap from data, uri: " + getUri(), e);
		} catch (IOException e) {
			Logger.error("Error loading bitmap from data, uri: " + getUri(), e);
		} catch (OutOfMemoryError e) {
			Logger.error("Error loading bitmap from data, uri: " + getUri(), e);
		}
		return bitmap;
	}

	protected Bitmap decodeSampled(InputStream stream, int sampleSize) {
		Options opts = new Options();
		opts.inSampleSize = sampleSize;
		return BitmapFactory.decodeStream(stream, null, opts);
	}

	/**
	 * get() waits for the result, and a cancelled or failed task is logged and yields null.
	 */
	public Bitmap getBitmap() {
		Bitmap bitmap = null;
		try {
			bitmap = get();
		} catch (Exception e) {
			Logger.error("Error retrieving resulting bitmap from image loader.");
		}
		return bitmap;
	}

	public boolean isFinished() {
		return finished || isCancelled();
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		finished = true;
		notifyListeners();
	}

	/**
	 * A null URI cancels the task before any fetch. AsyncTask then skips onPostExecute, so
	 * listeners are told here, and isFinished becomes true through isCancelled.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (getUri() == null) {
			cancel(true);
			notifyListeners();
		}
	}

	/**
	 * The loop walks a copy, so a callback can remove itself without breaking it.
	 */
	private void notifyListeners() {
		ArrayList<BitmapCallback> copy = new ArrayList<BitmapCallback>(listeners);
		for (BitmapCallback callback : copy) {
			callback.onLoaded(this);
		}
	}

	public void removeListener(BitmapCallback listener) {
		listeners.remove(listener);
	}

}
