/*
 * A mutable holder with public fields and nested static classes; every field starts out null.
 */
package model;

/**
 * The push library's message payload: {"aps":{"alert":..},"mps":{"appid":..,"ext":..,"enc":..}}.
 */
public class PushPayload {
    public Aps aps;
    public Mps mps;

    public static class Aps {
        public String alert;
    }

    public static class Mps {
        public String appid;
        public String ext;
        public String enc;
    }
}
