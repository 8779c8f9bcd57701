/*
 * Answers whether an event id redirects and which channel it names.
 */
package com.lanvedor.tws2.service;

public interface RedirectConversationService {

    boolean isEventRedirect(String eventId);

    String getChannelFromChangeEvent(String eventId);
}
