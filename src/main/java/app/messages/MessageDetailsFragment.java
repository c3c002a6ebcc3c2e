/*
 * Shows a single message, identified by the MsgId argument, or routes the user elsewhere based on
 * the message type. onCreateView inflates the layout and calls loadMessage, which looks the
 * message up in a new loader, loads the message URI if it is missing, and tries again on success.
 * openMessage then starts a web-view plug-in for web-app URIs, asks through
 * ExternalUriDialogFragment before opening external URIs, launches the first installed plug-in for
 * plug-in messages, and otherwise binds the text into the content view. The dialog reports back to
 * this fragment under its own request code, which onActivityResult swallows.
 */
package app.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import app.data.CachePolicy;
import app.data.DataLoader;
import app.log.Logger;
import app.plugin.PluginInfo;
import app.support.RequestCodeRegistry;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.PluginFragmentBase;
import se.evrivik.lib.menu.PluginLoader;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.MsgPlugin;

/**
 * Fragment for displaying a message in full detail.
 */
public class MessageDetailsFragment
    extends PluginFragmentBase<MsgPlugin>
{
    /**
     * Displays the dialog for an external URI.
     */
    public static class ExternalUriDialogFragment
        extends DialogFragment
    {

        @Override
        public Dialog onCreateDialog( Bundle savedInstanceState) {
            // The title is left out when it is empty. The positive button opens the URI, and the
            // negative button only closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());
            String title = getTitle();
            if ( !TextUtils.isEmpty( title)) {
                builder.setTitle( title);
            }
            builder.setMessage( getMessage())
                .setPositiveButton(StringIds.msg_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                        DialogInterface dialog,
                        int which)
                    {
                        try {
                            // The message is marked read and RESULT_OK is sent only after an
                            // activity accepted the VIEW intent. When no activity handles it,
                            // RESULT_CANCELED is sent and the read state is left unchanged.
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse( getUri())));
                            Message2.markIdRead( requireContext(), getMsgId());
                            if ( getTargetFragment() != null) {
                                getTargetFragment().onActivityResult( getTargetRequestCode(), Activity.RESULT_OK, new Intent());
                            }
                        }
                        catch ( ActivityNotFoundException e) {
                            if ( getTargetFragment() != null) {
                                getTargetFragment().onActivityResult( getTargetRequestCode(), Activity.RESULT_CANCELED, new Intent());
                            }
                        }
                    }
                })
                .setNegativeButton(StringIds.cancel, null);

            return builder.create();
        }

        protected String getMessage() {
            // These keys must match exactly the ones showExternalUriDialog writes.
            return getArguments().getString("se.evrivik.lib.mfr.msg.MsgDetailsFragment.FragmentArgMessage");
        }

        protected String getMsgId() {
            return getArguments().getString("se.evrivik.lib.mfr.msg.MsgDetailsFragment.FragmentArgMsgId");
        }

        protected String getTitle() {
            return getArguments().getString("se.evrivik.lib.mfr.msg.MsgDetailsFragment.FragmentArgTitle");
        }

        protected String getUri() {
            return getArguments().getString("se.evrivik.lib.mfr.msg.MsgDetailsFragment.FragmentArgUri");
        }
    }

    /**
     * Taken from the registry by key, so onActivityResult can recognise the callback from the
     * dialog.
     */
    private static final int OPEN_EXTERNAL_URI_REQUEST = RequestCodeRegistry
        .codeFor( "se.evrivik.lib.mfr.MsgDetailsFragment.OpenExternalUri");

    /**
     * Set in onCreateView before loadMessage runs, because openMessage may bind text into it
     * synchronously; while it is null, no text is shown.
     */
    private View contentView;

    private Message2 message;

    private void showExternalUriDialog( String uri) {
        Bundle args = new Bundle();
        args.putString(
            "se.evrivik.lib.mfr.msg.MsgDetailsFragment.FragmentArgTitle",
            getString(StringIds.msg_external_uri_title, uri));
        args.putString(
            "se.evrivik.lib.mfr.msg.MsgDetailsFragment.FragmentArgMessage",
            getString(StringIds.msg_external_uri_message, uri));
        args.putString(
            "se.evrivik.lib.mfr.msg.MsgDetailsFragment.FragmentArgUri",
            uri);
        // The message id comes from this fragment's own arguments, so the dialog can mark the
        // message read without holding the message itself.
        args.putString(
            "se.evrivik.lib.mfr.msg.MsgDetailsFragment.FragmentArgMsgId",
            getArguments().getString("se.evrivik.lib.mfr.MsgDetailsFragment.MsgId"));

        ExternalUriDialogFragment fragment = new ExternalUriDialogFragment();
        fragment.setTargetFragment( MessageDetailsFragment.this, OPEN_EXTERNAL_URI_REQUEST);
        fragment.setArguments( args);
        fragment.show( getParentFragmentManager(), null);
    }

    private void showNotFound( String msgId) {
        // Also reached with a null id; the user sees a toast and the fragment closes.
        Logger.error( "Msg not found, ID: " + msgId);
        Toast.makeText( getActivity(), StringIds.msg_not_found, Toast.LENGTH_SHORT).show();
        exitFragment();
    }

    private void openMessage() {
        if ( message == null) {
            return;
        }
        // Each routed type falls back to showing the text when routing fails; any other type does
        // nothing.
        switch ( message.getType()) {
            case WEBAPP_URI:
            case EXTERNAL_URI:
                boolean webApp = message.getType() == Message2.MessageType.WEBAPP_URI;
                if ( openWebView( message.getText(), webApp)) {
                    return;
                }
                showTextMessage();
                break;

            case PLUGIN_GUID:
                if ( openInPlugin()) {
                    return;
                }
                showTextMessage();
                break;

            case TEXT:
                showTextMessage();
                break;

            default:
                break;
        }
    }

    private boolean openInPlugin() {
        // The group names are used as plug-in guids, and the first installed one wins: for ["a",
        // "b"] with only b installed, b is launched.
        String[] guids = this.message.getGroupNames();
        if ( guids == null) {
            return false;
        }
        PluginLoader loader = MfrApplication.getInstance().getResourceLoader();
        PluginInfo plugin = null;
        for ( String guid : guids) {
            plugin = loader.findPluginByGuid( guid);
            if ( plugin != null) {
                break;
            }
        }
        if ( plugin == null) {
            Logger.warn(
                    "Could not open plugin with guid(s): " + TextUtils.join( ",", guids) +
                    ", no plugin found!");
            return false;
        }
        // The message is marked read and this fragment closed before the plug-in launches without
        // arguments.
        this.message.markAsRead( getActivity());
        exitFragment();
        MfrApplication.getInstance().getSessionStore().launch(
                plugin,
                null);
        return true;
    }

    private boolean openWebView( String text, boolean internal) {
        Uri uri = null;

        // A parse error is logged and leaves uri null, so the method returns false and the text is
        // shown.
        try {
            uri = Uri.parse( message.getText());
        }
        catch ( Exception e) {
            Logger.error( "Error parsing URI for message: " + message.getText(), e);
        }

        if ( uri != null) {
            if ( message.getType() == Message2.MessageType.EXTERNAL_URI) {
                // The external dialog is only shown when isAdded() is true; otherwise this returns
                // false and the text is shown instead.
                if ( isAdded()) {
                    showExternalUriDialog( uri.toString());
                    exitFragment();
                    return true;
                }
            }
            else {
                // Web-app URIs close this fragment and start the web-view plug-in with the message
                // id and URI.
                exitFragment();
                Bundle args = new Bundle();
                args.putString(
                    "se.evrivik.lib.mfr.MsgWebViewFragment.MsgId",
                    message.getId());
                args.putString(
                        "se.evrivik.lib.mfr.MsgWebViewFragment.MsgUri",
                        uri.toString());
                startPlugin( args);
                return true;
            }
        }
        return false;
    }

    private void loadMessage( final String msgId) {
        // A null id goes straight to the not-found path without a load.
        if ( msgId == null) {
            showNotFound( msgId);
            return;
        }
        final DataLoader<Message2> loader = MsgPlugin.createMessageLoader();
        // Looks only at what the loader already holds. On a miss, a load is started and the
        // listener looks the message up again once it succeeds; a second miss ends in
        // showNotFound.
        message = loader.findById( msgId);
        if ( message == null) {
            Uri uri = MsgPlugin.getMessageUri();
            if ( loader.isLoading()) {
                if ( !uri.equals( loader.getUri())) {
                    loader.cancel();
                }
            }
            loader.load( uri, CachePolicy.CacheOrServer);
            loader.addListener( new MsgPlugin.MessageListCallback() {
                @Override
                public void onSuccess( List<Message2> result) {
                    super.onSuccess( result);
                    message = loader.findById( msgId);
                    if ( message == null) {
                        showNotFound( msgId);
                        return;
                    }
                    openMessage();
                }
            });
        }
        else {
            openMessage();
        }
    }

    private void showTextMessage() {
        if ( message == null) {
            return;
        }
        View rootView = contentView;
        if ( rootView == null) {
            return;
        }

        // Binding happens before the read mark, and the text view is hidden when the bound text is
        // empty.
        message.bindView( rootView, getActivity(), false, false, false);
        message.markAsRead( getActivity());

        TextView text = rootView.findViewById( ViewIds.msg_text);
        text.setVisibility( TextUtils.isEmpty( text.getText()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        View view = inflater.inflate( LayoutIds.msg_details, container, false);
        contentView = view.findViewById( ViewIds.msg_details_content);
        // Runs before the view is returned, so a cached message is routed during view creation.
        this.loadMessage( getArguments().getString( "se.evrivik.lib.mfr.MsgDetailsFragment.MsgId"));
        if ( getActionBar() != null) {
            getActionBar().setTitle( getString(StringIds.msg_details_title));
        }
        return view;
    }

    @Override
    public void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data)
    {
        // The dialog's result is consumed with no further action; every other request code goes to
        // the base class.
        if ( requestCode != OPEN_EXTERNAL_URI_REQUEST) {
            super.onActivityResult( requestCode, resultCode, data);
        }
    }
}
