package model;

import java.io.Serializable;

/**
 * A message to send to another user (its CUID) through the UPNS server.
 */
public class SendMessageInfo implements Serializable {
    private final String receiver;
    private final String message;

    public SendMessageInfo(String receiver, String message) {
        this.receiver = receiver;
        this.message = message;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getMessage() {
        return message;
    }
}
