/*
 * Inflates the layout id from getLayoutId into the given container without attaching it, using
 * LayoutIds.BASE unless a subclass returns another id.
 */
package se.evrivik.lib.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class BaseLayoutFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(getLayoutId(), container, false);
    }

    protected int getLayoutId()
    {
        return LayoutIds.BASE;
    }
}
