package app.messages;

import android.os.Bundle;

import se.evrivik.lib.menu.WebViewFragment;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

/**
 * Shows a WEBAPP_URI message's page (argument MsgUri) and marks the message (MsgId) read.
 */
public class MessageWebViewFragment
    extends WebViewFragment<MsgPlugin>
{
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        String msgId = getArguments().getString( "se.evrivik.lib.mfr.MsgWebViewFragment.MsgId");
        if ( msgId != null) {
            Message2.markIdRead( requireContext(), msgId);
        }
    }

    @Override
    protected String getStartUrl() {
        return getArguments().getString( "se.evrivik.lib.mfr.MsgWebViewFragment.MsgUri");
    }
}
