package se.evrivik.lib.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

import app.log.Logger;
import app.support.MediaStoreUtils;

/**
 * Decodes a local content or file Uri in the background, subsampled to about w x h.
 */
public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap>
{
    public interface OnBitmapLoadedListener
    {
        void onBitmapLoaded(Bitmap bitmap);
    }

    private final Context context;
    private final Uri uri;
    private final int width;
    private final int height;
    private final boolean exact;
    private OnBitmapLoadedListener listener;
    private Bitmap result;
    private boolean done;

    /**
     * @param exact the result is scaled to exactly width x height; otherwise it is only
     *              subsampled to at least that size
     */
    public BitmapLoadTask(Context context, Uri uri, int width, int height, boolean exact)
    {
        this.context = context.getApplicationContext();
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.exact = exact;
    }

    public void setListener(OnBitmapLoadedListener listener)
    {
        this.listener = listener;
    }

    public AsyncTask<Void, Void, Bitmap> execute()
    {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isDone()
    {
        return done;
    }

    public Bitmap getResult()
    {
        return result;
    }

    @Override
    protected Bitmap doInBackground(Void... params)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = MediaStoreUtils.openInputStream(context, uri))
            {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
            {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = MediaStoreUtils.openInputStream(context, uri))
            {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (exact && bitmap != null)
            {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            return bitmap;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.error("Could not load image " + uri, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        result = bitmap;
        done = true;
        if (listener != null)
        {
            listener.onBitmapLoaded(bitmap);
        }
    }
}
