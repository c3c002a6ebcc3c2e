package app.messages;

import android.view.View;

import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

/**
 * This is a component that adds message list and box support to a branch.
 */
public class MessageComponent {
    private MessageBoxPresenter boxPresenter;

    private UnreadBadge listView;

    protected final MfrApplication host;

    public MessageComponent( MfrApplication host) {
        this.host = host;
    }

    /**
     * Attaches this component to a root view of a branch.
     *
     * @param rootView The root view hosting this message component.
     */
    public void attach( View rootView) {
        setupBox( rootView);
        setupList( rootView);
    }

    /**
     * Starts the box presenter's loading and refreshes the badge.
     */
    public void detach() {
        if ( this.boxPresenter != null) {
            this.boxPresenter.start();
        }
        if ( this.listView != null) {
            this.listView.refresh();
        }
    }

    private void setupList( View rootView) {
        // The unread badge only exists in test builds, and only when a message plug-in is
        // registered.
        if ( !host.isTestBuild()) {
            return;
        }
        MsgPlugin plugin = findPlugin();
        if ( plugin != null) {
            View badgeView = rootView.findViewById(ViewIds.msg_badge);
            badgeView.setVisibility( View.VISIBLE);
            this.listView = new UnreadBadge( host, badgeView, plugin);
        }
    }

    private void setupBox( View rootView) {
       // The box presenter is made once and reused; each attach binds it to the new root's box
       // view.
       if ( !host.isMultiProcess()) {
           return;
       }
        if ( this.boxPresenter == null) {
            MsgPlugin msgPlugin = findPlugin();
            if ( msgPlugin != null) {
                this.boxPresenter = new MessageBoxPresenter(
                        rootView.getContext(),
                        host,
                        msgPlugin);
            }
        }
        if ( this.boxPresenter != null) {
            this.boxPresenter.attachView( rootView.findViewById( ViewIds.msg_box));
        }
    }

    private MsgPlugin findPlugin() {
        return host.getResourceOfType( MsgPlugin.class);
    }
}
