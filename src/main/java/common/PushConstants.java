package common;

/**
 * Reconnect timing of the UPNS connection, in milliseconds: each failed try moves the retry and
 * the reallocate interval to the next step, the third step back to the first.
 */
public class PushConstants {
    public static final long retryIntervalFirst = 5 * 1000;
    public static final long retryIntervalSecond = 30 * 1000;
    public static final long retryIntervalThird = 60 * 1000;

    public static final int reallocateIntervalFirst = 10 * 1000;
    public static final int reallocateIntervalSecond = 30 * 1000;
    public static final int reallocateIntervalThird = 60 * 1000;

    /** Restart interval of the push service, set from the push settings. */
    public static int restartInterval = 60 * 1000;
}
