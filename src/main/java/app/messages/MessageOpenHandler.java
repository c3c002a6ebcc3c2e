/*
 * Handles push bundles whose source type is "message" and leaves every other bundle to
 * DefaultMessageHandler. For such a bundle, handle claims it after running the default handling,
 * the title becomes the message notification title, and the URI is an internal start URI that
 * carries the bundle's plug-in guids and a MsgId argument set to the source id, which is the key
 * MessageDetailsFragment reads.
 */
package app.messages;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import app.plugin.AuthType;
import se.evrivik.lib.menu.FcmMessagingService.DefaultMessageHandler;
import se.evrivik.lib.menu.StringIds;

/**
 * This handler opens message bundles.
 */
public class MessageOpenHandler
    extends DefaultMessageHandler
{
    private static boolean isMessageBundle( Bundle extras) {
        if ( "message".equals( DefaultMessageHandler.getSourceType( extras))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean handle( Context context, Bundle extras) {
        // Returns false for other bundles, so another handler can take them.
        if ( isMessageBundle( extras)) {
            super.handle( context, extras);
            return true;
        }
        return false;
    }

    @Override
    protected String getTitle( Context context, Bundle extras) {
        if ( isMessageBundle( extras)) {
            return context.getString( StringIds.msg_notification_title);
        }
        return super.getTitle( context, extras);
    }

    @Override
    protected Uri getUri(
        Context context,
        Bundle extras)
    {
        if ( isMessageBundle( extras)) {
            String[] guids = getPluginGuids( extras);
            String args = "se.evrivik.lib.mfr.MsgDetailsFragment.MsgId=" + getSourceId( extras);
            return buildStartUri(
                    context,
                    AuthType.INTERNAL,
                    "InternalMessage",
                    guids,
                    args);
        }
        return super.getUri( context, extras);
    }
}
