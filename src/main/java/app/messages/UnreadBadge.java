package app.messages;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

/**
 * Shows the number of unread messages (those the group filter lets through) on a badge view,
 * hidden when there are none.
 */
public class UnreadBadge
{
    private final MfrApplication host;

    private final View badgeView;

    public UnreadBadge( MfrApplication host, View badgeView, MsgPlugin plugin) {
        this.host = host;
        this.badgeView = badgeView;
    }

    public void refresh() {
        MsgPlugin.loadMessages( new MsgPlugin.MessageListCallback() {
            @Override
            public void onLoaded( List<Message2> messages) {
                super.onLoaded( messages);
                int unread = 0;
                for ( Message2 m : new MessageFilter().filterList( messages)) {
                    if ( !m.isRead( host)) {
                        unread++;
                    }
                }
                if ( badgeView instanceof TextView) {
                    ((TextView) badgeView).setText( String.valueOf( unread));
                }
                badgeView.setVisibility( unread > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
