/*
 * Supplies the base messaging service with two handlers, in list order: a MessageOpenHandler, then
 * a DefaultMessageHandler.
 */
package se.torvatec.app.extern;

import java.util.List;

import app.messages.MessageOpenHandler;

import se.evrivik.lib.menu.FcmMessagingService;

public class FCMIntentService extends FcmMessagingService {
    @Override
    protected void addHandlers(List<MessageHandler> handlers) {
        handlers.add(new MessageOpenHandler());
        handlers.add(new DefaultMessageHandler());
    }
}
