package se.evrivik.lib.menu;

import android.app.Activity;
import android.view.View;

import app.plugin.PluginInfo;

/**
 * A plugin fragment shown full screen: while its window has focus the system bars are hidden.
 *
 * @param <T> the type of plugin associated with the fragment.
 */
public class ImmersiveFragment<T extends PluginInfo> extends BasePluginFragment<T>
{
    /**
     * Called by the host activity when its window gains or loses focus.
     */
    public void onVisibilityChanged(final boolean visible)
    {
        final Activity activity = this.getActivity();
        if (visible && activity != null)
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
