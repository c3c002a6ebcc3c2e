package se.evrivik.lib.menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.plugin.PluginInfo;

public class PluginFragmentBase<T extends PluginInfo> extends BasePluginFragment<T> implements
    NewsDetailsContract {

    /**
     * The hosting activity's action bar, or null when there is none.
     */
    protected ActionBar getActionBar() {
        // Requires an attached AppCompatActivity host, since any other host type fails this cast.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }
}
