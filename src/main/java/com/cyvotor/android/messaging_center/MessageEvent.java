package com.cyvotor.android.messaging_center;

import com.cyvotor.android.api.model.Response;

/**
 * Posted by MessageSendAsynTask with the outcome of sending a message.
 */
public class MessageEvent {
    private final Response<String> result;

    public MessageEvent(Response<String> result) {
        this.result = result;
    }

    public Response<String> getResult() {
        return result;
    }
}
