package model;

import java.io.Serializable;

/**
 * The push user handed to the push library's actions: its CUID and CNAME.
 */
public class RegistInfo implements Serializable {
    private final String cuid;
    private final String cname;

    public RegistInfo(String cuid, String cname) {
        this.cuid = cuid;
        this.cname = cname;
    }

    public String getCuid() {
        return cuid;
    }

    public String getCname() {
        return cname;
    }
}
