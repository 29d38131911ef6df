package model;

import java.io.Serializable;

/**
 * A received push message to confirm as read or received (status "1" acks it over MQTT).
 */
public class MessageInfo implements Serializable {
    private final String messageId;
    private final String status;

    public MessageInfo(String messageId, String status) {
        this.messageId = messageId;
        this.status = status;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getStatus() {
        return status;
    }
}
