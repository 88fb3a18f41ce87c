package com.cyvotor.android.messaging_center;

/**
 * Posted by the composer so the message list reloads after a message was sent.
 */
public class MessagesAsynTaskEvent {
    private final boolean messageSent;

    public MessagesAsynTaskEvent(boolean messageSent) {
        this.messageSent = messageSent;
    }

    public boolean isMessageSent() {
        return messageSent;
    }
}
