/*
 * A mutable, serializable record of one device's push registration, filled through setters. Only
 * the device id, the CUID and the current and previous push service ids can be read back.
 */
package common;

import java.io.Serializable;

/**
 * A device's push registration as a push handler sends it.
 */
public class PushServiceInfo implements Serializable {
    /**
     * No constructor sets anything, so each field stays null until its setter runs.
     */
    private String appId;
    private String deviceId;
    private String pushType;
    private String cuid;
    private String pushServiceId;
    /**
     * Kept apart from pushServiceId so that one record can carry both the current id and the
     * replaced id.
     */
    private String previousPushServiceId;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public String getCuid() {
        return cuid;
    }

    public String getPushServiceId() {
        return pushServiceId;
    }

    public void setPushServiceId(String pushServiceId) {
        this.pushServiceId = pushServiceId;
    }

    public String getPreviousPushServiceId() {
        return previousPushServiceId;
    }

    public void setPreviousPushServiceId(String previousPushServiceId) {
        this.previousPushServiceId = previousPushServiceId;
    }
}
