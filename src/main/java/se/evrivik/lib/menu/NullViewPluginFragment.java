/*
 * A HeaderFragment whose onCreateView returns null, so Android attaches no view for it while every
 * other inherited member still applies.
 */
package se.evrivik.lib.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment that creates no view.
 */
public class NullViewPluginFragment extends HeaderFragment
{

    public NullViewPluginFragment()
    {
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        return null;
    }

}
