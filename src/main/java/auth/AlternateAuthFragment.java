package auth;

import app.auth.LogoutFragment;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.mfr.plugin.MfrAuthPlugin;

/**
 * The Mfr logout screen, shown for a signed-in Mfr auth plugin.
 */
public class AlternateAuthFragment extends LogoutFragment<MfrAuthPlugin>
{
    @Override
    protected String getTitleText()
    {
        final MfrAuthPlugin plugin = getPlugin();
        return getString( StringIds.auth_title, plugin != null ? plugin.getIconLabel() : "" );
    }

    @Override
    protected void onLogoutFinished()
    {
        onLogoutDone( true );
    }
}
