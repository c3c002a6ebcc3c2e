package app.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import app.data.ErrorType;
import app.data.LoadListener;
import app.plugin.PluginInfo;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.TaskHelperFragment;

/**
 * Reloads the plugin list from the MFR server and delivers RESULT_OK (list loaded) or
 * RESULT_CANCELED to the task client under the request code.
 */
public class ReloadPluginsTask implements LoadListener<PluginInfo>
{
    private final int requestCode;

    private final TaskHelperFragment target;

    private final TaskHelperFragment.TaskClientId targetKey;

    public ReloadPluginsTask( int requestCode, TaskHelperFragment target, TaskHelperFragment.TaskClientId targetKey )
    {
        this.requestCode = requestCode;
        this.target = target;
        this.targetKey = targetKey;
    }

    public void execute()
    {
        MfrApplication.getInstance().fetchList( true, this );
    }

    @Override
    public void onSuccess( List<PluginInfo> items )
    {
        deliver( items != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED );
    }

    @Override
    public void onError( ErrorType errorType )
    {
        deliver( Activity.RESULT_CANCELED );
    }

    private void deliver( final int resultCode )
    {
        // The fragment is called on the main thread, whichever thread the load ended on.
        new Handler( Looper.getMainLooper() ).post( new Runnable()
        {
            @Override
            public void run()
            {
                target.deliverResult( targetKey, requestCode, resultCode, null );
            }
        } );
    }
}
