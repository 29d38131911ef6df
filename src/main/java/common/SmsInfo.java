package common;

import java.io.Serializable;

/**
 * An SMS that a push handler reports as sent or received.
 */
public class SmsInfo implements Serializable {
    public String phoneNumber;
    public String message;
}
