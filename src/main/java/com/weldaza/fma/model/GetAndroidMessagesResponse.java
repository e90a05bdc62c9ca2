package com.weldaza.fma.model;

import java.util.List;

/**
 * The push messages the studio sent to the member, newest first.
 */
public class GetAndroidMessagesResponse {

    private final List<GCMMessage> messages;

    public GetAndroidMessagesResponse(List<GCMMessage> messages) {
        this.messages = messages;
    }

    public List<GCMMessage> getMessages() {
        return messages;
    }
}
