package com.cyvotor.android.messaging_center;

import com.cyvotor.android.api.model.Response;

import java.util.List;

/**
 * Posted by SubjectsAsynTask with the support subjects the member can pick from.
 */
public class MessageSubjectsEvent {
    private final Response<List<String>> result;

    public MessageSubjectsEvent(Response<List<String>> result) {
        this.result = result;
    }

    public Response<List<String>> getResult() {
        return result;
    }
}
