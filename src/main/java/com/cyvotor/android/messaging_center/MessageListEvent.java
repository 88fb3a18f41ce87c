package com.cyvotor.android.messaging_center;

import com.cyvotor.android.api.MessageBean;
import com.cyvotor.android.api.model.Response;

import java.util.List;

/**
 * Posted by MessagesAsynTask with the loaded messages, or the error that stopped the load.
 */
public class MessageListEvent {
    private final Response<List<MessageBean>> response;

    public MessageListEvent(Response<List<MessageBean>> response) {
        this.response = response;
    }

    public Response<List<MessageBean>> getResponse() {
        return response;
    }
}
