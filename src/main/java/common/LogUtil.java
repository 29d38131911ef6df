package common;

/**
 * The UPNS action results' log; follows the DebugLog switch.
 */
public class LogUtil {
    public static void log(String tag, String msg) {
        common.DebugLog.debug(tag, msg);
    }
}
