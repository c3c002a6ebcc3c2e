/*
 * Shows one news article in a web view whose start address comes from the fragment argument that
 * NewsFragment.openArticle sets. onCreateView inflates the layout and passes its web view
 * container to setupList, which hands the setup to the base class.
 */
package se.evrivik.lib.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.evrivik.lib.mfr.plugin.RssPlugin;

/**
 * View for showing news details.
 */
public class NewsDetailsFragment extends WebViewFragment<RssPlugin>
        implements NewsDetailsContract
{

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        final View root = inflater.inflate(LayoutIds.news_details_fragment, container, false);
        this.setupList((ViewGroup) root.findViewById(ViewIds.web_view_container), savedInstanceState);

        return root;
    }

    private void setupList(
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        // The view and chrome clients are built around this fragment; the saved state lets the
        // base class restore the web view after recreation.
        super.setupWebView(
                container,
                savedInstanceState,
                new WebViewFragment.ViewClient(this),
                new WebViewFragment.ChromeClient(this),
                null
        );
    }

    @Override
    protected String getStartUrl()
    {
        // NewsFragment.openArticle stores the article address under this key before launching this
        // fragment.
        return this.getArguments()
                .getString("se.evrivik.lib.mfr.NewsDetailsFragment.Link");
    }
}
