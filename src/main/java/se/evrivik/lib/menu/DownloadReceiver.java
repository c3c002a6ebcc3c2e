package se.evrivik.lib.menu;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import flags.Flags;
import app.log.Logger;

/**
 * One-shot receiver for a single DownloadManager request. It registers itself before enqueueing,
 * handles only the completion broadcast with its own id, then unregisters and reports the result
 * to the host fragment.
 */
public class DownloadReceiver extends BroadcastReceiver
{
    private final DownloadManager            downloadManager;
    /**
     * The control managing the download
     */
    private final TaskHelperFragment         host;
    /**
     * ID of the callback of the fragment
     */
    private final TaskHelperFragment.TaskClientId callback;
    /**
     * The requestCode identifying this process
     */
    private final int                        requestCode;
    /**
     * Context used to access resources.
     */
    private final Context                    context;
    /**
     * The download manager request
     */
    private final DownloadManager.Request    request;
    /**
     * The download request ID
     */
    private       long                       downloadId;
    private       Intent                     intent;
    
    /**
     * Create a new controller for downloading a file and launching an application to view it.
     *
     * @param host        The host orchestrating the request.
     * @param callback    Callback to forward the result on.
     * @param requestCode The request code identifying the request.
     * @param request     A download request.
     * @param intent      Incomplete intent ready for setting the file URI.
     */
    public DownloadReceiver(TaskHelperFragment host, TaskHelperFragment.TaskClientId callback, int requestCode,
                            DownloadManager.Request request, Intent intent)
    {
        this.context = host.requireActivity();
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.host = host;
        this.callback = callback;
        this.requestCode = requestCode;
        this.request = request;
        this.intent = intent;
    }
    
    /**
     * Resolve the true local URI.
     *
     * @param value The media local uri.
     * @return The true local uri.
     */
    private Uri toLocalUri(String value)
    {
        Uri uri = Uri.parse(value);
        // A file: uri is converted to a provider uri so the receiving app can read it through the
        // read permission granted below.
        if ("file".equalsIgnoreCase(uri.getScheme()))
        {
            return getFileUri(new File(uri.getPath()));
        } else
        {
            return uri;
        }
    }
    
    /**
     * Register the receiver with the android download manager.
     */
    private void registerReceiver()
    {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(this, filter);
    }
    
    /**
     * Start the download process.
     */
    public void start()
    {
        // Registered before enqueueing so a very fast completion broadcast is not missed.
        registerReceiver();
        downloadId = downloadManager.enqueue(request);
    }
    
    /**
     * Completes the download process by updating the intent and deliver the intent to the main
     * result processors.
     */
    protected void finishDownload()
    {
        // Stays RESULT_CANCELED unless the query returns a row with both a local uri and a media
        // type.
        int result = Activity.RESULT_CANCELED;
        Intent intent = this.intent;
        try
        {
            // Update the intent with information about the file
            // Access download property table and update the intent
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor;
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst())
            {
                // Download complete, update the intent.
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String type = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                cursor.close();
                if (uri != null && type != null)
                {
                    // Update the intent with the data and type
                    intent.setDataAndType(toLocalUri(uri), type);
                    // Give the reading right for the new file.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    result = Activity.RESULT_OK;
                }
            }
        } catch (Exception e)
        {
            Logger.error("Error handling downloaded file", e);
        }
        
        // Deliver the accumulated requestCode and resultCode to the client
        if (Flags.ENABLED)
        {
            // Deliver the status reported back to the callback
            final Intent f_intent = intent;
            Flags.FlagCallback flagcallback = new Flags.FlagCallback()
            {
                @Override
                public void onStatus(int status)
                {
                    deliverResult(status, f_intent);
                }
            };
            Flags.reportStatus(Flags.FlagTarget.RESOURCE_PROVIDER, result, this, flagcallback);
        } else
        {
            // Standard implementation, deliver result directly to parent
            deliverResult(result, intent);
        }
    }
    
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        if (intent == null)
            return;
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
            return;
        long receiveDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Completion broadcasts for other downloads come to every registered receiver and are
        // ignored here.
        if (receiveDownloadId != downloadId)
            return;
        
        // Signal we got it, this event should only be delivered once
        unregisterReceiver();
        finishDownload();
    }
    
    /**
     * Generate an URI usable by other applications but pointing to the input file.
     *
     * @param file the file to convert.
     * @return A file URI valid for other applications.
     */
    private Uri getFileUri(File file)
    {
        return MfrFileProvider.getUriForFile(context, file);
    }
    
    /**
     * Unregister the receiver from the download manager.
     */
    private void unregisterReceiver()
    {
        context.unregisterReceiver(this);
    }
    
    /**
     * Deliver the result from the received download to the host.
     *
     * @param resultCode The ID identifying the result.
     * @param intent     Optional data whenever applicable.
     */
    protected void deliverResult(int resultCode, Intent intent)
    {
        host.deliverResult(callback, requestCode, resultCode, intent);
    }
}
