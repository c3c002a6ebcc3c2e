/*
 * Shows the details of one job ad. onCreate starts loading the URL taken from the fragment
 * arguments, and the load callback stores the first parsed JobDetails or marks that nothing was
 * found. updateView then shows either the content, bound through JobDetails.bindViews, or a status
 * text. Both the callback and onCreateView call updateView, so the screen is filled by whichever
 * of the two runs last.
 */
package jobs;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.CachePolicy;
import app.data.CacheStore;
import app.data.LoadCallback;
import loader.JobLoader;

import java.util.List;

import se.evrivik.lib.afjob.JobsPlugin;
import se.evrivik.lib.menu.PluginFragmentBase;

public class JobDetailsFragment extends PluginFragmentBase<JobsPlugin>
{
    private View contentView;

    private JobDetails details;

    /**
     * Set only when a load returns nothing. It lets updateView tell "not found" apart from "still
     * loading".
     */
    private boolean noResults;

    private TextView statusView;

    private void loadJob(String url)
    {
        // Cleared before each load, so an earlier empty result does not keep showing "not found".
        noResults = false;

        if (statusView != null)
        {
            statusView.setText(StringIds.loading);
        }

        CacheStore cacheStore = JobsFragment.createRequestConfigurer();

        JobLoader.load(Uri.parse(url), new LoadCallback<JobDetails>()
        {
            @Override
            public void onLoaded(List<JobDetails> objects)
            {
                // A null or empty result counts as not found, and only the first element of a
                // longer list is used.
                if (objects == null || objects.isEmpty())
                {
                    noResults = true;
                }
                else
                {
                    details = objects.get(0);
                }

                updateView();
            }
        }, JobDetails.getParser(), cacheStore, CachePolicy.CacheOrServer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadJob(getArguments().getString("se.evrivik.lib.afjob.JobsDetailsFragment.JobUrl"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(LayoutIds.jobDetailsFragment, container, false);
        contentView = rootView.findViewById(ViewIds.content);
        statusView = (TextView)rootView.findViewById(ViewIds.status);

        updateView();

        return rootView;
    }

    private void updateView()
    {
        // contentView stays null until onCreateView has run, so a load that finishes earlier only
        // stores the data. statusView is used as set alongside it in onCreateView.
        if (details != null && contentView != null)
        {
            contentView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the status view's space in the layout.
            statusView.setVisibility(View.INVISIBLE);

            details.bindViews(contentView, getContext());
        }
        else if (contentView != null)
        {
            contentView.setVisibility(View.INVISIBLE);
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(noResults ? StringIds.jobNotFound : StringIds.loading);
        }
    }
}
