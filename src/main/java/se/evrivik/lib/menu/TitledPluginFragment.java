package se.evrivik.lib.menu;

/**
 * {@link HeaderFragment} that falls back to a default title.
 */
public class TitledPluginFragment extends HeaderFragment
{
    @Override
    protected String resolveTitle()
    {
        // The title from the arguments wins; the default title is used only when there is none.
        final String title = this.getTitleFromArguments();

        if (title != null)
            return title;
        else
            return getString(StringIds.default_title);
    }
    @Override
    protected boolean isPluginEnabled()
    {
        return false;
    }
}
